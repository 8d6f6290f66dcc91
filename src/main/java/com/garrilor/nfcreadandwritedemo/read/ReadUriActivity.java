/*
 * Shows the URI that the inherited nfcHelper reads from each tag intent arriving through
 * onNewIntent, vibrating once per successful read.
 */
package com.garrilor.nfcreadandwritedemo.read;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.garrilor.nfcreadandwritedemo.BaseNFCActivity;
import com.garrilor.nfcreadandwritedemo.R;

public class ReadUriActivity extends BaseNFCActivity {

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
        // 读取NDEF类型的数据
        Uri ret = nfcHelper.readNFC_Uri(intent);
        // A null Uri leaves the view's earlier text in place. A non-null Uri is shown through
        // string concatenation, which uses its toString form.
        if (null != ret) {
            nfcHelper.vibrate(this);
            tvRead.setText("内容为: " + ret);
        }
    }


}
