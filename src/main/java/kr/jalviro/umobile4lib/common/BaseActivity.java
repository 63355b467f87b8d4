/*
 * Base activity for a WebView app that ties native features to the page's localStorage by running
 * JavaScript and handling the results in asynchronous callbacks, and that also handles
 * notifications and badge counts, back-key exit, network, permission, app-version, OS-version and
 * root checks. The static fields isLogined, mobileMemberNo and pyxisAuthToken are written only
 * inside those callbacks, so a value read right after the call that refreshes it can still be the
 * old one. Several methods read static state of UMobileMainActivity (returnUrl, mode, calledUrl,
 * pyxisVersion, REQUEST_PERMISSIONS). Resources are looked up by name at run time through getResId
 * and getStringId, so the host app has to supply them.
 */
package kr.jalviro.umobile4lib.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.jalviro.umobile4lib.UMobileBroadcastReceiver;
import kr.jalviro.umobile4lib.UMobileMainActivity;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 처리할 내용과 메소드를 목적에 따라 분리한 Base Activity
 */
public class BaseActivity extends AppCompatActivity {

    // 뒤로가기 버튼을 두번 누를 시 종료를 위한 시간값 저장 변수
    private long backKeyPressedTime = 0;
    // 토스트 메시지를 변수로 관리
    private Toast toast;
    // 네트워크 오류 시, 관리를 위한 경고창 변수
    private AlertDialog mDialog;
    // 로그인 여부에 따른 뱃지 관리
    public static boolean isLogined = false;
    // 사용자 인증에 필요한 값을 관리
    public static String mobileMemberNo = null;
    /**
     * Set by setAccessToken with its double quotes removed, or set to null when storage holds no
     * usable token.
     */
    public static String pyxisAuthToken = null;

    // 기기의 고유번호 값을 리턴
    private String getDevicesUUID() {
        // Returns the platform's ANDROID_ID setting unchanged; it serves as the "uuid" written
        // into DEVICE_INFO.
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // 기기 정보를 담은 값을 localStorage에 저장
    public void setDeviceInfoIntoStorage(final WebView webView) {

        // The JSON is serialized once, and the same text is used for both the comparison and the
        // write, so the value is rewritten whenever the stored text differs even slightly, for
        // example in key order.
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("uuid", getDevicesUUID());
        deviceInfo.put("deviceType", "A");

        final String storeValue = deviceInfo.toJSONString();

        webView.evaluateJavascript(
                "(function() { return window.localStorage.getItem('DEVICE_INFO') === '" + storeValue + "' })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // evaluateJavascript hands back the comparison result as JSON text, so s
                        // is "true" or "false". Only the exact text "false" leads to a write; any
                        // other result is logged as already set.
                        if ("false".equals(s)) {
                            // The write passes no callback, so the log line below records that the
                            // write was issued, not that it has finished.
                            webView.evaluateJavascript(
                                    "window.localStorage.setItem('DEVICE_INFO', '"+ storeValue +"')",
                                    null
                            );
                            Log.d("APP", "DEVICE_INFO Set Done.");
                        } else {
                            Log.d("APP", "DEVICE_INFO already Set.");
                        }
                    }
                });

    }

    // 알림 제거
    public void removeNotification(Context mContext) {
        // cancelAll removes every notification of this app, including the badge notification that
        // updateBadgeCount posts with id 0.
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    // 뱃지 카운트 업데이트
    public void updateBadgeCount(Context mContext, int count) {

        // The channel id comes from the notification_channel_id string resource and must match the
        // channel registered by buildNotificationChannel.
        String channelId = mContext.getResources().getString(BaseActivity.getStringId("notification_channel_id", mContext));

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP together with the myNoticeUrl extra brings the launch activity forward and
        // tells it that it was opened from the badge notification.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("myNoticeUrl", true);
        PendingIntent intent = null;
        // From API 31 (S) a PendingIntent has to declare whether it is mutable, so FLAG_IMMUTABLE
        // is used there. Older versions use FLAG_UPDATE_CURRENT so that an existing intent with
        // request code 0 receives the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the builder needs a channel, so the channel registered earlier
            // under the same id is fetched and registered again.
            NotificationChannel notificationChannel = manager.getNotificationChannel(channelId);

            manager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(mContext, notificationChannel.getId());

        } else {
            builder = new NotificationCompat.Builder(mContext);
        }

        // setNumber carries the unread count that launchers can show as a badge; setSilent keeps
        // each refresh from making a sound, and setAutoCancel removes the notification when it is
        // tapped.
        builder.setContentTitle(getString(BaseActivity.getStringId("notification_channel_name", mContext)))
                .setContentText(getString(BaseActivity.getStringId("unread_notifications", mContext)))
                .setSmallIcon(BaseActivity.getResId("ic_launcher", "mipmap", mContext))
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setNumber(count);

        // The fixed id 0 makes each call replace the previous badge notification instead of adding
        // a new one.
        manager.notify(0, builder.build());

    }

    // 알림채널 생성
    public void buildNotificationChannel(Context mContext) {
        String channelId = getString(BaseActivity.getStringId("notification_channel_id", mContext));
        String channelName = getString(BaseActivity.getStringId("notification_channel_name", mContext));

        NotificationManager manager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists leaves that channel's importance
            // unchanged, so calling this on every start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            manager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(mContext, notificationChannel.getId());

        } else {
            builder = new NotificationCompat.Builder(mContext);
        }

        // The built notification is never posted; only the channel registration above has a
        // lasting effect.
        builder.build();
    }

    // 로컬스토리지 확인하여 접근 토큰 유무 확인 후 내 알림 GET 호출하여 뱃지 카운트 처리
    public void setNotificationAndBadgeCount(WebView webView) {

        // No badge refresh is done while the main activity has both returnUrl and mode set.
        if (UMobileMainActivity.returnUrl != null && UMobileMainActivity.mode != null) {
            return;
        }

        final Context mContext = webView.getContext();

        webView.evaluateJavascript(
                "window.localStorage.getItem('"
                        + getString(BaseActivity.getStringId("cookie_name", mContext))
                        + "')",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                        // getItem's result arrives JSON-encoded: a missing key gives the bare text
                        // null, and stored text arrives quoted. The four checks skip both the
                        // missing key and stored "null" or "{}" in either form, so a stored {}
                        // arrives as "\"{}\"" and is skipped.
                        if (!"\"null\"".equals(s) && !"\"{}\"".equals(s) && !"null".equals(s) && !"{}".equals(s)) {
                            JSONParser parser = new JSONParser();

                            try {
                                // The first parse turns the quoted JSON string into the stored
                                // text, and the second parse turns that text into an object whose
                                // "data" member holds accessToken.
                                JSONObject userData = (JSONObject) ((JSONObject) new JSONParser().parse(parser.parse(s).toString())).get("data");

                                HashMap<String, String> data = new HashMap<>();
                                // ApiHandler is given the url, method and accessToken keys; the
                                // url comes from the badge_count_api_url string resource.
                                data.put("url", mContext.getResources().getString(BaseActivity.getResId("badge_count_api_url", "string", mContext)));
                                data.put("method", "GET");
                                data.put("accessToken", (String) userData.get("accessToken"));

                                // The badge API is called off the main thread; its answer is handled on the
                                // main thread once the ApiHandler task finishes.
                                ApiHandler apiHandler = new ApiHandler(data) {
                                    @Override
                                    protected void onPostExecute(JSONObject returnValue) {
                                        // A response counts only when "success" is true. The code
                                        // "success.noRecord" leaves the current badge as it is;
                                        // otherwise json-simple's Long totalCount is narrowed to
                                        // int, so a totalCount of 3 posts a notification with
                                        // number 3.
                                        if (returnValue != null && (boolean) returnValue.get("success")) {
                                            if (returnValue.get("code").equals("success.noRecord")) {
                                                return;
                                            } else {
                                                int totalCount = ((Long) ((JSONObject) returnValue.get("data")).get("totalCount")).intValue();
                                                updateBadgeCount(mContext, totalCount);
                                            }
                                        } else {
                                            Log.w("APP", "Calling badge count api is Fail");
                                        }
                                    }
                                };
                                // execute only starts the task; the badge is updated later in
                                // onPostExecute.
                                apiHandler.execute();

                            } catch (ParseException e) {
                                // A login value that cannot be parsed is only printed, and no
                                // badge update happens.
                                e.printStackTrace();
                            }

                        }

                    }

                });

    }

    //메인페이지가 아니고 뒤로 갈수 있다면 back, 아니면 앱 종료
    public void webViewGoBack(WebView webView) {

        // On the page at main_url, or when there is no history, a back press goes to the exit
        // confirmation. The comparison is exact, so the main URL with a trailing slash or a query
        // string still counts as another page.
        if (webView.getUrl().equals(getString(BaseActivity.getStringId("main_url", webView.getContext()))) || !webView.canGoBack()) {
            Context mContext = webView.getContext();
            confirmFinish(mContext);
        } else {
            webView.goBack();
        }
    }

    //앱 종료를 위해 back key가 눌렸을때 다음에 앱이 종료되도록 하는 메소드
    public void confirmFinish(Context mContext) {
        // Two-press exit with a 2000 ms window. With a first press at t=10000 the toast appears; a
        // press at 11500 (not later than 12000) exits, while a press at 12500 shows the toast
        // again and restarts the window. The initial value 0 means the first press always shows
        // the toast.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showToastMessage(Toast.makeText(this, getString(BaseActivity.getStringId("confirm_finish", mContext)), Toast.LENGTH_SHORT));
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            // toast cannot be null here, because reaching this branch needs a time recorded by the
            // branch above, which also calls showToastMessage.
            toast.cancel();
            finishAffinity();
            return;
        }
    }

    //앱 종료하되, 메시지를 알려주고 싶은 경우에 메시지와 함께 하는 메소드
    public void shutdownAppWithToast(Context context, String message) {
        if (message != null) {
            showToastMessage(Toast.makeText(context, message, Toast.LENGTH_SHORT));
        }
        finishAffinity();
        // finishAffinity closes the task's activities, and System.exit then ends the whole process
        // at once.
        System.exit(0);

    }

    //토스트 메시지 띄우기
    public void showToastMessage(Toast toastMessage) {
        // The last toast is kept so that confirmFinish can cancel it when the app exits.
        toast = toastMessage;
        toastMessage.show();

    }

    //네트워크 연결상태 확인 후 연결이 안되었을 경우, 경고창 생성
    public boolean checkNetworkState(final WebView webView) {

        boolean isConnected;
        Context mContext = webView.getContext();
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The device counts as online only when an active network exists and reports itself both
        // available and connected.
        isConnected = manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable() && manager.getActiveNetworkInfo().isConnected();

        if (!isConnected) {
            // While the warning dialog is showing, repeated offline checks return false without
            // stacking a second dialog.
            if (mDialog != null && mDialog.isShowing()) {
                return false;
            }

            // The dialog cannot be cancelled, so the user must either reload the page with retry
            // or close the task with shutdown.
            mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(getString(BaseActivity.getStringId("no_internet_title", mContext)))
                    .setMessage(getString(BaseActivity.getStringId("no_internet_content", mContext)))
                    .setCancelable(false)
                    .setPositiveButton(
                            getString(BaseActivity.getStringId("retry", mContext)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    webView.reload();
                                }
                            })
                    .setNegativeButton(getString(BaseActivity.getStringId("shutdown", mContext)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { finishAffinity(); }
                    })
                    .show();
        }

        // When the device is connected this returns true with no UI; a dialog that is already open
        // is not dismissed here.
        return isConnected;

    }

    //해당 권한이 OK가 되었는지 확인해주는 메소드
    public boolean checkPermissionAllowed(Context mContext, String permission){
        return ContextCompat.checkSelfPermission(mContext,permission) == PackageManager.PERMISSION_GRANTED;
    }

    //해당 권한들이 OK가 아닌것을 골라 사용자에게 권한을 허용할 수 있도록 묶어서 request해주는 메소드
    public void requestPermission(Context mContext, List<String> permissions) {

        List<String> permissionList = new ArrayList<String>();

        for (String permission : permissions) {
            // On API 30 (R) and above, background location is left out of the batch even when it
            // has not been granted.
            boolean isPass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (!checkPermissionAllowed(mContext, permission) && !isPass) {
                permissionList.add(permission);
            }
        }

        // Nothing is requested when the list is empty. mContext is cast to Activity, so callers
        // must pass an activity.
        if (permissionList.size() > 0) {
            // The request code is shared with requestAllPermissions, so the result handler cannot
            // tell the two callers apart by code.
            ActivityCompat.requestPermissions(
                    (Activity) mContext,
                    permissionList.toArray(new String[permissionList.size()]),
                    UMobileMainActivity.REQUEST_PERMISSIONS
            );
        }

    }

    // 매니페스트에 명시한 권한 중 허용되지 않은 권한을 요청
    public void requestAllPermissions(WebView webView) throws PackageManager.NameNotFoundException {
        Context mContext = webView.getContext();
        // requestedPermissions holds every permission declared in the manifest. Install-time
        // permissions are already granted and drop out in the check below, and unlike
        // requestPermission there is no background-location exclusion.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        String[] permissions = packageInfo.requestedPermissions;
        List<String> permissionList = new ArrayList<>();

        for (String permission : permissions) {
            if (!checkPermissionAllowed(mContext, permission)) {
                permissionList.add(permission);
            }
        }

        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(
                    (Activity) mContext,
                    permissionList.toArray(new String[permissionList.size()]),
                    UMobileMainActivity.REQUEST_PERMISSIONS
            );
        }
    }

    //로그인한 유저인지 체크하고, 아니면 알림 제거
    public void checkUserLogined(WebView webView) {

        final Context mContext = webView.getContext();

        webView.evaluateJavascript(
            "window.localStorage.getItem('"
                + getString(BaseActivity.getStringId("cookie_name", mContext))
                + "')",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Any stored value other than a missing key or "null"/"{}" counts as logged
                    // in; otherwise all of the app's notifications are removed.
                    isLogined = (!"\"null\"".equals(s) && !"\"{}\"".equals(s) && !"null".equals(s) && !"{}".equals(s));

                    if (!isLogined) {
                        removeNotification(mContext);
                    }
                }
            });

    }

    // 사용자 인증 토큰값 설정
    public void setAccessToken(WebView webView) {
        // The page parses the stored login JSON itself and returns data.accessToken as a quoted
        // JSON string.
        webView.evaluateJavascript(
                "JSON.parse(window.localStorage.getItem('"
                        + getString(BaseActivity.getStringId("cookie_name", webView.getContext()))
                        + "')).data.accessToken",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String token) {
                        if (!"\"null\"".equals(token) && !"\"{}\"".equals(token) && !"null".equals(token) && !"{}".equals(token) && token != null) {
                            // Every double quote is removed, so the result "\"abc\"" is stored as
                            // abc.
                            pyxisAuthToken = token.replace("\"", "");
                        } else {
                            pyxisAuthToken = null;
                        }
                    }
                });
    }

    // 사용자 권한 인증값을 리턴
    public String getAuthentication(WebView webView) {
        // Once mobileMemberNo is set, it is returned without reading storage again. Before that,
        // the first call returns null because the callback runs later, and a later call returns
        // the value that callback filled in.
        if (mobileMemberNo == null) {
            webView.evaluateJavascript(
                "window.localStorage.getItem('"
                        + getString(BaseActivity.getStringId("cookie_name", webView.getContext()))
                        + "')",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (!"\"null\"".equals(s) && !"\"{}\"".equals(s) && !"null".equals(s) && !"{}".equals(s)) {
                            try {
                                // The same two-step parse as in setNotificationAndBadgeCount: it
                                // unquotes the JSON string, then reads the stored text as an
                                // object.
                                JSONObject parserData = (JSONObject) new JSONParser().parse(new JSONParser().parse(s).toString());
                                // The member number is copied only when the "data" object holds a
                                // mobileSiteMobilePatronNo that is neither null nor the text "null".
                                if (((JSONObject) parserData.get("data")).get("mobileSiteMobilePatronNo") != null
                                        && (((JSONObject) parserData.get("data")).get("mobileSiteMobilePatronNo").toString() != null
                                        && !"null".equals(((JSONObject) parserData.get("data")).get("mobileSiteMobilePatronNo").toString())
                                        && !"\"null\"".equals(((JSONObject) parserData.get("data")).get("mobileSiteMobilePatronNo").toString()))) {
                                    // The value is stored through toString, so a numeric patron
                                    // number 123 becomes the text "123".
                                    mobileMemberNo =((JSONObject) parserData.get("data")).get("mobileSiteMobilePatronNo").toString();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        }
        return mobileMemberNo;
    }

    // 호출된 URL이 있으면 웹뷰에 전달
    public void autoLogin(WebView webView) {
        if (UMobileMainActivity.calledUrl == null) {
            return;
        }
        // 호출된 URL을 웹뷰에 넘겨 자동 로그인 처리
        webView.evaluateJavascript(
            "handleOpenURL(\"" + JSONValue.escape(UMobileMainActivity.calledUrl) + "\");",
            null
        );

        // calledUrl is cleared only when isLogined is already true, so while logged out the same
        // URL is passed again on later calls. isLogined is set by checkUserLogined's callback and
        // can lag behind the page.
        if (isLogined) {
            UMobileMainActivity.calledUrl = null;
        }
    }

    // 푸시 메시지 팝업용 인텐트 생성
    public Intent buildNotificationIntent (Intent intent, boolean isAppLaunched) {
        // Copies title, message (under the key pushMsg), messageType and beaconId from the
        // incoming intent; any extra that is missing is copied as null.
        Intent notificationIntent = new Intent(UMobileBroadcastReceiver.POPUP_ACTION);

        notificationIntent.putExtra("title", intent.getStringExtra("title"));
        notificationIntent.putExtra("pushMsg", intent.getStringExtra("message"));
        notificationIntent.putExtra("messageType", intent.getStringExtra("messageType"));
        notificationIntent.putExtra("beaconId", intent.getStringExtra("beaconId"));

        if (isAppLaunched) {
            // When the app was not launched, the extra is left out instead of being set to false.
            notificationIntent.putExtra("isAppLaunched", true);
        }

        return notificationIntent;
    }

    public static int getResId(String resName, String pathName, Context mContext){
        // getIdentifier returns 0 when no resource has that name and type, and callers pass the
        // result straight to getString and similar calls.
        return mContext.getResources().getIdentifier(resName, pathName, mContext.getPackageName());
    }

    public static int getStringId(String resName, Context mContext){
        return mContext.getResources().getIdentifier(resName, "string", mContext.getPackageName());
    }

    // android app 버전 가져오기
    private String getAppVersion(Context mContext) {
        String version;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure an empty version is returned, which checkAppVersion sees as different
            // from any non-empty configured version.
            version = "";
        }
        return version;
    }

    //원격 설정을 이용하여 앱 버전 확인
    public void checkAppVersion(WebView webView) {

        final Context mContext = webView.getContext();

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults come from the remote_config_defaults xml resource. onComplete below runs
        // whether or not the fetch succeeded, and then reads these defaults or the last activated
        // values.
        remoteConfig.setDefaultsAsync(getResId("remote_config_defaults", "xml", mContext));

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                JSONObject appInfo;

                // android_app_info must hold JSON with a boolean "isForce" and a string "version",
                // for example {"version":"1.2.0","isForce":true}.
                String configInfo = remoteConfig.getString("android_app_info").trim();
                try {
                    appInfo = (JSONObject) new JSONParser().parse(configInfo);
                } catch (ParseException e) {
                    // Without a valid app info there is nothing to compare, so the check stops here.
                    e.printStackTrace();
                    return;
                }

                final boolean isForce = (boolean) appInfo.get("isForce");
                String nowVersion = (String) appInfo.get("version");

                // Versions are compared for equality, not order, so an installed 1.3.0 against a
                // configured 1.2.0 also prompts for an update.
                if (!getAppVersion(mContext).equals(nowVersion)) {
                    // The dialog starts with the forced-update message and only an update button;
                    // for optional updates, the lines below replace the message and add a "later"
                    // button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle(getString(BaseActivity.getStringId("update_title", mContext)))
                            .setMessage(getString(BaseActivity.getStringId("update_content_force", mContext)))
                            .setCancelable(false)
                            .setPositiveButton(getString(BaseActivity.getStringId("update", mContext)),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            String packageName = mContext.getPackageName();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // The market: scheme opens the store app; when no app
                                            // handles it, the store's web page is opened instead.
                                            intent.setData(Uri.parse("market://details?id=" + packageName));
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                            }
                                            // For a forced update, the task is closed after the
                                            // store opens.
                                            if (isForce) {
                                                finishAffinity();
                                            }
                                        }
                                    });

                    if (!isForce) {
                        builder.setMessage(getString(BaseActivity.getStringId("update_content", mContext)));
                        builder.setNegativeButton(getString(BaseActivity.getStringId("later", mContext)), null);
                    }

                    builder.show();
                }
            }
        });
    }

    // PYXIS3에서 특수한 OS 버전에 대해 지원하지 않는 대응
    public void checkAvailableOSVersion(final WebView webView) {
        // The check applies only when pyxisVersion is exactly "PYXIS3".
        if (!UMobileMainActivity.pyxisVersion.equals("PYXIS3")) {
            return;
        }

        // On API 27 (O_MR1) and below, a dialog is shown whose only button shuts the app down.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(webView.getContext().getResources().getString(BaseActivity.getStringId("support_version_title", webView.getContext())))
                    .setMessage(webView.getContext().getResources().getString(BaseActivity.getStringId("support_version_message", webView.getContext())))
                    .setPositiveButton(getString(BaseActivity.getStringId("shutdown", this)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shutdownAppWithToast(webView.getContext(), null);
                        }
                    }).show();
        }

    }

    // 기기가 루팅되었는지 확인하고 앱 동작 막기
    public void checkDeviceIsRooting(Context mContext) {

        // Three signals mark a rooted device: a build tagged test-keys, an su or busybox file in
        // one of the listed directories, or a successful start of su.
        boolean isRooting = false;

        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            isRooting = true;
        }

        String[] paths = { "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
                "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
                "/system/usr/we-need-root/", "/system/xbin/", "/system/app/Superuser.apk", "/cache",
                "/data", "/dev" };

        String[] fileNames = { "su", "busybox" };

        for (String fileName : fileNames) {
            // The file search stops after the first hit; break leaves only the path loop, and this
            // check skips the remaining file names.
            if (!isRooting) {
                for (String path : paths) {
                    if (new File(path, fileName).exists()) {
                        isRooting = true;
                        break;
                    }
                }
            }
        }

        try {
            // exec throws when no su binary can be started, so reaching the next line means su
            // ran; the started process is not waited on.
            Runtime.getRuntime().exec("su");
            // su 실행에 성공하면 루팅된 기기
            isRooting = true;
        } catch (Exception e) {
            Log.d("APP", "This is not a Rooting Device.");
        }

        if (isRooting) {
            // If any signal is found, the rooting_device message is shown as a toast and the
            // process ends.
            shutdownAppWithToast(mContext, getString(getStringId("rooting_device", mContext)));
        }

    }

}
