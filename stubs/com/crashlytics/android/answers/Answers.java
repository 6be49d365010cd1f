// Stand-in for the Answers analytics kit (not served here): it sends nothing and writes each call
// with the event it was handed to the Android log, under the tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
  private static final Answers instance = new Answers();

  /**
   * Needs no Fabric start-up, unlike the library's getInstance.
   */
  public static Answers getInstance() {
    return instance;
  }

  private void log(String call, AnswersEvent event) {
    Log.i("Answers", call + " " + event);
  }

  public void logShare(ShareEvent event) {
    log("logShare", event);
  }

  public void logStartCheckout(StartCheckoutEvent event) {
    log("logStartCheckout", event);
  }

  public void logPurchase(PurchaseEvent event) {
    log("logPurchase", event);
  }

  public void logCustom(CustomEvent event) {
    log("logCustom", event);
  }
}
