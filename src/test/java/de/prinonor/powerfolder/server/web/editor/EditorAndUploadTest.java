/*
 * Starts a separate Java program from stubs/docserver on a port it picks, reads its URL from the
 * process output and points a TestServer's document server settings at it. An admin with
 * read-write permission gets a Documents folder holding report.docx. The tests open the editor
 * page, then drive the document server through its /control endpoints so it downloads and saves
 * back through the backend URL the page gives. They also check password links, multipart uploads,
 * uploads through a folder link and new documents from empty templates. The process, server,
 * cookie and folder are static state set once in start; tests that change configuration entries
 * reset them in finally.
 */
package de.prinonor.powerfolder.server.web.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document editor page, the ONLYOFFICE backend driven by the document-server stand-in
 * (stubs/docserver, a child process on a free port) and uploads, over HTTP.
 */
class EditorAndUploadTest {

    @TempDir
    static Path dir;
    static Process docServer;
    static String docServerUrl;
    static TestServer server;
    static String cookie;
    static Folder folder;

    @BeforeAll
    static void start() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Passing 0 lets the program choose a free port. Errors are merged into standard output,
        // so a single reader sees every line.
        docServer = new ProcessBuilder(java, "stubs/docserver/DocServerStandIn.java", "0")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(
            docServer.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Reads until the line announcing the address; the URL is its last space-separated word.
        // If the process exits first, readLine gives null, the loop ends and the assertion below
        // fails.
        while (docServerUrl == null && (line = out.readLine()) != null) {
            if (line.startsWith("Document server stand-in listening on ")) {
                docServerUrl = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        assertNotNull(docServerUrl, "document server stand-in started");
        // Keeps draining the process output after startup so the child never blocks on a full
        // pipe. The thread is a daemon, so it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // discard
                }
            } catch (Exception e) {
                // stopped
            }
        });
        drain.setDaemon(true);
        drain.start();

        // Points the server at the process's URL and names the three extensions that open in the
        // document server; they are the formats the template test creates.
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false",
            "inlineviewer.onlyoffice.url", docServerUrl,
            "inlineviewer.onlyoffice.extensions", "docx|xlsx|pptx"));
        FolderInfo info = FolderInfoFactory.newTopFolder("Documents");
        Account editor = server.createAccount("editor-admin", "editor-admin-Secret!1", true);
        // The grant is made on the in-memory account, and only the store call after it persists
        // the grant.
        editor.grant(FolderPermission.readWrite(info));
        server.db().getAccountDAO().store(editor);
        cookie = server.login("editor-admin", "editor-admin-Secret!1");
        Path base = dir.resolve("folders").resolve("Documents");
        // The folder's local base is dir/folders/Documents, which is the directory the tests read
        // files back from.
        folder = server.controller().getFolderRepository().createFolder(info,
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
        // The file is written and then scanned so the folder knows report.docx before the editor
        // page asks for it.
        Files.writeString(base.resolve("report.docx"), "first draft");
        folder.scanLocalFiles();
    }

    @AfterAll
    static void stop() {
        // server stays null if start failed before TestServer.start, for example when no URL was
        // read from the process.
        if (server != null) {
            server.close();
        }
        docServer.destroy();
    }

    /**
     * Folder ids travel in URLs in the form Base64.encodeString gives; the upload form sends the
     * raw id instead.
     */
    private static String folderId() {
        return Base64.encodeString(folder.getId());
    }

    /**
     * Returns the first name="value" attribute of the page, failing the test if there is none. The
     * &amp; is unescaped because the page HTML-escapes ampersands inside URLs.
     */
    private static String attribute(String page, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find(), name + " in " + page);
        return m.group(1).replace("&amp;", "&");
    }

    /**
     * Calls the document server process directly, with an optional UTF-8 body. It asserts 200 and
     * returns the reply body.
     */
    private static String docServer(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(docServerUrl + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String reply = TestServer.body(c);
        assertEquals(200, c.getResponseCode(), path + ": " + reply);
        return reply;
    }

    @Test
    void editorPageAndOnlyOfficeSaveCallback() throws Exception {
        HttpURLConnection open = server.request("GET", "/open/" + folderId() + "/report.docx",
            cookie, null, null);
        String page = TestServer.body(open);
        // The failure message includes Location, so a redirect (for instance to the login page)
        // shows up.
        assertEquals(200, open.getResponseCode(), open.getHeaderField("Location") + page);
        assertEquals(docServerUrl, attribute(page, "data-oo-url"));
        String backend = attribute(page, "data-backend-url");
        String key = attribute(page, "data-session-id");
        // The backend URL is /onlyoffice/ followed by the encoded folder id. The document server
        // is given it with action=download to fetch the file and action=save as its callback.
        assertTrue(backend.startsWith(server.url("/onlyoffice/" + folderId() + "/")), backend);

        // The document server fetches the file, the user edits it, the server gets the result.
        docServer("POST", "/control/open", "{\"document\":{\"key\":\"" + key
            + "\",\"fileType\":\"docx\",\"url\":\"" + backend + "?action=download\"},"
            + "\"editorConfig\":{\"callbackUrl\":\"" + backend + "?action=save\"}}");
        // Replaces the document's content in the process under the session key, as an edit would.
        docServer("PUT", "/control/content?key=" + key, "second draft");
        // The callback makes the process post to the callbackUrl it was given. An error of 0 in
        // the reply and the new text on disk show that the backend fetched and saved the result.
        String reply = docServer("POST", "/control/callback?key=" + key + "&status=2", null);
        assertTrue(reply.contains("\"error\":0"), reply);
        assertEquals("second draft", Files.readString(
            folder.getLocalBase().resolve("report.docx")));

        // Through a link with a password the editor opens only for who gives the password.
        FileLink link = new FileLink(folder.getFile(FileInfoFactory.lookupInstance(
            folder.getInfo(), "report.docx")), true);
        // The link gives public read access and needs a password.
        link.setPublicPermission(FolderPermission.read(folder.getInfo()));
        link.setPassword("link-Secret!1");
        server.db().getFileLinkDAO().store(link);
        Account visitor = server.createAccount("link-visitor", "link-visitor-Secret!1", false);
        // The visitor is an ordinary account with an access token valid for 3600_000 ms, one hour.
        // It authenticates by Bearer header instead of a cookie.
        Token token = Token.newAccessToken(3600_000L, visitor.createInfo(), null);
        String secret = token.generateSecret();
        server.db().getTokenDAO().store(token);
        String byLink = "/open/" + folderId() + "/report.docx?fileLinkId=" + link.getId();
        // Opens the editor once without and once with the link password: 403, then 200.
        for (String query : new String[] {"", "&password=link-Secret!1"}) {
            HttpURLConnection visit = (HttpURLConnection) new URL(server.url(byLink + query))
                .openConnection();
            // Redirects are not followed, so a redirect shows as its own 3xx status rather than as
            // the page it leads to.
            visit.setInstanceFollowRedirects(false);
            visit.setRequestProperty("Authorization", "Bearer " + secret);
            assertEquals(query.isEmpty() ? 403 : 200, visit.getResponseCode(), query);
        }
    }

    /**
     * Must be the same string in the body's separators and in the Content-Type header.
     */
    private static final String BOUNDARY = "----upload42";

    /** Posts a multipart upload of one text file with the session's CSRF token. */
    private static HttpURLConnection upload(String query, String path, String name,
        String content) throws Exception
    {
        // Builds three parts: the raw folder id, the target path inside the folder, and the file
        // itself. Multipart framing needs CRLF line ends and a closing boundary ending in "--".
        String body = "--" + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"folderID\"\r\n\r\n" + folder.getId()
            + "\r\n--" + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"path\"\r\n\r\n" + path + "\r\n--"
            + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
            + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
        // The CSRF token belongs to the cookie's session. It is URL-encoded into the query, and
        // query must already contain "?" because the token is appended with "&".
        String csrf = server.csrfToken(cookie);
        return server.request("POST", query + "&CSRFToken="
            + URLEncoder.encode(csrf, StandardCharsets.UTF_8), cookie, body,
            "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Test
    void uploadStoresTheFileInTheFolder() throws Exception {
        // The path /inbox puts the file at inbox/notes.txt in the folder; any status below 300
        // counts as success.
        HttpURLConnection upload = upload("/upload?ajax=true", "/inbox", "notes.txt",
            "uploaded notes");
        String reply = TestServer.body(upload);
        assertTrue(upload.getResponseCode() < 300, upload.getResponseCode() + " " + reply);
        assertEquals("uploaded notes", Files.readString(
            folder.getLocalBase().resolve("inbox/notes.txt")));
    }

    @Test
    void linkToAFolderRefusesUploadsAboveIt() throws Exception {
        // The directory is created and scanned so folder.getFile can find it for the link.
        Files.createDirectories(folder.getLocalBase().resolve("shared"));
        folder.scanLocalFiles();
        FileLink link = new FileLink(folder.getFile(FileInfoFactory.lookupDirectory(
            folder.getInfo(), "shared")), true);
        link.setPublicPermission(FolderPermission.readWrite(folder.getInfo()));
        server.db().getFileLinkDAO().store(link);
        // Uploads through links are allowed only for this test and switched back off in finally,
        // even on failure.
        ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.setValue(server.controller(), true);
        try {
            String query = "/upload/filelink?ajax=true&fileLinkId=" + link.getId();
            // The link covers shared, yet the upload names the path "/". It must be refused with
            // 405 and leave no up.txt at the folder root.
            assertEquals(405, upload(query, "/", "up.txt", "above").getResponseCode());
            assertTrue(Files.notExists(folder.getLocalBase().resolve("up.txt")));
        } finally {
            ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.setValue(server.controller(), false);
        }
    }

    @Test
    void newDocumentsStartFromTheEmptyTemplateOfTheirFormat() throws Exception {
        // Maps each format to the main part its empty package must contain.
        Map<String, String> mainPart = Map.of("docx", "word/document.xml",
            "xlsx", "xl/workbook.xml", "pptx", "ppt/presentation.xml");
        for (Map.Entry<String, String> format : mainPart.entrySet()) {
            // newDocument=true creates the file and redirects with 302 instead of rendering the
            // page.
            HttpURLConnection open = server.request("GET", "/open/" + folderId() + "/blank."
                + format.getKey() + "?newDocument=true", cookie, null, null);
            assertEquals(302, open.getResponseCode(), TestServer.body(open));
            // Opening the file as a zip checks that it is a real package with a content-types
            // entry and its format's main part, not an empty file.
            try (ZipFile zip = new ZipFile(folder.getLocalBase()
                .resolve("blank." + format.getKey()).toFile()))
            {
                assertNotNull(zip.getEntry("[Content_Types].xml"), format.getKey());
                assertNotNull(zip.getEntry(format.getValue()), format.getKey());
            }
        }
        // The key editor.js gives the document server holds only the characters it takes.
        String page = TestServer.body(server.request("GET", "/open/" + folderId()
            + "/blank.docx", cookie, null, null));
        // Rebuilds the document key as session id, "-", then the version from
        // data-current-version. The page escapes quotes in that JSON as &#34;, which is undone
        // before parsing.
        String key = attribute(page, "data-session-id") + "-" + new JSONObject(
            attribute(page, "data-current-version").replace("&#34;", "\"")).get("version");
        assertTrue(key.matches("[0-9a-zA-Z._=-]+"), key);
        // A read-only document server creates nothing.
        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_READ_ONLY.setValue(server.controller(),
            true);
        try {
            // With the document server read-only, creating a document is refused with 403 and no
            // file appears on disk.
            assertEquals(403, server.request("GET", "/open/" + folderId()
                + "/locked.docx?newDocument=true", cookie, null, null).getResponseCode());
            assertTrue(Files.notExists(folder.getLocalBase().resolve("locked.docx")));
        } finally {
            ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_READ_ONLY.setValue(
                server.controller(), false);
        }
    }
}
