/*
 * Serves the page's file inputs and geolocation requests. onShowFileChooser keeps the WebView's
 * callback and launches a chooser that offers the page's own picker plus a camera capture into a
 * fresh MediaStore entry. The hosting activity must then call doFileUpload with the returned data,
 * or cancelFileUpload; these are the only ways the pending callback is answered and cleared.
 * Geolocation is granted only when the app's GPS flag is on and fine location is already allowed.
 */
package kr.jalviro.umobile4lib;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 파일 선택(카메라 촬영)과 위치 정보 요청 처리
 */
public class UMobileWebChromeClient extends WebChromeClient {

  private final WebView webView;
  private ValueCallback<Uri[]> filePathCallback;
  private Uri cameraImageUri;

  public UMobileWebChromeClient(WebView webView) {
    this.webView = webView;
  }

  /**
   * 파일 선택 창(파일 선택 또는 카메라 촬영) 실행
   */
  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
    // A callback left unanswered would leave the page's file input stuck, so any earlier callback
    // gets null before it is replaced.
    cancelFileUpload();
    filePathCallback = callback;

    Context context = webView.getContext();
    // An empty row is inserted up front so the camera app has a URI to write the photo into.
    cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

    Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), null);
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
    ((UMobileMainActivity) context).doLaunch(chooser, "FILE_UPLOAD");
    // Returning true tells the WebView that the chooser is handled here and the callback will be
    // answered later.
    return true;
  }

  /**
   * 선택한 파일(없으면 촬영한 사진)을 웹페이지에 전달
   */
  public void doFileUpload(Intent data) {
    if (filePathCallback == null) {
      return;
    }
    // A picked file's URI takes precedence; with no data URI the camera target is returned, as
    // after taking a photo.
    Uri uri = data != null && data.getData() != null ? data.getData() : cameraImageUri;
    filePathCallback.onReceiveValue(uri != null ? new Uri[] { uri } : null);
    filePathCallback = null;
  }

  /**
   * 파일 선택 취소: 웹페이지의 파일 입력을 다시 쓸 수 있도록 null 전달
   */
  public void cancelFileUpload() {
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
    }
  }

  /**
   * 웹페이지 위치 정보 요청: 앱의 위치 권한에 따라 응답
   */
  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    Context context = webView.getContext();
    boolean allowed = UMobileMainActivity.useGps
        && ((BaseActivity) context).checkPermissionAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION);
    // retain=false keeps the decision from being remembered, so every request is checked again.
    callback.invoke(origin, allowed, false);
  }
}
