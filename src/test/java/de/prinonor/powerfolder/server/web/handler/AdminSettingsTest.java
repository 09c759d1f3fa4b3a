/*
 * Starts three things: a loopback HttpServer that refuses every licence request while queuing its
 * Authorization header and serves fixed SAML metadata, a GreenMail SMTP server on a dynamic port,
 * and a TestServer whose licence service URL points at the first. One admin logs in, and its
 * cookie and CSRF token are reused by every call. Saves go through POST /wapi/preferences with
 * action=save and saveBy key (flat config keys) or category (keys grouped under a section name);
 * reads use action=getByCategory. Checks cover stored config, rendered values and effects on
 * plugins, loggers, LDAP import, sent mail and outside services. Tests share and change the same
 * server config.
 */
package de.prinonor.powerfolder.server.web.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.TransferMonitorPlugin;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin settings read and saved through the preferences page's API over HTTP: each settings
 * handler the page dispatches to, by key or by section, with the outside services the handlers
 * reach (LDAP in memory, GreenMail, a refusing licence service and a SAML metadata source).
 */
class AdminSettingsTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static String cookie;
    static String csrf;
    /** Plays the licence service (refuses, notes the login it was asked with) and a SAML IdP. */
    static HttpServer services;
    /**
     * A blocking queue hands each Authorization header from the HttpServer's thread to the test,
     * which polls with a timeout.
     */
    static final LinkedBlockingQueue<String> licenceLogins = new LinkedBlockingQueue<>();
    static GreenMail smtp;
    static LicenseKeyFactory licenceFactory;

    @BeforeAll
    static void start() throws Exception {
        licenceFactory = LicenseKeyFactory.getDefault();
        // Port 0 on the loopback address takes a free port; services() builds its base URL from
        // that port.
        services = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        services.createContext("/licence/", exchange -> {
            // String.valueOf turns a missing header into the text "null", because the queue
            // rejects null elements.
            licenceLogins.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // Answers 403 with -1, which sends no response body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        services.createContext("/saml/metadata.xml", exchange -> {
            // One entity with an IdP descriptor; its entityID is what the last test waits for in
            // /api/idpd.
            byte[] xml = ("<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                + "<md:EntityDescriptor entityID=\"https://idp.example.org/idp\"><md:IDPSSODescriptor"
                + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"/>"
                + "<md:Organization><md:OrganizationDisplayName xml:lang=\"en\">Example IdP"
                + "</md:OrganizationDisplayName></md:Organization></md:EntityDescriptor>"
                + "</md:EntitiesDescriptor>").getBytes(StandardCharsets.UTF_8);
            // The body length is known, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        services.start();
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false",
            "config.api.enabled", "true", "license.service.url", services() + "/licence/"));
        server.createAccount("settings-admin", "settings-admin-Secret!1", true);
        cookie = server.login("settings-admin", "settings-admin-Secret!1");
        csrf = server.csrfToken(cookie);
    }

    @AfterAll
    static void stop() {
        server.close();
        smtp.stop();
        services.stop(0);
        // The default LicenseKeyFactory is global to the JVM, so the one captured in start is put
        // back for later test classes.
        LicenseKeyFactory.setDefault(licenceFactory);
    }

    private static String services() {
        return "http://127.0.0.1:" + services.getAddress().getPort();
    }

    /**
     * Appends the session's CSRF token to an already form-encoded query and posts it as a form
     * body.
     */
    private static HttpURLConnection post(String query) throws Exception {
        return server.request("POST", "/wapi/preferences", cookie,
            query + "&CSRFToken=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded");
    }

    /**
     * Fails the test on any status of 300 or above and returns the body.
     */
    private static String call(String query) throws Exception {
        HttpURLConnection connection = post(query);
        String body = TestServer.body(connection);
        assertTrue(connection.getResponseCode() < 300, connection.getResponseCode() + " " + body);
        return body;
    }

    /**
     * The JSON travels URL-encoded in the data field of the form.
     */
    private static void save(String json, String saveBy) throws Exception {
        call("action=save&saveBy=" + saveBy + "&data="
            + URLEncoder.encode(json, StandardCharsets.UTF_8));
    }

    /** Saves and answers the HTTP status of the save. */
    private static int saved(String json, String saveBy) throws Exception {
        // Reads the body before the status so error answers are consumed too, and returns the
        // status without failing the test.
        HttpURLConnection connection = post("action=save&saveBy=" + saveBy + "&data="
            + URLEncoder.encode(json, StandardCharsets.UTF_8));
        TestServer.body(connection);
        return connection.getResponseCode();
    }

    /**
     * Unwraps the answer's ResultSet.Result array and returns its first element, which holds the
     * category's sections.
     */
    private static JSONObject category(String category) throws Exception {
        return new JSONObject(call("action=getByCategory&category=" + category))
            .getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0);
    }

    private static String plain(String obfuscated) {
        return new String(LoginUtil.deobfuscate(obfuscated));
    }

    /**
     * Unlike Runnable, this lets the checks throw checked exceptions such as those from category.
     */
    private interface Check {
        void run() throws Exception;
    }

    /**
     * One save to make: its saveBy mode, the JSON, the expected HTTP status and the check run
     * after it.
     */
    private record Case(String saveBy, String json, int status, Check check) {
    }

    /**
     * Reads the controller's live config directly; the result is null for a key that is not set.
     */
    private static String config(String key) {
        return server.controller().getConfig().getProperty(key);
    }

    @Test
    void categoriesRenderAndHandlersSave() throws Exception {
        // Each of the eight categories must render a non-empty JSON object.
        for (String category : new String[] { "general", "authentication", "storage",
            "customization", "network", "security", "mail", "web" })
        {
            String body = call("action=getByCategory&category=" + category);
            assertTrue(new JSONObject(body).length() > 0, category + ": " + body);
        }

        // The hostname is stored bare: scheme and port are dropped and the host is lower-cased.
        save("{\"hostname\": \"https://Files.Example.org:8443\"}", "key");
        assertEquals("files.example.org", config("hostname"));
        // The proxy user name goes to the proxy settings' handler and is stored.
        save("{\"http.proxy.username\": \"proxy-user\"}", "key");
        assertEquals("proxy-user", config("http.proxy.username"));
        // The page's choice name permission_admin is stored as ADMIN.
        save("{\"security.folder.delete.permission\": \"permission_admin\"}", "key");
        assertEquals("ADMIN", config("security.folder.delete.permission"));
        // Validity times are sent in hours and stored in seconds: 2 becomes 2 × 3600 = 7200, and 5
        // becomes 18000.
        save("{\"security.tokens.web.valid.time.seconds\": 2,"
            + " \"security.tokens.client.valid.time.seconds\": 3,"
            + " \"security.tokens.apps.valid.time.seconds\": 4,"
            + " \"security.tokens.webdav.valid.time.seconds\": 5}", "key");
        assertEquals("7200", config("security.tokens.web.valid.time.seconds"));
        assertEquals("18000", config("security.tokens.webdav.valid.time.seconds"));
        // By category, the same kind of key goes nested under its section name, here proxy.
        save("{\"proxy\": {\"http.proxy.host\": \"proxy.example.org\"}}", "category");
        assertEquals("proxy.example.org", config("http.proxy.host"));
    }

    @Test
    void transferMonitorSwitchesOneAndTheSamePlugin() throws Exception {
        Controller controller = server.controller();
        PluginManager plugins = controller.getPluginManager();
        // SQL on enables the transfer monitor plugin, and both off disables it. CSV on afterwards
        // must leave exactly one enabled monitor, so the one plugin is switched rather than a
        // second one added.
        save("{\"monitor.transfer.use.sql\": true, \"monitor.transfer.use.csv\": false}", "key");
        Plugin monitor = plugins.findPluginByClass(TransferMonitorPlugin.class);
        assertNotNull(monitor, "monitor plugin");
        assertTrue(plugins.isEnabled(monitor));

        save("{\"monitor.transfer.use.sql\": false, \"monitor.transfer.use.csv\": false}", "key");
        assertFalse(plugins.isEnabled(monitor), "disabled");
        save("{\"monitor.transfer.use.sql\": false, \"monitor.transfer.use.csv\": true}", "key");
        assertEquals("true", config("monitor.transfer.use.csv"));
        assertEquals(1, plugins.getPlugins().stream()
            .filter(p -> p instanceof TransferMonitorPlugin && plugins.isEnabled(p)).count(),
            "one running monitor plugin");
    }

    /** Each handler the page dispatches to (by key or by section) saves, and its value is read back. */
    @Test
    void eachHandlerSavesWhatThePageRenders() throws Exception {
        // Target of the folders.base.dir case, inside the temporary directory.
        Path baseDir = dir.resolve("folders-moved");
        // The cases run in order against the same server, each saved and then checked. The
        // expected status differs per handler: 403 for the credentials section, 201 for some
        // sections and keys, 200 for the rest.
        List<Case> cases = List.of(
            // the generic writer (BaseConfigHandler), for keys without a handler
            new Case("key", "{\"web.title\": \"Example Files\"}", 200,
                () -> assertEquals("Example Files", config("web.title"))),
            new Case("category", "{\"credentials\": {\"webinterface.username\": \"other\"}}", 403,
                () -> assertNull(config("webinterface.username"))),
            new Case("category", "{\"messages\": {\"login.message\":"
                + " \"<p>Welcome</p><script>alert(1)</script>\"}}", 200, () -> {
                // The stored login message keeps the paragraph but loses the script element.
                String message = category("customization").getJSONObject("messages")
                    .getString("login.message");
                assertTrue(message.contains("<p>Welcome</p>") && !message.contains("script"), message);
            }),
            // the storage section hands the auto replication to its handler
            new Case("category", "{\"storage\": {\"auto.replicate.folders\": \"true\"}}", 201, () -> {
                // Turning on auto replication through the storage section also turns on
                // server.connect.
                assertEquals("true", config("auto.replicate.folders"));
                assertEquals("true", config("server.connect"));
            }),
            new Case("category", "{\"notifications\": {\"plugin.pro.conflict_notifier.enabled\": true}}",
                200, () -> assertTrue(category("mail").getJSONObject("notifications")
                    .getBoolean("plugin.pro.conflict_notifier.enabled"))),
            new Case("key", "{\"plugin.pro.conflict_notifier.enabled\": false}", 200, () -> {
                // Switching the conflict notifier off by key also sets conflict.detection to
                // false.
                assertFalse(category("mail").getJSONObject("notifications")
                    .getBoolean("plugin.pro.conflict_notifier.enabled"));
                assertEquals("false", config("conflict.detection"));
            }),
            new Case("key", "{\"folder.basedir.deleted.dir\": false}", 200, () -> {
                // false is stored as an empty string and rendered back as false.
                assertEquals("", config("folder.basedir.deleted.dir"));
                assertFalse(category("storage").getJSONObject("archiving")
                    .getBoolean("folder.basedir.deleted.dir"));
            }),
            new Case("key", "{\"default.transfer.mode\": \"folder.scan.24.hours\"}", 201, () -> {
                // The mode's name is stored as the field list of SCAN_EVERY_24_HOURS and rendered
                // as the selected option.
                assertEquals(SyncProfile.SCAN_EVERY_24_HOURS.getFieldList(),
                    config("default.transfer.mode"));
                assertTrue(category("storage").getJSONObject("storage")
                    .getJSONObject("default.transfer.mode").getJSONObject("select")
                    .getBoolean("folder.scan.24.hours"));
            }),
            new Case("category", "{\"logging\": {\"log.level.file\": {\"select\": {\"WARNING\": true}},"
                + " \"log.transfers\": true}}", 200, () -> {
                // log.transfers sets the transfer logger to INFO at once, beside the stored file
                // level.
                assertEquals("WARNING", config("log.level.file"));
                assertEquals(Level.INFO, Logger.getLogger("de.prinonor.powerfolder.transfer").getLevel());
                assertTrue(category("general").getJSONObject("logging")
                    .getJSONObject("log.level.file").getJSONObject("select").getBoolean("WARNING"));
            }),
            new Case("category", "{\"names_urls\": {\"nick\": \"node-b\"}}", 201,
                () -> assertEquals("node-b", category("network").getJSONObject("names_urls")
                    .getString("nick"))),
            new Case("category", "{\"open_files_in_web_urls\": {\"ONLYOFFICE\": \"https://docs.example.org/\","
                + " \"web.inline.view.onlyoffice.jwt\": \"jwt-Secret\"}}", 200, () -> {
                JSONObject urls = category("web").getJSONObject("open_files_in_web_urls");
                assertEquals("https://docs.example.org/", urls.getString("ONLYOFFICE"));
                // The JWT secret is stored in config under its own key, beside the URL the section
                // renders.
                assertEquals("jwt-Secret", config("web.inline.view.onlyoffice.jwt"));
            }),
            // A URL path differing only in case is another URL and is stored.
            new Case("category", "{\"open_files_in_web_urls\": {\"WOPI\": \"https://wopi.example.org/hosting/\"}}",
                200, () -> {
                // The second save differs only in the path's case and must replace the first URL,
                // not be treated as equal to it.
                save("{\"open_files_in_web_urls\": {\"WOPI\": \"https://wopi.example.org/Hosting/\"}}",
                    "category");
                assertEquals("https://wopi.example.org/Hosting/", category("web")
                    .getJSONObject("open_files_in_web_urls").getString("WOPI"));
            }),
            new Case("category", "{\"open_files_in_web\": {\"PDF\": \"BROWSER\"}}", 200,
                () -> assertTrue(category("web").getJSONObject("open_files_in_web")
                    .getJSONObject("PDF").getJSONObject("select").getBoolean("BROWSER"))),
            new Case("key", "{\"http.proxy.password\": \"Pr0xy-Pw\"}", 200, () -> {
                // The proxy password is not stored as typed, but plain recovers it.
                assertNotEquals("Pr0xy-Pw", config("http.proxy.password"));
                assertEquals("Pr0xy-Pw", plain(config("http.proxy.password")));
            }),
            new Case("key", "{\"search.index.rebuild.before\": \"\"}", 200, () -> assertTrue(
                System.currentTimeMillis() - Long.parseLong(config("search.index.rebuild.before"))
                    < 60_000)),
            new Case("key", "{\"server.web.url\": \"https://central.example.org\","
                + " \"server.connect.password\": \"C0nnect-Pw\"}", 200, () -> {
                // The connect password is stored in recoverable form, but the migration section
                // renders it empty.
                assertEquals("https://central.example.org", config("server.web.url"));
                assertEquals("C0nnect-Pw", plain(config("server.connect.password")));
                assertEquals("", category("migration").getJSONObject("powerfolder")
                    .getString("server.connect.password"));
            }),
            new Case("category", new JSONObject().put("storage", new JSONObject()
                .put("folders.base.dir", baseDir.toString())).toString(), 201,
                () -> assertEquals(baseDir.toString(), category("storage")
                    .getJSONObject("storage").getString("folders.base.dir"))),
            new Case("key", "{\"encrypted.storage\": true}", 201, () -> {
                // Turning encrypted storage on also fills in a passphrase.
                assertEquals("true", config("encrypted.storage"));
                assertFalse(config("encrypted.storage.passphrase").isBlank());
            }));
        // A wrong status fails with the case's JSON as the message, before its check runs.
        for (Case c : cases) {
            assertEquals(c.status(), saved(c.json(), c.saveBy()), c.json());
            c.check().run();
        }
    }

    /**
     * The settings page shows a choice by its name and sends changed settings under their
     * section, so the section's handler checks and applies them: a bad log level or number is
     * refused and stays out of the config, a good level is in force at once.
     */
    @Test
    void settingsPageSavesThroughTheSectionHandlers() throws Exception {
        String page = TestServer.body(server.request("GET", "/admin/preferences", cookie, null, null));
        // The page renders each choice as an input carrying its value and, on the next line, its
        // section. That section tells the page's script to post the choice with saveBy=category.
        assertTrue(page.contains("name=\"radius.method\" value=\"PEAP\"\n data-section=\"radius\""),
            page);
        assertTrue(page.contains("name=\"log.level.file\" value=\"" + config("log.level.file")
            + "\"\n data-section=\"logging\""), page);
        assertTrue(page.contains("name=\"action\" value=\"save\"")
            && page.contains("name=\"saveBy\" value=\"category\""), page);
        // What the page's script posts for the changed choice.
        save("{\"radius\": {\"radius.method\": \"PAP\"}}", "category");
        // The saved choice is in config and rendered back on a fresh page load.
        assertEquals("PAP", config("radius.method"));
        assertTrue(TestServer.body(server.request("GET", "/admin/preferences", cookie, null, null))
            .contains("name=\"radius.method\" value=\"PAP\""));

        // Remembers the level so the test can show that none of the four bad saves changes it.
        String level = config("log.level.file");
        for (String bad : new String[] { "{\"log.level.file\": \"LOUD\"}", "{\"log.level.file\": \"\"}",
            "{\"log.level.file\": {\"select\": {\"LOUD\": true}}}", "{\"log.file.delete.days\": \"abc\"}" })
        {
            // Each bad value, wrapped in the logging section, must answer 400.
            assertEquals(400, saved("{\"logging\": " + bad + "}", "category"), bad);
        }
        assertEquals(level, config("log.level.file"));
        assertNotEquals("abc", config("log.file.delete.days"));
        // Good values are stored, and the new level applies at once to a FileHandler on the root
        // logger.
        save("{\"logging\": {\"log.level.file\": \"FINE\", \"log.file.delete.days\": \"7\"}}",
            "category");
        assertEquals("FINE", config("log.level.file"));
        assertEquals("7", config("log.file.delete.days"));
        assertTrue(Arrays.stream(Logger.getLogger("").getHandlers()).anyMatch(
            h -> h instanceof FileHandler && h.getLevel() == Level.FINE));
    }

    /**
     * The LDAP section and the login order reach the directory (UnboundID in memory): the stored
     * configuration passes the directory test, and switching the ACL import on imports its users.
     */
    /** A chain entry that names no back-end is shown as it is, beside all back-ends inactive. */
    @Test
    void authenticationOrderRendersAnEntryOfNoBackend() throws Exception {
        // The chain is saved and restored in finally; when it was unset, the key is removed again.
        String chain = config("authenticator.chain");
        server.controller().getConfig().setProperty("authenticator.chain", "kerberos");
        try {
            JSONObject order = category("authentication").getJSONObject("authentication_order");
            // "kerberos" names no back-end, yet it is rendered first in the active list while five
            // entries appear as inactive.
            assertEquals("kerberos", order.getJSONArray("authentication.chain.active").getString(0));
            assertEquals(5, order.getJSONArray("authentication.chain.inactive").length());
        } finally {
            if (chain != null) {
                server.controller().getConfig().setProperty("authenticator.chain", chain);
            } else {
                server.controller().getConfig().remove("authenticator.chain");
            }
        }
    }

    @Test
    void ldapSettingsReachTheDirectory() throws Exception {
        String base = "dc=example,dc=org";
        // The in-memory directory binds the search DN with its password, listens on a free port,
        // and runs without a schema so the LDIF imports unchecked.
        InMemoryDirectoryServerConfig directoryConfig = new InMemoryDirectoryServerConfig(base);
        directoryConfig.addAdditionalBindCredentials("cn=search," + base, "s3arch-Pw");
        directoryConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directoryConfig.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(directoryConfig);
        // importFromLDIF with true clears the directory before loading the entries from the test
        // resource.
        directory.importFromLDIF(true, AdminSettingsTest.class.getResource(
            "/de/prinonor/powerfolder/server/account/auth/directory.ldif").getPath());
        directory.startListening();
        try {
            String url = "ldap://127.0.0.1:" + directory.getListenPort();
            JSONObject ldap = new JSONObject().put("ldapindex", 0).put("ldapServer", url)
                .put("ldapSearchBase", base).put("ldapSearchUsername", "cn=search," + base)
                .put("ldapSearchPassword", "s3arch-Pw")
                .put("ldapSearchExpression", "(&(objectClass=inetOrgPerson)(uid=$username))")
                .put("ldapImportExpression", "(objectClass=inetOrgPerson)").put("ldapSyncType", 2);
            // One save sets both the login order and the first LDAP entry, ldap-0, under their
            // sections.
            save(new JSONObject()
                .put("authentication_order", new JSONObject().put("authentication.chain.active",
                    new JSONArray().put("database").put("ldap")))
                .put("ldap", new JSONObject().put("ldap-0", ldap)).toString(), "category");

            // The active list is stored as a comma-separated chain.
            assertEquals("database,ldap", config("authenticator.chain"));
            JSONObject authentication = category("authentication");
            assertEquals("ldap", authentication.getJSONObject("authentication_order")
                .getJSONArray("authentication.chain.active").getString(1));
            JSONObject rendered = authentication.getJSONObject("ldap").getJSONObject("ldap-0");
            assertEquals(url, rendered.getString("ldapServer"));
            // The page renders the search password only in stored form; plain recovers the
            // original.
            String passwordObf = rendered.getString("ldapSearchPasswordObf");
            assertEquals("s3arch-Pw", plain(passwordObf));

            // The connection test gets the password in stored form, as the page sends it: the
            // right one answers 200, a wrong one 403.
            String test = "action=testLDAP&ldapIndex=0&ldapServerURL="
                + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&ldapSearchBase=" + base
                + "&ldapSearchUsername=" + URLEncoder.encode("cn=search," + base, StandardCharsets.UTF_8)
                + "&ldapSearchFilterExpression=" + URLEncoder.encode("(objectClass=inetOrgPerson)",
                    StandardCharsets.UTF_8) + "&ldapSearchPassword=";
            assertEquals(200, post(test + URLEncoder.encode(passwordObf, StandardCharsets.UTF_8))
                .getResponseCode());
            assertEquals(403, post(test + URLEncoder.encode(LoginUtil.obfuscate(
                "wrong".toCharArray()), StandardCharsets.UTF_8)).getResponseCode());

            // Turning on the ACL import starts an import that runs in the background, so the test
            // waits until alice and bob from the LDIF exist as accounts.
            save("{\"storage\": {\"acl.import.enabled\": \"true\"}}", "category");
            assertEquals("true", config("acl.import.enabled"));
            TestServer.awaitTrue(() -> server.db().getAccountDAO().findByUsername("alice") != null
                && server.db().getAccountDAO().findByUsername("bob") != null,
                "directory users imported");
        } finally {
            // shutDown(true) also closes open client connections.
            directory.shutDown(true);
        }
    }

    /** The SMTP login saved in the mail server section is the one the server's mails go out with. */
    @Test
    void mailServerSettingsCarryTheSmtpLogin() throws Exception {
        // GreenMail accepts mail only with this login; mail security disable means plain SMTP
        // without TLS or SSL.
        smtp.setUser("mailer@mail.example", "mailer", "Mail-Pw1");
        save(new JSONObject().put("server", new JSONObject()
            .put("mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort())
            .put("mail.smtp.user", "mailer").put("mail.smtp.password", "Mail-Pw1")
            .put("mail.security", new JSONObject().put("select", new JSONObject()
                .put("TLS", false).put("SSL", false).put("disable", true)))
            .put("mail.default.from.email", "server@mail.example")).toString(), "category");

        // The password is kept under the .obf key, never as typed.
        String passwordObf = config("mail.smtp.password.obf");
        assertNotEquals("Mail-Pw1", passwordObf);
        JSONObject rendered = category("mail").getJSONObject("server");
        assertTrue(rendered.getJSONObject("mail.security").getJSONObject("select")
            .getBoolean("disable"));
        // The page renders the stored form. Posting that form back must keep the password rather
        // than encode it a second time.
        assertEquals(passwordObf, rendered.getString("mail.smtp.password"));
        // The page posts the obfuscated form back: the password stays.
        save(new JSONObject().put("server", rendered).toString(), "category");
        assertEquals("Mail-Pw1", plain(config("mail.smtp.password.obf")));

        // Password recovery for an account with an email address sends a mail through the saved
        // SMTP login. The test waits up to 10 seconds for it and checks the recipient.
        Account user = server.createAccount("mail-user", "mail-user-Secret!1", false);
        user.addEmail("mail-user@mail.example");
        server.db().getAccountDAO().store(user);
        // Reading the status sends the request; its value is not checked.
        server.request("POST", "/recover", null, "Username=mail-user",
            "application/x-www-form-urlencoded").getResponseCode();
        assertTrue(smtp.waitForIncomingEmail(10000, 1), "mail sent with the saved login");
        assertEquals("mail-user@mail.example",
            smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    /**
     * Licence-service login and SAML metadata URL reach their services: the licence client asks
     * the (refusing) service with the saved login, the IdP list is read from the saved URL.
     */
    @Test
    void licenceAndSamlSettingsReachTheirServices() throws Exception {
        // Cleared so that a login queued by an earlier call cannot satisfy the poll.
        licenceLogins.clear();
        // The password is given in plain text under the .obf key and stored in recoverable form.
        save("{\"licensing\": {\"license.service.username\": \"lic-user\","
            + " \"license.service.password.obf\": \"L1cence-Pw\"}}", "category");
        assertEquals("lic-user", config("license.service.username"));
        assertEquals("L1cence-Pw", plain(config("license.service.password.obf")));
        // The licence client must call the service with Basic auth of the saved username and
        // password within 10 seconds.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(
            "lic-user:L1cence-Pw".getBytes(StandardCharsets.UTF_8)),
            licenceLogins.poll(10, TimeUnit.SECONDS));

        save(new JSONObject().put("shibboleth", new JSONObject().put("shibboleth.metadata.url",
            services() + "/saml/metadata.xml")).toString(), "category");
        assertEquals(services() + "/saml/metadata.xml", config("shibboleth.metadata.url"));
        // The metadata is read in the background, so /api/idpd is polled until it lists the entity
        // ID; a failed request counts as not yet.
        TestServer.awaitTrue(() -> {
            try {
                return TestServer.body(server.request("GET", "/api/idpd", null, null, null))
                    .contains("https://idp.example.org/idp");
            } catch (Exception e) {
                return false;
            }
        }, "identity providers of the saved metadata URL");
    }
}
