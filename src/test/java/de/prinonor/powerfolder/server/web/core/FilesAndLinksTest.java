/*
 * Starts one server with mfa.admin.required off, creates an admin, a user joe with read-write
 * permission on the top folder Docs and a user ann without it, and checks downloads, conditional
 * requests, archived versions, file links, the folder listing and avatars over HTTP. Joe and ann
 * call with Bearer tokens that tokenFor fetches from the accounts API using the admin's Basic
 * credentials. The files written in start are shared by all tests; one test overwrites hello.txt
 * and another adds report.txt.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.util.AvatarCache;
import de.prinonor.powerfolder.server.util.FileUploader;
import de.prinonor.powerfolder.util.Base64;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads (/download), file links (/dl, /getlink), the start page (/files) and avatars over
 * HTTP on the whole server. The normal accounts call with tokens the admin made for them, as the
 * unlicensed server refuses their login at the form.
 */
class FilesAndLinksTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static Account joe;
    /**
     * Full Authorization header values, "Bearer " followed by the token.
     */
    static String joeAuth;
    static String annAuth;
    static Folder folder;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false"));
        server.createAccount("files-boss", "Files-Boss-Secret!1", true);
        FolderInfo info = FolderInfoFactory.newTopFolder("Docs");
        joe = server.createAccount("files-joe", "Files-Joe-Secret!1", false);
        // The grant changes the object; the store on the next line persists it.
        joe.grant(FolderPermission.readWrite(info));
        server.db().getAccountDAO().store(joe);
        joeAuth = tokenFor(joe);
        annAuth = tokenFor(server.createAccount("files-ann", "Files-Ann-Secret!1", false));
        // Docs lives under the test directory, so JUnit removes it with the rest.
        Path base = dir.resolve("folders").resolve("Docs");
        // Written before the folder is made, whose first scan runs in the background.
        Files.createDirectories(base.resolve("sub"));
        Files.writeString(base.resolve("hello.txt"), "hello");
        // The file date is set one minute in the past (60,000 ms).
        Files.setLastModifiedTime(base.resolve("hello.txt"),
            FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        Files.writeString(base.resolve("page.html"), "<p>page</p>");
        folder = server.controller().getFolderRepository().createFolder(info,
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
        // An explicit scan before the tests start looking files up.
        folder.scanLocalFiles();
    }

    /** A token of the account, made by the admin through the accounts API. */
    static String tokenFor(Account account) throws Exception {
        // Basic credentials are the Base64 of "files-boss:Files-Boss-Secret!1".
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(
            "files-boss:Files-Boss-Secret!1".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("/api/accounts"))
            .openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", basic);
        c.setDoOutput(true);
        // No content type is set, so HttpURLConnection sends its default for a POST body,
        // application/x-www-form-urlencoded.
        c.getOutputStream().write(("action=createTokenForAccount&id=" + account.getOID())
            .getBytes(StandardCharsets.UTF_8));
        // The body is read before the status is checked so a failure message shows it.
        String body = TestServer.body(c);
        assertEquals(201, c.getResponseCode(), body);
        // The token field of the JSON answer is wrapped into a ready header value.
        return "Bearer " + new JSONObject(body).getString("token");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static HttpURLConnection get(String path, String auth) throws Exception {
        // The connection is not yet sent, so the Authorization header can still be added.
        HttpURLConnection c = server.request("GET", path, null, null, null);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        return c;
    }

    static String folderId() {
        // The Base64 of the folder id forms the folder segment of every URL here.
        return Base64.encodeString(folder.getId());
    }

    @Test
    void downloadStreamsTheFileAndItsArchivedVersion() throws Exception {
        // Without a document editor the editor page sends the browser to the download.
        HttpURLConnection open = get("/open/" + folderId() + "/hello.txt", joeAuth);
        assertEquals(302, open.getResponseCode());
        String location = open.getHeaderField("Location");
        assertTrue(location.contains("/download/" + folderId() + "/hello.txt"), location);
        // The Location is cut to its path so get can reuse it against the test server.
        HttpURLConnection download = get(location.substring(location.indexOf("/download/")),
            joeAuth);
        assertEquals(200, download.getResponseCode());
        assertEquals("hello", TestServer.body(download));
        // A browser revalidates with the file's own date: unchanged it is not modified.
        long lastModified = download.getLastModified();
        HttpURLConnection again = get("/download/" + folderId() + "/hello.txt", joeAuth);
        again.setIfModifiedSince(lastModified);
        assertEquals(304, again.getResponseCode());
        // Viewable types are shown in the browser with inline=true, as the editor page asks.
        String page = "/download/" + folderId() + "/page.html";
        // Without inline the page is offered as an attachment; with inline=true no
        // Content-Disposition is sent.
        assertTrue(get(page, joeAuth).getHeaderField("Content-Disposition").startsWith("attachment"));
        assertNull(get(page + "?inline=true", joeAuth).getHeaderField("Content-Disposition"));

        // A new version as an upload stores it: the old one goes to the archive.
        Path upload = dir.resolve("hello-again.txt");
        Files.writeString(upload, "hello again");
        // The upload replaces hello.txt with joe as the modifier.
        FileUploader.upload(server.controller(), FileInfoFactory.lookupInstance(folder.getInfo(),
            "hello.txt"), joe.createInfo(), upload);
        HttpURLConnection overwritten = get("/download/" + folderId() + "/hello.txt", joeAuth);
        // The old date is sent again, yet the new text comes back because the file changed since.
        overwritten.setIfModifiedSince(lastModified);
        assertEquals("hello again", TestServer.body(overwritten));
        // A missing file gives 404 even on a conditional request.
        HttpURLConnection missing = get("/download/" + folderId() + "/gone.txt", joeAuth);
        missing.setIfModifiedSince(lastModified);
        assertEquals(404, missing.getResponseCode());
        // v=0 serves the archived first version, the original "hello".
        assertEquals("hello", TestServer.body(
            get("/download/" + folderId() + "/hello.txt?v=0", joeAuth)));

        // Ann has no permission on the folder.
        assertEquals(404, get("/download/" + folderId() + "/hello.txt", annAuth)
            .getResponseCode());
    }

    @Test
    void fileLinksFollowTheirOwnRules() throws Exception {
        Path file = folder.getLocalBase().resolve("report.txt");
        Files.writeString(file, "report");
        // The rescan makes report.txt known before folder.getFile looks it up.
        folder.scanLocalFiles();
        FileLink once = new FileLink(folder.getFile(FileInfoFactory.lookupInstance(
            folder.getInfo(), "report.txt")), true);
        once.setPublicPermission(FolderPermission.read(folder.getInfo()));
        // One download only, so the second request below finds the link used up.
        once.setMaxDownloads(1);
        server.db().getFileLinkDAO().store(once);
        HttpURLConnection dl = get(once.getDownloadURI(), null);
        // The link download returns the full body despite an If-Modified-Since of now.
        dl.setIfModifiedSince(System.currentTimeMillis());
        assertEquals(200, dl.getResponseCode());
        assertEquals("report", TestServer.body(dl));
        // The download limit of one is used up.
        assertEquals(404, get(once.getDownloadURI(), null).getResponseCode());

        // A password-protected link on the folder root, given by the empty path.
        FileLink secret = new FileLink(FileInfoFactory.lookupDirectory(folder.getInfo(), ""),
            true);
        secret.setPublicPermission(FolderPermission.readWrite(folder.getInfo()));
        secret.setPassword("Link-Secret-1");
        server.db().getFileLinkDAO().store(secret);
        HttpURLConnection locked = get(secret.getLinkURI(), null);
        // Without the password the link answers 401 with a password form.
        assertEquals(401, locked.getResponseCode());
        assertTrue(TestServer.body(locked).contains("name=\"password\""));
        HttpURLConnection page = get(secret.getLinkURI() + "?password=Link-Secret-1", null);
        String listing = TestServer.body(page);
        assertEquals(200, page.getResponseCode(), listing);
        // Download links in the listing carry the password fingerprint as fileLinkToken.
        assertTrue(listing.contains(secret.getDownloadURI() + "/report.txt?fileLinkToken="
            + secret.getPasswordFingerprint()), listing);
        assertEquals("report", TestServer.body(get(secret.getDownloadURI()
            + "/report.txt?fileLinkToken=" + secret.getPasswordFingerprint(), null)));
        // The same download without the token is refused with 403.
        assertEquals(403, get(secret.getDownloadURI() + "/report.txt", null).getResponseCode());

        // An expiry one second in the past, once stored, refuses even the right password with 403.
        secret.setExpirationDate(new Date(System.currentTimeMillis() - 1000));
        server.db().getFileLinkDAO().store(secret);
        assertEquals(403, get(secret.getLinkURI() + "?password=Link-Secret-1", null)
            .getResponseCode());
    }

    @Test
    void startPageListsFoldersAndFiles() throws Exception {
        // Joe's start page links Docs by its encoded folder id.
        String start = TestServer.body(get("/files", joeAuth));
        assertTrue(start.contains("href=\"/files/" + folderId() + "\">Docs<"), start);
        HttpURLConnection files = get("/files/" + folderId(), joeAuth);
        String listing = TestServer.body(files);
        assertEquals(200, files.getResponseCode(), listing);
        // Subfolders link to /files, files to both /open and /download.
        assertTrue(listing.contains("href=\"/files/" + folderId() + "/sub\""), listing);
        assertTrue(listing.contains("href=\"/open/" + folderId() + "/hello.txt\""), listing);
        assertTrue(listing.contains("href=\"/download/" + folderId() + "/hello.txt\""), listing);

        // Ann's start page does not list Docs, and opening it directly gives 404.
        assertFalse(TestServer.body(get("/files", annAuth)).contains("Docs"));
        assertEquals(404, get("/files/" + folderId(), annAuth).getResponseCode());
    }

    @Test
    void avatarsServeTheCachedImage() throws Exception {
        Path png = dir.resolve("face.png");
        // A blank 300x300 PNG is the source image.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png",
            png.toFile());
        AvatarCache avatars = AvatarCache.getInstance(server.controller());
        avatars.storeAvatarFromFile(png, joe.getOID());
        // Avatars are served without any Authorization header.
        HttpURLConnection avatar = get("/avatars/" + joe.getOID(), null);
        assertEquals(200, avatar.getResponseCode());
        assertTrue(avatar.getContentType().startsWith("image/png"), avatar.getContentType());
        // The served bytes equal the cached 256-pixel version, not the 300-pixel source.
        assertArrayEquals(Files.readAllBytes(avatars.getAvatarPath(joe.getOID(), 256)),
            avatar.getInputStream().readAllBytes());
        // An unknown account id gives 404.
        assertEquals(404, get("/avatars/no-such-account", null).getResponseCode());
    }
}
