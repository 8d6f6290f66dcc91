/*
 * Writes the URI from the edit box to an NFC tag through nfcHelper.writeNFC_Uri. The box starts
 * with a sample address, and pressing the button sets isWrite. The next intent that reaches
 * onNewIntent then does one write, vibrates and shows success or failure.
 */
package com.garrilor.nfcreadandwritedemo.write;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

/**
 * 写入Uri数据
 */
public class WriteUriActivity extends BaseNFCActivity {

    private EditText etData;

    private boolean isWrite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write);
        etData = findViewById(R.id.et_data);
        // Only a starting value; whatever the box holds when the tag intent arrives is what gets
        // written.
        etData.setText("https://trace.example/c?c=SAMPLE0001");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_write_text:
                isWrite = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isWrite) {
            // Trimmed but not validated here; whether the text is an acceptable URI is left to
            // writeNFC_Uri, and a false result is shown as a failure.
            String data = etData.getText().toString().trim();
            boolean isSuccess = nfcHelper.writeNFC_Uri(intent, data);
            nfcHelper.vibrate(this);
            showToast(isSuccess ? "数据写入成功" : "数据写入失败");
            isWrite = false;
        }
    }
}
