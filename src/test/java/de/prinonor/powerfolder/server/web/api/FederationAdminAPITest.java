/*
 * Starts two servers in one JVM with federation, federated sharing and loopback partners switched
 * on, gives each its own admin and one account with storage, and drives the partnership through
 * the preferences API's federation actions. The main test runs as one ordered story: A adds B, B's
 * admin confirms, an account on A creates a folder and invites the account on B, that account
 * accepts on B and then lists, downloads and uploads through B while the file changes show up on
 * A's disk, and finally each side removes the other. partner() reads an admin's federation list
 * and is how every step checks a partnership's state. The servers and credentials are static,
 * built once in start() and shared by both tests; the second test only checks that a non-admin
 * gets 403.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.basic;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admins of two servers on this machine (federation on, loopback allowed) make them partners
 * through the preferences API's federation actions, an account of one invites an account of the
 * other, who works in the shared folder through its own server, and removing the partner ends the
 * partnership.
 */
class FederationAdminAPITest {

    /**
     * JUnit gives this static field one temporary directory for the whole class; each server gets
     * its own subdirectory, so their databases and folders stay apart.
     */
    @TempDir
    static Path dir;
    static TestServer a;
    static TestServer b;
    static String adminA;
    static String adminB;
    static String alice;
    static String bob;

    /**
     * Runs once before both tests, so the partnership state left by one test is visible to the
     * other.
     */
    @BeforeAll
    static void start() throws Exception {
        // Both servers get the same three settings, since each side must accept the other as a
        // partner.
        Map<String, String> federation = Map.of("server.federation.enabled", "true",
            "server.federated.sharing", "true", "server.federation.loopback.allowed", "true");
        a = TestServer.start(dir.resolve("a"), federation);
        b = TestServer.start(dir.resolve("b"), federation);
        // The admins' passwords differ, so their Basic headers differ and the per-JVM login cache
        // keyed by that header cannot hand one server's admin to the other; keep them distinct if
        // they are changed.
        a.createAccount("boss", "Fed-Boss-A-1", true);
        b.createAccount("boss", "Fed-Boss-B-1", true);
        adminA = basic("boss", "Fed-Boss-A-1");
        adminB = basic("boss", "Fed-Boss-B-1");
        // These accounts are named by e-mail address because the invitation later names its
        // recipient by that address.
        alice = withStorage(a, adminA, "alice@example.test", "Fed-Alice-1");
        bob = withStorage(b, adminB, "bob@example.test", "Fed-Bob-1");
    }

    /** An account named by its address, with storage, so it shares and is no limited user. */
    static String withStorage(TestServer server, String admin, String email, String password)
        throws Exception
    {
        // The flag that is true for the admins is false here; the address is added and the account
        // stored before the API call, so the accounts API finds it with its address saved.
        Account account = server.createAccount(email, password, false);
        account.addEmail(email);
        server.db().getAccountDAO().store(account);
        // spaceAllowed is 1L << 30 = 1073741824; an answer other than 200 fails the setup before
        // any test runs.
        assertEquals(200, post(server, admin, "accounts", "action", "store", "id", account.getOID(),
            "spaceAllowed", String.valueOf(1L << 30)).code());
        return basic(email, password);
    }

    /**
     * Closes both servers once, after both tests.
     */
    @AfterAll
    static void stop() {
        a.close();
        b.close();
    }

    /** The partner of the id in the admin's list, null if not listed. */
    static JSONObject partner(TestServer server, String admin, String id) throws Exception {
        // A 204 answer is treated as an empty list; any code other than 200 or 204 fails the
        // assertion with the body as its message.
        Answer list = post(server, admin, "preferences", "action", "listFederationServices");
        assertTrue(list.code() == 200 || list.code() == 204, list.body());
        JSONArray all = list.code() == 200
            ? new JSONObject(list.body()).getJSONObject("ResultSet").getJSONArray("Result")
            : new JSONArray();
        // Linear search by the "id" field, compared with String.equals, returning the first match;
        // the tests pass the normalized base URLs as ids.
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void adminsFederateTwoServersAnInvitationCrossesAndRemovalEndsIt() throws Exception {
        // Both base URLs go through normalizeUrl because they are compared by exact string against
        // the ids the partner lists report.
        String urlA = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(a.controller()));
        String urlB = FederationManager.normalizeUrl(LinkBuilder.getBaseUrl(b.controller()));
        // A adds B by its URL; B holds A until its admin confirms.
        Answer add = post(a, adminA, "preferences", "action", "addFederationService", "url", urlB + "/");
        // The URL was sent with a trailing slash, and the next add without it answers 409, so both
        // forms count as the same partner.
        assertEquals(201, add.code(), add.body());
        assertEquals(409, post(a, adminA, "preferences", "action", "addFederationService",
            "url", urlB).code(), "a known partner is not added twice");
        // An ftp URL is refused with 400.
        assertEquals(400, post(a, adminA, "preferences", "action", "addFederationService",
            "url", "ftp://127.0.0.1/").code(), "only http(s) partners");
        // Right after the add, B's record of A has validationReceived but no validationSend: B
        // holds the request and has not answered it yet.
        JSONObject aAtB = partner(b, adminB, urlA);
        assertTrue(aAtB.has("validationReceived") && !aAtB.has("validationSend"), aAtB.toString());
        // Confirmation happens on B, naming A by its URL; afterwards A sees B as validated and
        // online.
        Answer confirm = post(b, adminB, "preferences", "action", "confirmFederation", "id", urlA);
        assertEquals(200, confirm.code(), confirm.body());
        JSONObject bAtA = partner(a, adminA, urlB);
        assertTrue(bAtA.getBoolean("validated") && bAtA.getBoolean("online"), bAtA.toString());
        assertEquals("30.0", bAtA.getString("version"));
        // One confirmation on B leaves the partnership validated on both sides.
        assertTrue(partner(b, adminB, urlA).getBoolean("validated"));
        assertEquals(200, post(a, adminA, "preferences", "action", "refreshFederationVersion",
            "id", urlB).code());

        // alice at A invites bob, who lives at B; bob accepts at B.
        Answer folder = post(a, alice, "folders", "action", "create", "name", "Plans");
        assertEquals(201, folder.code(), folder.body());
        String folderId = new JSONObject(folder.body()).getString("id");
        Answer invite = post(a, alice, "invitations", "action", "invite", "folderID", folderId,
            "recipientUsername", "bob@example.test", "permission", "READ_WRITE");
        // Any code below 300 counts as success for the invite.
        assertTrue(invite.code() < 300, invite.body());
        // The invitation is stored after the invite call returns, so getByFolder is polled until
        // it answers 200; the first Result entry is taken, as the new folder has just this one
        // invitation.
        Answer byFolder = TestServer.await(() -> post(a, alice, "invitations", "action",
            "getByFolder", "folderID", folderId), answer -> answer.code() == 200);
        assertEquals(200, byFolder.code(), byFolder.body());
        String invitationId = new JSONObject(byFolder.body()).getJSONObject("ResultSet")
            .getJSONArray("Result").getJSONObject(0).getString("OID");
        // The invitation OID read from A is accepted on B by the invited account.
        Answer accept = post(b, bob, "invitations", "action", "accept", "invitationID", invitationId);
        assertEquals(200, accept.code(), accept.body());
        // The folder info comes from A's database; B's folder settings must mark it as stored in
        // federation.
        assertTrue(b.db().getFolderSettingsDAO().isStoredInFederation(
            a.db().getFolderInfoDAO().findByID(folderId)));

        // bob lists, downloads and uploads in the folder through B, which forwards to A.
        Folder plans = a.controller().getFolderRepository().getFolder(folderId);
        // The file is written straight into A's local base and scanned so A knows it before B's
        // getFiles call reaches it.
        Files.writeString(plans.getLocalBase().resolve("plan.txt"), "alice's plan");
        plans.scanLocalFiles();
        Answer files = post(b, bob, "folders", "action", "getFiles", "ID", folderId);
        assertEquals(200, files.code(), files.body());
        assertTrue(files.body().contains("plan.txt"), files.body());
        // The download path carries the folder id encoded with the project's Base64 utility, not
        // java.util.Base64.
        String path = "/download/" + Base64.encodeString(folderId) + "/plan.txt";
        HttpURLConnection download = b.request("GET", path, null, null, null);
        // The header is set before TestServer.body reads the answer, because HttpURLConnection
        // sends its headers when it connects.
        download.setRequestProperty("Authorization", bob);
        assertEquals("alice's plan", TestServer.body(download));
        // WebDAV addresses the folder by its name, not its id.
        HttpURLConnection upload = (HttpURLConnection) new URL(b.url("/webdav/Plans/reply.txt"))
            .openConnection();
        upload.setRequestMethod("PUT");
        upload.setRequestProperty("Authorization", bob);
        upload.setDoOutput(true);
        upload.getOutputStream().write("bob's reply".getBytes(StandardCharsets.UTF_8));
        assertTrue(upload.getResponseCode() < 300, upload.getResponseCode() + TestServer.body(upload));
        // The uploaded text must appear on A's disk, proving B passed the PUT on to A.
        assertEquals("bob's reply", Files.readString(plans.getLocalBase().resolve("reply.txt")));

        // Removing B at A ends the partnership on both sides.
        assertEquals(200, post(a, adminA, "preferences", "action", "removeFederationService",
            "id", urlB).code());
        // After A removes B, A lists no record of B while B still lists A, but no longer
        // validated.
        assertNull(partner(a, adminA, urlB));
        assertFalse(partner(b, adminB, urlA).getBoolean("validated"));
        // B's admin removes A too, though the invitation left bob's access token for A at B.
        Answer remove = post(b, adminB, "preferences", "action", "removeFederationService",
            "id", urlA);
        // B's own removal must answer 200 and, per the next check, drop A from B's list entirely.
        assertEquals(200, remove.code(), remove.body());
        assertNull(partner(b, adminB, urlA));
    }

    @Test
    void onlyServerAdminsManagePartners() throws Exception {
        Answer add = post(a, alice, "preferences", "action", "addFederationService",
            "url", "http://127.0.0.1:1");
        // An account that is not a server admin gets 403 for both adding and listing partners.
        assertEquals(403, add.code(), add.body());
        assertEquals(403, post(a, alice, "preferences", "action", "listFederationServices").code());
    }
}
