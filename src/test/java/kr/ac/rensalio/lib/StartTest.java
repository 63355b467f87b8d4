package kr.ac.rensalio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.UMobileBroadcastReceiver;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {

  @Test
  public void startSetsUpTheWebViewAndOpensSplashAndGuideOnce() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.webView;

    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(Page.of(webView).getJavascriptInterface("NATIVE") instanceof WebViewInterface);
    assertTrue(Page.of(webView).getWebViewClient() instanceof UMobileWebViewClient);
    assertTrue(Page.of(webView).getWebChromeClient() instanceof UMobileWebChromeClient);
    assertEquals("http://localhost:8089/", Page.of(webView).getLastLoadedUrl());
    assertEquals(UMobileSplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals(UMobilePermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    activity.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Activity.MODE_PRIVATE).edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", false).commit();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(UMobileSplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertNull(shadowOf(again).getNextStartedActivity());
  }
}
