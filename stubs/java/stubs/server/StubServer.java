/*
 * Stand-in for every server the app names (the plugin download host, the device portal, the
 * device service and the heart-rate upload service): one small HTTP server on 127.0.0.1.
 * Each service's handler is its own class in this package; the server mounts the ones present.
 */
package stubs.server;

import com.garrilor.nfcreadandwritedemo.WebBrowserActivity;
import com.garrilor.nfcreadandwritedemo.db.HeartRateUploader;
import com.garrilor.nfcreadandwritedemo.db.HimDeviceBridge;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The port the debug plugin catalog (assets/plugins.debug.json) names. */
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** Mount point and handler class of each service. */
    private static final String[][] SERVICES = {
            {"/plugins/", "PluginFiles"},
            {"/svc/api/", "DeviceService"},
            {"/portal", "DevicePortal"},
            {"/health/api/", "HeartRateService"},
    };

    private static HttpServer server;

    private StubServer() { }

    /** Starts the server once; a port already taken by a running stand-in is left to it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        for (String[] svc : SERVICES) {
            try {
                Class<?> c = Class.forName(StubServer.class.getPackage().getName() + "." + svc[1]);
                s.createContext(svc[0], (HttpHandler) c.getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException absent) {
                // a service not written yet is not mounted
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Points the app's server settings at this stand-in. */
    public static void configureApp() {
        HeartRateUploader.SERVER_URL = BASE + "/health/api/heart-rate/batch";
        HimDeviceBridge.API_BASE = BASE + "/svc/api";
        WebBrowserActivity.DEFAULT_URL = BASE + "/portal";
    }

    // ---- helpers for the handlers ----

    public static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ") || h.length() == 7) {
            return null;
        }
        return h.substring(7).trim();
    }
}
