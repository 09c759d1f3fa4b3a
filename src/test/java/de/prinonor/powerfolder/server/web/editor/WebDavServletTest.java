/*
 * Starts a TestServer with admin boss, who is used with HTTP Basic on the API, and ordinary
 * account wanda. The admin gives wanda storage and a Bearer API token; wanda creates the folder
 * Travel Plans through /api/folders and then asks for a WebDAV token. Every request goes through
 * send on one HTTP/1.1 client. WebDAV calls use Basic auth with the username and the WebDAV token
 * as password. The tests walk a client session (PROPFIND, MKCOL, PUT, GET, MOVE, DELETE), check
 * that a READ member cannot PUT, and reach the folder by its id; the folder and tokens are static
 * state shared by all tests.
 */
package de.prinonor.powerfolder.server.web.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebDAV on /webdav over HTTP on the whole server, as a client uses it with a WebDAV token the
 * account made through the accounts API (HTTP Basic, the token as password).
 */
class WebDavServletTest {

    @TempDir
    static Path dir;
    static TestServer server;
    /**
     * Pinned to HTTP/1.1 so the client makes no HTTP/2 upgrade attempt against the plain-HTTP
     * server.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .build();
    static String admin;
    static String wanda;
    static String wandaDav;
    static Folder folder;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of());
        server.createAccount("boss", "WebDav-Boss-1", true);
        admin = basic("boss", "WebDav-Boss-1");
        Account wandaAccount = server.createAccount("wanda", "Wanda-Secret-1", false);
        wanda = tokenFor(wandaAccount);
        // The name is form-encoded, with "+" for the space. The WebDAV listing later shows the
        // folder as Travel_Plans, with the space replaced by an underscore.
        HttpResponse<String> created = send("POST", "/api/folders", wanda,
            "action=create&name=Travel+Plans");
        assertEquals(201, created.statusCode(), created.body());
        // The folder is looked up by the id in the JSON reply, so the tests can reach its files on
        // disk.
        folder = server.controller().getFolderRepository()
            .getFolder(new JSONObject(created.body()).getString("id"));
        wandaDav = webDavLogin("wanda", wanda);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String basic(String username, String password) {
        // Builds the HTTP Basic value: "user:password" as UTF-8 bytes, Base64-encoded.
        return "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Gives the account storage and an API token (the unlicensed server refuses its login). */
    static String tokenFor(Account account) throws Exception {
        // spaceAllowed is 1L << 30 = 1,073,741,824 bytes, one GiB, so the uploads have room.
        assertEquals(200, send("POST", "/api/accounts", admin, "action=store&id="
            + account.getOID() + "&spaceAllowed=" + (1L << 30)).statusCode());
        HttpResponse<String> token = send("POST", "/api/accounts", admin,
            "action=createTokenForAccount&id=" + account.getOID());
        assertEquals(201, token.statusCode(), token.body());
        return "Bearer " + new JSONObject(token.body()).getString("token");
    }

    /** The account's WebDAV token, as a client sends it: HTTP Basic with it as password. */
    static String webDavLogin(String username, String apiToken) throws Exception {
        // Requested with the account's own API token and valid for 600 seconds, which is enough
        // for one test class.
        HttpResponse<String> token = send("POST", "/api/accounts", apiToken,
            "action=createWebDAVToken&validitySeconds=600");
        assertEquals(200, token.statusCode(), token.body());
        return basic(username, new JSONObject(token.body()).getString("token"));
    }

    static HttpResponse<String> send(String method, String path, String auth, String body,
        String... headers) throws Exception
    {
        // Authorization is always set. API bodies get the form content type because they are
        // form-encoded.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.url(path)))
            .method(method, body != null ? BodyPublishers.ofString(body) : BodyPublishers.noBody())
            .header("Authorization", auth);
        if (path.startsWith("/api/")) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // Extra headers come as name/value pairs; an odd count would index past the end.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), BodyHandlers.ofString());
    }

    @Test
    void clientListsUploadsDownloadsRenamesAndDeletes() throws Exception {
        // Depth 1 lists the collection and its direct children; 207 is the multi-status answer.
        HttpResponse<String> top = send("PROPFIND", "/webdav/", wandaDav, null, "Depth", "1");
        assertEquals(207, top.statusCode(), top.body());
        assertTrue(top.body().contains("<D:href>/webdav/Travel_Plans/</D:href>"), top.body());

        // MKCOL creates the directory, and the first PUT of a.txt creates the file with 201.
        assertEquals(201, send("MKCOL", "/webdav/Travel_Plans/notes", wandaDav, null).statusCode());
        assertEquals(201, send("PUT", "/webdav/Travel_Plans/notes/a.txt", wandaDav, "first")
            .statusCode());
        // A second upload is a new version; the first goes to the archive.
        assertEquals(204, send("PUT", "/webdav/Travel_Plans/notes/a.txt", wandaDav, "second")
            .statusCode());
        // Exactly one archived version of a.txt, the first upload, shows that the overwrite kept
        // the old content.
        assertEquals(1, folder.getFileArchiver().getArchivedFilesInfos(
            FileInfoFactory.lookupInstance(folder.getInfo(), "notes/a.txt")).size());
        HttpResponse<String> get = send("GET", "/webdav/Travel_Plans/notes/a.txt", wandaDav, null);
        assertEquals(200, get.statusCode());
        assertEquals("second", get.body());

        HttpResponse<String> list = send("PROPFIND", "/webdav/Travel_Plans/notes/", wandaDav,
            null, "Depth", "1");
        assertEquals(207, list.statusCode(), list.body());
        assertTrue(list.body().contains("/webdav/Travel_Plans/notes/a.txt</D:href>"), list.body());

        // The Destination must be an absolute URL on the same server. Afterwards the source
        // answers 404 and the target holds the content.
        assertEquals(201, send("MOVE", "/webdav/Travel_Plans/notes/a.txt", wandaDav, null,
            "Destination", server.url("/webdav/Travel_Plans/notes/b.txt")).statusCode());
        assertEquals(404, send("GET", "/webdav/Travel_Plans/notes/a.txt", wandaDav, null)
            .statusCode());
        assertEquals("second", send("GET", "/webdav/Travel_Plans/notes/b.txt", wandaDav, null)
            .body());

        // DELETE answers 204 and removes the file from disk; the listing then has no .txt entry
        // left.
        assertEquals(204, send("DELETE", "/webdav/Travel_Plans/notes/b.txt", wandaDav, null)
            .statusCode());
        assertFalse(Files.exists(folder.getLocalBase().resolve("notes/b.txt")));
        list = send("PROPFIND", "/webdav/Travel_Plans/notes/", wandaDav, null, "Depth", "1");
        assertFalse(list.body().contains(".txt"), list.body());
    }

    @Test
    void readOnlyMemberIsRefusedAPut() throws Exception {
        Files.writeString(folder.getLocalBase().resolve("plan.txt"), "route");
        // Scanning makes plan.txt known to the folder before rita reads it over WebDAV.
        folder.scanLocalFiles();
        Account rita = server.createAccount("rita", "Rita-Secret-1", false);
        String ritaToken = tokenFor(rita);
        // wanda, who created the folder, gives rita READ permission through the folders API.
        HttpResponse<String> perm = send("POST", "/api/folders", wanda, "action=setPermission&ID="
            + folder.getId() + "&accountID=" + rita.getOID() + "&permission=READ");
        assertEquals(200, perm.statusCode(), perm.body());
        String ritaDav = webDavLogin("rita", ritaToken);

        assertEquals("route", send("GET", "/webdav/Travel_Plans/plan.txt", ritaDav, null).body());
        // The refused PUT must leave the file on disk unchanged.
        assertEquals(403, send("PUT", "/webdav/Travel_Plans/plan.txt", ritaDav, "detour")
            .statusCode());
        assertEquals("route", Files.readString(folder.getLocalBase().resolve("plan.txt")));
    }

    /** A folder named by its id in the path is the same folder as by its name. */
    @Test
    void clientReachesTheFolderByItsId() throws Exception {
        Files.writeString(folder.getLocalBase().resolve("ticket.txt"), "seat 12");
        folder.scanLocalFiles();
        // The id is URL-encoded because it may hold characters not allowed in a path segment.
        String byId = "/webdav/" + URLEncoder.encode(folder.getId(), StandardCharsets.UTF_8);
        HttpResponse<String> get = send("GET", byId + "/ticket.txt", wandaDav, null);
        assertEquals(200, get.statusCode(), get.body());
        assertEquals("seat 12", get.body());
    }
}
