/*
 * Stand-in for the analytics service the server sends usage events to (AmplitudeTracker): a plain
 * HTTP server that takes event batches in the service's form, POST /2/httpapi with
 * {"api_key":"...","events":[{"user_id","event_type","time",...}]}, answers 200 with the number of
 * events taken (400 without api_key or events, 401 for another key when one is given on the
 * command line), and keeps the batches in memory: GET /events answers them as a JSON array,
 * GET /status answers {"status":"ok"}. Nothing is stored on disk.
 * Run: java stubs/analytics/AnalyticsStandIn.java [port] [api-key]   (default 8972; 0 picks a free port)
 * It prints "Analytics stand-in listening on http://127.0.0.1:<port>"; the server's analytics.url
 * setting points at that URL and analytics.api.key holds the key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsStandIn {

    private static final Pattern API_KEY = Pattern.compile("\"api_key\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EVENTS = Pattern.compile("\"events\"\\s*:\\s*\\[");
    private static final Pattern EVENT_TYPE = Pattern.compile("\"event_type\"\\s*:");

    private final List<String> batches = new ArrayList<>();
    private final String expectedKey;

    AnalyticsStandIn(String expectedKey) {
        this.expectedKey = expectedKey;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8972;
        AnalyticsStandIn analytics = new AnalyticsStandIn(args.length > 1 ? args[1] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", analytics::handle);
        server.start();
        System.out.println("Analytics stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        if ("/2/httpapi".equals(path) && "POST".equals(method)) {
            Matcher key = API_KEY.matcher(body);
            if (!key.find() || !EVENTS.matcher(body).find()) {
                status = 400;
                answer = "{\"code\":400,\"error\":\"Request missing required field\"}";
            } else if (expectedKey != null && !expectedKey.equals(key.group(1))) {
                status = 401;
                answer = "{\"code\":401,\"error\":\"Invalid API key\"}";
            } else {
                int events = 0;
                for (Matcher m = EVENT_TYPE.matcher(body); m.find();) {
                    events++;
                }
                batches.add(body.trim());
                answer = "{\"code\":200,\"events_ingested\":" + events + ",\"payload_size_bytes\":"
                    + body.length() + ",\"server_upload_time\":" + System.currentTimeMillis() + "}";
            }
        } else if ("/events".equals(path) && "GET".equals(method)) {
            answer = "[" + String.join(",", batches) + "]";
        } else if ("/status".equals(path) && "GET".equals(method)) {
            answer = "{\"status\":\"ok\"}";
        } else {
            status = 404;
            answer = "{\"error\":\"Unknown request " + method + " " + path + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
