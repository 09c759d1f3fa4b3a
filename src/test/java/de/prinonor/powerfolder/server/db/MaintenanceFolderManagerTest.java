/*
 * The maintenance folder the whole server creates: its default contents, the default client
 * profile with this server's address, served under /client_deployment, and stored client profiles
 * getting the server's settings on the next update.
 */
package de.prinonor.powerfolder.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One server is started for the whole class in the temporary directory, with its hostname set to
 * files.example, and the single test reads everything from it.
 */
class MaintenanceFolderManagerTest {

    /**
     * The directory is static because the static start method has to use it. JUnit creates it once
     * for the class and deletes it after the last test.
     */
    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The hostname given here is what the test expects to find in server.host. It is joined
        // with the configured net.port, so a port of 8080 would give files.example:8080.
        server = TestServer.start(dir, Map.of("hostname", "files.example"));
    }

    @AfterAll
    static void stop() {
        // Runs after all tests, so the maintenance folder and its database stay in place for the
        // whole test.
        server.close();
    }

    @Test
    void maintenanceFolderHoldsContentsAndClientProfiles() throws Exception {
        // The same manager is used again further down to push the server's settings into the
        // stored profile.
        MaintenanceFolderManager manager = server.db().getMaintenanceFolderManager();
        Folder folder = manager.getMaintenanceFolder();
        assertNotNull(folder);
        // The expected base assumes that TestServer places the folders base under the temporary
        // directory.
        Path base = dir.resolve("folders").resolve("server_maintenance");
        assertEquals(base, folder.getLocalBase());
        for (String sub : new String[] {MaintenanceFolderManager.SKINS_DIR,
            MaintenanceFolderManager.TRANSLATIONS_DIR, MaintenanceFolderManager.BRANDING_DIR}) {
            // The subdirectory name is passed as the failure message, so a failed check shows
            // which directory was not created.
            assertTrue(Files.isDirectory(base.resolve(sub)), sub);
        }
        assertTrue(Files.exists(base.resolve("resources/web-resources/templates/mail/include_header.vm")));

        // The default profile names this server and is served to clients.
        String port = server.controller().getConfig().getProperty("net.port");
        // The profile is fetched over HTTP, which checks that it is served under
        // /client_deployment and not only written to disk.
        HttpURLConnection download = server.request("GET", "/client_deployment/Default.config",
            null, null, null);
        assertEquals(200, download.getResponseCode());
        Properties profile = new Properties();
        // The body is read in java.util.Properties format, the same format the profile file uses.
        profile.load(new StringReader(TestServer.body(download)));
        assertEquals("files.example:" + port, profile.getProperty("server.host"));
        assertEquals(server.url(""), profile.getProperty("server.web.url"));
        // The profile asks clients to overwrite their own values with the ones it carries.
        assertEquals("true", profile.getProperty("config.overwrite.values"));

        // A stored profile gets the server's settings on the next update.
        Properties sales = new Properties();
        // The stored profile sets the invite flag to false. After the update the flag reads true,
        // so the server's setting wins. The language, which the server does not set, keeps the
        // value de.
        sales.setProperty("server.invite.enabled", "false");
        sales.setProperty("language", "de");
        // The profile is stored under the name Sales and found again as Sales.config, so the
        // provider adds the suffix.
        server.db().getConfigurationProvider().store(new Config("Sales", sales, new Date()));
        manager.updateClientConfigs();
        Config stored = server.db().getConfigurationProvider().findConfig("Sales.config");
        assertEquals("de", stored.getProperties().getProperty("language"));
        assertEquals("true", stored.getProperties().getProperty("server.invite.enabled"));
        // The update also writes the profile into the folder's client_deployment directory.
        assertTrue(Files.exists(base.resolve("client_deployment/Sales.config")));
    }
}
