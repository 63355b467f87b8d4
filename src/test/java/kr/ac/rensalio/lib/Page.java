package kr.ac.rensalio.lib;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The page in the app's WebView: keeps every script the app runs, so a test can answer each as the page would. */
@Implements(WebView.class)
public class Page extends ShadowWebView {

  /**
   * Same index as callbacks: the callback of scripts.get(i) is callbacks.get(i), null when none
   * was given or once answered.
   */
  public final List<String> scripts = new ArrayList<>();
  private final List<ValueCallback<String>> callbacks = new ArrayList<>();

  /** Whether the app last let remote tools debug its pages. */
  public static boolean debugging;

  @Implementation
  public static void setWebContentsDebuggingEnabled(boolean enabled) {
    debugging = enabled;
  }

  public static Page of(WebView webView) {
    return Shadow.extract(webView);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    callbacks.add(callback);
  }

  /** Answers every script still waiting that contains the fragment with the page's JSON-encoded value. */
  public void answer(String fragment, String value) {
    boolean answered = false;
    for (int i = 0; i < scripts.size(); i++) {
      ValueCallback<String> callback = callbacks.get(i);
      if (callback != null && scripts.get(i).contains(fragment)) {
        // Cleared before the call, so no script is answered twice; the size is reread each pass,
        // so a matching script that a callback runs is answered in the same call.
        callbacks.set(i, null);
        callback.onReceiveValue(value);
        answered = true;
      }
    }
    if (!answered) {
      throw new AssertionError("no script waits with " + fragment + " in " + scripts);
    }
  }

  public boolean ran(String fragment) {
    return scripts.stream().anyMatch(s -> s.contains(fragment));
  }

  /** The page follows a link; returns whether the app's WebViewClient kept it from the WebView. */
  public static boolean open(WebView webView, String url) {
    // Every method of this request returns the Uri, so the client may call only getUrl on it.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
    return of(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
  }
}
