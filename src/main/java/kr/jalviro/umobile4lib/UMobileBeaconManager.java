/*
 * Scans for BLE beacon advertisements while UMobileMainActivity.useBeacon is set, and sends one
 * in-app notification broadcast for each distinct beacon seen during a scan. runBeaconService
 * checks the flag and the runtime permissions, then starts a scan. The scan's callback turns each
 * result into an ID with getBeaconId and passes new IDs to showBeaconPopup. scanner, scanCallback
 * and foundBeacons are shared state: a non-null scanCallback marks a running scan, and
 * stopScanning ends it and forgets seen beacons, so a later scan reports them again.
 */
package kr.jalviro.umobile4lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 비콘(iBeacon) 스캔: 발견한 비콘마다 알림 팝업 브로드캐스트 전송
 */
public class UMobileBeaconManager {

  // iBeacon 광고: Apple 제조사 데이터 0x02 0x15 + UUID(16) + major(2) + minor(2) + txPower(1)
  private static final int APPLE_COMPANY_ID = 0x004C;

  private final WebView webView;
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  /**
   * IDs already reported in the current scan; Set.add returns false for a repeat, which suppresses
   * a second popup for the same beacon.
   */
  private final Set<String> foundBeacons = new HashSet<>();

  public UMobileBeaconManager(WebView webView) {
    this.webView = webView;
  }

  /**
   * 권한 확인(없으면 요청) 후 비콘 스캔 시작, 스캔 중이면 무시
   */
  @SuppressLint("MissingPermission")
  public void runBeaconService() {
    // scanCallback doubles as the "scanning" flag, so a second call while a scan runs does not
    // start another one.
    if (!UMobileMainActivity.useBeacon || scanCallback != null) {
      return;
    }

    BaseActivity activity = (BaseActivity) webView.getContext();
    List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions.addAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));
    }

    for (String permission : permissions) {
      // Background location is in the requested list but is not needed to start; any other missing
      // permission triggers one request for the whole list, and the method returns without
      // scanning, so it must be called again after the user grants.
      if (!permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !activity.checkPermissionAllowed(activity, permission)) {
        activity.requestPermission(activity, permissions);
        return;
      }
    }

    BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // No adapter, or Bluetooth switched off: return before setting scanCallback, so a later call
    // can retry.
    if (adapter == null || !adapter.isEnabled()) {
      return;
    }

    scanner = adapter.getBluetoothLeScanner();
    scanCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        String beaconId = getBeaconId(result);
        if (beaconId != null && foundBeacons.add(beaconId)) {
          showBeaconPopup(beaconId);
        }
      }
    };
    scanner.startScan(scanCallback);
  }

  /**
   * 비콘 스캔 중단
   */
  @SuppressLint("MissingPermission")
  public void stopScanning() {
    if (scanCallback == null) {
      return;
    }
    scanner.stopScan(scanCallback);
    scanCallback = null;
    foundBeacons.clear();
  }

  // iBeacon 이면 "UUID_major_minor", 아니면 null
  private String getBeaconId(ScanResult result) {
    byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID);
    // 23 bytes = the 2-byte prefix 0x02 0x15 + 16 UUID + 2 major + 2 minor + 1 tx power; shorter
    // data or data with another prefix is not this beacon format and yields null.
    if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
      return null;
    }
    // The window covers the 20 bytes after the prefix: two big-endian longs form the UUID, then
    // the two shorts are major and minor.
    ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
    UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
    // Masking with 0xFFFF reads the shorts as unsigned, so major 40000, stored as the short
    // -25536, comes back as 40000, e.g. "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_40000_2".
    return uuid.toString().toUpperCase() + "_" + (buffer.getShort() & 0xFFFF) + "_" + (buffer.getShort() & 0xFFFF);
  }

  private void showBeaconPopup(String beaconId) {
    BaseActivity activity = (BaseActivity) webView.getContext();
    Intent beaconIntent = new Intent()
        .putExtra("title", activity.getString(BaseActivity.getStringId("beacon_title", activity)))
        .putExtra("message", activity.getString(BaseActivity.getStringId("beacon_message", activity)))
        .putExtra("messageType", "beacon")
        .putExtra("beaconId", beaconId);
    // setPackage limits delivery to receivers inside this app's own package.
    activity.sendBroadcast(activity.buildNotificationIntent(beaconIntent, false).setPackage(activity.getPackageName()));
  }
}
