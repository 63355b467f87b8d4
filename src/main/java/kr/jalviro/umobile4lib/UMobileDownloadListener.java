/*
 * Handles downloads started by the WebView by handing them to the system DownloadManager, which
 * saves the file under the public Downloads folder and shows a notification that stays after
 * completion; a toast confirms that the request was queued.
 */
package kr.jalviro.umobile4lib;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 웹페이지의 파일 다운로드를 DownloadManager 로 처리
 */
public class UMobileDownloadListener implements DownloadListener {

  private final WebView webView;

  public UMobileDownloadListener(WebView webView) {
    this.webView = webView;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    Context context = webView.getContext();
    // The name is derived from the URL, the Content-Disposition header and the MIME type; it is
    // both the notification title and the saved file name.
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    request.setMimeType(mimetype);
    // The WebView's cookies and user agent are copied onto the request, so the download is made
    // with the same session as the page that started it.
    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
    request.addRequestHeader("User-Agent", userAgent);
    request.setTitle(fileName);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    Toast.makeText(context, context.getString(BaseActivity.getStringId("download_started", context)), Toast.LENGTH_SHORT).show();
  }
}
