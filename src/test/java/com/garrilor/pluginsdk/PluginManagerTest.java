/*
 * Robolectric tests of PluginManager's path from catalog to download, hash check and loaded
 * handle, with StubServer serving the plugin APK. setUp starts the server and initialises the
 * manager from PluginManager.get() for each test. Catalogs are JSON arrays of entries with id,
 * version, url and optional urls mirrors and sha256. Loads run either asynchronously through
 * PluginCallback or through ensureReadyBlocking; a loaded APK is stored under
 * files/plugins/<id>/<version>/<id>.apk. The last test calls PluginDownloader directly against a
 * local HTTPS server, and deadPort gives ports with no listener for unreachable addresses.
 */
package com.garrilor.pluginsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * The plugin APK on StubServer, used as a direct catalog url and as the target the HTTPS
     * server redirects to.
     */
    private static final String APK = StubServer.BASE + "/plugins/crpblelib.apk";

    private Application app;
    private PluginManager pm;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // init binds the manager to this test's application, whose files folder holds the
        // downloaded plugins.
        pm = PluginManager.get();
        pm.init(app);
    }

    /** A dead mirror, then a redirect: async and blocking loads share one handle; init again keeps it. */
    @Test
    public void concurrentLoadsFollowMirrorAndRedirectAndShareOneHandle() throws Exception {
        // The primary url points at a port with no listener, and the only mirror is a redirecting
        // path on StubServer, so the load must fall back to the mirror and follow the redirect.
        pm.loadCatalog("[{\"id\":\"mirrored\",\"version\":\"2\",\"url\":\"http://127.0.0.1:" + deadPort()
                + "/crpblelib.apk\",\"urls\":[\"" + StubServer.BASE + "/plugins/redirect/crpblelib.apk\"]}]");
        // A CopyOnWriteArrayList, since progress callbacks may arrive on another thread than the
        // test's.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous callback hand the handle back to the test.
        final PluginHandle[] async = new PluginHandle[1];
        final CountDownLatch done = new CountDownLatch(1);
        pm.load("mirrored", new PluginCallback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onReady(PluginHandle handle) {
                async[0] = handle;
                done.countDown();
            }

            @Override
            public void onError(PluginException e) {
                // Counting down on error as well ends the wait at once; async[0] then stays null
                // and assertSame fails.
                done.countDown();
            }
        });
        // Called while the asynchronous load is running, so both paths must end with the same
        // handle object.
        PluginHandle h = pm.ensureReadyBlocking("mirrored");
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertSame(h, async[0]);
        // The last progress value reported must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals("com.crrepa.ble", h.getPackageName());
        // The file goes under files/plugins/<id>/<version>/<id>.apk, here mirrored and version 2.
        File apk = new File(app.getFilesDir(), "plugins/mirrored/2/mirrored.apk");
        assertEquals(apk, h.getApkFile());
        // After loading, the stored APK has lost its owner-write permission.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // The system property plugin.apk names the file StubServer hands out, so the stored copy
        // must match it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("plugin.apk")).toPath()),
                Files.readAllBytes(apk.toPath()));
        // hasClass looks the class up in the loaded plugin.
        assertTrue(h.hasClass("com.crrepa.ble.CRPBleClient"));

        // Initialising again keeps the loaded handle; the next blocking call returns the same
        // object.
        pm.init(app);
        assertSame(h, pm.ensureReadyBlocking("mirrored"));
    }

    /** A file on disk that fails the catalog's hash is downloaded again, then checked and loaded. */
    @Test
    public void fileFailingTheHashIsReplaced() throws Exception {
        // The hash of the file the server hands out, which the catalog entry below must match.
        File served = new File(System.getProperty("plugin.apk"));
        String sha = PluginDownloader.sha256(served);
        // A stale file is placed exactly where version 1 of "hashed" would be stored.
        File apk = new File(app.getFilesDir(), "plugins/hashed/1/hashed.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), "stale".getBytes());
        // The hash is passed through toUpperCase, so the load must succeed with an upper-case hash
        // in the catalog.
        pm.loadCatalog("[{\"id\":\"hashed\",\"version\":\"1\",\"url\":\"" + APK + "\",\"sha256\":\""
                + sha.toUpperCase() + "\"}]");
        PluginHandle h = pm.ensureReadyBlocking("hashed");
        // The stored file now has the served file's hash, so the stale file was replaced and not
        // loaded.
        assertEquals(sha, PluginDownloader.sha256(h.getApkFile()));
        assertEquals("com.crrepa.ble", h.getPackageName());
    }

    /** Each failure throws PluginException naming its stage; async loads report it through onError. */
    @Test
    public void failuresAreRefused() throws Exception {
        try {
            // An asset that does not exist must raise PluginException.
            pm.loadCatalogFromAssets("missing.json");
            fail();
        } catch (PluginException expected) {
        }
        try {
            // A single JSON object instead of an array is refused.
            pm.loadCatalog("{\"id\":\"x\"}");
            fail();
        } catch (PluginException expected) {
        }
        try {
            pm.loadCatalog("[{\"id\":\"noversion\",\"url\":\"" + APK + "\"}]");
            fail();
        } catch (PluginException expected) {
        }
        assertNull(pm.getInfo("noversion"));

        // badsha carries a sha256 the test expects to fail verification; down's url points at a
        // port with no listener.
        pm.loadCatalog("[{\"id\":\"badsha\",\"version\":\"1\",\"url\":\"" + APK + "\",\"sha256\":\""
                + "0000000000000000000000000000000000000000000000000000000000000000\"},"
                + "{\"id\":\"down\",\"version\":\"1\",\"url\":\"http://127.0.0.1:" + deadPort() + "/p.apk\"}]");
        try {
            pm.ensureReadyBlocking("badsha");
            fail();
        } catch (PluginException e) {
            // The message starts with the stage in brackets, here [verify], and names the hash
            // mismatch.
            assertTrue(e.getMessage(), e.getMessage().startsWith("[verify]"));
            assertTrue(e.getMessage(), e.getMessage().contains("SHA-256 不匹配"));
        }
        // The file that failed the check is not left at its destination.
        assertFalse(new File(app.getFilesDir(), "plugins/badsha/1/badsha.apk").exists());

        // Slot 0 takes the error for "down" and slot 1 the error for "unknown"; the latch waits
        // for both.
        final PluginException[] err = new PluginException[2];
        final CountDownLatch done = new CountDownLatch(2);
        // "unknown" is not in the catalog, so its error must name the id.
        for (final String id : new String[]{"down", "unknown"}) {
            pm.load(id, new PluginCallback() {
                @Override
                public void onError(PluginException e) {
                    err[id.equals("down") ? 0 : 1] = e;
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(err[0].getMessage(), err[0].getMessage().startsWith("[download]"));
        assertTrue(err[1].getMessage(), err[1].getMessage().contains("unknown"));
    }

    /** An https address that redirects to the plain http copy of the plugin is not followed. */
    @Test
    public void httpsDownloadRedirectedToHttpIsRefused() throws Exception {
        File ks = new File(app.getCacheDir(), "tls.p12");
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // Exit code 0 shows the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so a client using this context trusts the
        // self-signed certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, read back for the URL below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every request gets a 302 to the plain-http APK address; -1 sends no body.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", APK);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        // The default socket factory is JVM-wide, so it is saved, set to trust the test
        // certificate for PluginDownloader's connections, and restored in finally.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        File dest = new File(app.getFilesDir(), "plugins/tls/tls.apk");
        try {
            PluginDownloader.download("https://127.0.0.1:" + server.getAddress().getPort() + "/p.apk", dest, null);
            fail();
        } catch (PluginException e) {
            // The cause's text must contain the refusal of the non-https target; String.valueOf
            // also covers a null cause.
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("非 https"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            server.stop(0);
        }
        // A refused download leaves no file at its destination.
        assertFalse(dest.exists());
    }

    private static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
