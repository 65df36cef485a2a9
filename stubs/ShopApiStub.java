/*
 * Stand-in for the shop's backend API, which can't be had here. A small working replacement that
 * answers the three endpoints the app calls (RetrofitService) from shop-data.txt beside it, re-read
 * on every request, and keeps the devices the app registers:
 *   GET  api/v1/app/version            {"response":{"androidAppVersion": ...}}
 *   GET  api/v1/app/sale_event_splash  {"response":{"appSplashUrl": ..., "allManifestAliases": {...}}}
 *   POST api/v1/app/store              takes {"device_id": ..., "fcm_id": ...}
 *   GET  splash.gif                    the campaign's GIF (a plain placeholder)
 * Run: java stubs/ShopApiStub.java PORT   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the endpoints through the JDK's built-in HttpServer and builds each JSON reply by joining
 * strings from the data file's key = value settings, where the first matching key wins and a
 * missing key yields an empty string. A splash URL that starts with / gets the server's own base
 * address in front of it. Each alias entry becomes a two-item array, padded with an empty string
 * when its value has no comma. Registered devices are held in a static map keyed by device ID, so
 * registering the same device again replaces its token without raising the count.
 */
public class ShopApiStub {
    private static final Path HERE = Path.of(System.getProperty("stub.dir", "stubs"));
    private static final Map<String, String> devices = new LinkedHashMap<>();
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/v1/app/version", exchange -> json(exchange, version()));
        server.createContext("/api/v1/app/sale_event_splash", exchange -> json(exchange, splash()));
        server.createContext("/api/v1/app/store", ShopApiStub::store);
        server.createContext("/splash.gif", exchange -> send(exchange, 200, "image/gif", Files.readAllBytes(HERE.resolve("splash.gif"))));
        server.start();
        System.out.println("Shop API stub listening on " + base + "/ with data from " + HERE.resolve("shop-data.txt"));
    }

    /** The data file's settings, in its order: "key = value" lines; # starts a comment. */
    private static List<String[]> data() throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(HERE.resolve("shop-data.txt"))) {
            line = line.strip();
            int eq = line.indexOf('=');
            if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                entries.add(new String[] {line.substring(0, eq).strip(), line.substring(eq + 1).strip()});
            }
        }
        return entries;
    }

    private static String setting(String key) throws IOException {
        return data().stream().filter(e -> e[0].equals(key)).map(e -> e[1]).findFirst().orElse("");
    }

    private static String version() throws IOException {
        return "{\"response\":{\"androidAppVersion\":" + quote(setting("androidAppVersion")) + "}}";
    }

    private static String splash() throws IOException {
        String url = setting("appSplashUrl");
        if (url.startsWith("/")) {
            url = base + url;
        }
        StringBuilder aliases = new StringBuilder();
        for (String[] entry : data()) {
            if (entry[0].startsWith("alias ")) {
                String[] range = entry[1].split(",");
                aliases.append(aliases.length() == 0 ? "" : ",").append(quote(entry[0].substring(6).strip()))
                        .append(":[").append(quote(range[0].strip())).append(',')
                        .append(quote(range.length > 1 ? range[1].strip() : "")).append(']');
            }
        }
        return "{\"response\":{\"appSplashUrl\":" + quote(url) + ",\"allManifestAliases\":{" + aliases + "}}}";
    }

    private static void store(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String deviceId = field(body, "device_id");
        String fcmId = field(body, "fcm_id");
        if (!"POST".equals(exchange.getRequestMethod()) || deviceId == null || fcmId == null) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " refused: " + body);
            send(exchange, 400, "application/json", "{\"status\":false,\"message\":\"device_id and fcm_id are required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int count;
        synchronized (devices) {
            devices.put(deviceId, fcmId);
            count = devices.size();
        }
        System.out.println("Registered device " + deviceId + " with FCM token " + fcmId + " (" + count + " devices kept)");
        json(exchange, "{\"status\":true,\"message\":\"Device registered\",\"device_id\":" + quote(deviceId)
                + ",\"fcm_id\":" + quote(fcmId) + ",\"devices\":" + count + "}");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body);
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
