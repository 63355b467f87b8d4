package kr.ac.rensalio.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void starts() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    WebViewClient client = shadowOf(a.webView).getWebViewClient();
    client.onPageStarted(a.webView, "http://localhost:8089/", null);
    client.onPageFinished(a.webView, "http://localhost:8089/");
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("cfg " + FirebaseRemoteConfig.getInstance().getString("android_app_info"));
    System.out.println("dialog " + ShadowDialog.getLatestDialog());
    System.out.println("js " + shadowOf(a.webView).getLastEvaluatedJavascript());
  }
}
