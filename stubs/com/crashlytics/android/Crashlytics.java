// Stand-in for the Crashlytics crash-reporting kit (not served here): it sends nothing and writes
// each reported exception to the Android log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

  /**
   * Needs no prior Fabric start-up, which the library requires.
   */
  public static void logException(Throwable throwable) {
    Log.e("Crashlytics", "logException", throwable);
  }
}
