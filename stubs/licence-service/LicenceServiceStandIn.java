/*
 * Stand-in for the vendor licence service: it refuses every request with HTTP 403 and a short
 * text, so the server's licence-service client never gets a key and the server runs unlicensed.
 * It stores nothing and hands out no keys.
 * Run: java stubs/licence-service/LicenceServiceStandIn.java [port]   (default port 8970)
 * The server's license.service.url setting points at it (default http://127.0.0.1:8970/).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServiceStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8970;
        byte[] refusal = "Licence refused: this stand-in grants no licences.\n"
            .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody();
                 OutputStream out = exchange.getResponseBody()) {
                in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(403, refusal.length);
                out.write(refusal);
            }
            System.out.println("refused " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI());
        });
        server.start();
        System.out.println("Licence service stand-in refusing all requests on "
            + server.getAddress());
    }
}
