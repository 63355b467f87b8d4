/*
 * Robolectric tests for the native screens opened from the page: the splash screen, NFC read and
 * write started by a page link and answered back to the main activity, and the beacon scan with
 * its once-per-beacon popup. start builds the main activity with NFC present and enabled, load
 * simulates a finished page load, and nfc drives one NFC round trip.
 */
package kr.ac.rensalio.lib;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.*;
import android.os.Bundle;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import kr.jalviro.umobile4lib.UMobileNFCActivity;
import kr.jalviro.umobile4lib.UMobileSplashActivity;
import kr.jalviro.umobile4lib.common.BaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class NativeScreensTest {
  MainActivity m;
  NdefMessage written;

  ActivityController<MainActivity> start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    m = c.get();
    // The static member number is cleared so that one test's login does not leak into another.
    BaseActivity.mobileMemberNo = null;
    shadowOf(m.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(m)).setEnabled(true);
    return c;
  }

  void load() {
    Page.of(m.webView).getWebViewClient().onPageFinished(m.webView, "http://localhost:8089/");
  }

  // Opens the NFC screen from the page's link, gives it the tag and hands its result back.
  Activity nfc(String type, Intent tag) {
    // returnUrl R and mode mobileCharge come back in the URL that is loaded after a successful
    // read.
    String url = "http://localhost:8089/barcode.scan?returnUrl=R&mode=mobileCharge&type=" + type;
    Page.open(m.webView, url);
    // The page link starts the NFC screen for a result; this intent carries the mode that the
    // screen reads.
    Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
    ActivityController<UMobileNFCActivity> c = Robolectric.buildActivity(UMobileNFCActivity.class, i).setup();
    // Passing null skips tag delivery, for cases where the screen closes on its own.
    if (tag != null) c.newIntent(tag);
    Activity n = c.get();
    assertTrue(n.isFinishing());
    // Hands the NFC screen's result code and intent back to the main activity as if that screen
    // had returned.
    shadowOf(m).receiveResult(i, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
    return n;
  }

  @Test
  public void splashClosesItself() {
    Intent i = shadowOf(start().get()).getNextStartedActivity();
    Activity s = Robolectric.buildActivity(UMobileSplashActivity.class, i).setup().get();
    assertFalse(s.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertTrue(s.isFinishing());
  }

  @Test
  public void nfcReadsCodeAndWritesMemberNo() {
    start();
    NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", "CODE1"));
    nfc("nfc", new Intent().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg}));
    // A read of "CODE1" yields returnUrl with the code and mode query parameters.
    assertEquals("R?code=CODE1&mode=mobileCharge", Page.of(m.webView).getLastLoadedUrl());

    load();
    // A login entry with patron number M1 is answered so that the write has a member number.
    Page.of(m.webView).answer("getItem('PYXIS_LOGIN')", "\"{\\\"data\\\":{\\\"mobileSiteMobilePatronNo\\\":\\\"M1\\\"}}\"");
    // A proxy tag service records the message passed to ndefWrite and reports true for every
    // boolean call and 0 for every int call, so the write path runs without hardware.
    INfcTag s = (INfcTag) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {INfcTag.class}, (p, x, a) -> {
      if (x.getName().equals("ndefWrite")) written = (NdefMessage) a[1];
      return x.getReturnType() == boolean.class ? (Object) true : x.getReturnType() == int.class ? (Object) 0 : null;
    });
    Tag tag = new Tag(new byte[] {1}, new int[] {6}, new Bundle[] {new Bundle()}, 0, 0, s);
    tag.setConnectedTechnology(6);
    nfc("nfcWrite", new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
    // Cleared again so that the member number set by the login does not reach later tests.
    BaseActivity.mobileMemberNo = null;
    // The text record payload ends with the member number, after the status byte and the language
    // code.
    assertTrue(new String(written.getRecords()[0].getPayload()).endsWith("M1"));
    assertTrue(Page.of(m.webView).ran("nfcWriteDone();"));
  }

  @Test
  public void nfcErrors() {
    start();
    nfc("nfc", new Intent());
    // An intent with no NDEF messages makes the read fail, and the main activity shows the
    // read-failure toast.
    assertEquals(m.getString(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());
    ShadowNfcAdapter.setNfcHardwareExists(false);
    // Without NFC hardware the screen closes during creation, with no tag delivered, and the
    // not-supported toast is shown.
    assertTrue(nfc("nfc", null).isFinishing());
    assertEquals(m.getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void beaconScanShowsPopupOncePerBeacon() {
    ActivityController<MainActivity> c = start();
    BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();
    shadowOf(b).setEnabled(true);
    load();
    // The first load requests nothing and the second requests the location and Bluetooth
    // permissions; only loads after the grant start a scan.
    assertNull(shadowOf(m).getLastRequestedPermission());
    load();
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT},
        shadowOf(m).getLastRequestedPermission().requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    load();
    // Two loads after the grant still leave a single scan callback, because a running scan is not
    // started again.
    load();
    ShadowBluetoothLeScanner sc = shadowOf(b.getBluetoothLeScanner());
    Set<ScanCallback> cbs = sc.getScanCallbacks();
    assertEquals(1, cbs.size());
    UUID u = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    // A 27-byte advertisement whose manufacturer data holds UUID u, major 40000, minor 2 and a tx
    // power byte.
    ByteBuffer r = ByteBuffer.allocate(27).put(new byte[] {26, -1, 76, 0, 2, 21})
        .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).putShort((short) 40000).putShort((short) 2).put((byte) -59);
    ScanResult res = new ScanResult(null, ScanRecord.parseFromBytes(r.array()), -60, 0);
    cbs.iterator().next().onScanResult(1, res);
    // The same result is delivered twice; the found-beacon set lets only the first one raise a
    // popup.
    cbs.iterator().next().onScanResult(1, res);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, Page.of(m.webView).scripts.stream().filter(s -> s.contains("showNotiPopup")).count());
    // The popup script receives the ID in upper-case UUID_major_minor form, with major read back
    // as unsigned.
    assertTrue(Page.of(m.webView).ran("'E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_40000_2');"));
    c.pause().stop().destroy();
    // Destroying the activity stops the scan and removes its callback.
    assertTrue(sc.getScanCallbacks().isEmpty());
  }
}
