/*
 * Displays the ID of a scanned tag. On each new intent the inherited nfcHelper extracts the ID,
 * and only a non-null ID causes a vibration and updates the text view bound in onCreate.
 */
package com.garrilor.nfcreadandwritedemo.read;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

public class ReadTagIdActivity extends BaseNFCActivity {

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
        // When no ID is found, the screen keeps its earlier content and the device does not
        // vibrate.
        if (null != nfcId) {
            nfcHelper.vibrate(this);
            tvRead.setText("内容为:  \r\n nfcId = " + nfcId);
        }
    }
}
