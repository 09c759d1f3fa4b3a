package de.prinonor.powerfolder.server.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers started on this machine become federation partners through the two-sided
 * validation handshake; one then looks up an account at the other, tells it about a folder
 * permission of that account, and finally removes the partner, which dissolves the trust on the
 * other side. Loopback partners are let in by the loopback setting.
 */
class FederationPartnersTest {

    @TempDir
    Path dir;

    @Test
    void partnersValidateLookUpAccountsAndShareFolderPermissions() throws Exception {
        Controller a = start("a");
        Controller b = start("b");
        try {
            // A partner is known by its normalized web URL, which its requests carry.
            String urlA = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(a));
            String urlB = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(b));
            DAOProvider dbA = DAOProvider.getInstance(a);
            DAOProvider dbB = DAOProvider.getInstance(b);

            // Handshake: A adds B, B holds A as pending until it confirms.
            FederationManager managerA = new FederationManager(a);
            assertEquals(201, managerA.addService(urlB));
            ServerInfo bAtA = dbA.getServerInfoDAO().findByID(urlB);
            assertNotNull(bAtA);
            assertEquals("30.0", bAtA.getFederationVersion());
            assertTrue(FederationManager.hasValidationSent(bAtA));
            assertFalse(bAtA.isValidated());
            ServerInfo aAtB = dbB.getServerInfoDAO().findByID(urlA);
            assertNotNull(aAtB, "B keeps the pending validation of A");
            assertTrue(FederationManager.isPendingConfirmation(aAtB));
            assertEquals(409, managerA.addService(urlB), "a known partner is not added twice");

            assertEquals(200, new FederationManager(b).confirmFederation(aAtB));
            bAtA = dbA.getServerInfoDAO().findByID(urlB);
            aAtB = dbB.getServerInfoDAO().findByID(urlA);
            assertTrue(bAtA.isValidated());
            assertTrue(aAtB.isValidated());
            assertTrue(FederationManager.pingService(bAtA));
            assertTrue(FederationManager.isOnline(bAtA));

            // Account lookup of A at B.
            Account bob = new Account();
            bob.setUsername("bob@example.test");
            bob.addEmail("bob@example.test");
            dbB.getAccountDAO().store(bob);
            FederationAccountClient clientA = new FederationAccountClient(a);
            JSONObject details = clientA.getAccountDetails(bAtA, "bob@example.test");
            assertNotNull(details);
            assertEquals(bob.getOID(), details.getString("id"));
            assertEquals("bob@example.test", details.getString("username"));
            assertSame(FederationAccountClient.NOT_FOUND,
                clientA.getAccountDetails(bAtA, "nobody@example.test"));

            FederationDirectory directoryA = new FederationDirectory(a);
            assertEquals(bAtA, directoryA.findServer("bob@example.test"));
            assertNull(directoryA.findServer("nobody@example.test"));
            List<FederationDirectory.FederatedAccountEntry> entries = directoryA
                .findEntries("bob@example.test");
            assertEquals(1, entries.size());
            assertEquals(bAtA, entries.get(0).server);
            assertFalse(entries.get(0).duplicate, "only B hosts bob");

            // A request whose token A does not confirm is refused by B.
            HttpURLConnection stranger = (HttpURLConnection) new URL(urlB
                + "/federation/accounts?action=accountDetails&username=bob%40example.test")
                .openConnection();
            stranger.setRequestProperty("serviceURL", urlA);
            stranger.setRequestProperty("serviceRequestToken", "unknown.1.secret");
            assertEquals(403, stranger.getResponseCode());

            // A folder of A shared with bob: A keeps a proxy of bob; B knows the folder as A's.
            Account bobAtA = clientA.createAccountFrom(bAtA, details);
            assertEquals(bob.getOID(), bobAtA.getOID());
            assertTrue(bobAtA.isFederatedAccount());
            FolderInfo folder = FolderInfoFactory.newTopFolder("federated-folder-1", "Shared");
            dbA.getFolderInfoDAO().store(folder);
            bobAtA.grant(FolderPermission.readWrite(folder));
            dbA.getAccountDAO().store(bobAtA);
            dbB.getFolderInfoDAO().store(folder);
            FolderSettings atB = new FolderSettings(folder);
            atB.setServer(aAtB);
            dbB.getFolderSettingsDAO().store(atB);

            clientA.notifyPermissionChange(bobAtA, folder, "READ_WRITE");
            Account bobAtB = dbB.getAccountDAO().findByOid(bob.getOID());
            assertTrue(bobAtB.hasPermission(FolderPermission.readWrite(folder)));
            assertTrue(dbB.getFolderSettingsDAO().isStoredInFederation(folder));

            // A revokes; the sync of bob's folders at A takes the folder away at B.
            bobAtA.revokeAllFolderPermission(folder);
            dbA.getAccountDAO().store(bobAtA);
            clientA.syncFolderAccounts(List.of(bobAtA));
            bobAtB = dbB.getAccountDAO().findByOid(bob.getOID());
            assertFalse(bobAtB.hasPermission(FolderPermission.read(folder)));

            // Removing B at A (after its proxy account) dissolves the trust at B.
            dbA.getAccountDAO().delete(bobAtA);
            assertEquals(200, managerA.removeService(bAtA));
            assertNull(dbA.getServerInfoDAO().findByID(urlB));
            aAtB = dbB.getServerInfoDAO().findByID(urlA);
            assertNotNull(aAtB);
            assertFalse(aAtB.isValidated());
        } finally {
            a.shutdown();
            b.shutdown();
        }
    }

    private Controller start(String name) throws Exception {
        int webPort = freePort();
        String url = "http://127.0.0.1:" + webPort;
        Properties config = new Properties();
        config.setProperty("plugin.webinterface.port", String.valueOf(webPort));
        config.setProperty("plugin.webinterface.ssl.port", "0");
        config.setProperty("net.port", String.valueOf(freePort()));
        config.setProperty("web.base.url", url);
        String dbUrl = "jdbc:h2:" + dir.resolve(name).resolve("accounts").toAbsolutePath();
        config.setProperty("database.url", dbUrl);
        config.setProperty("server.federation.enabled", "true");
        config.setProperty("server.federated.sharing", "true");
        config.setProperty("server.federation.loopback.allowed", "true");
        Files.createDirectories(dir.resolve(name));
        Path configFile = dir.resolve(name).resolve(name + ".config");
        try (OutputStream out = Files.newOutputStream(configFile)) {
            config.store(out, null);
        }
        Controller controller = new Controller();
        controller.startConfig(configFile.toString());
        LinkBuilder web = LinkBuilder.forController(controller);
        assertNotNull(web, "web interface of " + name);
        assertTrue(web.isStarted(), "web interface of " + name + " started");
        // The federation endpoints, unless the web interface serves them already.
        if (status(url + FederationServlet.PATH + "/service?action=ping") != 200) {
            web.addServlet(new FederationServlet(controller), FederationServlet.PATH + "/*");
            web.addPublicPath(FederationServlet.PATH);
        }
        assertEquals(200, status(url + FederationServlet.PATH + "/service?action=ping"));
        return controller;
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
