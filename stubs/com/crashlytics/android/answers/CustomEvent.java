// Stand-in for the Answers custom event (not served here).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

  public CustomEvent(String eventName) {
    super(eventName);
  }
}
