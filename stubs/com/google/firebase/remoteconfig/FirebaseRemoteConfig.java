// Stand-in for Firebase Remote Config (not served here). Its values come from the defaults XML
// resource handed to setDefaults (<entry><key/><value/></entry> pairs). There is no server: a fetch
// completes at once, successfully, with no new values.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
  private static FirebaseRemoteConfig instance;
  private final Map<String, String> defaults = new HashMap<>();
  private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
  }

  public FirebaseRemoteConfigInfo getInfo() {
    return new FirebaseRemoteConfigInfo(settings);
  }

  public void setDefaults(int resourceId) {
    Map<String, String> values = new HashMap<>();
    try (XmlResourceParser parser = applicationContext().getResources().getXml(resourceId)) {
      String key = null;
      String value = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
          key = parser.nextText();
        } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
          value = parser.nextText();
        } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
          values.put(key, value);
        }
      }
    } catch (Exception e) {
      // An unreadable defaults file throws here; the library logs the error instead.
      throw new IllegalArgumentException("Cannot read remote config defaults " + resourceId, e);
    }
    synchronized (defaults) {
      defaults.clear();
      defaults.putAll(values);
    }
  }

  public String getString(String key) {
    synchronized (defaults) {
      String value = defaults.get(key);
      return value == null ? "" : value;
    }
  }

  /**
   * The expiry is ignored; the library goes to the server only when its cached values are older
   * than that many seconds.
   */
  public Task<Void> fetch(long cacheExpirationSeconds) {
    return new Task<>(true);
  }

  public boolean activateFetched() {
    return false;
  }

  // The library finds the app through its own start-up provider; the stand-in asks the framework.
  private static Context applicationContext() throws Exception {
    return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
  }
}
