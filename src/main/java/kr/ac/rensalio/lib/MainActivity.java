package kr.ac.rensalio.lib;

import kr.jalviro.umobile4lib.UMobileMainActivity;

/**
 * <p>
 * java file name : MainActivity.java
 * <p>
 * 메인 액티비티 클래스
 */
public class MainActivity extends UMobileMainActivity {}
