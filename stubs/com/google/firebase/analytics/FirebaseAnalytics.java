// Stand-in for Firebase Analytics (not served here): it collects nothing and writes the collection
// setting it was handed to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    Log.i("FirebaseAnalytics", "setAnalyticsCollectionEnabled " + enabled);
  }
}
