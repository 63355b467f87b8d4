/*
 * Shows a guide screen explaining the device permissions and settings the app asks for. Every
 * label, icon and the button are filled from resources looked up by name. Both the confirm handler
 * and back record that the guide was seen, then finish with a result intent tagged
 * PERMISSION_REQUEST. The main activity's launcher uses that tag to pick its branch: OK leads to
 * the permission requests, cancel to a denial toast. Whether the location section shows depends on
 * flags the main activity sets before it launches this screen.
 */
package kr.jalviro.umobile4lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * <p>
 * 기기설정 권한 가이드
 * <p>
 * java file name : UMobilePermissionActivity.java
 * <p>
 * 기기설정 권한 가이드 팝업 클래스
 */
public class UMobilePermissionActivity extends BaseActivity {

  /**
   * NewApi is suppressed for the status bar color and flag calls below.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = getWindow();
    // The light status bar flag gives dark icons, so they stay visible on the white status bar
    // color set next.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    window.setStatusBarColor(Color.WHITE);
    // The layout is referenced through the R constant, while the views inside it are found by name
    // through getResId.
    setContentView(R.layout.activity_permission);

    ((TextView)findViewById(getResId("txt_info", "id", this))).setText(getStringId("notice_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_info_detail", "id", this))).setText(getStringId("notice_info_detail", this));
    ((TextView)findViewById(getResId("txt_info_necessary", "id", this))).setText(getStringId("necessary_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_necessary_detail", "id", this))).setText(getStringId("necessary_detail_for_app_permission", this));

    // The confirm button takes the host's color_primary color and the ok string.
    Button btnConfirm = findViewById(getResId("confirm_button", "id", this));
    btnConfirm.setBackgroundColor(ContextCompat.getColor(this, getResId("color_primary", "color", this)));
    btnConfirm.setText(getStringId("ok", this));

    // Kept in a variable so it can be hidden at the end when location is not used.
    LinearLayout locationLayout = findViewById(getResId("locationLayout", "id", this));
    ((ImageView)findViewById(getResId("img_wifi", "id", this))).setImageResource(getResId("baseline_wifi_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_connect_network", "id", this))).setText(getStringId("connect_network_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_connect_network_detail", "id", this))).setText(getStringId("connect_network_detail_for_app_permission", this));

    ((ImageView)findViewById(getResId("img_exit", "id", this))).setImageResource(getResId("baseline_exit_to_app_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_exit", "id", this))).setText(getStringId("exit_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_exit_detail", "id", this))).setText(getStringId("exit_detail_for_app_permission", this));

    ((ImageView)findViewById(getResId("img_battery", "id", this))).setImageResource(getResId("baseline_battery_alert_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_battery", "id", this))).setText(getStringId("battery_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_battery_detail", "id", this))).setText(getStringId("battery_detail_for_app_permission", this));

    ((TextView)findViewById(getResId("txt_info_select", "id", this))).setText(getStringId("select_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_info_select_detail", "id", this))).setText(getStringId("select_detail_for_app_permission", this));

    ((ImageView)findViewById(getResId("img_download", "id", this))).setImageResource(getResId("baseline_file_download_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_download", "id", this))).setText(getStringId("download_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_download_detail", "id", this))).setText(getStringId("download_detail_for_app_permission", this));

    ((ImageView)findViewById(getResId("img_camera", "id", this))).setImageResource(getResId("baseline_photo_camera_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_camera", "id", this))).setText(getStringId("camera_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_camera_detail", "id", this))).setText(getStringId("camera_detail_for_app_permission", this));

    ((ImageView)findViewById(getResId("img_location", "id", this))).setImageResource(getResId("baseline_my_location_24", "drawable", this));
    ((TextView)findViewById(getResId("txt_location", "id", this))).setText(getStringId("location_for_app_permission", this));
    ((TextView)findViewById(getResId("txt_location_detail", "id", this))).setText(getStringId("location_detail_for_app_permission", this));

    // Hidden only when neither beacons nor GPS are enabled; INVISIBLE keeps its space in the
    // layout. These static flags are assigned in the main activity's setResourcesData.
    if (!UMobileMainActivity.useBeacon && !UMobileMainActivity.useGps) {
      locationLayout.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * 확인 버튼 클릭 이벤트 핸들러.
   */
  public void confirm(View v) {
    // Writing false stops requestAppPermissions in the main activity from launching the guide
    // again; apply saves asynchronously.
    SharedPreferences sharedPreferences = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("IS_SHOW_PERMISSION_GUIDE", false);
    editor.apply();

    // RESULT_OK with the task tag makes the main activity go on to request the permissions.
    setResult(Activity.RESULT_OK, new Intent().putExtra("task", "PERMISSION_REQUEST"));
    finish();
  }

  /**
   * 뒤로가기 클릭 이벤트 처리
   */
  @Override
  public void onBackPressed() {
    // Back also marks the guide as seen, so dismissing it does not bring it back on the next
    // launch.
    SharedPreferences sharedPreferences = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("IS_SHOW_PERMISSION_GUIDE", false);
    editor.apply();

    // RESULT_CANCELED makes the main activity log the cancel and show the deny_req_permissions
    // toast instead of requesting permissions.
    setResult(Activity.RESULT_CANCELED, new Intent().putExtra("task", "PERMISSION_REQUEST"));
    finish();
  }
}
