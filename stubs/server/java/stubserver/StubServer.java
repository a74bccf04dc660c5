/*
 * Stand-in for the app's backend, which can't be had here. It serves the endpoints the app calls,
 * working on the data files under stubs/server/data held in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-process HTTP server on 127.0.0.1 at the port (and path prefix) of SERVER_URL. Every request
 * needs HTTP basic auth with SERVER_USER and SERVER_PASSWORD. Error bodies are JSON objects with
 * "errorKey" and "details".
 */
public final class StubServer {
    private static final Path DATA_DIR = Paths.get("stubs", "server", "data");

    private final HttpServer server;
    private final String prefix;
    private final String credentials;
    private final Set<String> supportedValues = ConcurrentHashMap.newKeySet();
    private final Set<String> retailerCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> qrCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> consumedQrCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final List<JSONObject> devices = new ArrayList<>();

    private StubServer(URI url, String user, String password) throws IOException, JSONException {
        prefix = url.getRawPath() == null ? "" : url.getRawPath().replaceAll("/+$", "");
        credentials = user + ":" + password;
        loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(prefix.isEmpty() ? "/" : prefix, this::handle);
    }

    /**
     * Reads SERVER_URL, SERVER_USER and SERVER_PASSWORD (or the system properties server.url,
     * server.user and server.password), loads the data files and starts serving.
     */
    public static StubServer start() {
        String url = setting("SERVER_URL", "server.url");
        if (url.isEmpty()) {
            throw new IllegalStateException("SERVER_URL is not set");
        }
        URI uri = URI.create(url);
        if (uri.getPort() == -1) {
            throw new IllegalStateException("SERVER_URL has no port: " + url);
        }
        try {
            StubServer stub = new StubServer(uri, setting("SERVER_USER", "server.user"),
                    setting("SERVER_PASSWORD", "server.password"));
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad data file in " + DATA_DIR, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Values for which GET /app/{value} answers supported. */
    public Set<String> supportedValues() {
        return supportedValues;
    }

    /** Known QR codes already consumed. */
    public Set<String> consumedQrCodes() {
        return consumedQrCodes;
    }

    /** Known users by user name, each with the body it was registered with. */
    public Map<String, JSONObject> users() {
        return users;
    }

    private static String setting(String envName, String propertyName) {
        String value = System.getenv(envName);
        if (value == null || value.isEmpty()) {
            value = System.getProperty(propertyName, "");
        }
        return value;
    }

    private void loadData() throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(DATA_DIR.resolve("data.json")));
        addAll(supportedValues, data.getJSONArray("supportedValues"));
        addAll(retailerCodes, data.getJSONArray("retailers"));
        addAll(qrCodes, data.getJSONArray("qrCodes"));
        addAll(consumedQrCodes, data.getJSONArray("consumedQrCodes"));
        JSONArray knownUsers = data.getJSONArray("users");
        for (int i = 0; i < knownUsers.length(); i++) {
            JSONObject user = knownUsers.getJSONObject(i);
            users.put(user.getString("userName"), user);
        }
        JSONArray deviceList = new JSONArray(Files.readString(DATA_DIR.resolve("devices.json")));
        for (int i = 0; i < deviceList.length(); i++) {
            devices.add(deviceList.getJSONObject(i));
        }
    }

    private static void addAll(Set<String> set, JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            set.add(values.getString(i));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
                send(exchange, 401, error("unauthorized.error", "Wrong or missing credentials"));
                return;
            }
            route(exchange);
        } catch (JSONException e) {
            send(exchange, 400, error("invalid.body.error", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
            return credentials.equals(new String(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        String rest = exchange.getRequestURI().getRawPath().substring(prefix.length());
        for (String segment : rest.split("/")) {
            if (!segment.isEmpty()) {
                // A literal "+" in a path is a plus sign, not a space.
                path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        if (method.equals("POST") && path.size() == 1 && path.get(0).equals("user")) {
            postUser(exchange);
        } else if (method.equals("GET") && path.size() == 2 && path.get(0).equals("app")) {
            boolean supported = supportedValues.contains(path.get(1));
            send(exchange, 200, new JSONObject(Map.of("supported", supported)).toString());
        } else if (method.equals("GET") && path.size() == 1 && path.get(0).equals("devices")) {
            getDevices(exchange);
        } else if (method.equals("PUT") && path.size() == 3 && path.get(0).equals("qrcode")
                && (path.get(2).equals("validate") || path.get(2).equals("consume"))) {
            putQrCode(exchange, path.get(1), path.get(2).equals("consume"));
        } else {
            send(exchange, 404, error("not.found.error", "No endpoint for " + method + " "
                    + exchange.getRequestURI().getRawPath()));
        }
    }

    /**
     * A body holding only "userName" (or nothing) checks that the user is known; any other body
     * is a registration.
     */
    private void postUser(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(readBody(exchange));
        String userName = body.optString("userName", null);
        if (body.length() == 0 || (body.length() == 1 && userName != null)) {
            if (userName != null && users.containsKey(userName)) {
                send(exchange, 200, new JSONObject(Map.of("userName", userName)).toString());
            } else {
                send(exchange, 404, error("user.not.found.error", "Unknown user " + userName));
            }
            return;
        }
        String retailerCode = body.optString("retailerCode", null);
        String email = emailOf(body);
        if (body.optInt("tos", 0) != 1) {
            send(exchange, 400, error("refused.tos.error", "Terms of service not accepted"));
        } else if (retailerCode == null || !retailerCodes.contains(retailerCode)) {
            send(exchange, 404, error("retailer.not.found.error",
                    "Unknown retailer " + retailerCode));
        } else if (userName == null) {
            send(exchange, 400, error("invalid.body.error", "userName is missing"));
        } else if (users.containsKey(userName)) {
            send(exchange, 409, error("duplicate.username.error",
                    "User name " + userName + " is taken"));
        } else if (email != null && emailTaken(email)) {
            send(exchange, 409, error("outlet.already.exists.error",
                    "E-mail " + email + " is registered"));
        } else {
            users.put(userName, body);
            send(exchange, 200, new JSONObject(Map.of("userName", userName)).toString());
        }
    }

    private static String emailOf(JSONObject user) {
        JSONObject contact = user.optJSONObject("contactInfoModel");
        return contact == null ? null : contact.optString("email", null);
    }

    private boolean emailTaken(String email) {
        for (JSONObject user : users.values()) {
            if (email.equalsIgnoreCase(emailOf(user))) {
                return true;
            }
        }
        return false;
    }

    /** Devices of the given type whose brand or model contains the query, ignoring case. */
    private void getDevices(HttpExchange exchange) throws IOException {
        Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
        String type = params.get("deviceType");
        String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        for (JSONObject device : devices) {
            if (device.optString("deviceType").equals(type)
                    && (device.optString("brand").toLowerCase(Locale.ROOT).contains(query)
                    || device.optString("model").toLowerCase(Locale.ROOT).contains(query))) {
                result.put(device);
            }
        }
        send(exchange, 200, result.toString());
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Validate only checks the code; consume also marks it used. */
    private void putQrCode(HttpExchange exchange, String code, boolean consume) throws IOException {
        if (!qrCodes.contains(code)) {
            send(exchange, 404, error("qrcode.not.found.error", "Unknown QR code " + code));
        } else if (consumedQrCodes.contains(code)) {
            send(exchange, 409, error("qrcode.consumed.error",
                    "QR code " + code + " is already used"));
        } else {
            if (consume) {
                consumedQrCodes.add(code);
            }
            send(exchange, 200, new JSONObject(Map.of("code", code)).toString());
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String error(String key, String details) {
        return new JSONObject(Map.of("errorKey", key, "details", details)).toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
