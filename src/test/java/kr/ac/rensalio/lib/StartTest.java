/*
 * Checks what a new MainActivity sets up and starts: WebView settings, its JavaScript bridge and
 * clients, the start URL, and the splash and permission guide screens. The guide opens only while
 * the IS_SHOW_PERMISSION_GUIDE preference is true, and the tests set it by hand to reach each
 * branch. answerGuide plays the guide screen and returns its result to the main activity, which
 * then requests permissions or shows a warning.
 */
package kr.ac.rensalio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import kr.jalviro.umobile4lib.UMobileDownloadListener;
import kr.jalviro.umobile4lib.UMobilePermissionActivity;
import kr.jalviro.umobile4lib.UMobileSplashActivity;
import kr.jalviro.umobile4lib.UMobileWebChromeClient;
import kr.jalviro.umobile4lib.UMobileWebViewClient;
import kr.jalviro.umobile4lib.common.WebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {

  @Test
  public void startSetsUpTheWebViewAndOpensSplashAndGuideOnce() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.webView;
    Page page = Page.of(webView);

    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    // Page records the last setWebContentsDebuggingEnabled value; false holds if the app passed
    // false or never made the call.
    assertFalse(Page.debugging);
    assertTrue(page.getJavascriptInterface("NATIVE") instanceof WebViewInterface);
    assertTrue(page.getWebViewClient() instanceof UMobileWebViewClient);
    assertTrue(page.getWebChromeClient() instanceof UMobileWebChromeClient);
    assertTrue(page.getDownloadListener() instanceof UMobileDownloadListener);
    assertEquals("http://localhost:8089/", page.getLastLoadedUrl());
    // Order matters: the splash is the first started screen and the permission guide the second.
    assertStarted(activity, UMobileSplashActivity.class);
    assertStarted(activity, UMobilePermissionActivity.class);

    // With the preference false, a second launch starts the splash and nothing after it.
    activity.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Activity.MODE_PRIVATE).edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", false).commit();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertStarted(again, UMobileSplashActivity.class);
    assertNull(shadowOf(again).getNextStartedActivity());
  }

  @Test
  public void guideConfirmRequestsPermissionsAndBackWarns() {
    // Camera is granted beforehand, so after confirming it must be left out of the request while
    // the other permissions are asked for; the guide also sets its preference to false.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    UMobilePermissionActivity guide = answerGuide(activity, true);
    List<String> requested = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(requested.containsAll(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.NFC,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)));
    assertFalse(requested.contains(Manifest.permission.CAMERA));
    assertFalse(guide.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Activity.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true));

    // Set back to true so the next launch shows the guide again; leaving it with back must show
    // the deny toast and still clear the preference.
    guide.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Activity.MODE_PRIVATE).edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", true).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    guide = answerGuide(activity, false);
    assertEquals(activity.getString(R.string.deny_req_permissions), ShadowToast.getTextOfLatestToast());
    assertFalse(guide.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Activity.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true));
  }

  /**
   * The first screen started for a result is the splash, so it is skipped and the second, the
   * guide, is taken.
   */
  private static UMobilePermissionActivity answerGuide(MainActivity activity, boolean confirm) {
    shadowOf(activity).getNextStartedActivityForResult();
    Intent guideIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
    UMobilePermissionActivity guide = Robolectric.buildActivity(UMobilePermissionActivity.class, guideIntent).setup().get();
    if (confirm) {
      guide.findViewById(R.id.confirm_button).performClick();
    } else {
      guide.onBackPressed();
    }
    // The guide must be finishing before its result code and data can be handed back as the answer
    // to guideIntent.
    assertTrue(guide.isFinishing());
    shadowOf(activity).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
    return guide;
  }

  private static void assertStarted(Activity activity, Class<?> started) {
    assertEquals(started.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
