/*
 * Full-screen step that reads a text code from an NFC card or writes the member number to one,
 * then finishes with a result for the caller. The "mode" extra chooses reading ("read") or writing
 * (anything else) and fixes the "task" label that each result it sets carries. onResume routes all
 * tags to this activity through foreground dispatch, and onPause turns it off. The tag arrives in
 * onNewIntent, which does the read or write and finishes with RESULT_OK or RESULT_ERROR; the back
 * button gives RESULT_CANCELED.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * 모바일 충전용 NFC 카드 읽기(read) / 쓰기(write)
 */
public class UMobileNFCActivity extends BaseActivity {

    private NfcAdapter mNfcAdapter;
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), returned when a
     * read or write threw.
     */
    private static final int RESULT_ERROR = 2;
    private String mode;
    private String task;

    private void init(){
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC 미지원 단말
        if(mNfcAdapter == null) {
            // No NFC hardware: toast and close; mNfcAdapter stays null, which onResume and onPause
            // both check.
            String msg = getString(getStringId("nfc_not_supported", this));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // NFC present but switched off: a dialog that cannot be dismissed either opens the system
        // NFC settings or closes; both buttons finish this screen without setting a result.
        if(!mNfcAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(getStringId("nfc_title", this)))
                    .setMessage(getString(getStringId("nfc_content", this)))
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
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = getIntent().getStringExtra("mode");
        // Any mode other than "read", including a missing extra, is treated as writing.
        task = "read".equals(mode) ? "SCAN_NFC" : "WRITE_NFC";

        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.WHITE);

        setContentView(R.layout.activity_rf_tag);
        ((TextView)findViewById(getResId("txt_notice", "id", this))).setText(getStringId("nfc_card_notice", this));
        ((TextView)findViewById(getResId("txt_information", "id", this))).setText(getStringId("nfc_card_information", this));
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mNfcAdapter == null){
            return;
        }
        // SINGLE_TOP makes the dispatched tag intent reach onNewIntent on this same instance
        // instead of starting a new one.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable on Android 12 and later because the system adds the tag extras to this
        // PendingIntent when it fires.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // the foreground.
        mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent i = new Intent().putExtra("task", task);
        try {
            if("read".equals(mode)) {
                // Only the first record of the first NDEF message is read; a missing extra, an
                // empty array or an unexpected payload throws and is reported as RESULT_ERROR.
                Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                i.putExtra("result", readText(((NdefMessage) messages[0]).getRecords()[0]));
            } else {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // Writes the static member number; if the tag offers no NDEF, Ndef.get returns
                // null and the resulting failure also ends in RESULT_ERROR.
                writeText(Ndef.get(tag), BaseActivity.mobileMemberNo);
            }
            setResult(RESULT_OK, i);
        } catch (Exception e) {
            setResult(RESULT_ERROR, i);
        }
        // Finishes after one tag in every case, so each launch handles a single card.
        finish();
    }
    // NDEF 텍스트 레코드: 상태 바이트(UTF-16 여부, 언어 코드 길이) + 언어 코드 + 텍스트
    private String readText(NdefRecord record){
        byte[] payload = record.getPayload();
        // The low six bits of the status byte give the language code length, and bit 7 is the
        // UTF-16 flag. For createTextRecord("en", "CODE1") the payload is 8 bytes with status
        // 0x02, so the text starts at offset 3 and runs 5 bytes, giving "CODE1".
        int languageLength = payload[0] & 0x3F;
        return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
    }
    /**
     * Connects, writes a single text record with the default language, and closes in finally so
     * the tag connection is released even when the write throws; exceptions propagate to
     * onNewIntent.
     */
    private void writeText(Ndef ndef, String text) throws Exception {
        ndef.connect();
        try {
            ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord(null, text)));
        } finally {
            ndef.close();
        }
    }

    @Override
    protected void onPause() {
        if(mNfcAdapter != null){
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // disabled before super.onPause.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }
    @Override
    public void onBackPressed(){
        // A cancel still returns the task label, so the caller can tell which NFC step was
        // abandoned.
        setResult(RESULT_CANCELED, new Intent().putExtra("task", task));
        finish();
    }
}
