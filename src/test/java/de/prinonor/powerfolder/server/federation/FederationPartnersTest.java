package de.prinonor.powerfolder.server.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers started on this machine become federation partners through the two-sided
 * validation handshake; one then looks up an account at the other, tells it about a folder
 * permission of that account, invites it to a folder and renames that folder, refreshes the
 * partners' versions and tracks their reachability, and finally removes the partner, which
 * dissolves the trust on the other side. Loopback partners are let in by the loopback setting.
 * The servers serve the federation endpoints themselves. The two servers are shared by the tests,
 * which run in order: the partnership of the first lasts until the last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FederationPartnersTest {

    @TempDir
    static Path dir;
    private static Controller a;
    private static Controller b;
    /** A partner is known by its normalized web URL, which its requests carry. */
    private static String urlA;
    private static String urlB;
    private static DAOProvider dbA;
    private static DAOProvider dbB;

    @BeforeAll
    static void startServers() throws Exception {
        a = start("a");
        b = start("b");
        urlA = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(a));
        urlB = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(b));
        dbA = DAOProvider.getInstance(a);
        dbB = DAOProvider.getInstance(b);
    }

    @AfterAll
    static void stopServers() {
        if (a != null) {
            a.shutdown();
        }
        if (b != null) {
            b.shutdown();
        }
    }

    @Test
    @Order(1)
    void partnersValidateLookUpAccountsAndShareFolderPermissions() throws Exception {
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
        dbA.getAccountDAO().delete(bobAtA);
    }

    @Test
    @Order(2)
    void invitationsAndFolderRenamesReachThePartner() {
        // alice at A owns a folder and invites bob, who lives at B.
        Account alice = new Account();
        alice.setUsername("alice@example.test");
        alice.addEmail("alice@example.test");
        alice.setActivationDate(new Date());
        FolderInfo folder = FolderInfoFactory.newTopFolder("federated-folder-2", "Plans");
        dbA.getFolderInfoDAO().store(folder);
        alice.grant(FolderPermission.owner(folder));
        dbA.getAccountDAO().store(alice);
        FolderService foldersA = ServiceRegistry.getService(a, FolderService.class);
        Invitation invitation = new Invitation(FolderPermission.readWrite(folder));
        invitation.setRecipient("bob@example.test");
        AccountContextRunnable.runAsAccount(alice, () -> {
            foldersA.sendInvitation(invitation, true);
            return null;
        });
        // Both sides keep the invitation until bob agrees at B; his answer reaches A.
        assertNotNull(dbA.getInvitationDAO().getById(invitation.getOID()));
        Invitation atB = dbB.getInvitationDAO().getById(invitation.getOID());
        assertNotNull(atB, "B keeps the invitation for bob");
        Account bobAtB = dbB.getAccountDAO().findByLogin("bob@example.test");
        assertFalse(bobAtB.hasPermission(FolderPermission.read(folder)));
        // With storage of his own bob is no limited user, whose permission B would cap at read.
        bobAtB.getOSSubscription().setStorageSizeGB(1);
        dbB.getAccountDAO().store(bobAtB);
        AccountContextRunnable.runAsAccount(bobAtB, () -> {
            ServiceRegistry.getService(b, SecurityService.class).acceptInvitation(atB);
            return null;
        });
        bobAtB = dbB.getAccountDAO().findByLogin("bob@example.test");
        assertTrue(bobAtB.hasPermission(FolderPermission.readWrite(folder)));
        assertTrue(dbB.getFolderSettingsDAO().isStoredInFederation(folder));
        Account bobAtA = dbA.getAccountDAO().findByLogin("bob@example.test");
        assertTrue(bobAtA.isFederatedAccount(), "A keeps a proxy of bob");
        assertTrue(bobAtA.hasPermission(FolderPermission.readWrite(folder)));
        assertNull(dbA.getInvitationDAO().getById(invitation.getOID()));

        // alice renames the folder at A; B renames its record of it.
        assertTrue(AccountContextRunnable.runAsAccount(alice,
            () -> foldersA.renameFolder(folder, "Plans 2027")));
        assertEquals("Plans 2027", dbB.getFolderInfoDAO().findByID(folder.getId()).getName());
    }

    @Test
    @Order(3)
    void versionsAreRefreshedAndReachabilityTracked() throws Exception {
        FederationManager managerA = new FederationManager(a);
        ServerInfo bAtA = dbA.getServerInfoDAO().findByID(urlB);
        bAtA.setFederationVersion("14.3");
        dbA.getServerInfoDAO().store(bAtA);
        // A partner that is gone falls back to the oldest protocol and is tracked as offline.
        int gonePort = freePort();
        ServerInfo gone = ServerInfo.newFederatedService("http://127.0.0.1:" + gonePort, null);
        gone.setValidationSend(new Date());
        gone.setValidationReceived(new Date());
        dbA.getServerInfoDAO().store(gone);
        managerA.refreshAllVersions();
        assertEquals("30.0", dbA.getServerInfoDAO().findByID(urlB).getFederationVersion());
        assertEquals("14.3", dbA.getServerInfoDAO().findByID(gone.getId()).getFederationVersion());

        managerA.monitorOnlineStatus();
        assertTrue(FederationManager.isOnline(bAtA));
        // Back again: it stays offline until the next round of the monitor sees it.
        HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", gonePort), 0);
        back.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        back.start();
        try {
            assertFalse(FederationManager.isOnline(gone));
            managerA.monitorOnlineStatus();
            assertTrue(FederationManager.isOnline(gone));
        } finally {
            back.stop(0);
            dbA.getServerInfoDAO().delete(gone);
        }
    }

    @Test
    @Order(4)
    void partnerUrlsLoseOnlyTheirLoginOrTablePageEnding() {
        assertEquals("https://login.example.org",
            FederationManager.normalizeUrl("https://login.example.org/login"));
        assertEquals("https://federationtable.example.org",
            FederationManager.normalizeUrl("https://federationtable.example.org/federationTable"));
    }

    @Test
    @Order(5)
    void pingFollowsNoRedirectAndReachesNoRefusedAddress() throws Exception {
        // A partner that redirects the ping, here to B, which answers it, counts as offline.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", urlB + FederationServlet.PATH
                + "/service?action=ping");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        moved.start();
        try {
            assertFalse(FederationManager.pingService(ServerInfo.newFederatedService(
                "http://127.0.0.1:" + moved.getAddress().getPort(), null)));
        } finally {
            moved.stop(0);
        }
        // Without the loopback setting, B on loopback is not pinged at all.
        FederationManager.allowLoopback = false;
        try {
            assertFalse(FederationManager.pingService(dbA.getServerInfoDAO().findByID(urlB)));
        } finally {
            FederationManager.allowLoopback = true;
        }
    }

    @Test
    @Order(9)
    void removingThePartnerDissolvesTheTrust() {
        ServerInfo bAtA = dbA.getServerInfoDAO().findByID(urlB);
        assertEquals(200, new FederationManager(a).removeService(bAtA));
        assertNull(dbA.getServerInfoDAO().findByID(urlB));
        ServerInfo aAtB = dbB.getServerInfoDAO().findByID(urlA);
        assertNotNull(aAtB);
        assertFalse(aAtB.isValidated());
    }

    private static Controller start(String name) throws Exception {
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
