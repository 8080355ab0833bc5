/*
 * Stand-in for the MOCA cloud, which can't be had here: a small HTTP server on a given port that
 * serves the proximity data of the one app key it is configured with from a JSON file, refuses
 * other keys, keeps the events and instances that clients upload, and answers recommendations
 * computed from those events (RecoEngine).
 *
 * Run: java cloudstub.CloudServer PORT APP_KEY DATA_FILE
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServer {

    private final HttpServer _server;
    private final String _appKey;
    private final File _dataFile;
    private final Map<String, List<JsonObject>> _events = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> _instances = new ConcurrentHashMap<>();

    private CloudServer(int port, String appKey, File dataFile) throws IOException {
        _appKey = appKey;
        _dataFile = dataFile;
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/v1/", this::handle);
        _server.start();
    }

    /** Starts a server on the port (0: any free port) for the app key and data file. */
    public static CloudServer start(int port, String appKey, File dataFile) throws IOException {
        return new CloudServer(port, appKey, dataFile);
    }

    public String url() {
        return "http://localhost:" + _server.getAddress().getPort();
    }

    /** The events uploaded for an instance, oldest first. */
    public List<JsonObject> events(String instanceId) {
        List<JsonObject> list = _events.get(instanceId);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** The last instance record uploaded under that id, or null. */
    public JsonObject instance(String instanceId) {
        return _instances.get(instanceId);
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!_appKey.equals(ex.getRequestHeaders().getFirst("X-MOCA-App-Key"))) {
                reply(ex, 401, "{\"error\":\"unknown app key\"}");
                return;
            }
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().split("/");
            if ("GET".equals(method) && path.length == 3 && "proximity".equals(path[2])) {
                reply(ex, 200, new String(Files.readAllBytes(_dataFile.toPath()), StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && path.length == 3 && "events".equals(path[2])) {
                JsonObject body = readBody(ex);
                JsonArray events = body.getAsJsonArray("events");
                List<JsonObject> list = _events.computeIfAbsent(body.get("instanceId").getAsString(),
                        k -> new ArrayList<JsonObject>());
                synchronized (list) {
                    for (JsonElement e : events) {
                        list.add(e.getAsJsonObject());
                    }
                }
                reply(ex, 200, "{\"received\":" + events.size() + "}");
            } else if ("PUT".equals(method) && path.length == 4 && "instances".equals(path[2])) {
                _instances.put(path[3], readBody(ex));
                reply(ex, 200, "{}");
            } else if ("GET".equals(method) && path.length == 5 && "recos".equals(path[4])) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                reply(ex, 200, RecoEngine.recommend(query.get("method"), path[3], _events).toString());
            } else {
                reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("cloud stand-in for app key " + args[1] + " at " + server.url());
    }
}
