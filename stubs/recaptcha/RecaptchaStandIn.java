/*
 * Stand-in for the reCAPTCHA verification service: a plain HTTP server answering the server's
 * POST /recaptcha/api/siteverify (form: secret, response) with the JSON the server reads:
 *   {"success": true|false, "score": 0.9|0.1, "hostname": "localhost"}
 * A response token "pass..." succeeds with score 0.9, "low..." succeeds with score 0.1 (below a
 * v3 threshold), anything else fails; a secret other than the one given (if any) fails too.
 * The server's server.recaptcha.verify.url points at http://127.0.0.1:<port>/recaptcha/api/siteverify
 * (with server.captcha.provider=recaptcha and the site and secret keys set).
 *
 * Run: java stubs/recaptcha/RecaptchaStandIn.java [port] [secret]   (default port 8975)
 * It prints "reCAPTCHA stand-in listening on <verify URL>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RecaptchaStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8975;
        String secret = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recaptcha/api/siteverify", exchange -> verify(exchange, secret));
        server.start();
        System.out.println("reCAPTCHA stand-in listening on http://127.0.0.1:"
            + server.getAddress().getPort() + "/recaptcha/api/siteverify");
    }

    private static void verify(HttpExchange exchange, String secret) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"success\": false}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String token = form.getOrDefault("response", "");
        boolean secretOk = secret == null || secret.equals(form.get("secret"));
        boolean pass = secretOk && token.startsWith("pass");
        boolean low = secretOk && token.startsWith("low");
        String json = "{\"success\": " + (pass || low) + ", \"score\": " + (pass ? "0.9" : "0.1")
            + ", \"hostname\": \"localhost\""
            + (pass || low ? "" : ", \"error-codes\": [\"invalid-input-response\"]") + "}";
        answer(exchange, 200, json);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
