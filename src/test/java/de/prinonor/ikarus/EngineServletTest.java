/*
 * The IKARUS engine page in the whole server (TestServer), the plugin scanning against the engine
 * stand-in (stubs/ikarus, started as a child JVM with the tests' signature file): an admin stops
 * the plugin, queues a scan of all folders while it is stopped, starts it again and sees the
 * counters and the last result; removal is on, so the flagged file goes.
 */
package de.prinonor.ikarus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineServletTest {

    /** Content whose MD5 and size src/test/resources/clamav/sample.hdb lists. */
    private static final String SAMPLE_CONTENT = "Harmless sample for the clamd scan test.\n";

    @TempDir
    Path dir;

    @Test
    void adminStopsScansAndStartsTheEngine() throws Exception {
        Path signatures = dir.resolve("sample.hdb");
        Files.copy(getClass().getResourceAsStream("/clamav/sample.hdb"), signatures);
        Process engine = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
            Path.of("stubs/ikarus/IkarusStandIn.java").toAbsolutePath().toString(), "0",
            signatures.toString()).redirectErrorStream(true).start();
        try {
            String banner = new BufferedReader(new InputStreamReader(engine.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
            assertNotNull(banner, "the engine stand-in did not start");
            String port = banner.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1");
            try (TestServer server = TestServer.start(dir.resolve("server"), Map.of(
                "plugins", "de.prinonor.powerfolder.LicensePlugin,de.prinonor.powerfolder.KeyStorePlugin,"
                    + "de.prinonor.powerfolder.ServerPlugin,de.prinonor.ikarus.IKARUSPlugin",
                "ikarus.port", port,
                "ikarus.remove.malware", "true",
                "folder.watcher.delay", "1",
                "mfa.enabled", "false")))
            {
                PluginManager plugins = server.controller().getPluginManager();
                IKARUSPlugin plugin = (IKARUSPlugin) AbstractPFPlugin.findPluginByClass(
                    server.controller(), IKARUSPlugin.class);
                assertTrue(plugins.isEnabled(plugin));
                server.createAccount("engine-admin", "Admin-pass-1", true);
                String cookie = server.login("engine-admin", "Admin-pass-1");
                // Actions carry the page's CSRF token.
                HttpURLConnection first = server.request("GET", IKARUSPlugin.ENGINE_URI, cookie, null, null);
                assertEquals(200, first.getResponseCode());
                String token = TestServer.body(first)
                    .replaceAll("(?s).*name=\"CSRFToken\" value=\"([^\"]+)\".*", "$1");
                cookie += "\n" + token;

                assertEquals(200, page(server, cookie, "stop").getResponseCode());
                assertFalse(plugins.isEnabled(plugin));
                Path base = dir.resolve("server/folders/Incoming");
                Folder folder = server.controller().getFolderRepository().createFolder(
                    FolderInfoFactory.newTopFolder("Incoming"),
                    new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
                Files.writeString(base.resolve("sample.txt"), SAMPLE_CONTENT);
                Files.writeString(base.resolve("clean.txt"), "Nothing to see here.\n");
                folder.scanLocalFiles();

                // Queued while stopped; worked off once started.
                assertEquals(200, page(server, cookie, "SCAN").getResponseCode());
                // All folders' files (the server's own folders too) wait for the start.
                assertTrue(plugin.getQueueLength() >= 2);
                assertEquals(200, page(server, cookie, "start").getResponseCode());
                assertTrue(plugins.isEnabled(plugin));
                // The start after the stop adds no second engine page on its path.
                assertTrue(LoggingManager.getBufferedRecords().stream().noneMatch(
                    r -> String.valueOf(r.getMessage()).contains("Multiple servlets")));
                TestServer.awaitTrue(() -> !Files.exists(base.resolve("sample.txt")),
                    "sample.txt removed");
                // The clean file may wait in the queue behind the sample.
                TestServer.awaitTrue(() -> plugin.scansOK.get() >= 1, "a clean file scanned");
                assertEquals(1, plugin.scanFindings.get());
                assertEquals(0, plugin.scanErrors.get());
                assertTrue(Files.exists(base.resolve("clean.txt")));

                HttpURLConnection refresh = page(server, cookie, "refresh");
                assertEquals(200, refresh.getResponseCode());
                String html = TestServer.body(refresh);
                assertTrue(html.contains("(IKARUS)"), html);
                assertTrue(html.contains("<th>Findings</th><td>1</td>"), html);

                assertEquals(302, server.request("GET", IKARUSPlugin.ENGINE_URI, null, null, null)
                    .getResponseCode());
            }
        } finally {
            engine.destroy();
            engine.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Runs an action; session is the cookie, a line break and the CSRF token. */
    private static HttpURLConnection page(TestServer server, String session, String action)
        throws Exception
    {
        String[] parts = session.split("\n");
        return server.request("GET", IKARUSPlugin.ENGINE_URI + "?action=" + action + "&CSRFToken="
            + java.net.URLEncoder.encode(parts[1], StandardCharsets.UTF_8), parts[0], null, null);
    }
}
