package kr.ac.rensalio.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's run command: Robolectric takes MainActivity through create, start and resume; this prints what the app did. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void run() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Plain shadowOf, not Page.of: this class has no @Config naming Page.
    System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    // Drains the started-activity queue in start order until it gives null.
    for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("Screen opened: " + started.getComponent().getClassName());
    }
  }
}
