/*
 * Stand-in for a physical NFC tag and the phone's NFC service: a MIFARE Ultralight
 * (NFC Forum Type 2) tag of 16 four-byte pages in memory, seen by Android as NfcA +
 * MifareUltralight + Ndef (or NdefFormatable while it holds no capability container).
 * The NDEF message lives in the pages as on the chip (CC in page 3, NDEF TLV from page 4),
 * so MifareUltralight page access and Ndef see the same memory. The tag is reached through
 * the hidden android.nfc.Tag constructor with a java.lang.reflect.Proxy as INfcTag (the NFC
 * service's tag interface); stubs.robolectric.ShadowBasicTagTechnology lets connect() reach it.
 * setNfc() gives the phone its NFC hardware; holdTo() plays the NFC service's foreground
 * dispatch: the discovered-tag intent goes to the activity that enabled it, to its onNewIntent.
 */
package stubs.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public final class StubTag {

    public static final int PAGES = 16;
    private static final int USER_START = 4 * 4;
    private static final byte[] CC = {(byte) 0xE1, 0x10, 0x06, 0x00};
    private static final AtomicInteger HANDLES = new AtomicInteger(1);

    private final byte[] id;
    private final byte[] memory = new byte[PAGES * 4];
    private boolean present = true;

    private StubTag(byte[] id) {
        this.id = id;
        System.arraycopy(id, 0, memory, 0, 3);
        System.arraycopy(id, 3, memory, 4, 4);
    }

    /** A new tag: no capability container, user pages all zero (NfcA, MifareUltralight, NdefFormatable). */
    public static StubTag blank() {
        byte[] id = new byte[7];
        new Random().nextBytes(id);
        id[0] = 0x04; // NXP, so Android reports it as MIFARE Ultralight
        return new StubTag(id);
    }

    /** An NDEF tag holding one text record (language "en"). */
    public static StubTag withText(String text) {
        return blank().formatWith(new NdefMessage(NdefRecord.createTextRecord("en", text)));
    }

    /** An NDEF tag holding one URI record. */
    public static StubTag withUri(String uri) {
        return blank().formatWith(new NdefMessage(NdefRecord.createUri(uri)));
    }

    /** A tag whose user pages from page 4 hold the gb2312 bytes of the text (no NDEF). */
    public static StubTag withPageText(String text) {
        StubTag tag = blank();
        byte[] bytes = text.getBytes(Charset.forName("gb2312"));
        System.arraycopy(bytes, 0, tag.memory, USER_START, bytes.length);
        return tag;
    }

    /** Takes the tag out of the field (every later operation on it fails as a lost tag) or back. */
    public void setPresent(boolean present) {
        this.present = present;
    }

    public byte[] getId() {
        return id.clone();
    }

    /** The NDEF message the tag's memory holds, null without one. */
    public NdefMessage getNdefMessage() {
        if (!isNdef() || memory[USER_START] != 0x03 || memory[USER_START + 1] == 0) {
            return null;
        }
        try {
            int length = memory[USER_START + 1] & 0xff;
            return new NdefMessage(Arrays.copyOfRange(memory, USER_START + 2, USER_START + 2 + length));
        } catch (Exception e) {
            return null;
        }
    }

    /** A copy of the 4-byte pages from {@code first}, {@code count} of them. */
    public byte[] readPages(int first, int count) {
        return Arrays.copyOfRange(memory, first * 4, (first + count) * 4);
    }

    /** A phone with NFC hardware (NfcAdapter.getDefaultAdapter is not null), switched on or off. */
    public static void setNfc(Context context, boolean on) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on);
    }

    /** Holds the tag to the activity as the NFC service does; false when the activity is not
     *  in the foreground with foreground dispatch enabled (the tag then does not reach it). */
    public static boolean holdTo(Activity activity, StubTag tag) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        ShadowNfcAdapter nfc = shadowOf(adapter);
        PendingIntent pending = nfc.getIntent();
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
        if (nfc.getEnabledActivity() != activity || pending == null || stage != Stage.RESUMED) {
            return false;
        }
        ShadowPendingIntent shadowPending = shadowOf(pending);
        Intent intent = new Intent(shadowPending.getSavedIntent());
        intent.fillIn(tag.discoveredIntent(), 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The intent the NFC service sends for this tag: NDEF_DISCOVERED with EXTRA_NDEF_MESSAGES
     *  when it holds an NDEF message, else TECH_DISCOVERED; EXTRA_TAG and EXTRA_ID always. */
    public Intent discoveredIntent() {
        NdefMessage message = getNdefMessage();
        Intent intent = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED
                : NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, toTag());
        intent.putExtra(NfcAdapter.EXTRA_ID, id.clone());
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    /** A fresh discovery of the tag as android.nfc.Tag (its technologies as the memory is now). */
    public Tag toTag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle mu = new Bundle();
        mu.putBoolean("isulc", false);
        Bundle ndef = new Bundle();
        if (isNdef()) {
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, getNdefMessage());
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxNdefLength());
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        }
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : call(method.getName(), args));
        return new Tag(id.clone(), techList(), new Bundle[]{nfcA, mu, ndef}, HANDLES.getAndIncrement(),
                0L, service);
    }

    private int[] techList() {
        return new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT,
                isNdef() ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE};
    }

    private boolean isNdef() {
        return Arrays.equals(readPages(3, 1), CC);
    }

    private int maxNdefLength() {
        return memory.length - USER_START - 2;
    }

    private StubTag formatWith(NdefMessage message) {
        System.arraycopy(CC, 0, memory, 12, 4);
        writeNdef(message);
        return this;
    }

    private int writeNdef(NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (bytes.length > maxNdefLength()) {
            return ErrorCodes.ERROR_IO;
        }
        Arrays.fill(memory, USER_START, memory.length, (byte) 0);
        memory[USER_START] = 0x03;
        memory[USER_START + 1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, memory, USER_START + 2, bytes.length);
        if (USER_START + 2 + bytes.length < memory.length) {
            memory[USER_START + 2 + bytes.length] = (byte) 0xFE;
        }
        return ErrorCodes.SUCCESS;
    }

    /** The tag service (INfcTag) over the in-memory tag. */
    private Object call(String method, Object[] args) {
        switch (method) {
            case "isTagUpToDate":
            case "canMakeReadOnly":
                return true;
            case "isPresent":
                return present;
            case "isNdef":
                return present && isNdef();
            case "ndefIsWritable":
                return true;
            case "getExtendedLengthApdusSupported":
                return false;
            case "connect":
            case "reconnect":
                return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT;
            case "setTimeout":
            case "getTimeout":
            case "ndefMakeReadOnly":
                return ErrorCodes.SUCCESS;
            case "getMaxTransceiveLength":
                return 253;
            case "resetTimeouts":
            case "asBinder":
            case "rediscover":
                return null;
            case "ndefRead":
                return present ? getNdefMessage() : null;
            case "ndefWrite":
                return present && isNdef() ? writeNdef((NdefMessage) args[1]) : ErrorCodes.ERROR_IO;
            case "formatNdef":
                if (!present || isNdef()) {
                    return ErrorCodes.ERROR_IO;
                }
                System.arraycopy(CC, 0, memory, 12, 4);
                memory[USER_START] = 0x03;
                memory[USER_START + 1] = 0;
                memory[USER_START + 2] = (byte) 0xFE;
                return ErrorCodes.SUCCESS;
            case "transceive":
                return transceive((byte[]) args[1]);
            case "getTechList":
                return techList();
            case "hashCode":
                return System.identityHashCode(this);
            case "toString":
                return "StubTag service";
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    /** MIFARE Ultralight commands: READ (0x30 page) answers 4 pages, wrapping past the last;
     *  WRITE (0xA2 page d0..d3) takes one user page (4..15). */
    private TransceiveResult transceive(byte[] cmd) {
        if (!present) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        int page = cmd.length > 1 ? cmd[1] & 0xff : -1;
        if (cmd[0] == 0x30 && cmd.length == 2 && page < PAGES) {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) {
                out[i] = memory[(page * 4 + i) % memory.length];
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
        }
        if (cmd[0] == (byte) 0xA2 && cmd.length == 6 && page >= 4 && page < PAGES) {
            System.arraycopy(cmd, 2, memory, page * 4, 4);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0A});
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
