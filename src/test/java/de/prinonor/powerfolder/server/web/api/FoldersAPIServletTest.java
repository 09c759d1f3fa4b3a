/*
 * Runs one server for the whole class with duplicate-name refusal, moderated folders, subfolder
 * sharing, upload forms and invitations of new users enabled, a CRM service started as a child
 * Java process, and GreenMail as SMTP server, then drives the folders, invitations, storage and
 * files APIs over HTTP. start() creates an admin and two normal accounts; the normal accounts get
 * storage and a bearer token through the accounts API, and every test acts through those tokens or
 * the admin's Basic header. The server and accounts are shared, so each test that creates folders
 * uses names no other test uses. Background work such as scans, the search index, stored
 * invitations and mails is awaited by polling until the expected answer appears.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.basic;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.bearer;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.ServerMaintenance;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;
import de.prinonor.powerfolder.server.web.editor.UploadNotifier;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The folders, invitations, storage and files APIs over HTTP on the whole server. The admin calls
 * with HTTP Basic; the normal account calls with a token the admin created for it, as the
 * unlicensed server refuses its login. The CRM stand-in (stubs/crm, a child process) gets the
 * leads of newly invited addresses; GreenMail takes the mails.
 */
class FoldersAPIServletTest {

    /**
     * The server's data directory; the storage test checks that its "folders" subdirectory is
     * listed as a storage root.
     */
    @TempDir
    static Path dir;
    /**
     * A second temporary directory, so the extra storage root the storage test creates lies
     * outside the server's own data directory.
     */
    @TempDir
    static Path storageDir;
    /**
     * Kept so stop() can destroy the child process after all tests.
     */
    static Process crm;
    static GreenMail smtp;
    static TestServer server;
    static String admin;
    static String joe;
    static String ann;
    static Account joeAccount;
    static Account annAccount;

    @BeforeAll
    static void start() throws Exception {
        // Starts the single-file source with the java launcher of the running JVM, so no separate
        // compile step is needed; the relative source path requires the project root as working
        // directory.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        crm = new ProcessBuilder(java, "stubs/crm/CrmStandIn.java", "0").redirectErrorStream(true)
            .start();
        // Blocks until the child prints its first line; stderr is merged into the same stream, so
        // an error line would arrive here too.
        String line = new BufferedReader(new InputStreamReader(crm.getInputStream(),
            StandardCharsets.UTF_8)).readLine();
        // dynamicPort picks a free port, read back below through getSmtp().getPort() for
        // mail.smtp.host.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        server = TestServer.start(dir, Map.of("folder.create.avoid.dupes", "true",
            "web.moderated.folders.enabled", "true", "folder.share.subfolder.enabled", "true",
            "folder.upload.form.enabled", "true", "server.invite.new.users.enabled", "true",
            "crm.url", line.substring(line.indexOf("http://")).trim(),
            "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
            "mail.default.from.email", "server@mail.example"));
        // Only the admin gets the admin flag; the two normal accounts are kept as objects because
        // setPermission needs their OIDs.
        server.createAccount("boss", "Folders-Boss-1", true);
        joeAccount = server.createAccount("joe", "Joe-Secret-1", false);
        annAccount = server.createAccount("ann", "Ann-Secret-1", false);
        admin = basic("boss", "Folders-Boss-1");
        // Tokens come after the admin exists, because tokenFor calls the accounts API with the
        // admin's header.
        joe = tokenFor(joeAccount);
        ann = tokenFor(annAccount);
    }

    /** Gives the account storage and a token through the accounts API. */
    static String tokenFor(Account account) throws Exception {
        // Grants spaceAllowed 1L << 30 = 1073741824 first, then createTokenForAccount must answer
        // 201, and the JSON "token" becomes a Bearer header.
        assertEquals(200, post(server, admin, "accounts", "action", "store", "id", account.getOID(),
            "spaceAllowed", String.valueOf(1L << 30)).code());
        Answer token = post(server, admin, "accounts", "action", "createTokenForAccount",
            "id", account.getOID());
        assertEquals(201, token.code(), token.body());
        return bearer(new JSONObject(token.body()).getString("token"));
    }

    @AfterAll
    static void stop() {
        // The server is closed before the CRM process and the SMTP server are stopped.
        server.close();
        crm.destroy();
        smtp.stop();
    }

    /**
     * Creates the folder as the given caller and returns the JSON "id", which later calls pass as
     * "ID" or "folderID".
     */
    static String createFolder(String auth, String name) throws Exception {
        Answer created = post(server, auth, "folders", "action", "create", "name", name);
        assertEquals(201, created.code(), created.body());
        return new JSONObject(created.body()).getString("id");
    }

    @Test
    void foldersApiCreatesListsSharesAndChangesFolders() throws Exception {
        String id = createFolder(joe, "Projects");
        // folder.create.avoid.dupes: the second folder of that name is refused, naming the first.
        Answer dupe = post(server, joe, "folders", "action", "create", "name", "Projects");
        assertEquals(409, dupe.code(), dupe.body());
        // The refusal body must carry the id of the folder created first.
        assertTrue(dupe.body().contains(id), dupe.body());

        Answer all = post(server, joe, "folders", "action", "getAll");
        assertEquals(200, all.code(), all.body());
        assertTrue(all.body().contains("Projects"), all.body());

        // A directory put on disk is found by the scan the API starts, then listed.
        Path base = server.controller().getFolderRepository().getFolder(id).getLocalBase();
        Files.createDirectories(base.resolve("docs"));
        Files.writeString(base.resolve("docs/a.txt"), "a");
        assertEquals(200, post(server, joe, "folders", "action", "scan", "ID", id).code());
        // The scan call answers 200 before it finishes, so getFiles is polled until "docs"
        // appears.
        Answer files = until("docs", joe, "folders", "action", "getFiles", "ID", id);
        assertEquals(200, files.code(), files.body());
        assertTrue(files.body().contains("docs"), files.body());

        // Ann gets read access and lists the folder.
        assertFalse(post(server, ann, "folders", "action", "getAll").body().contains("Projects"));
        // setPermission names the account by the OID kept from start().
        Answer perm = post(server, joe, "folders", "action", "setPermission", "ID", id,
            "accountID", annAccount.getOID(), "permission", "READ");
        assertEquals(200, perm.code(), perm.body());
        Answer members = post(server, joe, "folders", "action", "getMembers", "ID", id);
        assertEquals(200, members.code(), members.body());
        // The quotes make the check match "ann" and "joe" as whole JSON strings rather than parts
        // of longer names.
        assertTrue(members.body().contains("\"ann\"") && members.body().contains("\"joe\""),
            members.body());
        // The folder shows under sharedToMe and not under ownedByMe, so the two filters separate
        // shared from owned folders.
        assertTrue(post(server, ann, "folders", "action", "getAll", "filter", "sharedToMe").body()
            .contains("Projects"));
        assertFalse(post(server, ann, "folders", "action", "getAll", "filter", "ownedByMe").body()
            .contains("Projects"));
        // Ann only reads: she may not rename it.
        assertEquals(403, post(server, ann, "folders", "action", "rename", "ID", id,
            "newName", "Mine").code());

        // The tag goes on the docs directory by its name within the folder; the suggestion for
        // prefix "r" is polled because tags reach the suggestions only after indexing.
        Answer tags = post(server, joe, "folders", "action", "setTags", "ID", id,
            "fileName", "docs", "tags", "red");
        assertEquals(200, tags.code(), tags.body());
        Answer suggested = until("red", joe, "folders", "action", "tagSuggestAll", "query", "r");
        assertTrue(suggested.body().contains("red"), suggested.body());
        // The new name contains a space and the old one, so getInfo must show exactly the renamed
        // folder.
        Answer rename = post(server, joe, "folders", "action", "rename", "ID", id,
            "newName", "Projects 2026");
        assertEquals(200, rename.code(), rename.body());
        assertTrue(post(server, joe, "folders", "action", "getInfo", "ID", id).body()
            .contains("Projects 2026"));

        // Only the status of searchSchema is checked.
        Answer search = post(server, joe, "folders", "action", "searchSchema");
        assertEquals(200, search.code(), search.body());
    }

    /** The id of the folder's invitation, which the server stores in the background. */
    static String invitationOf(String folderId) throws Exception {
        // Polls as joe, the owner of every folder passed here, until getByFolder answers 200; the
        // first Result entry's OID is returned, as each folder passed here has been sent one
        // invitation.
        Answer byFolder = TestServer.await(() -> post(server, joe, "invitations", "action",
            "getByFolder", "folderID", folderId), answer -> answer.code() == 200);
        assertEquals(200, byFolder.code(), byFolder.body());
        return new JSONObject(byFolder.body()).getJSONObject("ResultSet").getJSONArray("Result")
            .getJSONObject(0).getString("OID");
    }

    @Test
    void invitationsApiInvitesAcceptsDeclinesAndHandlesJoinRequests() throws Exception {
        String id = createFolder(joe, "Shared");
        Answer invite = post(server, joe, "invitations", "action", "invite", "folderID", id,
            "recipientUsername", "ann", "permission", "READ_WRITE");
        // Any code below 300 counts as success.
        assertTrue(invite.code() < 300, invite.body());
        String invitationId = invitationOf(id);
        // Only the sender, a folder admin or a server admin deletes an invitation.
        assertEquals(403, post(server, ann, "invitations", "action", "delete",
            "invitationID", invitationId).code());
        // Accepting is what puts the folder into the recipient's getAll list, checked next.
        Answer accept = post(server, ann, "invitations", "action", "accept",
            "invitationID", invitationId);
        assertEquals(200, accept.code(), accept.body());
        assertTrue(post(server, ann, "folders", "action", "getAll").body().contains("Shared"));

        // A second invitation is declined by its recipient.
        String other = createFolder(joe, "Other");
        // This invite's answer is not checked; invitationOf fails the test if no invitation
        // appears.
        post(server, joe, "invitations", "action", "invite", "folderID", other,
            "recipientUsername", "ann", "permission", "READ");
        String otherId = invitationOf(other);
        // Declining answers 200 and leaves the folder out of the recipient's list.
        assertEquals(200, post(server, ann, "invitations", "action", "decline",
            "invitationID", otherId).code());
        assertFalse(post(server, ann, "folders", "action", "getAll").body().contains("Other"));

        // Join requests to a moderated folder: ann asks, withdraws, asks again, joe approves.
        assertEquals(200, post(server, joe, "folders", "action", "setModerated", "ID", other,
            "moderated", "true").code());
        // On the moderated folder a join request answers 201 with a joinRequestID, which withdraw
        // takes in the invitationID parameter.
        Answer request = post(server, ann, "invitations", "action", "requestJoin", "folderID", other);
        assertEquals(201, request.code(), request.body());
        String requestId = new JSONObject(request.body()).getString("joinRequestID");
        assertEquals(200, post(server, ann, "invitations", "action", "withdraw",
            "invitationID", requestId).code());
        // The second request's id replaces the withdrawn one; listRequests and getRequest must
        // know the new id.
        requestId = new JSONObject(post(server, ann, "invitations", "action", "requestJoin",
            "folderID", other).body()).getString("joinRequestID");
        Answer list = post(server, joe, "invitations", "action", "listRequests", "folderID", other);
        assertTrue(list.body().contains(requestId), list.body());
        assertEquals(200, post(server, joe, "invitations", "action", "getRequest",
            "invitationID", requestId).code());
        // Approval with grantDirectAccess set gives the requester the folder straight away.
        Answer approve = post(server, joe, "invitations", "action", "approve",
            "invitationID", requestId, "grantDirectAccess", "true");
        assertEquals(200, approve.code(), approve.body());
        assertTrue(post(server, ann, "folders", "action", "getAll").body().contains("Other"));
    }

    @Test
    void invitingANewAddressKeepsItsCrmLeadForTheDailyLastLoginUpdate() throws Exception {
        String id = createFolder(joe, "Welcome");
        // Invited by recipientEmail, as the address belongs to no account yet; invitationOf is
        // called only to wait until the invitation is stored.
        Answer invite = post(server, joe, "invitations", "action", "invite", "folderID", id,
            "recipientEmail", "newbie@mail.example", "permission", "READ");
        assertTrue(invite.code() < 300, invite.body());
        invitationOf(id);
        // The lead the CRM stand-in made for the new account, its id kept in custom3.
        String crmUrl = server.controller().getConfig().getProperty("crm.url");
        // The lead list is read over plain HTTP; the assertion reads index 0, so it holds only
        // while this is the first lead the CRM receives.
        JSONArray leads = new JSONArray(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(crmUrl + "/leads")).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("newbie@mail.example", leads.getJSONObject(0).getString("email"));
        // The account created for the address keeps the lead's id in custom3.
        Account newbie = server.db().getAccountDAO().findByUsername("newbie@mail.example");
        assertEquals(leads.getJSONObject(0).getString("id"), newbie.getCustom3());

        // The last-login record is stored before runDaily; the lead fetched afterwards must carry
        // the account's lastLoginDate in Instant.toString form, ISO-8601 in UTC ending in Z.
        newbie.setLastLoginFrom(null);
        server.db().getAccountDAO().updateLastLogin(newbie);
        // runDaily is invoked directly on a new ServerMaintenance for this server's controller.
        new ServerMaintenance(server.controller()).runDaily();
        JSONObject lead = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(crmUrl + "/leads/" + newbie.getCustom3())).build(),
            HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(newbie.getLastLoginDate().toInstant().toString(),
            lead.getString("lastLoginDate"));
    }

    @Test
    void storageApiListsRootsAndSetsThePolicy() throws Exception {
        Answer all = post(server, admin, "storage", "action", "getAll");
        assertEquals(200, all.code(), all.body());
        // Matching by path string means the default root is the folders directory inside the
        // server's data directory.
        assertTrue(all.body().contains(dir.resolve("folders").toString()), all.body());
        Path extra = storageDir.resolve("extra");
        // Creating a root also creates its directory on disk; any code below 300 counts as
        // success.
        Answer created = post(server, admin, "storage", "action", "create", "path", extra.toString());
        assertTrue(created.code() < 300, created.body());
        assertTrue(Files.isDirectory(extra));
        // Only the status of setPolicy is checked.
        assertEquals(200, post(server, admin, "storage", "action", "setPolicy",
            "policy", "MOST_FREE_SPACE").code());
        // Normal accounts have no storage API.
        assertEquals(403, post(server, joe, "storage", "action", "getAll").code());
    }

    @Test
    void filesApiRenamesAnEntry() throws Exception {
        String id = createFolder(joe, "Files");
        Path base = server.controller().getFolderRepository().getFolder(id).getLocalBase();
        Files.createDirectories(base.resolve("docs"));
        Files.writeString(base.resolve("docs/old.txt"), "x");
        post(server, joe, "folders", "action", "scan", "ID", id);
        // The files API path carries the base64 folder id, then the directory inside the folder in
        // which the rename happens.
        String path = "files/" + VelocityTools.base64Encode(id) + "/docs";
        // Polled until 200, because the rename can only succeed once the background scan has found
        // old.txt.
        Answer rename = TestServer.await(() -> post(server, joe, path, "action", "rename",
            "oldName", "old.txt", "newName", "new.txt"), answer -> answer.code() == 200);
        assertEquals(200, rename.code(), rename.body());
        assertTrue(Files.exists(base.resolve("docs/new.txt")));
        assertFalse(Files.exists(base.resolve("docs/old.txt")));
    }

    @Test
    void foldersApiSharesSubfoldersInterruptsInheritanceAndMoves() throws Exception {
        String id = createFolder(joe, "Tree");
        Path base = server.controller().getFolderRepository().getFolder(id).getLocalBase();
        Files.createDirectories(base.resolve("team/inner"));
        Files.createDirectories(base.resolve("archive"));
        post(server, joe, "folders", "action", "scan", "ID", id);
        // Polled until 200 because sharing "team" needs the scan to have found it; sharing the
        // same subdirectory again then answers 409.
        Answer share = TestServer.await(() -> post(server, joe, "folders", "action", "share",
            "ID", id, "subDirPath", "team"), answer -> answer.code() == 200);
        assertEquals(200, share.code(), share.body());
        assertEquals(409, post(server, joe, "folders", "action", "share", "ID", id,
            "subDirPath", "team").code());

        // After interrupting with mode discard, inheritanceStatus reports true, and
        // restoreInheritance turns it back to false.
        Answer interrupt = post(server, joe, "folders", "action", "interruptInheritance", "ID", id,
            "subDirPath", "team", "mode", "discard");
        assertEquals(200, interrupt.code(), interrupt.body());
        Answer status = post(server, joe, "folders", "action", "inheritanceStatus", "ID", id,
            "subDirPath", "team");
        assertEquals(200, status.code(), status.body());
        assertTrue(new JSONObject(status.body()).getBoolean("inheritanceInterrupted"), status.body());
        assertEquals(200, post(server, joe, "folders", "action", "restoreInheritance", "ID", id,
            "subDirPath", "team").code());
        assertFalse(new JSONObject(post(server, joe, "folders", "action", "inheritanceStatus",
            "ID", id, "subDirPath", "team").body()).getBoolean("inheritanceInterrupted"));

        // newLocation is relative to the folder base: team moves with its inner directory to
        // archive/team and the old path is gone.
        Answer move = post(server, joe, "folders", "action", "move", "ID", id, "subDirPath", "team",
            "newLocation", "archive/team");
        assertEquals(200, move.code(), move.body());
        assertTrue(Files.isDirectory(base.resolve("archive/team/inner")));
        assertFalse(Files.exists(base.resolve("team")));
    }

    /** The visitor sends the folder's upload form (no session) with the name and password. */
    static HttpURLConnection sendUploadForm(String folderId, String name, String password)
        throws Exception
    {
        // Passes null for the mail, so no mail field is sent.
        return sendUploadForm(folderId, name, password, null);
    }

    static HttpURLConnection sendUploadForm(String folderId, String name, String password,
        String mail) throws Exception
    {
        // Values go into the form body without URL-encoding, so callers pass values free of &, =
        // and spaces; no cookie is sent, as a visitor has no session.
        return server.request("POST", "/preparefilelink", null, "folderID=" + folderId
            + "&name=" + name + (password != null ? "&password=" + password : "")
            + (mail != null ? "&mail=" + mail : ""),
            "application/x-www-form-urlencoded");
    }

    @Test
    void uploadFormsGiveVisitorsUploadLinksUntilTheyExpire() throws Exception {
        String id = createFolder(joe, "Inbox");
        Answer form = post(server, joe, "folders", "action", "createUploadForm", "ID", id,
            "heading", "Drop here", "validTill", "2999-12-31");
        // The form's heading is stored and offered back by getUploadForm.
        assertEquals(200, form.code());
        assertTrue(post(server, joe, "folders", "action", "getUploadForm", "ID", id).body()
            .contains("Drop here"));
        // Only the part of the returned URL from "/preparefilelink" on is requested, so the host
        // inside the URL does not matter.
        String url = new JSONObject(form.body()).getJSONObject("ResultSet").getJSONArray("Result")
            .getJSONObject(0).getString("url");
        String page = TestServer.body(server.request("GET", url.substring(url.indexOf(
            "/preparefilelink")), null, null, null));
        // A form without a password shows no password field on its page.
        assertTrue(page.contains("<h1>Drop here</h1>") && !page.contains("name=\"password\""),
            page);
        // The visitor's name makes the upload directory; its link's page follows.
        HttpURLConnection sent = sendUploadForm(id, "Vera", null);
        // A valid send answers 302; the FileLink id is the Location's last path segment up to '?',
        // so ".../getlink/ABC?x" gives "ABC".
        assertEquals(302, sent.getResponseCode());
        String link = sent.getHeaderField("Location");
        FileLink made = server.db().getFileLinkDAO().findByID(link.substring(
            link.lastIndexOf('/') + 1, link.indexOf('?')));
        // The link's directory name starts with the visitor's name followed by " (", and the
        // directory exists on disk.
        assertTrue(made.getRelativeName().startsWith("Vera ("), made.getRelativeName());
        assertTrue(Files.isDirectory(server.controller().getFolderRepository().getFolder(id)
            .getLocalBase().resolve(made.getRelativeName())));

        // Once a password is set, a wrong one answers 401 and the right one redirects to a
        // Location carrying the link's token.
        assertEquals(200, post(server, joe, "folders", "action", "updateUploadForm", "ID", id,
            "heading", "Drop here", "password", "Form-Pass-1").code());
        assertEquals(401, sendUploadForm(id, "Max", "wrong").getResponseCode());
        sent = sendUploadForm(id, "Max", "Form-Pass-1");
        assertEquals(302, sent.getResponseCode());
        assertTrue(sent.getHeaderField("Location").contains("&fileLinkToken="));

        // An expired form is no longer offered, and it makes no link.
        assertEquals(200, post(server, joe, "folders", "action", "updateUploadForm", "ID", id,
            "heading", "Drop here", "password", "Form-Pass-1", "validTill", "2020-01-01").code());
        // With a validTill in the past the form is no longer offered, and even the right password
        // gets 403.
        assertFalse(post(server, joe, "folders", "action", "getUploadForm", "ID", id).body()
            .contains("Drop here"));
        assertEquals(403, sendUploadForm(id, "Late", "Form-Pass-1").getResponseCode());
    }

    /**
     * Separates the multipart parts; no part's content may contain it, and the test contents never
     * do.
     */
    private static final String BOUNDARY = "----link42";

    /** Posts the form of a link's page: its hidden fields, the files and the session cookie. */
    static HttpURLConnection uploadThrough(String linkPage, String cookie, String... files)
        throws Exception
    {
        // The first action attribute on the page is taken as the post target; a page without one
        // fails the test.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(linkPage);
        assertTrue(action.find(), linkPage);
        StringBuilder body = new StringBuilder();
        // Copies each hidden input whose attributes appear in the order type, name, value with a
        // word-character name; inputs written in another order are not copied.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"")
            .matcher(linkPage);
        while (hidden.find()) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                .append(hidden.group(1)).append("\"\r\n\r\n").append(hidden.group(2))
                .append("\r\n");
        }
        // Each file becomes a part named "file" whose content is "content of " plus the file name,
        // which the tests read back from disk.
        for (String file : files) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; "
                + "name=\"file\"; filename=\"").append(file).append("\"\r\n\r\n")
                .append("content of ").append(file).append("\r\n");
        }
        // The closing boundary carries the trailing "--"; the cookie is null for visitor uploads.
        return server.request("POST", action.group(1), cookie, body + "--" + BOUNDARY + "--\r\n",
            "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Test
    void visitorsAndLoggedInUsersUploadThroughTheLinkPage() throws Exception {
        String id = createFolder(joe, "Tax papers");
        assertEquals(200, post(server, joe, "folders", "action", "createUploadForm", "ID", id,
            "heading", "Tax papers", "password", "Form-Pass-2").code());
        String link = sendUploadForm(id, "Vera", "Form-Pass-2").getHeaderField("Location");
        // The link page is fetched from "/getlink/" on, without a cookie, as a visitor would.
        String linkPage = TestServer.body(server.request("GET", link.substring(link.indexOf(
            "/getlink/")), null, null, null));
        // Two files in one request; both must land in the link's directory.
        HttpURLConnection upload = uploadThrough(linkPage, null, "a.txt", "b.txt");
        assertEquals(200, upload.getResponseCode(), TestServer.body(upload));
        FileLink made = server.db().getFileLinkDAO().findByID(link.substring(
            link.lastIndexOf('/') + 1, link.indexOf('?')));
        Path dir = server.controller().getFolderRepository().getFolder(id).getLocalBase()
            .resolve(made.getRelativeName());
        assertEquals("content of a.txt", Files.readString(dir.resolve("a.txt")));
        assertEquals("content of b.txt", Files.readString(dir.resolve("b.txt")));
        // Without the link's token the link refuses.
        assertEquals(403, uploadThrough(linkPage.replaceAll("name=\"fileLinkToken\"", "name=\"x\""),
            null, "c.txt").getResponseCode());

        // A logged-in admin's page carries the session's CSRF token in the form.
        String cookie = server.login("boss", "Folders-Boss-1");
        String adminPage = TestServer.body(server.request("GET", link.substring(link.indexOf(
            "/getlink/")), cookie, null, null));
        assertEquals(200, uploadThrough(adminPage, cookie, "d.txt").getResponseCode());
        assertTrue(Files.exists(dir.resolve("d.txt")));
        // An account upload still needs the CSRF token outside the body.
        HttpURLConnection account = uploadThrough("action=\"/upload\" type=\"hidden\" "
            + "name=\"folderID\" value=\"" + id + "\" type=\"hidden\" name=\"CSRFToken\" value=\""
            + server.csrfToken(cookie) + "\"", cookie, "e.txt");
        // The hand-made page feeds uploadThrough's regexes an /upload action with folderID and
        // CSRFToken as hidden fields, so the token travels only in the body and the upload is
        // refused.
        assertEquals(403, account.getResponseCode());
        assertTrue(TestServer.body(account).contains("Unable to validate CSRFToken"));
    }

    /** A visitor sends the folder's upload form and uploads the files through the link's page. */
    static void uploadAsVisitor(String folderId, String name, String mail, String... files)
        throws Exception
    {
        // The redirect's Location leads to the link page, fetched without a cookie; a null mail
        // sends no mail field.
        String link = sendUploadForm(folderId, name, null, mail).getHeaderField("Location");
        String linkPage = TestServer.body(server.request("GET", link.substring(link.indexOf(
            "/getlink/")), null, null, null));
        assertEquals(200, uploadThrough(linkPage, null, files).getResponseCode());
    }

    @Test
    void uploadFormsNotifyTheRecipientsTheyName() throws Exception {
        // collectMillis is static and shared; it is saved here and restored in finally so later
        // tests see the original value.
        long collect = UploadNotifier.collectMillis;
        UploadNotifier.collectMillis = 300;
        try {
            // The owner is named by an e-mail address so owner notifications have somewhere to go.
            String owner = tokenFor(server.createAccount("owner@mail.example", "Owner-Secret-1",
                false));
            String quiet = createFolder(owner, "Quiet inbox");
            // This form names an extra address but sets neither notify flag, so its upload must
            // add no mail to the count of two below.
            assertEquals(200, post(server, owner, "folders", "action", "createUploadForm", "ID",
                quiet, "heading", "Quiet", "mails", "extra@mail.example").code());
            uploadAsVisitor(quiet, "Quiet", "quiet@visitor.example", "q.txt");
            String id = createFolder(owner, "Notifying inbox");
            // Both notify flags are set, so the owner and the extra address are each mailed.
            assertEquals(200, post(server, owner, "folders", "action", "createUploadForm", "ID",
                id, "heading", "Notifying", "notifyOwner", "true", "notifyAdditional", "true",
                "mails", "extra@mail.example").code());
            // Without an e-mail the visitor uploads, and no mail goes out.
            uploadAsVisitor(id, "Anon", null, "n.txt");
            // Two files in one request, which the mail body below must list together.
            uploadAsVisitor(id, "Vera", "vera@visitor.example", "a.txt", "b.txt");

            // Waits for at least two mails, then sleeps 3 * 300 = 900 ms so that any extra mail
            // would arrive before exactly two are asserted.
            TestServer.awaitTrue(() -> smtp.getReceivedMessages().length >= 2, "two mails");
            Thread.sleep(3 * UploadNotifier.collectMillis);
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length, Arrays.toString(mails));
            // Compared as a set of each mail's first recipient, so the order of arrival does not
            // matter.
            assertEquals(Set.of("owner@mail.example", "extra@mail.example"), Set.of(
                mails[0].getAllRecipients()[0].toString(),
                mails[1].getAllRecipients()[0].toString()), Arrays.toString(mails));
            for (MimeMessage mail : mails) {
                String body = GreenMailUtil.getBody(mail);
                // Each body names the visitor with the address in parentheses and lists both
                // files, each after "- ".
                assertTrue(body.contains("Vera (vera@visitor.example)") && body.contains("- a.txt")
                    && body.contains("- b.txt"), body);
            }
        } finally {
            // Runs even when an assertion fails, so the shortened delay never leaks into other
            // tests.
            UploadNotifier.collectMillis = collect;
        }
    }

    @Test
    void foldersApiRestoresArchivedFiles() throws Exception {
        String id = createFolder(joe, "Versions");
        Folder folder = server.controller().getFolderRepository().getFolder(id);
        Path file = folder.getLocalBase().resolve("a.txt");
        Files.writeString(file, "one");
        // The scan makes getFileInfo find a.txt; removeFilesLocal then moves it into the folder's
        // archive.
        folder.scanLocalFiles();
        // Deleted by the folder (as the web interface deletes): the file goes to the archive.
        folder.removeFilesLocal(folder.getFileInfo("a.txt"));
        assertFalse(Files.exists(file));
        Answer restore = post(server, joe, "folders", "action", "restore", "ID", id,
            "fileName", "a.txt");
        // Restore by name brings back the archived content; a name never archived answers 404.
        assertEquals(200, restore.code(), restore.body());
        assertEquals("one", Files.readString(file));
        // Nothing archived under that name: not found.
        assertEquals(404, post(server, joe, "folders", "action", "restore", "ID", id,
            "fileName", "b.txt").code());
    }

    /** The parent directory is the request's path in the folder: the base directory, or below it. */
    @Test
    void foldersApiCreatesSubdirectories() throws Exception {
        String id = createFolder(joe, "Subdirs");
        Path base = server.controller().getFolderRepository().getFolder(id).getLocalBase();
        // With ID the parent is the folder's base directory; the next call instead names the
        // parent by path after the base64 folder id.
        Answer root = post(server, joe, "folders", "action", "createSubdir", "ID", id,
            "dirName", "docs");
        assertEquals(201, root.code(), root.body());
        Answer below = post(server, joe, "folders/" + VelocityTools.base64Encode(id) + "/docs",
            "action", "createSubdir", "dirName", "drafts");
        assertEquals(201, below.code(), below.body());
        assertTrue(Files.isDirectory(base.resolve("docs/drafts")));
        // Ann may not write into the folder.
        assertEquals(403, post(server, ann, "folders", "action", "createSubdir", "ID", id,
            "dirName", "hers").code());
        assertFalse(Files.exists(base.resolve("hers")));
    }

    @Test
    void foldersApiLeavesAndDeletesFolders() throws Exception {
        String id = createFolder(joe, "Temp");
        // The permission answer is not checked; the leave checks below depend on it.
        post(server, joe, "folders", "action", "setPermission", "ID", id,
            "accountID", annAccount.getOID(), "permission", "READ");
        // The owner does not leave; a member does.
        assertEquals(400, post(server, joe, "folders", "action", "leave", "ID", id).code());
        assertEquals(200, post(server, ann, "folders", "action", "leave", "ID", id).code());
        assertFalse(post(server, ann, "folders", "action", "getAll").body().contains("Temp"));
        // After deletion the repository no longer holds the folder and getFolder returns null.
        assertEquals(200, post(server, joe, "folders", "action", "delete", "ID", id).code());
        assertFalse(post(server, joe, "folders", "action", "getAll").body().contains("Temp"));
        assertEquals(null, server.controller().getFolderRepository().getFolder(id));
    }

    /** Asks until the answer names the text (the scan and the search index run in the background). */
    static Answer until(String text, String auth, String api, String... params) throws Exception {
        // Each attempt posts the same parameters again and stops once the body contains the text.
        return TestServer.await(() -> post(server, auth, api, params),
            answer -> answer.body().contains(text));
    }

    @Test
    void foldersApiSearchesFilesAndSuggestsTermsAndTags() throws Exception {
        String id = createFolder(joe, "Reports");
        Path base = server.controller().getFolderRepository().getFolder(id).getLocalBase();
        Files.writeString(base.resolve("quarterly.txt"), "q");
        post(server, joe, "folders", "action", "scan", "ID", id);
        // getAll with a query searches file names and is polled, as the index fills after the
        // scan.
        Answer found = until("quarterly.txt", joe, "folders", "action", "getAll", "query", "quarterly");
        assertEquals(200, found.code(), found.body());
        assertTrue(found.body().contains("quarterly.txt"), found.body());
        // Ann may not read the folder: her search finds nothing of it.
        assertFalse(post(server, ann, "folders", "action", "getAll", "query", "quarterly").body()
            .contains("quarterly.txt"));
        Answer names = until("quarterly", joe, "folders", "action", "searchSuggest",
            "searchIn", "name", "query", "quar");
        // The opening quote makes the check match a JSON string that starts with "quarterly".
        assertTrue(names.body().contains("\"quarterly"), names.body());

        assertEquals(200, post(server, joe, "folders", "action", "setTags", "ID", id,
            "fileName", "quarterly.txt", "tags", "finance").code());
        // tagSuggest is per folder, unlike tagSuggestAll, and is polled until the new tag is
        // indexed.
        Answer tags = until("finance", joe, "folders", "action", "tagSuggest", "ID", id,
            "query", "fin");
        assertEquals(200, tags.code(), tags.body());
        assertTrue(tags.body().contains("finance"), tags.body());
    }

    @Test
    void foldersApiKeepsVersionsAndPurgesTheArchive() throws Exception {
        String id = createFolder(joe, "Drafts");
        Folder folder = server.controller().getFolderRepository().getFolder(id);
        // The versions setting reaches the folder's archiver; a call without "versions" answers
        // 400.
        assertEquals(200, post(server, joe, "folders", "action", "setVersions", "ID", id,
            "versions", "3").code());
        assertEquals(3, folder.getFileArchiver().getVersionsPerFile());
        assertEquals(400, post(server, joe, "folders", "action", "setVersions", "ID", id).code());

        Files.writeString(folder.getLocalBase().resolve("draft.txt"), "v1");
        folder.scanLocalFiles();
        folder.removeFilesLocal(folder.getFileInfo("draft.txt"));
        // The delete put the file into the archive, so its size is above zero before the purge.
        assertTrue(folder.getFileArchiver().getSize() > 0);
        // Only who may change the archive purges it.
        assertEquals(403, post(server, ann, "folders", "action", "purge", "ID", id).code());
        // After the owner's purge the archive is empty, so restoring the deleted file answers 404.
        assertEquals(200, post(server, joe, "folders", "action", "purge", "ID", id).code());
        assertEquals(0, folder.getFileArchiver().getSize());
        assertEquals(404, post(server, joe, "folders", "action", "restore", "ID", id,
            "fileName", "draft.txt").code());
    }
}
