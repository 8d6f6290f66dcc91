/*
 * Builds each NFC read screen with Robolectric, has StubTag deliver a tag to it, and reads the
 * rv_read text to see what the screen shows. Other tests check that foreground dispatch turns on
 * at resume and off at pause, and that a toast appears when NFC is off or missing.
 */
package com.garrilor.nfcreadandwritedemo.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.garrilor.nfcreadandwritedemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.nfc.StubTag;

@RunWith(RobolectricTestRunner.class)
public class NfcReadScreensTest {

    @Before
    public void nfcOn() {
        // Each test starts with NFC on; the last test turns it off itself.
        StubTag.setNfc(RuntimeEnvironment.getApplication(), true);
    }

    private static String shown(Class<? extends Activity> screen, StubTag tag) {
        // setup runs create, start and resume, so foreground dispatch is already enabled when the
        // tag arrives.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertTrue(StubTag.holdTo(activity, tag));
        return ((TextView) activity.findViewById(R.id.rv_read)).getText().toString();
    }

    private static String hex(byte[] id) {
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            // Each byte becomes two uppercase hex digits in order; bytes 0x04 and 0xA1 give
            // "04A1", with the negative byte still printed as two digits.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void eachReadScreenShowsWhatTheHeldTagHolds() {
        StubTag text = StubTag.withText("你好 NFC");
        // The ID screen shows only the tag id; the text screen adds the NDEF text after it.
        assertEquals("内容为:  \r\n nfcId = " + hex(text.getId()), shown(ReadTagIdActivity.class, text));
        assertEquals("内容为:  \r\n nfcId = " + hex(text.getId()) + " ;\r\n nfcNdef = 你好 NFC",
                shown(ReadTextActivity.class, text));
        assertEquals("内容为: https://trace.example/c?c=SAMPLE0001",
                shown(ReadUriActivity.class, StubTag.withUri("https://trace.example/c?c=SAMPLE0001")));
        assertEquals("内容为: 中文标签ABCD", shown(ReadMUActivity.class, StubTag.withPageText("中文标签ABCD")));
    }

    @Test
    public void screensShowNothingForATagWithoutWhatTheyRead() {
        // A freshly built text screen gives the prompt it keeps when nothing matches.
        String idle = ((TextView) Robolectric.buildActivity(ReadTextActivity.class).setup().get()
                .findViewById(R.id.rv_read)).getText().toString();
        // no NDEF text / no URI record: the screen keeps its prompt
        assertEquals(idle, shown(ReadTextActivity.class, StubTag.blank()));
        assertEquals(idle, shown(ReadTextActivity.class, StubTag.withUri("https://a.example/")));
        assertEquals(idle, shown(ReadUriActivity.class, StubTag.withText("plain")));
        // unused (zero) page bytes are not text
        assertEquals("内容为: ", shown(ReadMUActivity.class, StubTag.blank()));
    }

    @Test
    public void foregroundDispatchFollowsTheScreenLifecycle() {
        ActivityController<ReadTagIdActivity> controller =
                Robolectric.buildActivity(ReadTagIdActivity.class).setup();
        ReadTagIdActivity activity = controller.get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // After setup the screen is registered for foreground dispatch with an intent that targets
        // its own class.
        assertSame(activity, nfc.getEnabledActivity());
        assertEquals(ReadTagIdActivity.class.getName(),
                shadowOf(nfc.getIntent()).getSavedIntent().getComponent().getClassName());
        controller.pause();
        // Pausing the screen disables dispatch for the same activity.
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void missingOrDisabledNfcIsToldToTheUser() {
        StubTag.setNfc(RuntimeEnvironment.getApplication(), false);
        // With NFC off, building the screen shows the enable prompt, and holdTo reports that the
        // tag was not delivered.
        Activity off = Robolectric.buildActivity(ReadUriActivity.class).setup().get();
        assertEquals("请在系统设置中先启用NFC功能", ShadowToast.getTextOfLatestToast());
        assertFalse(StubTag.holdTo(off, StubTag.withUri("https://a.example/")));

        // Without NFC hardware, building a screen gives a different toast, the unsupported
        // message.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(ReadTagIdActivity.class).setup();
        assertEquals("设备不支持NFC", ShadowToast.getTextOfLatestToast());
    }
}
