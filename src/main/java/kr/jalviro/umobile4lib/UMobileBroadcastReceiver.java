package kr.jalviro.umobile4lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

/**
 * UMobileBroadcastReceiver
 *
 * 푸시 알림 팝업 전달 Broadcast Receiver
 *
 */
public class UMobileBroadcastReceiver extends BroadcastReceiver {

  private WebView webView;
  public static final String POPUP_ACTION = "PUSH_MESSAGE_POPUP";

  public UMobileBroadcastReceiver(WebView webView) {
    super();
    this.webView = webView;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }

    if (intent.getAction().equals(POPUP_ACTION)) {
      String title = intent.getStringExtra("title");
      String messageType = intent.getStringExtra("messageType");
      String pushMsg = intent.getStringExtra("pushMsg");
      String beaconId = intent.getStringExtra("beaconId");
      boolean isAppLaunched = intent.getBooleanExtra("isAppLaunched", false);

      if (!isAppLaunched) {
        showNotificationPopup(title, messageType, pushMsg, beaconId);
      } else {
        // When isAppLaunched is set, the popup is delayed 3500 ms. Otherwise it is shown at once.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            showNotificationPopup(title, messageType, pushMsg, beaconId);
          }
        }, 3500);
      }
    }
  }

  /**
   * 알림 팝업 호출
   *
   * @param title 팝업 제목
   * @param messageType 팝업 메시지 유형
   * @param pushMsg 푸시 메시지
   * @param beaconId 비콘 아이디
   */
  private void showNotificationPopup(String title, String messageType, String pushMsg, String beaconId) {
    // Each value goes through escapeJs so quotes or line breaks in push text cannot end the
    // single-quoted JS argument. Clearing pubNotiIntent afterwards stops onResume from
    // broadcasting the same popup again.
    webView.evaluateJavascript("showNotiPopup('" + escapeJs(title) + "', '" + escapeJs(messageType) + "', '" + escapeJs(pushMsg) + "', '" + escapeJs(beaconId) + "');", null);
    if (UMobileMainActivity.pubNotiIntent != null) {
      UMobileMainActivity.pubNotiIntent = null;
    }
  }

  /**
   * 작은따옴표 JS 문자열 리터럴 안에 넣을 수 있도록 값 이스케이프 (null 은 "null" 로 유지)
   */
  private static String escapeJs(String value) {
    // Backslashes are escaped first so the ones added for quotes and line breaks are not doubled,
    // e.g. it's becomes it\'s.
    return String.valueOf(value)
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

}
