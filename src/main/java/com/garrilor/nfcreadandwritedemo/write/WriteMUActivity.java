/*
 * Writes the text typed in the edit box to an NFC tag through the inherited nfcHelper, after
 * checking that its GB2312 byte length is a multiple of 4. Pressing the button sets isWrite. The
 * next intent that reaches onNewIntent then writes, vibrates, shows the result and clears the
 * flag.
 */
package com.garrilor.nfcreadandwritedemo.write;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

import java.nio.charset.Charset;

/**
 * 写入数据（按 gb2312 编码后字节数须为4的倍数）
 */
public class WriteMUActivity extends BaseNFCActivity{

    private EditText etData;

    /**
     * Set by the write button and cleared only after a write attempt, so intents that arrive
     * before the button is pressed are ignored.
     */
    private boolean isWrite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write);
        etData = findViewById(R.id.et_data);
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
            String data = etData.getText().toString().trim();
            int length = data.getBytes(Charset.forName("gb2312")).length;
            // GB2312 uses one byte per ASCII character and two per Chinese character, so "abcd" or
            // two Chinese characters (4 bytes) pass and "abc" (3) is rejected. An empty box gives
            // 0 bytes and passes. On rejection isWrite stays set, so the next intent is checked
            // again.
            if (length%4!=0){
                showToast("写入的数据字节数必须为4的倍数");
                return;
            }
            boolean isSuccess = nfcHelper.writeNFC_MU(intent, data);
            nfcHelper.vibrate(this);
            showToast(isSuccess ? "数据写入成功" : "数据写入失败");
            isWrite = false;
        }
    }
}
