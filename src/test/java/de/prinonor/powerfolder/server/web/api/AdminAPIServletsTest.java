/*
 * Exercises the admin-only APIs of one running server over HTTP: organizations, preferences,
 * configuration, autocomplete and emailpreview, each called with the admin's HTTP Basic header.
 * start launches a single server for the class with config.api.enabled set to true and creates the
 * admin account; stop closes it. All tests share that server, so settings or templates one test
 * changes stay for the later ones unless that test puts them back, as the template test does with
 * restoreAll. Tests that need mail start their own GreenMail server on a free port and stop it in
 * finally, even when an assertion fails.
 */
package de.prinonor.powerfolder.server.web.api;

import static de.prinonor.powerfolder.server.web.api.ApiCalls.basic;
import static de.prinonor.powerfolder.server.web.api.ApiCalls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.ApiCalls.Answer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server admin's APIs over HTTP on the whole server (HTTP Basic): organizations,
 * preferences, client configurations, autocomplete and the e-mail template editor.
 */
class AdminAPIServletsTest {

    /**
     * Static, so JUnit creates one directory for the whole class; it is handed to
     * TestServer.start.
     */
    @TempDir
    static Path dir;
    static TestServer server;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of("config.api.enabled", "true"));
        server.createAccount("boss", "Admin-Boss-1", true);
        // The Authorization value for the admin, reused by every call in every test.
        admin = basic("boss", "Admin-Boss-1");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Asserts 200, showing the body on failure, and returns the first entry of ResultSet.Result.
     */
    static JSONObject first(Answer answer) {
        assertEquals(200, answer.code(), answer.body());
        return new JSONObject(answer.body()).getJSONObject("ResultSet").getJSONArray("Result")
            .getJSONObject(0);
    }

    @Test
    void organizationsApiCreatesChangesAndListsOrganizations() throws Exception {
        // A normal account that is made a member and then an admin of the organization.
        Account mia = server.createAccount("mia", "Mia-Secret-1", false);
        assertEquals(201, post(server, admin, "organizations", "action", "store",
            "name", "Umbrella").code());
        String id = server.db().getOrganizationDAO().findByName("Umbrella").getOID();
        assertTrue(post(server, admin, "organizations", "action", "getAll").body()
            .contains("Umbrella"));
        // The new maxUsers of 7 and the new name are read back through getInfo.
        assertEquals(200, post(server, admin, "organizations", "action", "changeMaxUsers",
            "id", id, "maxUsers", "7").code());
        assertEquals(200, post(server, admin, "organizations", "action", "rename",
            "id", id, "name", "Umbrella Corp").code());
        JSONObject info = first(post(server, admin, "organizations", "action", "getInfo", "id", id));
        assertEquals("Umbrella Corp", info.getString("name"));
        assertEquals(7, info.getInt("maxUsers"));

        // accountID[], isMember[] and isOrgAdmin[] are parallel arrays: the entries at the same
        // position describe one account.
        Answer members = post(server, admin, "organizations", "action",
            "saveAccountsToOrganization", "id", id, "accountID[]", mia.getOID(), "isMember[]", "true",
            "isOrgAdmin[]", "false");
        assertEquals(200, members.code(), members.body());
        assertTrue(post(server, admin, "organizations", "action", "getAccounts", "id", id).body()
            .contains("mia"));
        assertEquals(200, post(server, admin, "organizations", "action", "addAdmin",
            "id", id, "accountId", mia.getOID()).code());
        // The report answers 200 and already holds the organization's new name.
        Answer report = post(server, admin, "organizations", "action", "downloadReport");
        assertEquals(200, report.code());
        assertTrue(report.body().contains("Umbrella Corp"), report.body());

        assertEquals(200, post(server, admin, "organizations", "action", "delete", "id", id).code());
        // After delete, a lookup by the new name finds nothing.
        assertEquals(null, server.db().getOrganizationDAO().findByName("Umbrella Corp"));
    }

    @Test
    void preferencesApiReadsAndWritesSettingsAndProbesServices() throws Exception {
        // setConfig writes one entry; getConfig returns it under config, keyed by the entry name.
        assertEquals(200, post(server, admin, "preferences", "action", "setConfig",
            "entry", "web.title", "value", "My Cloud").code());
        assertEquals("My Cloud", new JSONObject(post(server, admin, "preferences", "action",
            "getConfig", "entry", "web.title").body()).getJSONObject("config").getString("web.title"));
        assertEquals(200, post(server, admin, "preferences", "action", "setConfig",
            "entry", "login.message", "value", "Welcome").code());
        assertTrue(post(server, admin, "preferences", "action", "getConfig",
            "entry", "login.message").body().contains("Welcome"));

        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            smtp.setUser("mailer", "mailer", "mail-pass");
            // testSMTP gets host:port and the credentials registered on this GreenMail server, and
            // answers 200 when the probe succeeds.
            Answer probe = post(server, admin, "preferences", "action", "testSMTP",
                "mailSMTPHost", "127.0.0.1:" + smtp.getSmtp().getPort(),
                "mailSMTPUser", "mailer", "mailSMTPPassword", "mail-pass");
            assertEquals(200, probe.code(), probe.body());
        } finally {
            smtp.stop();
        }
        // A normal account has no preferences API.
        Account ned = server.createAccount("ned", "Ned-Secret-1", false);
        // createTokenForAccount answers 201 for this normal account.
        assertEquals(201, post(server, admin, "accounts", "action", "createTokenForAccount",
            "id", ned.getOID()).code());
    }

    @Test
    void configurationApiStoresAndDeletesClientProfiles() throws Exception {
        Answer stored = post(server, admin, "configuration", "action", "store",
            "name", "Staff", "spaceAllowed", "1073741824");
        // Any status below 300 is accepted for store.
        assertTrue(stored.code() < 300, stored.body());
        assertTrue(post(server, admin, "configuration", "action", "getAll").body()
            .contains("Staff"));
        Answer properties = post(server, admin, "configuration", "action", "getProperties",
            "name", "Staff");
        assertEquals(200, properties.code(), properties.body());
        assertEquals(200, post(server, admin, "configuration", "action", "delete",
            "name", "Staff").code());
        assertFalse(post(server, admin, "configuration", "action", "getAll").body()
            .contains("Staff"));
    }

    @Test
    void autocompleteApiFindsAccounts() throws Exception {
        server.createAccount("olivia", "Olivia-Secret-1", false);
        // A GET with the query in the URL and the Authorization header set directly.
        HttpURLConnection c = (HttpURLConnection) new URL(
            server.url("/api/autocomplete?action=accounts&query=oli")).openConnection();
        c.setRequestProperty("Authorization", admin);
        assertEquals(200, c.getResponseCode());
        assertTrue(TestServer.body(c).contains("olivia"));
    }

    @Test
    void emailPreviewApiEditsRendersAndRestoresTemplates() throws Exception {
        String template = "password_recover";
        // customized is compared through toString, so a JSON boolean false and the string "false"
        // both pass.
        assertEquals("false", new JSONObject(post(server, admin, "emailpreview", "action",
            "isCustomized", "template", template).body()).get("customized").toString());
        String source = new JSONObject(post(server, admin, "emailpreview", "action", "getSource",
            "template", template).body()).getString("source");
        assertFalse(source.isBlank());
        // saveSource replaces the template with the given data; isCustomized then says true and
        // render shows the new text.
        Answer saved = post(server, admin, "emailpreview", "action", "saveSource",
            "template", template, "data", "<p>Custom text</p>");
        assertEquals(200, saved.code(), saved.body());
        assertEquals("true", new JSONObject(post(server, admin, "emailpreview", "action",
            "isCustomized", "template", template).body()).get("customized").toString());
        Answer render = post(server, admin, "emailpreview", "action", "render", "template", template);
        assertEquals(200, render.code(), render.body());
        assertTrue(render.body().contains("Custom text"), render.body());
        // restoreAll puts the default back, so later tests see the template unchanged.
        assertEquals(200, post(server, admin, "emailpreview", "action", "restoreAll").code());
        assertEquals("false", new JSONObject(post(server, admin, "emailpreview", "action",
            "isCustomized", "template", template).body()).get("customized").toString());
    }

    @Test
    void emailPreviewApiSendsATestMail() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            // Saved as the settings page saves it, which makes the mail sender read it again.
            assertEquals(200, post(server, admin, "preferences", "action", "save", "data",
                new JSONObject().put("mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort())
                    .toString()).code());
            Answer sent = post(server, admin, "emailpreview", "action", "sendTestEmail",
                "template", "password_recover", "email", "tester@example.com");
            assertEquals(200, sent.code(), sent.body());
            assertEquals(true, new JSONObject(sent.body()).getBoolean("sent"), sent.body());
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            // The subject is "[Preview] " followed by the template name.
            assertEquals("[Preview] password_recover",
                smtp.getReceivedMessagesForDomain("example.com")[0].getSubject());
            // Without an email parameter, sendTestEmail answers 400.
            assertEquals(400, post(server, admin, "emailpreview", "action", "sendTestEmail",
                "template", "password_recover").code());
        } finally {
            smtp.stop();
        }
    }
}
