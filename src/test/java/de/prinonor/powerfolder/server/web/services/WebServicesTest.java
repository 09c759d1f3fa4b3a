/*
 * Starts one server for the whole class, logs in an administrator and fetches a CSRF token, then
 * drives the web API over real HTTP. It checks results in the JSON replies and also reads the
 * database directly. Autocomplete calls go as GET with the token in the query string, and
 * organization actions go as form-encoded POSTs through wapi. Both tests share the same server,
 * cookie and token, so accounts, groups and organizations one test creates stay visible to the
 * other.
 */
package de.prinonor.powerfolder.server.web.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Autocomplete and the organization subscription service through the web API over HTTP. */
class WebServicesTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static String cookie;
    static String csrf;

    /**
     * Runs once before all tests, with the admin MFA requirement set false. The cookie must come
     * before the CSRF token, because the token is fetched with it.
     */
    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, Map.of("mfa.admin.required", "false"));
        server.createAccount("svc-admin", "svc-admin-Secret!1", true);
        cookie = server.login("svc-admin", "svc-admin-Secret!1");
        csrf = server.csrfToken(cookie);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * The token is appended with a leading "&", so query must already hold at least one form pair.
     * The token is URL-encoded so characters such as + or / survive form decoding.
     */
    private static HttpURLConnection wapi(String api, String query) throws Exception {
        return server.request("POST", "/wapi/" + api, cookie, query + "&CSRFToken="
            + URLEncoder.encode(csrf, StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded");
    }

    /**
     * Passes the same token in the URL instead of a form body. It asserts 200 before parsing and
     * hands over the body as the message, so a failed call shows the server's reply.
     */
    private static JSONObject autocomplete(String query) throws Exception {
        HttpURLConnection connection = server.request("GET", "/wapi/autocomplete?" + query
            + "&CSRFToken=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8), cookie, null,
            null);
        String body = TestServer.body(connection);
        assertEquals(200, connection.getResponseCode(), body);
        return new JSONObject(body).getJSONObject("ResultSet");
    }

    @Test
    void autocompleteFindsAccountsGroupsAndOrganizations() throws Exception {
        server.createAccount("marianne", "marianne-Secret!1", false);
        server.createAccount("marius", "marius-Secret!1", false);
        server.createAccount("otto", "otto-Secret!1", false);
        // "mari" matches marianne and marius but neither otto nor svc-admin, so exactly 2 results
        // are expected.
        JSONObject accounts = autocomplete("action=accounts&query=mari");
        JSONArray result = accounts.getJSONArray("Result");
        assertEquals(2, result.length(), result.toString());
        assertTrue(result.toString().contains("marianne") && result.toString().contains("marius"));

        // The groups are stored through the DAO, not the web API; the prefix "Readers" matches
        // both of them.
        server.db().getGroupDAO().store(new Group("Readers"), new Group("Readers East"));
        JSONObject groups = autocomplete("action=groups&query=Readers");
        assertEquals(2, groups.getJSONArray("Result").length(), groups.toString());

        // simplifiedCreate answers 201 when the organization is created.
        assertEquals(201, wapi("organizations", "action=simplifiedCreate&name=Marigold")
            .getResponseCode());
        JSONObject orgs = autocomplete("action=organizations&query=Marig");
        assertEquals(1, orgs.getJSONArray("Result").length(), orgs.toString());
        // Only the organization results are checked for a Pageable block.
        assertNotNull(orgs.optJSONObject("Pageable"), "organizations page info");
    }

    @Test
    void organizationSubscriptionCancelAndRenew() throws Exception {
        assertEquals(201, wapi("organizations", "action=simplifiedCreate&name=Acme")
            .getResponseCode());
        // Looked up by name because the create reply is not parsed for an id.
        Organization acme = server.db().getOrganizationDAO().findByName("Acme");
        assertNotNull(acme, "created");

        assertEquals(200, wapi("organizations", "action=cancelSubscription&id=" + acme.getOID())
            .getResponseCode());
        Organization cancelled = server.db().getOrganizationDAO().getById(acme.getOID());
        LocalDate end = cancelled.getOSSubscription().getValidTill().toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        // Cancelling sets the end to the last day of the current month, read in the system time
        // zone. For example, any day in April gives April 30.
        assertEquals(LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()), end);

        assertEquals(200, wapi("organizations", "action=renewSubscription&id=" + acme.getOID())
            .getResponseCode());
        // Renewing clears the end date, so valid-till reads as null.
        assertNull(server.db().getOrganizationDAO().getById(acme.getOID()).getOSSubscription()
            .getValidTill());
    }
}
