/*
 * Checks push notifications, the FCM token handoff and the update dialog against the stub Firebase
 * classes. push starts the messaging service with the message data as intent extras, which is how
 * the stub service reads a message, and returns the intent that the notification would open. Time
 * is moved by idling the main looper for set durations. finished builds a MainActivity and reports
 * a finished page, after which the tests look for an update dialog. reset clears the static
 * pubNotiIntent before each test.
 */
package kr.ac.rensalio.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.time.Duration;
import java.util.*;
import kr.jalviro.umobile4lib.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PushTest {
  Application app = RuntimeEnvironment.getApplication();

  @Before public void reset() { UMobileMainActivity.pubNotiIntent = null; }

  private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * The title t picks out this message's notification among all those posted; an AssertionError
   * follows if none has it.
   */
  private Intent push(String t) {
    Intent m = new Intent(app, UMobileFirebaseMessagingService.class).putExtra("title", t)
        .putExtra("message", "m").putExtra("messageType", "N").putExtra("beaconId", "b");
    Robolectric.buildService(UMobileFirebaseMessagingService.class, m).create().startCommand(0, 1);
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (t.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
        return shadowOf(n.contentIntent).getSavedIntent();
      }
    }
    throw new AssertionError("no notification " + t);
  }

  private MainActivity finished() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.of(a.webView).getWebViewClient().onPageFinished(a.webView, "");
    return a;
  }

  /**
   * Clears earlier started screens, presses the update button, runs what the click posted, and
   * returns the URL of the screen it opened.
   */
  private String update(Activity a, AlertDialog d) {
    shadowOf(a).clearNextStartedActivities();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    return shadowOf(a).getNextStartedActivity().getDataString();
  }

  @Test public void popupAfterTapWhenClosedAndRunning() {
    // Launched from the tapped notification, the popup script runs after 3500 ms of idling but not
    // after 3499, with title, type, message and beacon id as its arguments.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, push("t1")).setup().get();
    idle(3499);
    assertFalse(Page.of(a.webView).ran("showNotiPopup"));
    idle(1);
    assertTrue(Page.of(a.webView).ran("showNotiPopup('t1', 'N', 'm', 'b');"));

    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // When a paused activity gets the tap through newIntent and resumes, the popup runs with no
    // added delay.
    c.pause().newIntent(push("t2")).resume();
    idle(0);
    assertTrue(Page.of(c.get().webView).ran("showNotiPopup('t2', 'N', 'm', 'b');"));
  }

  /**
   * onPageStarted posts the token check and idle(0) runs it; the page then answers whether it
   * already holds t. "true" must store nothing and "false" must store once, so setItem appears
   * exactly once over both rounds.
   */
  @Test public void tokenStoredOnlyWhenDifferent() {
    WebView w = Robolectric.buildActivity(MainActivity.class).setup().get().webView;
    Page p = Page.of(w);
    String t = FirebaseMessaging.getInstance().getToken().getResult();
    for (String same : new String[] {"true", "false"}) {
      p.getWebViewClient().onPageStarted(w, "", null);
      idle(0);
      p.answer("getItem('FCM_TOKEN') === '" + t + "'", same);
    }
    assertEquals(1, p.scripts.stream().filter(s -> s.contains("setItem('FCM_TOKEN', '" + t + "')")).count());
  }

  @Test public void updateDialogByVersionAndForce() {
    finished();
    idle(0);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    finished();
    // Writes into the stub's private defaults map, since its fetchAndActivate never brings server
    // values; a value of "{" is not valid JSON and must give no dialog.
    ReflectionHelpers.<Map<String, String>>getField(FirebaseRemoteConfig.getInstance(), "defaults").put("android_app_info", "{");
    idle(0);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // Sets the installed version that the app compares with the configured one; at 1.0.0 an
    // optional dialog appears, whose update opens the market link and keeps the activity.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
    MainActivity a = finished();
    idle(0);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.update_content), shadowOf(d).getMessage());
    assertEquals(a.getString(R.string.later), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertEquals("market://details?id=kr.ac.rensalio.lib", update(a, d));
    assertFalse(a.isFinishing());

    a = finished();
    // the server's value, activated over the xml defaults on fetch
    ReflectionHelpers.<Map<String, String>>getField(FirebaseRemoteConfig.getInstance(), "defaults")
        .put("android_app_info", "{\"version\":\"2.0.0\",\"isForce\":true}");
    idle(0);
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.update_content_force), shadowOf(d).getMessage());
    assertFalse(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    String web = "https://play.google.com/store/apps/details?id=kr.ac.rensalio.lib";
    // With activity checks on, only intents that something resolves can start; the forced update
    // here ends on the Play Store web URL and finishes the activity.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
    shadowOf(app).checkActivities(true);
    assertEquals(web, update(a, d));
    assertTrue(a.isFinishing());
  }
}
