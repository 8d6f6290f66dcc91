/*
 * Stand-in for the heart-rate upload service HeartRateUploader posts to (SERVER_URL):
 * POST heart-rate/batch with {device_mac, count, records:[{id, mac, heart_rate, measured_at}]}.
 * Every record that carries an id and a heart_rate is kept in memory (keyed by mac and id, so a
 * record sent twice is kept once) and its id is answered in {"success_ids":[...]}; records
 * without them are left out of the answer. A body that is not such JSON gets 400.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HeartRateService implements HttpHandler {

    /** "mac#id" -> the record as received; shared by every mount. */
    private static final Map<String, JSONObject> RECORDS = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/health/api/?", "/");
        if (!"/heart-rate/batch".equals(path)) {
            StubServer.json(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.json(ex, 405, "{\"code\":405,\"msg\":\"method not allowed\"}");
            return;
        }
        JSONArray ids = new JSONArray();
        try {
            JSONObject body = new JSONObject(StubServer.body(ex));
            String deviceMac = body.optString("device_mac", "");
            JSONArray records = body.getJSONArray("records");
            synchronized (HeartRateService.class) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject r = records.optJSONObject(i);
                    if (r == null || !r.has("id") || !r.has("heart_rate")) continue;
                    long id = r.getLong("id");
                    String mac = r.optString("mac", deviceMac);
                    RECORDS.put(mac + "#" + id, r);
                    ids.put(id);
                }
            }
        } catch (JSONException e) {
            StubServer.json(ex, 400, "{\"code\":400,\"msg\":" + JSONObject.quote("bad body: " + e.getMessage()) + "}");
            return;
        }
        StubServer.json(ex, 200, "{\"code\":0,\"success_ids\":" + ids + "}");
    }
}
