/*
 * Shows the text read from a MifareUltralight tag. Each tag intent is passed to the inherited
 * nfcHelper, and a non-null result triggers a vibration and replaces the text view's content.
 */
package com.garrilor.nfcreadandwritedemo.read;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

public class ReadMUActivity extends BaseNFCActivity {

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
        // 读取MifareUltralight类型的数据
        String ret = nfcHelper.readNFC_MU(intent);
        // A null result leaves the previous text on screen.
        if (null != ret) {
            nfcHelper.vibrate(this);
            tvRead.setText("内容为: " + ret);
        }
    }
}
