/*
 * Displays both the ID and the NDEF content of a scanned tag, reading each from the same intent
 * through the inherited nfcHelper.
 */
package com.garrilor.nfcreadandwritedemo.read;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

public class ReadTextActivity extends BaseNFCActivity {

    private static final String TAG = "ReadTextActivity";
    private TextView tvRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        tvRead = findViewById(R.id.rv_read);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 读取ID类型的数据
        String nfcId = nfcHelper.readNFC_ID(intent);
        // 读取NDEF类型的数据
        String nfcNdef = nfcHelper.readNFC_NDEF(intent);

        // Both reads must succeed. If either returns null, nothing is shown and there is no
        // vibration, even when the other value was found.
        if (null != nfcId && null !=nfcNdef) {
            nfcHelper.vibrate(this);
            // The \r\n sequences put the ID and the NDEF content on separate lines.
            tvRead.setText("内容为:  \r\n nfcId = " + nfcId + " ;\r\n nfcNdef = " + nfcNdef);
        }
    }
}
