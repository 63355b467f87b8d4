/*
 * Drives the main WebView, routing navigation and feeding state into the page. URLs under main_url
 * load normally, and barcode.scan requests go to the main activity. Store links and non-http
 * schemes open external apps or their store page. Other http URLs load in place only for listed
 * hosts, and the rest open externally. Page callbacks push device info, tokens and login state
 * into the page, run one-time version checks after the first online load, and keep a URL to reload
 * once the network returns. The WebView's context is cast to BaseActivity and UMobileMainActivity,
 * so it must be hosted by UMobileMainActivity.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileWebViewClient extends WebViewClient {
    /**
     * URL of a page that finished while the network check failed; only the first such URL is kept,
     * and it is reloaded and cleared later when an about:blank page finishes online.
     */
    private String targetUrl;
    /**
     * True while brightness is raised for the mobile card page, so raising and lowering each
     * happen once per visit.
     */
    private boolean isChangedBrightness = false;
    /**
     * Stays false until the first page finishes with the network up; it gates the one-time version
     * checks.
     */
    private boolean isAppStart = false;
    /**
     * Created on the first SSL error and never cleared, so later errors show no new dialog.
     */
    private AlertDialog sslDialog;
    private int getResId(String resName, String resType, Context context) {
        return BaseActivity.getResId(resName, resType, context);
    }
    private int getStringId(String resName, Context context) {
        return BaseActivity.getResId(resName, "string", context);
    }

    /**
     * With a package name it launches that app, copying query parameters from uri when given; if
     * the app is not installed it opens the store page, falling back to the web store when no
     * market handler exists. Without a package it loads uri in place for listed hosts or sends it
     * out with ACTION_VIEW; if both are null it does nothing.
     */
    private void executeUrl(WebView view, Uri uri, String packageInfo){
        Context context = view.getContext();
        if (packageInfo != null) {
            Intent intent = getAppIntent(context, packageInfo);
            if (intent != null) {
                if(uri != null){
                    // Passes the whole URI string; goExternalApp only uses the part after its
                    // first '&'.
                    goExternalApp(uri.toString(), intent);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                try {
                    Intent gotoMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageInfo));
                    context.startActivity(gotoMarketIntent);
                } catch (ActivityNotFoundException noGooglePlay) {
                    Intent gotoHttpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageInfo));
                    context.startActivity(gotoHttpIntent);
                }
            }
        } else if(uri != null){
            if(checkLibHosts(context, uri)){
                view.loadUrl(uri.toString());
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            }
        }


    }
    private void goExternalApp(String queryString, Intent intent) {
        if (queryString.contains("&")) {
            queryString = queryString.substring(queryString.indexOf("&") + 1, queryString.length());
            String[] queryParams = queryString.split("&");
            for (String transferData : queryParams) {
                String[] keyValue = transferData.split("=");
                intent.putExtra(keyValue[0], keyValue[1]);
            }
        }
    }
    private Intent getAppIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
    /**
     * Builds a scheme-to-package map from lib_apps entries written as "scheme|package"; empty
     * entries or ones that do not split into exactly two parts are skipped, and a repeated scheme
     * keeps its last package.
     */
    private HashMap<String, String> getLibApps(Context context) {
        HashMap<String, String> map = new HashMap<>();
        String[] libApps = context.getResources().getStringArray(getResId("lib_apps", "array", context));
        for (String app : libApps) {
            if(app != null && app.length() > 0){
                String[] info = app.split("\\|");
                if(info.length == 2){
                    map.put(info[0], info[1]);
                }
            }
        }
        return map;
    }
    /**
     * Returns false as soon as the URL contains any lib_exc_urls entry as a substring; an empty
     * array allows every URL.
     */
    private boolean checkExceptedUrl(Context context, String url){
        String[] excludeUrls = context.getResources().getStringArray(getResId("lib_exc_urls", "array", context));
        for (String exc : excludeUrls) {
            if(url.indexOf(exc) > -1){
                return false;
            }
        }
        return true;
    }
    /**
     * Needs an exact host match, so a subdomain of a listed host is not matched; the exclusion
     * check gives the same answer on every pass.
     */
    private boolean checkLibHosts(Context context, Uri uri){
        String host = uri.getHost();
        String[] hostLibs = context.getResources().getStringArray(getResId("lib_hosts", "array", context));
        for (String lib : hostLibs) {
            if(checkExceptedUrl(context, uri.toString()) && lib.equals(host)){
                return true;
            }
        }
        return false;
    }
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        Context context = webView.getContext();
        // Setup device information into webview
        ((BaseActivity) context).setDeviceInfoIntoStorage(webView);
        // Build Push Notification Channel
        ((BaseActivity) context).buildNotificationChannel(context);
        ((UMobileMainActivity)context).uMobileFirebaseMessagingService.setFcmToken(webView);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Context context = view.getContext();
        ((BaseActivity) context).checkUserLogined(view);
        ((BaseActivity) context).setAccessToken(view);
        // Read the member authentication when the NFC card is used
        if(UMobileMainActivity.useNfcCard) { BaseActivity.mobileMemberNo = ((BaseActivity) context).getAuthentication(view);}
        if (((BaseActivity) context).checkNetworkState(view)) {
            if(!isAppStart){
                ((BaseActivity) context).checkAppVersion(view);
                // OS버전 체크
                ((BaseActivity) context).checkAvailableOSVersion(view);
                isAppStart = true;
                // onReceivedError leaves about:blank as the current page, so on the first online
                // load this steps back to the page before it.
                if(view.getUrl().equals("about:blank")){
                    view.goBack();
                }
            } else {
                // Reloads the URL kept while offline only when the page just finished is the
                // about:blank error page, then clears it so it runs once.
                if(targetUrl != null){
                    if(url.equals("about:blank")){
                        view.loadUrl(targetUrl);
                        targetUrl = null;
                    }
                }
                ((BaseActivity) context).autoLogin(view);
                ((UMobileMainActivity)context).uMobileBeaconManager.runBeaconService();
            }
        } else {
            // Keeps the first URL that finished offline; later offline pages do not overwrite it.
            if (targetUrl == null) {
                targetUrl = url;
            }
        }
    }
    @Override
    public void doUpdateVisitedHistory(final WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        Context context = view.getContext();
        if(url.equals(context.getString(getStringId("mobile_card_url", context))) && !isChangedBrightness){
            ((UMobileMainActivity)context).changeBrightness(true);
            isChangedBrightness = true;
        } else if (url.startsWith(context.getString(getStringId("my_notice_page_url", context)))) {
            ((BaseActivity) context).removeNotification(context);
        } else if (isChangedBrightness && !url.equals(context.getString(getStringId("mobile_card_url", context)))) {
            ((UMobileMainActivity)context).changeBrightness(false);
            isChangedBrightness = false;
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        Context context = view.getContext();
        String url = uri.toString();
        int idx = url.indexOf("barcode.scan");
        // Requires "barcode.scan" after the start of the URL; a match at index 0 falls through to
        // normal routing.
        if(idx > 0){
            // 앱에서 스캔이 요청되었을때 => returnUrl과 파라미터 설정작업 후 doUrlRequest
            String returnUrl = null;
            String type = "barcode";
            String mode = "search";
            String[] params = url.split("\\?")[1].split("&");
            for(String p : params) {
                if (p.startsWith("returnUrl")) {
                    returnUrl = p.split("=")[1];
                }
                if (p.startsWith("mode")) {
                    mode = p.split("=")[1];
                }
                if (p.startsWith("type")) {
                    type = p.split("=")[1];
                }
            }
            if(returnUrl != null && mode != null && type != null){
                UMobileMainActivity.returnUrl = returnUrl;
                UMobileMainActivity.mode = mode;
                ((UMobileMainActivity)context).doUrlRequest(mode, type);
            }
            // Returning true stops the WebView from loading the scan URL itself.
            return true;
        } else {
            if (url.startsWith(context.getString(getStringId("main_url", context)))) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                // Stops the current load before handing the URL elsewhere, and every path in this
                // branch returns true.
                view.stopLoading();
                String myScheme = uri.getScheme();
                if(url.startsWith("market://details?id=")){
                    String myId  = uri.getQueryParameter("id");
                    // The id parameter is used as the package; the uri is passed only when there
                    // are extra parameters after '&' to forward as extras.
                    executeUrl(view, url.contains("&") ? uri : null, myId);
                } else if (!myScheme.startsWith("http")) {
                    try {
                        executeUrl(view, uri, null);
                    } catch (ActivityNotFoundException e) {
                        HashMap<String, String> libApps = getLibApps(context);
                        if (libApps.containsKey(myScheme)) {
                            executeUrl(view, null, libApps.get(myScheme));
                        }
                    }
                } else {
                    executeUrl(view, uri, null);
                }
                return true;
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e("Page Error", "Page Error" +
                " || code: " + errorCode +
                " / description: " + description +
                " / failingUrl: " + failingUrl);
        // The blank page is the marker onPageFinished uses to step back or to reload targetUrl.
        view.loadUrl("about:blank");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The message follows the primary error; any code not listed keeps the generic English
        // text, and the Korean suffix is appended either way.
        String message = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다. ";
                break;
            case SslError.SSL_EXPIRED :
                message = "이 사이트의 보안 인증서가 만료되었습니다. ";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "이 사이트의 보안 인증서 ID가 일치하지 않습니다. ";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "이 사이트의 보안 인증서가 아직 유효하지 않습니다. ";
                break;
        }
        message += " 페이지를 열 수 없습니다.";
        // Note: this method is called multiple times if there are multiple
        // requests for resources from a domain with a bad SSL certificate.
        if(sslDialog == null) {
            // Either button cancels the load.
            DialogInterface.OnClickListener cancelLoad = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };
            sslDialog = new AlertDialog.Builder(view.getContext())
                    .setTitle("NOTICE")
                    .setMessage(message)
                    .setPositiveButton(view.getContext().getString(getStringId("ok", view.getContext())), cancelLoad)
                    .setNegativeButton(view.getContext().getString(getStringId("close", view.getContext())), cancelLoad)
                    .create();
            sslDialog.show();
        }
    }
}
