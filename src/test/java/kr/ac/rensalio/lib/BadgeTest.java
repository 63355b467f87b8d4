/*
 * Robolectric tests for the unread-notice badge posted when the user leaves the app. Each test
 * fills a local BadgeApiServer with users and notices and then runs the main activity through
 * start, finish and stop via leave, feeding the page's login entry. It waits for the badge calls
 * with badge and checks notification 0: its count, its text and tap target, or that it is gone
 * after logout.
 */
package kr.ac.rensalio.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.*;
import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.common.BaseActivity;
import java.util.concurrent.FutureTask;
import libserver.BadgeApiServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class BadgeTest {
  /**
   * Script fragment of the page's login-entry read; leave answers it with the chosen entry.
   */
  static final String GET = "window.localStorage.getItem('PYXIS_LOGIN')";
  BadgeApiServer server = new BadgeApiServer();
  NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

  @Before public void reset() {
    // Login state and navigation targets are static, so each test starts logged out with none of
    // them set.
    BaseActivity.isLogined = false;
    UMobileMainActivity.returnUrl = UMobileMainActivity.mode = null;
  }

  @After public void stop() { server.stop(); }

  private static String login(String t) {
    // Builds the JSON-encoded string a script returns: login("t1") gives
    // {"data":{"accessToken":"t1"}} escaped and wrapped in quotes.
    return "\"{\\\"data\\\":{\\\"accessToken\\\":\\\"" + t + "\\\"}}\"";
  }

  private MainActivity leave(String entry) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    WebView w = c.get().webView;
    Page p = Page.of(w);
    p.getWebViewClient().onPageStarted(w, w.getUrl(), null);
    p.getWebViewClient().onPageFinished(w, w.getUrl());
    p.answer(GET, entry);
    c.pause().stop();
    // When the first answer logged the user in, the same read is answered again after stopping.
    if (BaseActivity.isLogined) {
      p.answer(GET, entry);
    }
    return c.get();
  }

  /** Waits for the badge API calls, which run in turn on AsyncTask's serial executor, and for their answers on the main thread. */
  private int badge() throws Exception {
    // A no-op task queued behind the badge calls on the serial executor completes only after them;
    // idling the main looper then runs their result handling.
    FutureTask<Void> done = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(done);
    done.get();
    shadowOf(Looper.getMainLooper()).idle();
    Notification n = shadowOf(nm).getNotification(0);
    // -1 means that no notification with ID 0 exists.
    return n == null ? -1 : n.number;
  }

  @Test public void unreadBadgeOpensMyNotices() throws Exception {
    server.addNotice("t1", false);
    server.addNotice("t1", false);
    server.start();
    MainActivity a = leave(login("t1"));
    // Two unread notices for t1 give a count of 2, and tapping the notification opens the
    // my-notice page.
    assertEquals(2, badge());
    Notification n = shadowOf(nm).getNotification(0);
    assertEquals(a.getString(R.string.notification_channel_name), n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(a.getString(R.string.unread_notifications), n.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals(a.getString(R.string.my_notice_page_url), Page.of(a.webView).getLastLoadedUrl());
  }

  @Test public void noRecordRefusedAndLoggedOut() throws Exception {
    server.addUser("t0");
    server.addNotice("t1", false);
    server.start();
    leave(login("t1"));
    // The count stays 1 after leaving as t0, a known user with no notices, and as tx, an unknown
    // token; a logged-out leave removes the notification.
    assertEquals(1, badge());
    leave(login("t0"));
    assertEquals(1, badge());
    leave(login("tx"));
    assertEquals(1, badge());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Calling badge count api is Fail")));
    leave("null");
    assertEquals(-1, badge());
  }

  @Test public void slowServerKeepsThePageRunning() throws Exception {
    server.addNotice("t1", false);
    server.start();
    // the server answers under its own lock: holding it keeps the answer back until the page's callbacks are done
    synchronized (server) {
      leave(login("t1"));
    }
    assertEquals(1, badge());
  }
}
