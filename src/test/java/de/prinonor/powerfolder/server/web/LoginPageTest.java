package de.prinonor.powerfolder.server.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server starts its web interface through the server plugin on a free local port; the login
 * page answers 200 with its login form.
 */
class LoginPageTest {

    @TempDir
    Path dir;

    @Test
    void loginPageShowsTheLoginForm() throws Exception {
        int webPort = freePort();
        Properties config = new Properties();
        config.setProperty("plugin.webinterface.port", String.valueOf(webPort));
        config.setProperty("plugin.webinterface.ssl.port", "0");
        config.setProperty("net.port", String.valueOf(freePort()));
        String dbUrl = "jdbc:h2:" + dir.resolve("accounts").toAbsolutePath();
        config.setProperty("database.url", dbUrl);
        Path configFile = dir.resolve("web.config");
        try (OutputStream out = Files.newOutputStream(configFile)) {
            config.store(out, null);
        }

        Controller controller = new Controller();
        controller.startConfig(configFile.toString());
        try {
            LinkBuilder web = LinkBuilder.forController(controller);
            assertNotNull(web, "web interface");
            assertTrue(web.isStarted(), "web interface started");
            assertEquals(webPort, web.getHttpPort());

            HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://localhost:" + webPort + LinkBuilder.LOGIN_PATH).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(200, connection.getResponseCode());
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(page.contains("<form method=\"post\" action=\"/login\""), page);
            assertTrue(page.contains("name=\"Username\""), page);
            assertTrue(page.contains("name=\"Password\""), page);
        } finally {
            controller.shutdown();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
