/*
 * Stand-in for the plugin download host (the CDN the plugin catalog names): serves the plugin
 * APK the build made from stubs/plugin (its path in system property "plugin.apk") under its file
 * name, e.g. /plugins/crpblelib.apk, with Content-Length; /plugins/redirect/<name> answers 302 to
 * /plugins/<name>; anything else is 404.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PluginFiles implements HttpHandler {

    private static final String PREFIX = "/plugins/";
    private static final String REDIRECT = PREFIX + "redirect/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain; charset=utf-8",
                    "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith(REDIRECT)) {
            ex.getResponseHeaders().set("Location", PREFIX + path.substring(REDIRECT.length()));
            StubServer.send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        File f = served(path.substring(PREFIX.length()));
        if (f == null) {
            StubServer.send(ex, 404, "text/plain; charset=utf-8",
                    ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    /** The file served under this name, or null. */
    private static File served(String name) {
        String apk = System.getProperty("plugin.apk");
        if (apk == null) {
            return null;
        }
        File f = new File(apk);
        return f.isFile() && f.getName().equals(name) ? f : null;
    }
}
