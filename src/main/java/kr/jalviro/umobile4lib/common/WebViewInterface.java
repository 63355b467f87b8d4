package kr.jalviro.umobile4lib.common;

import android.webkit.WebView;

/**
 * 웹페이지에서 NATIVE 로 접근하는 자바스크립트 인터페이스
 */
public class WebViewInterface {

  private final WebView webView;

  /**
   * Keeps the WebView this interface is attached to.
   */
  public WebViewInterface(WebView webView) {
    this.webView = webView;
  }
}
