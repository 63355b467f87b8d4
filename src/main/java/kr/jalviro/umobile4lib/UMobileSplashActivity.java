/*
 * Shows the splash layout and finishes itself 1.5 seconds later, uncovering the activity that
 * started it.
 */
package kr.jalviro.umobile4lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 스플래시 화면: 잠시 보인 뒤 스스로 닫혀 메인 화면을 남긴다
 */
public class UMobileSplashActivity extends BaseActivity {

  private static final long SPLASH_DELAY = 1500;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getResId("activity_splash", "layout", this));
    // Posted to the main looper so finish runs on the UI thread after SPLASH_DELAY milliseconds;
    // nothing here cancels it.
    new Handler(Looper.getMainLooper()).postDelayed(this::finish, SPLASH_DELAY);
  }
}
