/*
 * Hosts the app's WebView and connects it to native features. It reads resource-driven settings,
 * configures and loads the main page, and routes barcode, NFC, RF tag, file-upload and
 * permission-guide screens through three result launchers. Their callbacks send results back to
 * the page as URL loads or JavaScript calls. Static fields carry state between screens: returnUrl
 * and mode must be set before a launch, and the barcode and general callbacks clear them.
 * pubNotiIntent holds a pending notification popup; onResume broadcasts it to the receiver
 * registered there, and that receiver clears it once the popup is shown.
 */
package kr.jalviro.umobile4lib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Arrays;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

/**
 * 메인 액티비티 클래스
 */
public class UMobileMainActivity extends BaseActivity {

  public static final int REQUEST_PERMISSIONS = 2001;

  /**
   * Each helper built in setResourcesData is given this same WebView, so they all act on the page
   * this activity loads.
   */
  public WebView webView;
  public UMobileFirebaseMessagingService uMobileFirebaseMessagingService;
  public WebViewInterface uMobileWebViewInterface;
  public UMobileBroadcastReceiver uMobileBroadcastReceiver;
  public UMobileBeaconManager uMobileBeaconManager;
  public UMobileWebChromeClient uMobileWebChromeClient;

  private WebSettings webSettings;
  private WindowManager.LayoutParams params;
  /**
   * Holds the window brightness saved by changeBrightness(true), which changeBrightness(false)
   * later restores.
   */
  private float brightness;

  /**
   * These are static so other screens and helpers can read them without a reference to this
   * activity. mainUrl, pyxisVersion and the use flags come from app resources read in
   * setResourcesData.
   */
  public static String mainUrl;
  public static String returnUrl;
  public static String calledUrl;
  public static String mode;
  public static String pyxisVersion;
  public static boolean useBeacon;
  public static boolean useGps;
  public static boolean useNfcCard;
  /**
   * Holds a pending notification popup broadcast. It is re-sent on each onResume until
   * UMobileBroadcastReceiver shows the popup and sets this to null.
   */
  public static Intent pubNotiIntent;

  /**
   * 레퍼런스 설정
   */
  private void setResourcesData() {
    // The layout, view id, strings and booleans are found by name through getResId and
    // getStringId, so the host app must define activity_main, webview and the keys read below. The
    // content view must be set before findViewById can find the WebView.
    setContentView(getResId("activity_main", "layout", this));
    webView = findViewById(getResId("webview", "id", this));
    mainUrl = getString(getStringId("main_url", this));
    pyxisVersion = getString(getStringId("pyxis_version", this));
    useBeacon = getResources().getBoolean(getResId("use_beacon", "bool", this));
    useNfcCard = getResources().getBoolean(getResId("use_nfc_card", "bool", this));
    useGps = getResources().getBoolean(getResId("use_gps", "bool", this));

    // Every helper is built around the WebView found above, so this must run after findViewById.
    uMobileFirebaseMessagingService = new UMobileFirebaseMessagingService();
    uMobileWebViewInterface = new WebViewInterface(webView);
    uMobileBeaconManager = new UMobileBeaconManager(webView);
    uMobileBroadcastReceiver = new UMobileBroadcastReceiver(webView);
    uMobileWebChromeClient = new UMobileWebChromeClient(webView);
  }

  /**
   * 앱 기기설정 권한 가이드 팝업 노출
   */
  private void requestAppPermissions() {
    // The flag defaults to true, so the guide appears on first launch. UMobilePermissionActivity
    // writes false on both confirm and back, so the guide then stops appearing.
    SharedPreferences sharedPreferences = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
    boolean isShowPermissionGuide = sharedPreferences.getBoolean("IS_SHOW_PERMISSION_GUIDE", true);

    if (!isShowPermissionGuide) {
      return;
    }

    Intent intent = new Intent(this, UMobilePermissionActivity.class);
    // The result comes back to activityLauncher, which picks the PERMISSION_REQUEST branch from
    // the task extra.
    activityLauncher.launch(intent);
  }

  /**
   * 바코드 스캔 런쳐 설정
   */
  private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
      result -> {
        // Null contents mean the scan was cancelled. Example: with returnUrl "/scan", mode "m",
        // contents "A B" and a pyxis_version other than PYXIS1, the page loaded is
        // /scan?code=A%20B&mode=m.
        if (result.getContents() != null) {
          String schemeParamName = this.getString(this.getStringId("pyxis_version", this)).equals("PYXIS1") ? "q" : "code";
          String callUrl = UMobileMainActivity.returnUrl + "?" + schemeParamName + "=" + Uri.encode(result.getContents()) + "&mode=" + UMobileMainActivity.mode;
          this.webView.loadUrl(callUrl);
        } else {
          Log.d("SCAN_BARCODE", "Barcode Scan Cancel");
        }

        // Both outcomes clear the target, so a later launch cannot reuse an old returnUrl or mode.
        UMobileMainActivity.returnUrl = null;
        UMobileMainActivity.mode = null;
      }
  );

  /**
   * 파일 선택(카메라 촬영) 런쳐 설정
   */
  private final ActivityResultLauncher<Intent> fileUploadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        // The chrome client gets the returned data on OK and a cancel call on any other result
        // code.
        if (result.getResultCode() == RESULT_OK) {
          this.uMobileWebChromeClient.doFileUpload(result.getData());
        } else {
          this.uMobileWebChromeClient.cancelFileUpload();
        }
      }
  );

  /**
   * 권한 요청/RF 체크인/Scan NFC 성공 런쳐 설정
   */
  private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      result -> {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        // A result without data dispatches nothing, but returnUrl and mode are still cleared
        // below.
        if (data != null) {
          String task = data.getStringExtra("task");

          // The launched screen sets the task extra on its result intent, and it selects the
          // branch here; an unmatched task does nothing.
          switch(task) {
            // 권한 요청
            case "PERMISSION_REQUEST":
              if (resultCode == RESULT_OK) {
                try {
                  // The guide was confirmed, so the runtime permission requests follow; any
                  // exception is only printed.
                  this.requestAllPermissions(this.webView);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else {
                Log.d("PERMISSION_REQUEST", "permission request Cancel");
                showToastMessage(Toast.makeText(this, this.getString(this.getStringId("deny_req_permissions", this)), Toast.LENGTH_LONG));
              }
              break;

            // RF 태그 체크인
            case "RF_CHECKIN":
              if (resultCode == RESULT_OK) {
                String serialNo = data.getStringExtra("result");

                if (serialNo != null) {
                  // Loads returnUrl with the serial number that was read, passed as the serialNo
                  // query parameter.
                  String reqUrl = UMobileMainActivity.returnUrl + "?serialNo=" + serialNo;
                  this.webView.loadUrl(reqUrl);
                }
              } else if (resultCode == RESULT_CANCELED) {
                Log.d("RF_CHECKIN", "NFC Scan Cancel");
              } else {
                Log.e("RF_CHECKIN", "NFC Scan Error!");
                showToastMessage(Toast.makeText(this, this.getString(this.getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
              }
              break;

            // Scan NFC
            case "SCAN_NFC":
              if (resultCode == RESULT_OK) {
                String code = data.getStringExtra("result");

                if (code != null) {
                  // Unlike the RF branch, this one URL-encodes the code and appends the mode.
                  String reqUrl = UMobileMainActivity.returnUrl + "?code=" + Uri.encode(code) + "&mode=" + UMobileMainActivity.mode;
                  this.webView.loadUrl(reqUrl);
                }
              } else if (resultCode == RESULT_CANCELED) {
                Log.d("SCAN_NFC", "NFC Scan Cancel");
              } else {
                Log.e("SCAN_NFC", "NFC Scan Error!");
                showToastMessage(Toast.makeText(this, this.getString(this.getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
              }
              break;

            // Write NFC
            case "WRITE_NFC":
              if (resultCode == RESULT_OK) {
                // Tells the page the write finished by calling its nfcWriteDone function.
                this.webView.evaluateJavascript("nfcWriteDone();", null);
              } else if (resultCode == RESULT_CANCELED) {
                Log.d("WRITE_NFC", "NFC Write Cancel");
              } else {
                Log.e("WRITE_NFC", "NFC Write Error!");
                showToastMessage(Toast.makeText(this, this.getString(this.getStringId("fail_to_write_nfc", this)), Toast.LENGTH_LONG));
              }
              break;
          }
        }

        // Cleared after every result, including one with no data.
        UMobileMainActivity.returnUrl = null;
        UMobileMainActivity.mode = null;
      }
  );

  /**
   * 액티비티 on create 메서드
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "NewApi"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // setResourcesData must run before requestAppPermissions, because UMobilePermissionActivity
    // reads useBeacon and useGps, which setResourcesData assigns.
    super.onCreate(savedInstanceState);

    // 루팅 디바이스인지 체크
    checkDeviceIsRooting(this);

    // 레퍼런스 설정
    setResourcesData();

    /** 권한 가이드 팝업 활성화 **/
    requestAppPermissions();

    // 스플래시 화면으로 전환
    startActivity(new Intent(this, UMobileSplashActivity.class));

    /** 밝기 **/
    params = getWindow().getAttributes();


    /** 웹뷰 설정 **/
    webSettings = webView.getSettings();
    // JavaScript and DOM storage are needed by the page scripts and by the localStorage read in
    // onBackPressed. Geolocation follows the use_gps resource.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setGeolocationEnabled(useGps);
    // No cache, together with clearCache and clearHistory below, makes each creation load the main
    // page fresh with an empty history.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Blocks http content from loading on https pages.
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Web contents debugging is on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    webView.setWebViewClient(new UMobileWebViewClient());
    webView.setDownloadListener(new UMobileDownloadListener(this.webView));
    // Page scripts reach the interface through the global object NATIVE.
    webView.addJavascriptInterface(uMobileWebViewInterface, "NATIVE");
    webView.setWebChromeClient(uMobileWebChromeClient);
    webView.clearCache(true);
    webView.clearHistory();
    webView.loadUrl(mainUrl); // 로딩 웹페이지
  }

  /**
   * onStart()
   */
  @Override
  protected void onStart() {
    super.onStart();

    // 스키마 콜
    Uri uri = getIntent().getData();

    if (uri != null) {
      String scheme = uri.getScheme();

      // Records the full link only when its scheme equals the app_scheme string exactly.
      if (scheme.equals(getString(getStringId("app_scheme", this)))) {
        calledUrl = uri.toString();
      }
    }

    // 마이 알림 페이지일 경우, 노티피케이션 바 메시지 삭제
    if (webView.getUrl().startsWith(getString(getStringId("my_notice_page_url", this)))) {
      removeNotification(this);
    }

    // 마이 알림 페이지 호출 유무 검사
    if (getIntent().hasExtra("myNoticeUrl") && getIntent().getBooleanExtra("myNoticeUrl", true)) {
      String reqUrl = getString(getStringId("my_notice_page_url", this));
      webView.loadUrl(reqUrl);
      // The extra is removed because getIntent keeps returning the launch intent. Without this, an
      // onStart after a stop would load the notice page again.
      getIntent().removeExtra("myNoticeUrl");
    }

    // 노티피케이션 메시지로 유입되었을 경우 알림 인텐트 등록
    if (getIntent().hasExtra("messageType") && getIntent().hasExtra("message")) {
      // The intent is stored rather than sent here; onResume, which runs after onStart, broadcasts
      // it once the receiver is registered. The extras are removed so a later onStart does not
      // queue the same popup again.
      pubNotiIntent = buildNotificationIntent(getIntent(), true);
      getIntent().removeExtra("title");
      getIntent().removeExtra("messageType");
      getIntent().removeExtra("message");
      getIntent().removeExtra("beaconId");
    }
  }

  /**
   * onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Registered as not exported, so other apps cannot send to it. It is paired with the
    // unregister in onPause, so popups are delivered only while the activity is resumed.
    ContextCompat.registerReceiver(this, uMobileBroadcastReceiver, new IntentFilter(UMobileBroadcastReceiver.POPUP_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

    // 대기 중인 알림 전송
    sendMyBroadcast();
  }

  /**
   * onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.unregisterReceiver(uMobileBroadcastReceiver);
  }

  /**
   * onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();

    // For a logged-in user, notification and badge counts are updated from the page; otherwise
    // pending notifications are removed.
    if (BaseActivity.isLogined) {
      setNotificationAndBadgeCount(webView);
    } else {
      removeNotification(this);
    }
  }

  /**
   * onDestroy()
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    uMobileBeaconManager.stopScanning(); // 비콘 스캐닝 중단
  }

  /**
   * 뒤로가기 이벤트 처리
   */
  @Override
  public void onBackPressed() {
    // PYXIS3 앱인 경우 처리
    if (UMobileMainActivity.pyxisVersion.equals("PYXIS3")) {
      // The value arrives JSON-encoded. "\"0\"" means the stored count is the string 0, and "null"
      // means there is no item. Both let the main page ask to finish; any other count goes back
      // instead.
      webView.evaluateJavascript("window.localStorage.getItem('DIALOG_CNT')", new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
          // 메인화면이 아닌 화면에서 백 버튼 눌렀을 때
          if (!webView.getUrl().equals(mainUrl)) {
            // Away from the main page, back moves through history, or loads mainUrl when there is
            // no history.
            if (!webView.canGoBack()) {
              webView.loadUrl(mainUrl);
            } else {
              webView.goBack();
            }

            return;
          }

          // 메인화면 백 버튼 눌렀을 때
          if (value.equals("\"0\"") || value.equals("null")) {
            confirmFinish(webView.getContext());
          } else {
            webView.goBack();
          }
        }
      });

      return;
    }

    // PYXIS1/2 앱인 경우 웹페이지에 backButtonPress 함수가 있으면 호출, 없으면 뒤로가기
    webView.evaluateJavascript("(function() { return typeof backButtonPress === 'function' })();", new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        // The type check returns the JSON literal true only when the page defines backButtonPress.
        // Otherwise webViewGoBack handles navigation.
        if ("true".equals(value)) {
          webView.evaluateJavascript("backButtonPress();", null);
        } else {
          webViewGoBack(webView);
        }
      }
    });
  }

  /**
   * 알림 팝업 브로드캐스트 인텐트 전송
   */
  public void sendMyBroadcast() {
    // Does nothing until a notification intent is pending.
    if (pubNotiIntent != null) {
      sendBroadcast(pubNotiIntent);
    }
  }

  /**
   * onNewIntent
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Handles intents delivered to the running activity. getIntent is not replaced here, so
    // onStart still sees the original launch intent.
    super.onNewIntent(intent);

    // 마이 알림 페이지 호출 유무 검사
    if (intent.hasExtra("myNoticeUrl") && intent.getBooleanExtra("myNoticeUrl", true)) {
      String reqUrl = getString(getStringId("my_notice_page_url", this));
      webView.loadUrl(reqUrl);
    }

    // 노티피케이션 메시지로 유입되었을 경우 알림 인텐트 등록
    if (intent.hasExtra("messageType") && intent.hasExtra("message")) {
      pubNotiIntent = buildNotificationIntent(intent, false);
    }

    // 스키마 콜
    Uri uri = intent.getData();

    if (uri != null) {
      String scheme = uri.toString();

      // Here the whole URI string is matched by prefix against app_scheme, whereas onStart
      // compares only the scheme part exactly.
      if (scheme.startsWith(getString(getStringId("app_scheme", this)))) {
        calledUrl = scheme;
        autoLogin(webView);
      }
      // calledUrl holds the link only while autoLogin runs and is reset after any non-null URI,
      // whether or not the prefix matched.
      calledUrl = null;
    }
  }

  /**
   * task별 요청 처리
   */
  public void doUrlRequest(String func, String task) {
    // A barcode task launches the scanner whatever func is, with the beep off; the result returns
    // to barcodeLauncher.
    if (("barcode").equals(task)) {
      ScanOptions options = new ScanOptions();
      options.setBeepEnabled(false);
      barcodeLauncher.launch(options);

      return;
    }

    if (("mobileCharge").equals(func)) {
      ArrayList<String> tasks = new ArrayList<>(Arrays.asList("nfc", "nfcWrite"));

      // Only nfc and nfcWrite are accepted, mapped to the read and write modes of
      // UMobileNFCActivity. Any other task does nothing.
      if (tasks.contains(task)) {
        Intent intent = new Intent(this, UMobileNFCActivity.class);
        intent.putExtra("mode", task.equals("nfc") ? "read" : "write");
        activityLauncher.launch(intent);
      }

      return;
    }

    if (("rfCheckin").equals(func)) {
      ArrayList<String> tasks = new ArrayList<>(Arrays.asList("ROOM", "SEAT"));

      // The RF tag screen gets func as mode and ROOM or SEAT as type. The callback handles its
      // result when the returned task is RF_CHECKIN.
      if (tasks.contains(task)) {
        Intent intent = new Intent(this, UMobileRfTagActivity.class);
        intent.putExtra("mode", func);
        intent.putExtra("type", task);
        activityLauncher.launch(intent);
      }

      return;
    }
  }

  /**
   * FILE_UPLOAD intents go to fileUploadLauncher so the chrome client receives the result. Any
   * other action goes through activityLauncher, whose callback needs a task extra in the returned
   * data.
   */
  public void doLaunch(Intent intent, String action) {
    switch (action) {
      case "FILE_UPLOAD":
        fileUploadLauncher.launch(intent);
        break;
      default:
        activityLauncher.launch(intent);
        break;
    }
  }

  /**
   * 디바이스 밝기 변경
   */
  public void changeBrightness(boolean isMaxBright) {
    // Turning max on saves the current value first. Example: with the window default of -1 (no
    // override), true applies 1.0, and a later false restores -1, handing brightness back to the
    // system setting.
    if (isMaxBright) {
      brightness = params.screenBrightness;
      params.screenBrightness = 1.0f;
    } else {
      params.screenBrightness = brightness;
    }

    // The edited params take effect only once they are set back on the window.
    getWindow().setAttributes(params);
  }
}
