/*
 * Drives MainActivity under Robolectric with the Page shadow and checks how the app handles jobs
 * its page hands it: barcode and RF-tag scans opened from barcode.scan links, rensaliolib links
 * passed into the page, clearing notifications, offline and error pages, and SSL errors. Each test
 * starts from an activity built by main, which first clears the statics that UMobileMainActivity
 * and BaseActivity hold. The helpers act for the page and for started screens: scan follows a link
 * and checks the screen it opened, back returns a finished screen's result, and click presses a
 * dialog button and runs the main looper.
 */
package kr.ac.rensalio.lib;

import static android.app.Activity.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.*;
import android.net.http.*;
import android.nfc.*;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.*;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.UMobileRfTagActivity;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PageJobsTest {
  /**
   * MAIN is the URL the app loads at start, so last() returning it means nothing else was loaded;
   * P is any other page under it.
   */
  static final String MAIN = "http://localhost:8089/", P = MAIN + "p";
  ActivityController<MainActivity> ac;
  MainActivity a;
  WebView w;
  WebViewClient c;

  /**
   * Runs before every test; sslError also calls main itself so that each pass of its loop gets a
   * new activity.
   */
  @Before
  public void main() {
    main(null);
  }

  void main(Intent i) {
    // Cleared first so a scan or login from an earlier test or an earlier main call cannot reach
    // the new activity.
    UMobileMainActivity.returnUrl = UMobileMainActivity.mode = UMobileMainActivity.calledUrl = null;
    BaseActivity.isLogined = false;
    ac = Robolectric.buildActivity(MainActivity.class, i).setup();
    a = ac.get();
    w = a.webView;
    c = Page.of(w).getWebViewClient();
    // Drops the screens started during setup, so getNextStartedActivity then returns only what the
    // test itself caused.
    shadowOf(a).clearNextStartedActivities();
  }

  String last() {
    return Page.of(w).getLastLoadedUrl();
  }

  /**
   * The client must keep the link from the WebView (true) and start a screen of class k; its
   * intent is returned so that a result can be delivered against it.
   */
  Intent scan(String q, Class<?> k) {
    assertTrue(Page.open(w, MAIN + "barcode.scan?returnUrl=R&" + q));
    Intent s = shadowOf(a).getNextStartedActivity();
    assertEquals(k.getName(), s.getComponent().getClassName());
    return s;
  }

  /**
   * r must already be finishing; its result code and data then reach the main activity as the
   * answer to s.
   */
  void back(Activity r, Intent s) {
    assertTrue(r.isFinishing());
    shadowOf(a).receiveResult(s, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
  }

  /**
   * Sets the package-manager feature and the adapter's hardware flag together, so either way of
   * checking for NFC gives the same answer.
   */
  void nfc(boolean on) {
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, on);
    ShadowNfcAdapter.setNfcHardwareExists(on);
  }

  /**
   * Idling the main looper runs what the click posted; the dialog is returned so a test can tell
   * whether a later dialog is the same one.
   */
  AlertDialog click(int button) {
    var d = ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return d;
  }

  @Test
  public void barcodeScan() {
    Intent s = scan("mode=M&type=barcode", CaptureActivity.class);
    // On RESULT_OK the page is sent to R with the scanned text and the link's mode, giving
    // R?code=C&mode=M.
    shadowOf(a).receiveResult(s, RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "C"));
    assertEquals("R?code=C&mode=M", last());
    s = scan("mode=M&type=barcode", CaptureActivity.class);
    // A cancel loads nothing, so the last URL is unchanged, and both statics still end up null.
    shadowOf(a).receiveResult(s, RESULT_CANCELED, null);
    assertEquals("R?code=C&mode=M", last());
    assertNull(UMobileMainActivity.returnUrl);
    assertNull(UMobileMainActivity.mode);
  }

  @Test
  public void rfTagCheckin() {
    nfc(true);
    // The mode rfCheckin sends the link to the RF tag screen instead of the barcode scanner.
    Intent s = scan("mode=rfCheckin&type=ROOM", UMobileRfTagActivity.class);
    var r = Robolectric.buildActivity(UMobileRfTagActivity.class, s).setup();
    assertEquals(a.getString(R.string.rf_tag_notice), ((TextView) r.get().findViewById(R.id.txt_notice)).getText().toString());
    Tag t = Tag.createMockTag(new byte[] {1, 2, (byte) 0xAB}, new int[] {5}, new Bundle[] {new Bundle()}, 0);
    // Delivers the tag as an NFC intent would; the screen then finishes, and its result sends the
    // page to R with a serialNo query.
    r.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, t));
    back(r.get(), s);
    assertEquals("R?serialNo=AB0201", last());
  }

  @Test
  public void rfTagErrors() {
    nfc(false);
    Intent s = scan("mode=rfCheckin&type=SEAT", UMobileRfTagActivity.class);
    // Only created, not resumed: with NFC off, the tag screen shows a toast and finishes right
    // away.
    Activity r = Robolectric.buildActivity(UMobileRfTagActivity.class, s).create().get();
    assertEquals(a.getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
    back(r, s);
    nfc(true);
    s = scan("mode=rfCheckin&type=SEAT", UMobileRfTagActivity.class);
    r = Robolectric.buildActivity(UMobileRfTagActivity.class, s).setup().get();
    // Back cancels with task RF_CHECKIN, and the main page stays on MAIN, so no return load to R
    // happens.
    r.onBackPressed();
    assertEquals(RESULT_CANCELED, shadowOf(r).getResultCode());
    assertEquals("RF_CHECKIN", shadowOf(r).getResultIntent().getStringExtra("task"));
    back(r, s);
    assertEquals(MAIN, last());
  }

  @Test
  public void schemeLinkLogin() {
    // After a launch from a rensaliolib link, the first finished page runs no handleOpenURL and
    // the second passes the link in, with its slashes escaped; a later link arriving by newIntent
    // is passed in at once.
    main(new Intent(Intent.ACTION_VIEW, Uri.parse("rensaliolib://login?x=1")));
    c.onPageFinished(w, MAIN);
    assertFalse(Page.of(w).ran("handleOpenURL"));
    c.onPageFinished(w, MAIN);
    assertTrue(Page.of(w).ran("handleOpenURL(\"rensaliolib:\\/\\/login?x=1\");"));
    ac.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rensaliolib://login?x=2")));
    assertTrue(Page.of(w).ran("handleOpenURL(\"rensaliolib:\\/\\/login?x=2\");"));
  }

  @Test
  public void myNoticePage() {
    var n = a.getSystemService(NotificationManager.class);
    n.notify(1, new Notification.Builder(a, "lib_notice").setSmallIcon(R.mipmap.ic_launcher).build());
    // A history update to P leaves the notification in place; one to the notice page URL, even
    // with a query, clears it.
    c.doUpdateVisitedHistory(w, P, false);
    assertEquals(1, shadowOf(n).size());
    c.doUpdateVisitedHistory(w, a.getString(R.string.my_notice_page_url) + "?id=1", false);
    assertEquals(0, shadowOf(n).size());
  }

  @Test
  public void offlineDialog() {
    // No active network counts as offline. A second finished page shows no new dialog, as click
    // returns the same d; its positive button reloads once, and after a third finished page a new
    // dialog's negative button finishes the activity.
    shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    c.onPageFinished(w, P);
    var d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.no_internet_title), shadowOf(d).getTitle().toString());
    c.onPageFinished(w, P);
    assertSame(d, click(BUTTON_POSITIVE));
    assertEquals(1, Page.of(w).getReloadInvocations());
    c.onPageFinished(w, P);
    assertNotSame(d, click(BUTTON_NEGATIVE));
    assertTrue(a.isFinishing());
  }

  @Test
  public void errorPageReturns() {
    var m = a.getSystemService(ConnectivityManager.class);
    var on = m.getActiveNetworkInfo();
    // The start page finishes while online. Offline, an error on P shows about:blank, and once
    // back online the finished blank page returns to P. A second error on P followed by a finished
    // blank page leaves the WebView on about:blank.
    c.onPageFinished(w, MAIN);
    shadowOf(m).setActiveNetworkInfo(null);
    c.onPageFinished(w, P);
    c.onReceivedError(w, -2, "x", P);
    assertEquals("about:blank", last());
    shadowOf(m).setActiveNetworkInfo(on);
    c.onPageFinished(w, "about:blank");
    assertEquals(P, last());
    c.onReceivedError(w, -2, "x", P);
    c.onPageFinished(w, "about:blank");
    assertEquals("about:blank", last());
  }

  @Test
  public void sslError() {
    // Either button must cancel the handler and never let it proceed; the message must contain the
    // word checked here for an expired certificate.
    for (int b : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
      main(null);
      var h = new SslErrorHandler();
      c.onReceivedSslError(w, h, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), P));
      assertTrue(shadowOf(click(b)).getMessage().toString().contains("만료"));
      assertFalse(shadowOf(h).wasProceedCalled());
      assertTrue(shadowOf(h).wasCancelCalled());
    }
  }
}
