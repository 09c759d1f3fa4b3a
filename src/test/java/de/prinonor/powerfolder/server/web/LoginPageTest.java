package de.prinonor.powerfolder.server.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server starts as the README does, on a temp config dir and a free web port: the login page
 * answers 200 with its login form, the first admin logs in with the initial password, a normal
 * account is refused by the unlicensed server, the recurring jobs are scheduled, and shutdown
 * closes the web port and stops the scheduler.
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

            // The first admin logs in with the initial password written next to the config.
            // The file reads "Initial admin account of this server: admin / <password>".
            String initialFile = Files.readString(
                dir.resolve("initial-admin-password.txt"), StandardCharsets.UTF_8);
            String firstLine = initialFile.lines().findFirst().orElse("");
            String adminPassword = firstLine.substring(firstLine.indexOf("admin / ") + 8).trim();
            HttpURLConnection adminLogin = postLogin(webPort, "admin", adminPassword);
            // Accepted, and sent on to set an own password (the initial one must be changed).
            assertEquals(302, adminLogin.getResponseCode(), "admin login redirects");
            String target = adminLogin.getHeaderField("Location");
            assertTrue(target != null && target.contains("required=true"), "redirect: " + target);

            // A normal account is refused: without a license only admins log in.
            Account user = new Account();
            user.setUsername("user1");
            user.setPasswordSalted("user1-Secret!");
            user.setActivationDate(new Date());
            DAOProvider.getInstance(controller).getAccountDAO().store(user);
            HttpURLConnection userLogin = postLogin(webPort, "user1", "user1-Secret!");
            assertEquals(403, userLogin.getResponseCode(), "normal login refused");

            // The recurring jobs of the start are registered with the controller's scheduler:
            // auto-remove, maintenance, clean-up, licence check, and those of the database, the
            // security manager, the web checks and invoicing.
            long periodic = ((ScheduledThreadPoolExecutor) controller.getThreadPool()).getQueue()
                .stream().filter(task -> ((RunnableScheduledFuture<?>) task).isPeriodic()).count();
            assertTrue(periodic >= 8, "recurring jobs: " + periodic);
        } finally {
            controller.shutdown();
        }
        assertFalse(accepts(webPort), "web port closed after shutdown");
        assertTrue(controller.getThreadPool().isShutdown(), "scheduler stopped");
    }

    /** POSTs the login form with Username and Password as LoginServlet reads them. */
    private static HttpURLConnection postLogin(int port, String username, String password)
        throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://localhost:" + port + LinkBuilder.LOGIN_PATH).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "Username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
            + "&Password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
