package de.prinonor.powerfolder.server.web.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.TransferMonitorPlugin;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.server.web.auth.AuthFilter3;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin settings read and saved through the preferences page's API over HTTP. */
class AdminSettingsTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static String cookie;
    static String csrf;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false",
            "config.api.enabled", "true"));
        server.createAccount("settings-admin", "settings-admin-Secret!1", true);
        cookie = server.login("settings-admin", "settings-admin-Secret!1");
        csrf = (String) LinkBuilder.sessionById(server.controller(),
            cookie.substring(cookie.indexOf('=') + 1)).getAttribute(
                AuthFilter3.CSRF_TOKEN_ATTRIBUTE);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static String call(String query) throws Exception {
        HttpURLConnection connection = server.request("POST", "/wapi/preferences", cookie,
            query + "&CSRFToken=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded");
        String body = TestServer.body(connection);
        assertTrue(connection.getResponseCode() < 300, connection.getResponseCode() + " " + body);
        return body;
    }

    private static void save(String json, String saveBy) throws Exception {
        call("action=save&saveBy=" + saveBy + "&data="
            + URLEncoder.encode(json, StandardCharsets.UTF_8));
    }

    private static String config(String key) {
        return server.controller().getConfig().getProperty(key);
    }

    @Test
    void categoriesRenderAndHandlersSave() throws Exception {
        for (String category : new String[] { "general", "authentication", "storage",
            "customization", "network", "security", "mail", "web" })
        {
            String body = call("action=getByCategory&category=" + category);
            assertTrue(new JSONObject(body).length() > 0, category + ": " + body);
        }

        save("{\"hostname\": \"https://Files.Example.org:8443\"}", "key");
        assertEquals("files.example.org", config("hostname"));
        // The proxy user name goes to the proxy settings' handler and is stored.
        save("{\"http.proxy.username\": \"proxy-user\"}", "key");
        assertEquals("proxy-user", config("http.proxy.username"));
        save("{\"security.folder.delete.permission\": \"permission_admin\"}", "key");
        assertEquals("ADMIN", config("security.folder.delete.permission"));
        save("{\"security.tokens.web.valid.time.seconds\": 2,"
            + " \"security.tokens.client.valid.time.seconds\": 3,"
            + " \"security.tokens.apps.valid.time.seconds\": 4,"
            + " \"security.tokens.webdav.valid.time.seconds\": 5}", "key");
        assertEquals("7200", config("security.tokens.web.valid.time.seconds"));
        assertEquals("18000", config("security.tokens.webdav.valid.time.seconds"));
        save("{\"proxy\": {\"http.proxy.host\": \"proxy.example.org\"}}", "category");
        assertEquals("proxy.example.org", config("http.proxy.host"));
    }

    @Test
    void transferMonitorSwitchesOneAndTheSamePlugin() throws Exception {
        Controller controller = server.controller();
        PluginManager plugins = controller.getPluginManager();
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
}
