package de.prinonor.powerfolder;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.DatabaseFeatures;
import de.prinonor.powerfolder.server.web.auth.AuthFilter3;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Test helper: the whole server as the README starts it (the shipped plugin list), on a config
 * in a temp dir, a free web port and node port and an H2 database there, with HTTP helpers that
 * log in through the login form and send requests with the session cookie; or only the database,
 * opened as the server plugin opens it.
 */
public final class TestServer implements AutoCloseable {

    private final Controller controller;
    private final int webPort;

    private TestServer(Controller controller, int webPort) {
        this.controller = controller;
        this.webPort = webPort;
    }

    /** Starts the whole server in dir; settings are added to (or override) the test's defaults. */
    public static TestServer start(Path dir, Map<String, String> settings) throws IOException {
        int webPort = freePort();
        Properties config = new Properties();
        config.setProperty("plugin.webinterface.port", String.valueOf(webPort));
        config.setProperty("plugin.webinterface.ssl.port", "0");
        config.setProperty("net.port", String.valueOf(freePort()));
        config.setProperty("web.base.url", "http://127.0.0.1:" + webPort);
        config.setProperty("database.url", "jdbc:h2:" + dir.resolve("accounts").toAbsolutePath());
        config.setProperty("folders.base.dir", dir.resolve("folders").toAbsolutePath().toString());
        config.putAll(settings);
        Files.createDirectories(dir);
        Path configFile = dir.resolve("server.config");
        try (OutputStream out = Files.newOutputStream(configFile)) {
            config.store(out, null);
        }
        Controller controller = new Controller();
        controller.startConfig(configFile.toString());
        return new TestServer(controller, webPort);
    }

    public Controller controller() {
        return controller;
    }

    public DAOProvider db() {
        return DAOProvider.getInstance(controller);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + webPort + path;
    }

    /** Stores an activated account with the given password, an admin if asked. */
    public Account createAccount(String username, String password, boolean admin) {
        Account account = new Account();
        account.setUsername(username);
        account.setPasswordSalted(password);
        account.setActivationDate(new Date());
        if (admin) {
            account.grant(AdminPermission.INSTANCE);
        }
        db().getAccountDAO().store(account);
        return account;
    }

    /** Posts the login form; answers the session cookie ("JSESSIONID_port=...") it set. */
    public String login(String username, String password) throws IOException {
        HttpURLConnection connection = request("POST", "/login", null,
            "Username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&Password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded");
        int status = connection.getResponseCode();
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (status >= 400 || cookies == null) {
            throw new IOException("login of " + username + " answered " + status);
        }
        for (String cookie : cookies) {
            if (cookie.startsWith("JSESSIONID")) {
                return cookie.substring(0, cookie.indexOf(';') < 0 ? cookie.length()
                    : cookie.indexOf(';'));
            }
        }
        throw new IOException("login of " + username + " set no session cookie");
    }

    /** The CSRF token of the session of the cookie, as the pages carry it. */
    public String csrfToken(String cookie) {
        return (String) LinkBuilder.sessionById(controller, cookie.substring(
            cookie.indexOf('=') + 1)).getAttribute(AuthFilter3.CSRF_TOKEN_ATTRIBUTE);
    }

    /** Sends a request (body may be null) with the session cookie (may be null); no redirects. */
    public HttpURLConnection request(String method, String path, String cookie, String body,
        String contentType) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** The response body as text, of an error response too. */
    public static String body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
            : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A Controller without the server plugin (licence plugin only, config in dir, written and
     * started on the first call) and its database opened as the server plugin opens it.
     */
    public static DAOProvider openDatabase(Controller controller, Path dir) throws Exception {
        Path config = dir.resolve("db.config");
        if (!Files.exists(config)) {
            Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin"
                + "\nfolders.base.dir=" + dir.resolve("base").toAbsolutePath().toString()
                    .replace('\\', '/')
                + "\ndatabase.url=jdbc:h2:" + dir.resolve("accounts").toAbsolutePath().toString()
                    .replace('\\', '/') + "\n");
            controller.startConfig(config.toString());
        }
        DatabaseFeatures.init();
        DAOProvider database = new DAOProvider();
        database.init(controller);
        return database;
    }

    /** A value read again while the server writes it in the background. */
    public interface Poll<T> {
        T get() throws Exception;
    }

    /**
     * Reads the value until it is done (the server writes it in the background), at most 30 s, so
     * a busy machine gets there too; answers the last value read.
     */
    public static <T> T await(Poll<T> value, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        T last = value.get();
        while (!done.test(last) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            last = value.get();
        }
        return last;
    }

    /** Waits until the condition holds (see await), failing with what was awaited. */
    public static void awaitTrue(Poll<Boolean> condition, String what) throws Exception {
        if (!await(condition, Boolean::booleanValue)) {
            throw new AssertionError("not reached in 30 s: " + what);
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        controller.shutdown();
    }
}
