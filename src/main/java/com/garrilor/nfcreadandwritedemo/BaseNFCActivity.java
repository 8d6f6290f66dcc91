/*
 * Sends each NFC tag found while a subclass screen is in front to that same screen. onCreate
 * builds a PendingIntent that reopens the current activity class with SINGLE_TOP. onResume turns
 * on foreground dispatch with that intent, and onPause turns it off, so tags reach onNewIntent
 * only while the screen is visible. Without an NFC adapter, onCreate returns early and both
 * lifecycle hooks skip dispatch.
 */
package com.garrilor.nfcreadandwritedemo;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * NFC 读写界面的基类：前台调度把发现的标签交给当前界面的 onNewIntent。
 */
public class BaseNFCActivity extends AppCompatActivity {

    /**
     * Created before the adapter check, so subclasses have a helper even on devices without NFC.
     */
    protected NfcHelper nfcHelper;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcHelper = new NfcHelper();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            showToast("设备不支持NFC");
            // pendingIntent stays null on this path, but onResume and onPause only touch it when
            // nfcAdapter is non-null.
            return;
        }
        // A switched-off adapter only warns; the dispatch setup below still runs.
        if (!nfcAdapter.isEnabled()) {
            showToast("请在系统设置中先启用NFC功能");
        }
        // 界面为 singleTop，标签的 Intent 回到当前界面（系统需填入标签，故 Android 12 起须可变）
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
