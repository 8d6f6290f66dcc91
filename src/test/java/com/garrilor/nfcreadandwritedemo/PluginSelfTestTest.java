/*
 * Checks the report that PluginSelfTest writes when the app starts against the stub plugin server,
 * then runs the self-test again through a fresh application context over the same files. The
 * report lives in plugin-selftest.txt in the external files directory, or in the internal one when
 * that is absent. waitFor polls until the report exists and is non-empty. The second run must pass
 * again without rewriting the downloaded APK, which the test detects through a planted
 * modification time.
 */
package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginSelfTestTest {

    @BeforeClass
    public static void server() throws Exception {
        // before the app starts, so NfcApp's own self-test finds the plugin host; self-tests of
        // earlier apps in this JVM share the report buffer, so let them end first
        StubServer.start();
        // Waits up to 60 seconds on each thread named "plugin-selftest" still running from an
        // earlier app in this JVM.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("plugin-selftest")) {
                t.join(60_000);
            }
        }
    }

    /** NfcApp's start-up self-test passes all seven steps; a second start reuses the APK on disk. */
    @Test
    public void selfTestPassesAndSecondStartReusesDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File report = reportFile(app);
        String text = waitFor(report);
        assertFalse(text, text.contains("FAIL"));
        assertTrue(text, text.contains("使用 debug 清单"));
        assertTrue(text, text.contains("OK  加载完成"));
        assertTrue(text, text.contains("包名     : com.crrepa.ble"));
        assertTrue(text, text.contains("合计 8/8"));
        for (String s : new String[]{"string/dfu_status_completed", "string/dfu_status_error",
                "string/dfu_unknown_name", "string/trans_timeout_msg", "drawable/ic_stat_notify_dfu"}) {
            assertTrue(s, text.contains("OK  " + s));
        }
        // Pulls the decimal static value and the hex value found in the resource table from the
        // report. Both must be non-zero and equal; for example 123 and 0x7b agree.
        Matcher m = Pattern.compile("静态值 = (\\d+)（资源表查到 = 0x([0-9a-f]+)）").matcher(text);
        assertTrue(text, m.find());
        assertNotEquals(0, Integer.parseInt(m.group(1)));
        // parseUnsignedInt accepts hex values with the top bit set, which Integer.parseInt would
        // reject.
        assertEquals(Integer.parseInt(m.group(1)), Integer.parseUnsignedInt(m.group(2), 16));
        assertTrue(text, text.contains("OK  代理回调链路通畅"));
        assertTrue(text, text.contains("OK  CRPBleClient.create() 返回实例"));
        assertTrue(text, text.contains("自检结束"));

        // second start: a new application context over the same files
        File apk = new File(app.getFilesDir(), "plugins/crpblelib/1.8.3-0425/crpblelib.apk");
        assertTrue(apk.isFile());
        // the report's 只读= comes from File.canWrite, which is always true for root
        Set<PosixFilePermission> mode = Files.getPosixFilePermissions(apk.toPath());
        // The downloaded APK must carry no write bit for owner, group or others.
        assertFalse(mode.toString(), mode.contains(PosixFilePermission.OWNER_WRITE)
                || mode.contains(PosixFilePermission.GROUP_WRITE) || mode.contains(PosixFilePermission.OTHERS_WRITE));
        // Plants a known modification time of 1,000,000 ms; a fresh download in the second run
        // would change it, which the last assertion catches.
        assertTrue(apk.setLastModified(1_000_000L));
        // The wrapper answers getApplicationContext with itself, so the self-test sees a different
        // application context over the same files directory.
        Context next = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // Deleting the old report makes waitFor below wait for the second run's report rather than
        // return the first.
        assertTrue(report.delete());
        PluginSelfTest.runAsync(next);
        text = waitFor(report);
        assertFalse(text, text.contains("FAIL"));
        assertTrue(text, text.contains("合计 8/8"));
        assertEquals("downloaded again", 1_000_000L, apk.lastModified());
    }

    /**
     * Prefers the external files directory and falls back to the internal one when that returns
     * null.
     */
    static File reportFile(Context c) {
        File dir = c.getExternalFilesDir(null);
        return new File(dir != null ? dir : c.getFilesDir(), "plugin-selftest.txt");
    }

    /**
     * Polls every 100 ms until the file exists with non-zero length and fails after 60 seconds. It
     * then sleeps 100 ms more before reading the file as UTF-8.
     */
    static String waitFor(File f) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!f.isFile() || f.length() == 0) {
            assertTrue("no report " + f, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        Thread.sleep(100); // written in one go; let the writer close it
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
