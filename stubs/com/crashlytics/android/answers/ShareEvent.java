// Stand-in for the Answers share event (not served here).
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent {

  public ShareEvent() {
    super("share");
  }
}
