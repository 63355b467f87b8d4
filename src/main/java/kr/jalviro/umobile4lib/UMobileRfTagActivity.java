/*
 * Runs a screen that waits for an NFC-V tag and hands the tag's serial number back to the
 * launching activity. onCreate reads the mode and type extras and shows the check-in layout. It
 * then calls init, which checks the NFC adapter and builds the NfcV tech filter. onResume turns on
 * foreground dispatch and onPause turns it off, so a tag seen while the screen is visible arrives
 * in onNewIntent. onNewIntent converts the tag ID to hex, sets the result with task RF_CHECKIN and
 * finishes.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileRfTagActivity extends BaseActivity {

    /**
     * Stays null on devices without NFC, in which case init finishes the activity before the tech
     * list is built.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Restricts foreground dispatch to NfcV tags; built at the end of init.
     */
    private String[][] mNFCTechLists;
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Result code for an intent that carries no tag, distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    private static final int RESULT_ERROR = 2;
    /**
     * Taken from the launching intent and echoed back unchanged when the user presses back.
     */
    private String mode;
    private String type;

    /**
     * When NFC is off, the dialog cannot be dismissed by tapping outside it, so the user must pick
     * settings (opens NFC settings and finishes) or cancel (finishes).
     */
    private void init(){
        /*
            NFC 모듈 사용하기
         */
        //NFC 아답터를 생성
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC 미지원 단말
        if(mNfcAdapter == null) {
            //NFC 미지원에 따른 토스트 메시지 처리
            String msg = getString(getStringId("nfc_not_supported", this));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            // Returns early, so mNFCTechLists is never set on devices without NFC.
            finish();
            return;
        }

        if(!mNfcAdapter.isEnabled()) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getString(getStringId("nfc_title", this)));
            alertbox.setMessage(getString(getStringId("nfc_content", this)))
                    .setCancelable(false)
                    .setPositiveButton(getString(getStringId("settings", this)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    finish();
                                }
                            })
                    .setNegativeButton(getString(getStringId("cancel", this)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
        }

        //필터 설정이 필요한 경우
        mNFCTechLists = new String[][] { new String[] { NfcV.class.getName() } };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any layout is set because mode decides whether this activity gets a content
        // view.
        mode = getIntent().getStringExtra("mode");
        type = getIntent().getStringExtra("type");

        Window window = getWindow();
        // The light-status-bar flag gives dark icons, which stay visible on the white bar set
        // next.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.WHITE);

        // Only rfCheckin mode gets the layout and notice texts; other modes run with no content
        // view.
        if(mode.equals("rfCheckin")){
            setContentView(R.layout.activity_rf_tag);
            TextView txt_notice = findViewById(getResId("txt_notice", "id", this));
            txt_notice.setText(getStringId("rf_tag_notice", this));
            TextView txt_information = findViewById(getResId("txt_information", "id", this));
            txt_information.setText(getStringId("rf_tag_information", this));
        }
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP intent aimed at this class, so dispatched tag intents reach this running
        // instance through onNewIntent instead of starting a new one.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag, and the intent must be mutable so the
        // system can add the tag extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        IntentFilter ndef = new IntentFilter();
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        mNfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] { ndef }, mNFCTechLists);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the first delivered intent counts, because the activity finishes at the end of this
        // method.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Intent i = new Intent();
        i.putExtra("task", "RF_CHECKIN");
        if(tag != null) {
            i.putExtra("result", readSerialNo(tag));
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_ERROR, i);
        }
        finish();
    }
    /**
     * Turns each ID byte into two uppercase hex digits and reverses the byte order before joining
     * them, e.g. ID {0xE0, 0x04, 0x01} gives "E0","04","01", which becomes "0104E0"; an empty ID
     * gives null.
     */
    private String readSerialNo(Tag tag){
        byte [] tagId = tag.getId();

        List<String> hexList = new ArrayList<String>();
        for(byte b : tagId) {

            // Masking turns the signed byte into 0..255, e.g. (byte)0xE0 = -32 becomes 224, giving
            // HEX_ARRAY indexes 14 and 0.
            int v = b & 0xFF;
            hexList.add(String.valueOf(HEX_ARRAY[v >>> 4]) + HEX_ARRAY[v & 0x0F]);
        }

        if(hexList.size() < 1){
            return null;
        }

        // Reverses whole byte pairs rather than characters, so each two-digit pair stays intact.
        Collections.reverse(hexList);
        StringBuilder builder = new StringBuilder();
        for(String s : hexList){
            builder.append(s);
        }
        return builder.toString();
    }

    @Override
    protected void onPause() {
        // Null check needed because init can finish the activity without an adapter.
        if(mNfcAdapter != null){
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }
    @Override
    public void onBackPressed(){
        // Back press returns RESULT_CANCELED together with the original mode, type and the
        // RF_CHECKIN task.
        setResult(RESULT_CANCELED, new Intent().putExtra("mode", mode).putExtra("type", type).putExtra("task", "RF_CHECKIN"));
        finish();
    }
}
