/*
 * Stand-in for a phone's launcher: boots the real app (NfcApp from the manifest) under
 * Robolectric, the host here, with the stand-in server running, starts the launcher activity
 * named by -Dscreen (default App), prints the texts its screen shows, then the self-test reports.
 * Run it as the README says: mvn test -Dtest=AppLauncher -Dscreen=...
 */
package stubs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import com.garrilor.nfcreadandwritedemo.BleFacadeSelfTest;
import com.garrilor.nfcreadandwritedemo.R;

import stubs.nfc.StubTag;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static final String PKG = "com.garrilor.nfcreadandwritedemo";

    @BeforeClass
    public static void startServer() throws Exception {
        if (!Boolean.getBoolean("serverDown")) {
            StubServer.start();
        }
        StubServer.configureApp();
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The user allows every permission the app asks for, as on a phone's prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions);
        String screen = System.getProperty("screen", "App");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, activityClass(screen)));
        // -Dextra.NAME=VALUE puts an Intent extra, e.g. -Dextra.url=... -Dextra.title=...
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("extra.")) {
                intent.putExtra(key.substring(6), System.getProperty(key));
            }
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        // The phone has NFC and Bluetooth, switched on.
        StubTag.setNfc(app, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = controller.setup().get();
        // The host switches Bluetooth on only after NfcApp has booted, so once the boot run has
        // ended the BLE facade self-test runs again, as it would on a phone whose Bluetooth is on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            while ("ble-facade-selftest".equals(t.getName()) && t.isAlive()) {
                waitFor(app, 1);
            }
        }
        BleFacadeSelfTest.runAsync(app);
        waitFor(app, Long.getLong("seconds", 8));
        // -Dinput=TEXT types into a write screen's field and presses its button.
        if (System.getProperty("input") != null) {
            ((EditText) activity.findViewById(R.id.et_data)).setText(System.getProperty("input"));
            activity.findViewById(R.id.bt_write_text).performClick();
        }
        // -Dtag=blank|text:TEXT|uri:URI|pages:TEXT holds a stand-in tag to the screen.
        StubTag tag = tag(System.getProperty("tag"));
        if (tag != null) {
            System.out.println("tag held: " + StubTag.holdTo(activity, tag));
        }

        System.out.println("==== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ====");
        printTexts(activity.getWindow().getDecorView(), "");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (File dir : new File[]{app.getExternalFilesDir(null), app.getFilesDir()}) {
            File[] reports = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".txt"));
            if (reports == null) {
                continue;
            }
            for (File f : reports) {
                System.out.println("==== " + f.getName() + " ====");
                System.out.println(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        if (tag != null) {
            System.out.println("tag now holds: " + (tag.getNdefMessage() != null ? tag.getNdefMessage()
                    : "pages 4-15 \"" + new String(tag.readPages(4, 12), "gb2312").replace("\0", "") + "\""));
        }
        controller.pause().stop().destroy();
    }

    private static StubTag tag(String spec) {
        if (spec == null) {
            return null;
        }
        String value = spec.substring(spec.indexOf(':') + 1);
        if (spec.startsWith("text:")) {
            return StubTag.withText(value);
        }
        if (spec.startsWith("uri:")) {
            return StubTag.withUri(value);
        }
        if (spec.startsWith("pages:")) {
            return StubTag.withPageText(value);
        }
        return StubTag.blank();
    }

    private static String activityClass(String screen) {
        for (String pkg : new String[]{"", ".read", ".write"}) {
            try {
                return Class.forName(PKG + pkg + "." + screen).getName();
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new IllegalArgumentException("no such screen: " + screen);
    }

    /** Lets the main thread run for the given time, as the phone would while the screen is open. */
    private static void waitFor(Context app, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) v).getUrl());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
