/*
 * Turns incoming push data messages into system notifications and keeps the device's push token in
 * the page's localStorage. onMessageReceived reads title, message, messageType and beaconId from
 * the data map and packs them into the app's launch intent. It then posts a notification whose tap
 * opens the app with those extras. setFcmToken fetches the token asynchronously, asks the page
 * whether localStorage already holds it, and writes it only when the answer is false.
 */
package kr.jalviro.umobile4lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 푸시 메시지 수신 서비스
 */
public class UMobileFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * 푸시 메시지를 노티피케이션으로 표시, 누르면 메시지 내용과 함께 메인 화면 실행
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    String channelId = getString(BaseActivity.getStringId("notification_channel_id", this));

    // Carries the same four extra keys that the beacon broadcast uses, so the launched screen can
    // treat both sources alike.
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    launchIntent.putExtra("title", data.get("title"));
    launchIntent.putExtra("message", data.get("message"));
    launchIntent.putExtra("messageType", data.get("messageType"));
    launchIntent.putExtra("beaconId", data.get("beaconId"));

    // The millisecond clock, truncated to int, serves as both the notification ID and the
    // PendingIntent request code, so each message gets its own notification and its own
    // PendingIntent instead of updating the extras of an earlier one.
    int notificationId = (int) System.currentTimeMillis();
    PendingIntent intent = PendingIntent.getActivity(this, notificationId, launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Runs on every message; registering an existing channel ID again does not create a
      // duplicate channel.
      manager.createNotificationChannel(new NotificationChannel(channelId,
          getString(BaseActivity.getStringId("notification_channel_name", this)), NotificationManager.IMPORTANCE_DEFAULT));
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("message"))
        .setSmallIcon(BaseActivity.getResId("ic_launcher", "mipmap", this))
        .setAutoCancel(true)
        .setContentIntent(intent);

    manager.notify(notificationId, builder.build());
  }

  /**
   * 푸시 토큰을 localStorage 에 저장 (값이 다를 때만)
   */
  public void setFcmToken(final WebView webView) {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        Log.w("FCM", "Fetching FCM token failed", task.getException());
        return;
      }

      final String token = task.getResult();
      webView.evaluateJavascript(
          "(function() { return window.localStorage.getItem('FCM_TOKEN') === '" + token + "' })();",
          s -> {
            // evaluateJavascript returns the JSON form of the expression, so "false" means a
            // different or missing stored token; "true" or any other result leaves storage alone.
            if ("false".equals(s)) {
              webView.evaluateJavascript("window.localStorage.setItem('FCM_TOKEN', '" + token + "')", null);
            }
          });
    });
  }
}
