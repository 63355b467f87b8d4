/*
 * Checks the WebView's chrome client and download listener: file inputs, downloads and location
 * prompts. A file input starts a chooser, and the result delivered to the activity decides what
 * the page's callback gets: the picked file, the camera's output URI, or null. The nested Chooser
 * supplies fixed parameters for an image input.
 */
package kr.ac.rensalio.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebPartsTest {

  /**
   * JUnit builds a new test object per test method, so each test gets its own activity and client.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebChromeClient chrome = Page.of(activity.webView).getWebChromeClient();

  @Test
  public void fileInputGetsThePickedFileTheCameraShotOrNullOnCancel() {
    // Each value passed to the callback is kept in order: index 0 is the pick, 1 the cancel, 2 the
    // camera shot.
    List<Uri[]> given = new ArrayList<>();
    ValueCallback<Uri[]> callback = given::add;
    Uri picked = Uri.parse("content://media/external/images/media/7");

    // True means the app took the input; the started intent is a chooser carrying a GET_CONTENT
    // intent.
    assertTrue(chrome.onShowFileChooser(activity.webView, callback, new Chooser()));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // The picked data URI comes back as a one-element array.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] { picked }, given.get(0));

    chrome.onShowFileChooser(activity.webView, callback, new Chooser());
    // A cancel must answer the callback with null rather than leave it unanswered.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertNull(given.get(1));

    chrome.onShowFileChooser(activity.webView, callback, new Chooser());
    chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser's first extra intent is the camera. An OK result with no data is taken as a
    // camera shot and answered with the EXTRA_OUTPUT URI that the camera was given.
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] { (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) }, given.get(2));
  }

  @Test
  public void downloadLinkEnqueuesOneRequestWithNameAndCookie() {
    String url = "http://localhost:8089/files/report.pdf";
    // The cookie is set for the file's URL so the request can be checked for it; the filename in
    // the content disposition becomes the request title, and one request is enqueued.
    CookieManager.getInstance().setCookie(url, "JSESSIONID=abc");
    Page.of(activity.webView).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(manager).getRequestCount());
    DownloadManager.Request request = shadowOf(manager).getRequest(0);
    assertEquals("report.pdf", shadowOf(request).getTitle());
    assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "JSESSIONID=abc")));
    assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void geolocationPromptFollowsTheLocationPermission() {
    // Each prompt writes its own slot: asked before location permission is granted the answer is
    // deny, asked after it is allow.
    boolean[] allowed = new boolean[2];
    chrome.onGeolocationPermissionsShowPrompt("http://localhost:8089", (origin, allow, retain) -> allowed[0] = allow);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt("http://localhost:8089", (origin, allow, retain) -> allowed[1] = allow);
    assertFalse(allowed[0]);
    assertTrue(allowed[1]);
  }

  /**
   * Open one image; createIntent gives a GET_CONTENT intent for image types.
   */
  private static class Chooser extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }
}
