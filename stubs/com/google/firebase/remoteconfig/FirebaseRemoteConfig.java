/*
 * Stand-in for Firebase Remote Config (see README): firebase-config is not served here and Google's server
 * can't be reached. The defaults come from the app's res/xml file as with the SDK; a fetch finds no server
 * values, so the defaults apply, as with the real SDK offline. The app's context is the process's
 * Application, read from ActivityThread (the SDK has it from its init provider, which Robolectric doesn't start).
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

  private static FirebaseRemoteConfig instance;

  private final Map<String, String> defaults = new HashMap<>();

  /**
   * Needs no FirebaseApp, unlike the SDK.
   */
  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    // Settings are ignored here; the SDK applies them to later fetches.
    return Tasks.forResult(null);
  }

  /** Reads the {@code <entry><key/><value/></entry>} pairs of a defaults xml resource. */
  public Task<Void> setDefaultsAsync(int resourceId) {
    try {
      Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      XmlResourceParser parser = context.getResources().getXml(resourceId);
      String key = null;
      String tag = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.END_TAG) {
          tag = null;
        } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
          key = parser.getText();
        } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
          defaults.put(key, parser.getText());
        }
      }
      parser.close();
      return Tasks.forResult(null);
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  public Task<Boolean> fetchAndActivate() {
    return Tasks.forResult(false);
  }

  public String getString(String key) {
    String value = defaults.get(key);
    return value == null ? "" : value;
  }
}
