/*
 * Robolectric tests for how the main activity routes links, handles the back button in both page
 * versions, sets screen brightness, refuses old or rooted devices, and records device and login
 * data from the page. start builds the activity and keeps its WebView, Page shadow and
 * WebViewClient in fields. back presses back and answers the script it triggers. exits runs code
 * that must call System.exit, catching the exit instead of ending the test run.
 */
package kr.ac.rensalio.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.*;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.*;
import java.security.Permission;
import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.common.BaseActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class NavigationAndDeviceTest {
  static final String M = "http://localhost:8089/";
  static boolean exited;
  MainActivity a;
  WebView w;
  Page p;
  WebViewClient c;

  @Before
  public void reset() {
    // Login, member number and token are static and would otherwise carry over between tests.
    BaseActivity.isLogined = false;
    BaseActivity.mobileMemberNo = BaseActivity.pyxisAuthToken = null;
    exited = false;
  }

  void start() {
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    w = a.webView;
    p = Page.of(w);
    c = p.getWebViewClient();
    // Discards the activities started during setup, so data() sees only those the test triggers.
    shadowOf(a).clearNextStartedActivities();
  }

  String data() {
    return shadowOf(a).getNextStartedActivity().getDataString();
  }

  void back(String fragment, String answer) {
    a.onBackPressed();
    p.answer(fragment, answer);
  }

  void exits(Runnable r) {
    SecurityManager old = System.getSecurityManager();
    // checkExit records the exit and throws, which stops System.exit; checkPermission is empty, so
    // every other check passes while this manager is installed.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission q) {}
      public void checkExit(int s) { exited = true; throw new SecurityException(); }
    });
    // Anything thrown by r, including that SecurityException, is swallowed, and the old manager is
    // restored before the assertion.
    try { r.run(); } catch (Throwable t) {} finally { System.setSecurityManager(old); }
    assertTrue(exited);
  }

  @Test
  public void links() throws Exception {
    start();
    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    ComponentName app = new ComponentName("p", "p.M"), web = new ComponentName("b", "b.B");
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addActivityIfNotPresent(app);
    pm.addIntentFilterForActivity(app, f);
    // A market link to an installed package opens that package's launcher activity; a link to an
    // uninstalled package opens the market URI itself.
    assertTrue(Page.open(w, "market://details?id=p"));
    assertEquals(app, shadowOf(a).getNextStartedActivity().getComponent());
    assertTrue(Page.open(w, "market://details?id=q"));
    assertEquals("market://details?id=q", data());
    assertTrue(Page.open(w, "rensaliopay://x"));
    assertEquals("rensaliopay://x", data());
    // A link on the local 9000 server stays in the WebView; an external site or a /download/ path
    // goes to an outside app.
    assertTrue(Page.open(w, "http://localhost:9000/a"));
    assertEquals("http://localhost:9000/a", p.getLastLoadedUrl());
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(Page.open(w, "https://example.org/"));
    assertEquals("https://example.org/", data());
    assertTrue(Page.open(w, "http://localhost:9000/download/x"));
    assertEquals("http://localhost:9000/download/x", data());
    f = new IntentFilter(Intent.ACTION_VIEW);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addDataScheme("https");
    pm.addActivityIfNotPresent(web);
    pm.addIntentFilterForActivity(web, f);
    // With a browser for https registered and activity checks turned on, intents that nothing
    // handles fail, so market and app-scheme links fall back to https store pages.
    shadowOf(a.getApplication()).checkActivities(true);
    assertTrue(Page.open(w, "market://details?id=q"));
    assertEquals("https://play.google.com/store/apps/details?id=q", data());
    assertTrue(Page.open(w, "rensaliopay://x"));
    assertEquals("https://play.google.com/store/apps/details?id=kr.ac.rensalio.pay", data());
  }

  @Test
  public void backPyxis3() {
    start();
    w.loadUrl(M + "x");
    // DIALOG_CNT null on a subpage with no history loads the main URL.
    back("DIALOG_CNT", "null");
    assertEquals(M, p.getLastLoadedUrl());
    p.setCanGoBack(true);
    w.loadUrl(M + "x");
    back("DIALOG_CNT", "null");
    w.loadUrl(M);
    // On the main page, an open dialog count of 1 goes back; a count of 0 shows the exit toast,
    // and the next press, answered null, finishes the activity.
    back("DIALOG_CNT", "\"1\"");
    assertEquals(2, p.getGoBackInvocations());
    back("DIALOG_CNT", "\"0\"");
    assertEquals(a.getString(R.string.confirm_finish), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    back("DIALOG_CNT", "null");
    assertTrue(a.isFinishing());
  }

  @Test
  public void backPyxis1() {
    start();
    UMobileMainActivity.pyxisVersion = "PYXIS1";
    // An answer of true to the typeof check makes the activity call the page's backButtonPress().
    back("typeof", "true");
    assertTrue(p.ran("backButtonPress();"));
    p.setCanGoBack(true);
    w.loadUrl(M + "x");
    back("typeof", "false");
    assertEquals(1, p.getGoBackInvocations());
    w.loadUrl(M);
    back("typeof", "false");
    // On the main page with typeof false there is no goBack, only the exit toast.
    assertEquals(1, p.getGoBackInvocations());
    assertEquals(a.getString(R.string.confirm_finish), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mobileCardBrightness() {
    start();
    a.getWindow().getAttributes().screenBrightness = .3f;
    // The mobile card URL raises brightness to full, and any other URL restores the earlier 0.3.
    c.doUpdateVisitedHistory(w, a.getString(R.string.mobile_card_url), false);
    assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
    c.doUpdateVisitedHistory(w, M, false);
    assertEquals(.3f, a.getWindow().getAttributes().screenBrightness, 0);
  }

  @Test
  public void oldAndroidCloses() {
    start();
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is set to 27 only around onPageFinished and restored in finally, so other code sees
    // the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
    try { c.onPageFinished(w, M); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.support_version_message), shadowOf(d).getMessage());
    exits(() -> {
      // Pressing OK on the unsupported-version dialog must exit the process; idling lets any
      // posted exit run.
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    });
  }

  @Test
  public void rootedCloses() {
    // "test-keys" build tags make the device count as rooted, so startup exits after the rooting
    // toast.
    ShadowBuild.setTags("test-keys");
    exits(this::start);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rooting_device), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pageStartAndFinish() {
    start();
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "u1");
    c.onPageStarted(w, M, null);
    // A DEVICE_INFO check answered true skips the write; answered false, it stores device type A
    // and the ANDROID_ID u1.
    p.answer("DEVICE_INFO", "true");
    assertFalse(p.ran("setItem('DEVICE_INFO'"));
    c.onPageStarted(w, M, null);
    p.answer("DEVICE_INFO", "false");
    assertTrue(p.ran("setItem('DEVICE_INFO', '{\"deviceType\":\"A\",\"uuid\":\"u1\"}')"));
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(a.getString(R.string.notification_channel_id)));
    c.onPageFinished(w, M);
    String v = "\"{\\\"data\\\":{\\\"mobileSiteMobilePatronNo\\\":\\\"M1\\\"}}\"";
    // After the page finishes, the access token and the login entry's patron number are read into
    // the static login fields.
    p.answer("accessToken", "\"t\"");
    p.answer("PYXIS_LOGIN", v);
    assertTrue(BaseActivity.isLogined);
    assertEquals("t", BaseActivity.pyxisAuthToken);
    assertEquals("M1", BaseActivity.mobileMemberNo);
  }
}
