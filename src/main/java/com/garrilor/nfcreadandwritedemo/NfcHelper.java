/*
 * Reads and writes NFC tags from the Intent that delivered them. Each public method pulls the Tag
 * or the parsed NDEF messages out of the Intent extras, works with one tag technology, and logs
 * failures before returning null or false. NDEF reads use the messages already parsed into the
 * Intent, so they never connect to the tag. MifareUltralight reads and writes, and all NDEF
 * writes, connect to the tag and close it in a finally block through close(). The URI and
 * application-record writes share writeNdef, which prefers an already formatted NDEF tag and
 * otherwise formats a blank one with the message.
 */
package com.garrilor.nfcreadandwritedemo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 读写 NFC 标签：ID、NDEF 文本/Uri、MifareUltralight 页数据，以及写入 Uri 与启动应用记录。
 */
public class NfcHelper {

    private static final String TAG = "NfcHelper";
    /**
     * Both readNFC_MU and writeNFC_MU use this charset, so text written by one decodes with the
     * other; changing it on one side only garbles the round trip.
     */
    private static final Charset GB2312 = Charset.forName("gb2312");
    /** MifareUltralight 用户数据从第4页开始，每页4字节 */
    private static final int MU_FIRST_PAGE = 4;

    /** 标签 ID（十六进制大写） */
    public String readNFC_ID(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, so an ID of bytes 0x04 and 0xA1 gives
        // "04A1"; an empty ID gives an empty string.
        for (byte b : tag.getId()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** NDEF 文本记录的内容 */
    public String readNFC_NDEF(Intent intent) {
        // Returns the first well-known text record of the first NDEF message; when there is none,
        // or the Intent carried no messages, the loop ends and null is returned.
        for (NdefRecord record : readRecords(intent)) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                // 状态字节：最高位为编码（0 UTF-8，1 UTF-16），低6位为语言码长度
                Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
                int langLength = payload[0] & 0x3f;
                // Skips the status byte and the language code: for status 0x02 with language "en",
                // the text starts at index 3 and runs to the end of the payload.
                return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
            }
        }
        return null;
    }

    /** NDEF Uri 记录 */
    public Uri readNFC_Uri(Intent intent) {
        // Accepts both an absolute-URI record and a well-known URI record; NdefRecord.toUri
        // expands the well-known form's prefix code into the full URI.
        for (NdefRecord record : readRecords(intent)) {
            if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                    || (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(record.getType(), NdefRecord.RTD_URI))) {
                return record.toUri();
            }
        }
        return null;
    }

    /** MifareUltralight 从第4页起的用户数据（gb2312） */
    public String readNFC_MU(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareUltralight mu = tag == null ? null : MifareUltralight.get(tag);
        if (mu == null) {
            return null;
        }
        // Ultralight 用户页为 4~15，Ultralight C 为 4~39；一次读4页
        int endPage = mu.getType() == MifareUltralight.TYPE_ULTRALIGHT_C ? 40 : 16;
        try {
            mu.connect();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each readPages call returns four pages (16 bytes). A plain Ultralight is therefore
            // read at pages 4, 8 and 12, giving 48 bytes, and an Ultralight C at pages 4 to 36 in
            // nine reads, giving 144 bytes.
            for (int page = MU_FIRST_PAGE; page < endPage; page += 4) {
                out.write(mu.readPages(page));
            }
            byte[] data = out.toByteArray();
            int length = data.length;
            // Trailing zero bytes are cut off, so unused zero-filled pages do not become NUL
            // characters at the end of the string.
            while (length > 0 && data[length - 1] == 0) {
                length--;
            }
            return new String(data, 0, length, GB2312);
        } catch (Exception e) {
            Log.e(TAG, "readNFC_MU", e);
            return null;
        } finally {
            close(mu);
        }
    }

    /** 把 gb2312 字节按每页4字节从第4页起写入 MifareUltralight */
    public boolean writeNFC_MU(Intent intent, String data) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareUltralight mu = tag == null ? null : MifareUltralight.get(tag);
        if (mu == null) {
            return false;
        }
        byte[] bytes = data.getBytes(GB2312);
        try {
            mu.connect();
            // Byte block i goes to page 4 + i, so 8 encoded bytes fill pages 4 and 5; an exception
            // from connect or any writePage is logged and reported as false.
            for (int i = 0; i < bytes.length / 4; i++) {
                mu.writePage(MU_FIRST_PAGE + i, Arrays.copyOfRange(bytes, i * 4, i * 4 + 4));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeNFC_MU", e);
            return false;
        } finally {
            close(mu);
        }
    }

    /** 写入 NDEF Uri 记录 */
    public boolean writeNFC_Uri(Intent intent, String uri) {
        try {
            // Exceptions from building the record, or from writeNdef's tag I/O, are logged and
            // turned into false instead of reaching the caller.
            return writeNdef(intent, new NdefMessage(NdefRecord.createUri(uri)));
        } catch (Exception e) {
            Log.e(TAG, "writeNFC_Uri", e);
            return false;
        }
    }

    /** 写入启动应用的 Android Application Record */
    public boolean writeNFC_RunApp(Intent intent, String packageName) {
        try {
            // Same error handling as writeNFC_Uri; the Android Application Record makes Android
            // open the given package when the tag is scanned.
            return writeNdef(intent, new NdefMessage(NdefRecord.createApplicationRecord(packageName)));
        } catch (Exception e) {
            Log.e(TAG, "writeNFC_RunApp", e);
            return false;
        }
    }

    public void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26 (O), so older devices use the millisecond
        // overload; both branches buzz for 200 ms, and a missing vibrator service means nothing
        // happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }

    /** 已是 NDEF 的标签直接写入，未格式化的标签格式化时写入 */
    private boolean writeNdef(Intent intent, NdefMessage message) throws Exception {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return false;
        }
        // The Ndef technology is tried first. Once Ndef.get returns non-null, the formatting path
        // is never reached, even if this write is refused.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                // A read-only tag or a message larger than the tag's capacity gives false; the
                // finally block still closes the connection.
                if (!ndef.isWritable() || ndef.getMaxSize() < message.toByteArray().length) {
                    return false;
                }
                ndef.writeNdefMessage(message);
                return true;
            } finally {
                close(ndef);
            }
        }
        // A blank tag that can be formatted receives the message as part of format; a tag offering
        // neither technology yields false.
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable != null) {
            try {
                formatable.connect();
                formatable.format(message);
                return true;
            } finally {
                close(formatable);
            }
        }
        return false;
    }

    /**
     * Only the first NDEF message is used. An absent or empty extra gives an empty array, so the
     * read methods loop over nothing and return null.
     */
    private NdefRecord[] readRecords(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return new NdefRecord[0];
        }
        return ((NdefMessage) messages[0]).getRecords();
    }

    /**
     * Close errors are swallowed so they cannot replace the result or exception of the operation
     * that used the tag.
     */
    private static void close(TagTechnology tech) {
        try {
            tech.close();
        } catch (Exception ignored) {
        }
    }
}
