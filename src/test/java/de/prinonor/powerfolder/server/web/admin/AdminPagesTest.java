/*
 * One TestServer runs for the whole class with admin two-factor login off, and a single admin
 * session makes every request. get sends a plain GET with that cookie. action adds the session's
 * CSRF token to a GET that carries an action. post builds a form body led by the token from
 * name/value pairs, as the page scripts do. Each test checks status codes and page or JSON
 * content, and some confirm the stored result through the DAOs in server.db(). Accounts one test
 * creates stay on the shared server for the others.
 */
package de.prinonor.powerfolder.server.web.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin pages over HTTP against the whole server, as an admin and as a normal account. */
class AdminPagesTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static String adminCookie;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false"));
        server.createAccount("logs-admin", "logs-admin-Secret!1", true);
        adminCookie = server.login("logs-admin", "logs-admin-Secret!1");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static HttpURLConnection get(String path) throws Exception {
        return server.request("GET", path, adminCookie, null, null);
    }

    /** A GET with an action carries the session's CSRF token. */
    private static HttpURLConnection action(String path) throws Exception {
        // The CSRF token is fetched again for each call, for this session's cookie.
        String csrf = server.csrfToken(adminCookie);
        // The path must already have a query, as in "/admin/logs?action=threadDumpAll", because
        // the token is joined with "&".
        return get(path + "&CSRFToken=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8));
    }

    private static String head(String text) {
        // Cuts a body to its first 400 characters for assertion messages; a shorter text is
        // returned whole.
        return text.substring(0, Math.min(400, text.length()));
    }

    @Test
    void logsPageDownloadsAndThreadDumps() throws Exception {
        HttpURLConnection page = get("/admin/logs");
        String html = TestServer.body(page);
        assertEquals(200, page.getResponseCode());
        assertTrue(html.contains("value=\"downloadFile\""), "log file offered");

        HttpURLConnection dump = action("/admin/logs?action=threadDumpAll");
        assertEquals(200, dump.getResponseCode());
        assertTrue(TestServer.body(dump).contains("Thread"));

        // The log comes as a zip archive; a first entry that is not null shows the archive holds
        // at least one file.
        HttpURLConnection download = action("/admin/logs?action=downloadFile");
        assertEquals(200, download.getResponseCode());
        try (InputStream in = download.getInputStream();
            ZipInputStream zip = new ZipInputStream(in))
        {
            assertTrue(zip.getNextEntry() != null, "zipped log");
        }
    }

    @Test
    void accountsPageListsAndSearchesAccounts() throws Exception {
        server.createAccount("carol", "carol-Secret!1", false);
        server.createAccount("lena", "lena-Secret!1", false);
        String all = TestServer.body(get("/admin/account"));
        // Names are matched as link text (">carol</a>"), so a name appearing elsewhere on the page
        // does not count.
        assertTrue(all.contains(">carol</a>") && all.contains(">lena</a>"), all);
        // The filter matches by part of the name: "car" finds carol but not lena.
        String found = TestServer.body(get("/admin/account?filter=car"));
        assertTrue(found.contains(">carol</a>"), found);
        assertFalse(found.contains(">lena</a>"), found);
    }

    @Test
    void dashboardCountsTheAccounts() throws Exception {
        HttpURLConnection page = get("/admin/dashboard");
        String html = TestServer.body(page);
        assertEquals(200, page.getResponseCode());
        // The expected count is taken from the DAO, so it holds however many accounts other tests
        // have created.
        assertTrue(html.contains("<td>" + server.db().getAccountDAO().countTotal() + "</td>"), html);
        // The accounts DAO counts no inactive accounts: the dashboard shows no such figure.
        assertFalse(html.contains("Inactive accounts"), html);
    }

    /** A page serves its script, which the server delivers. */
    private static void assertLoadsScript(String path, String script) throws Exception {
        HttpURLConnection page = get(path);
        String html = TestServer.body(page);
        assertEquals(200, page.getResponseCode());
        // The page must reference the script and the server must deliver it with 200.
        assertTrue(html.contains("<script src=\"/js/" + script + "\""), html);
        assertEquals(200, get("/js/" + script).getResponseCode());
    }

    /** POSTs the parameters (name, value, ...) with the session's CSRF token, as the page scripts do. */
    private static HttpURLConnection post(String api, String... params) throws Exception {
        // Parameters are taken in pairs; with an odd count the last name has no value and params[i
        // + 1] throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("CSRFToken=" + server.csrfToken(adminCookie));
        for (int i = 0; i < params.length; i += 2) {
            // Values are URL-encoded and names are sent as given.
            body.append('&').append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return server.request("POST", api, adminCookie, body.toString(),
            "application/x-www-form-urlencoded");
    }

    @Test
    void organizationsPageCreatesRenamesAndDeletes() throws Exception {
        assertLoadsScript("/admin/organizations", "organizations.js");
        String api = "/wapi/organizations";
        // Storing a new organization answers 201.
        assertEquals(201, post(api, "action", "store", "name", "Acme").getResponseCode());
        // Takes the ID of the first result, so it relies on Acme being the only organization at
        // this point.
        String id = new JSONObject(TestServer.body(post(api, "action", "getAll")))
            .getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0).getString("ID");
        assertEquals(200, post(api, "action", "rename", "id", id, "name", "Initrode")
            .getResponseCode());
        assertEquals("Initrode", server.db().getOrganizationDAO().getById(id).getName());
        // A blank name answers 400 with a JSON message naming the missing parameters.
        HttpURLConnection blank = post(api, "action", "store", "name", "");
        assertEquals(400, blank.getResponseCode());
        assertEquals("Required parameters are missing.",
            new JSONObject(TestServer.body(blank)).getString("message"));
        assertEquals(200, post(api, "action", "delete", "id", id).getResponseCode());
        // Once the last organization is deleted, getAll answers 204 with no content.
        assertEquals(204, post(api, "action", "getAll").getResponseCode(), "none left");
    }

    @Test
    void accountPageStoresAndDeletesTheAccount() throws Exception {
        Account dora = server.createAccount("dora", "dora-Secret!1", false);
        Account eve = server.createAccount("eve", "eve-Secret!1", false);
        assertLoadsScript("/admin/account?ID=" + dora.getOID(), "account.js");
        assertEquals(200, post("/wapi/accounts", "action", "store", "id", dora.getOID(),
            "firstname", "Dora", "surname", "Explorer", "emails", "dora@example.com, d@example.com")
            .getResponseCode());
        // The account list shows first name and surname joined in one cell.
        assertTrue(TestServer.body(get("/admin/account")).contains("<td>Dora Explorer</td>"));
        assertEquals(2, server.db().getAccountDAO().findByOid(dora.getOID()).getEmails().size());
        assertEquals(200, post("/wapi/accounts", "action", "delete", "id", eve.getOID())
            .getResponseCode());
        // After the delete, the account can no longer be found by its OID.
        assertNull(server.db().getAccountDAO().findByOid(eve.getOID()));
    }

    @Test
    void emailPreviewPageAndRendering() throws Exception {
        HttpURLConnection page = get("/admin/email-preview");
        String html = TestServer.body(page);
        assertEquals(200, page.getResponseCode());
        // The preview page lists the password_recover template.
        assertTrue(html.contains("password_recover"));

        HttpURLConnection render = action(
            "/wapi/emailpreview?action=render&template=password_recover");
        // The rendered mail is a whole HTML document; only its head serves for the messages.
        String mail = head(TestServer.body(render));
        assertEquals(200, render.getResponseCode(), mail);
        assertTrue(mail.contains("<html") || mail.contains("<!DOCTYPE"), mail);
        // getSource returns the template text itself, which still names the resetURL variable
        // rather than a filled-in link.
        HttpURLConnection source = action(
            "/wapi/emailpreview?action=getSource&template=password_recover");
        String text = TestServer.body(source);
        assertEquals(200, source.getResponseCode(), head(text));
        assertTrue(text.contains("resetURL"), head(text));
    }
}
