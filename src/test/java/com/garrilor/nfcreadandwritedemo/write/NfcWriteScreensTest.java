/*
 * Robolectric tests for the three write screens, the URI, launch-app and page (MU) writers, using
 * StubTag tags. The write helper builds a screen, optionally replaces its text field and presses
 * the write button, clears toasts, then holds the tag to the activity. Each test then reads back
 * the tag's single NDEF record or its raw pages and the latest toast. Together they show that a
 * tag is written only after the button was pressed, and that failures show the failure toast while
 * the tag keeps its old content where it is checked.
 */
package com.garrilor.nfcreadandwritedemo.write;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.EditText;

import com.garrilor.nfcreadandwritedemo.R;

import java.nio.charset.Charset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.nfc.StubTag;

@RunWith(RobolectricTestRunner.class)
public class NfcWriteScreensTest {

    /**
     * The page screen writes text as GB2312 bytes, so expected page contents are encoded with the
     * same charset.
     */
    private static final Charset GB2312 = Charset.forName("gb2312");

    @Before
    public void nfcOn() {
        // NFC is switched on for the application before every test, before any screen is built.
        StubTag.setNfc(RuntimeEnvironment.getApplication(), true);
    }

    /** Opens the screen, types the text (null keeps the screen's own), presses the button if asked, holds the tag. */
    private static void write(Class<? extends Activity> screen, String text, boolean press, StubTag tag) {
        // setup() takes the activity through create, start and resume so its views exist before
        // they are used.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        if (text != null) {
            ((EditText) activity.findViewById(R.id.et_data)).setText(text);
        }
        if (press) {
            activity.findViewById(R.id.bt_write_text).performClick();
        }
        // Toasts are cleared after the click, so the latest toast checked later is one shown while
        // the tag was handled.
        ShadowToast.reset();
        // holdTo only reports that the tag was delivered; whether the write worked is read from
        // the toast and the tag.
        assertTrue(StubTag.holdTo(activity, tag));
    }

    private static NdefRecord onlyRecord(StubTag tag) {
        NdefMessage message = tag.getNdefMessage();
        // Exactly one record is expected; a write replaces the whole message rather than adding to
        // it.
        assertEquals(1, message.getRecords().length);
        return message.getRecords()[0];
    }

    @Test
    public void eachWriteScreenWritesTheTagAfterTheButton() {
        StubTag blank = StubTag.blank();
        // Passing null keeps the screen's preset URI, which the tag is then expected to hold.
        write(WriteUriActivity.class, null, true, blank);
        assertEquals("数据写入成功", ShadowToast.getTextOfLatestToast());
        assertEquals("https://trace.example/c?c=SAMPLE0001", onlyRecord(blank).toUri().toString());

        StubTag text = StubTag.withText("old");
        // A tag already holding a text record is overwritten with an application record for the
        // package the screen names.
        write(WriteRunAppActivity.class, null, true, text);
        assertEquals("数据写入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(NdefRecord.createApplicationRecord("com.android.mms"), onlyRecord(text));

        StubTag pages = StubTag.blank();
        // Without the press, holding the tag shows no toast; the same tag is then held again after
        // pressing.
        write(WriteMUActivity.class, "写入页数据", false, pages);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Five Chinese characters at 2 GB2312 bytes each plus two ASCII letters make the 12 bytes,
        // three pages of 4.
        write(WriteMUActivity.class, "写入页数据ab", true, pages); // 12 bytes
        assertEquals("数据写入成功", ShadowToast.getTextOfLatestToast());
        byte[] bytes = "写入页数据ab".getBytes(GB2312);
        // readPages(4, n) reads n pages starting at page 4, here 12 / 4 = 3.
        assertArrayEquals(bytes, pages.readPages(4, bytes.length / 4));
    }

    @Test
    public void withoutTheButtonNothingIsWritten() {
        StubTag uriTag = StubTag.withUri("https://before.example/");
        write(WriteUriActivity.class, null, false, uriTag);
        // The same URI tag is held to both screens without pressing, and its record must come
        // through unchanged.
        write(WriteRunAppActivity.class, null, false, uriTag);
        assertEquals("https://before.example/", onlyRecord(uriTag).toUri().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        StubTag pages = StubTag.withPageText("原来数据");
        write(WriteMUActivity.class, "新的数据", false, pages);
        // "原来数据" is four characters, 8 GB2312 bytes, so two pages from page 4.
        assertArrayEquals("原来数据".getBytes(GB2312), pages.readPages(4, 2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muTextMustBeAMultipleOfFourGb2312Bytes() {
        StubTag pages = StubTag.withPageText("原来数据");
        // Two Chinese characters and one letter give 2 + 2 + 1 = 5 bytes, so the screen refuses
        // with the multiple-of-four toast and the old pages stay.
        write(WriteMUActivity.class, "中文a", true, pages); // 5 bytes
        assertEquals("写入的数据字节数必须为4的倍数", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("原来数据".getBytes(GB2312), pages.readPages(4, 2));
    }

    @Test
    public void aWriteTheTagDoesNotTakeToastsFailure() {
        // taken away before the write
        StubTag gone = StubTag.blank();
        // The tag is held but reported absent, so the write cannot reach it.
        gone.setPresent(false);
        write(WriteUriActivity.class, null, true, gone);
        assertEquals("数据写入失败", ShadowToast.getTextOfLatestToast());
        // No NDEF message was left on the blank tag.
        assertNull(gone.getNdefMessage());

        // more than the NDEF area holds
        StubTag small = StubTag.withText("keep");
        // The typed URI replaces the preset one and is 62 characters long, more than this tag's
        // NDEF area takes.
        write(WriteUriActivity.class, "https://trace.example/" + "x".repeat(40), true, small);
        assertEquals("数据写入失败", ShadowToast.getTextOfLatestToast());
        // Offset 3 skips the bytes that come before the text in this record's payload; reading
        // "keep" shows the old record was not overwritten.
        assertEquals("keep", new String(onlyRecord(small).getPayload(), 3, 4, GB2312));

        // no package name
        write(WriteRunAppActivity.class, "", true, StubTag.blank());
        assertEquals("数据写入失败", ShadowToast.getTextOfLatestToast());

        // beyond the 12 user pages (48 bytes)
        write(WriteMUActivity.class, "abcd".repeat(13), true, StubTag.blank());
        assertEquals("数据写入失败", ShadowToast.getTextOfLatestToast());
    }
}
