/*
 * The groups page of the whole server at /groups: a login is needed, the page tells the client
 * whether nested groups are enabled, read from the setting on each request, and its script lists
 * the account's groups from the accounts API.
 */
package de.prinonor.powerfolder.server.invitation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server and closes it through try-with-resources.
 */
class NestedGroupsPageTest {

    /**
     * The field is not static, so each test gets a fresh directory and its servers do not share a
     * database.
     */
    @TempDir
    Path dir;

    @Test
    void groupsPageNeedsLoginAndShowsNestedGroupsSetting() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of("mfa.admin.required", "false"))) {
            // Without a login the (unlicensed) server sends the caller away to its activation.
            HttpURLConnection anonymous = server.request("GET", "/groups", null, null, null);
            // The anonymous caller is not shown the page; it gets a redirect whose Location ends
            // in /activation.
            assertEquals(302, anonymous.getResponseCode());
            assertTrue(anonymous.getHeaderField("Location").endsWith("/activation"));

            server.createAccount("root", "admin-pw-1", true);
            String cookie = server.login("root", "admin-pw-1");
            HttpURLConnection page = server.request("GET", "/groups", cookie, null, null);
            assertEquals(200, page.getResponseCode());
            // Nested groups are reported as off until the setting is changed.
            assertTrue(TestServer.body(page).contains("data-nested-groups=\"false\""));

            // The setting is changed on the running server, and the same session reads the new
            // value on its next request.
            ConfigurationServerEntry.NESTED_GROUPS_ENABLED.setValue(server.controller(), true);
            page = server.request("GET", "/groups", cookie, null, null);
            assertTrue(TestServer.body(page).contains("data-nested-groups=\"true\""));
        }
    }

    @Test
    void groupsPageListsTheGroupsOfTheAccount() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of("mfa.admin.required", "false"))) {
            Account root = server.createAccount("root", "admin-pw-1", true);
            Account bob = server.createAccount("bob", "Bob-Groups-1", false);
            // Each group is stored first and then added to both accounts; the accounts are stored
            // once, after the loop.
            for (String name : new String[] {"Sales", "Support"}) {
                Group group = new Group(name);
                server.db().getGroupDAO().store(group);
                root.addGroup(group);
                bob.addGroup(group);
            }
            server.db().getAccountDAO().store(root);
            server.db().getAccountDAO().store(bob);

            // With a login the script asks /wapi with the session's CSRF token, as it sends it.
            String cookie = server.login("root", "admin-pw-1");
            String html = TestServer.body(server.request("GET", "/groups", cookie, null, null));
            // A session login points the script at /wapi; the HTML goes into the failure message.
            assertTrue(html.contains("<script src=\"/js/groups.js\"")
                && html.contains("data-api=\"/wapi/accounts\""), html);
            assertEquals(200, server.request("GET", "/js/groups.js", cookie, null, null)
                .getResponseCode());
            // The POST is form-encoded and carries the session's CSRF token, as the script does.
            assertGroups(server.request("POST", "/wapi/accounts", cookie, "action=getGroups"
                + "&CSRFToken=" + server.csrfToken(cookie), "application/x-www-form-urlencoded"));

            // Over HTTP Basic (a normal account while unlicensed) there is no session token: /api.
            String basic = "Basic " + Base64.getEncoder().encodeToString(
                "bob:Bob-Groups-1".getBytes(StandardCharsets.UTF_8));
            // No cookie is sent; the Basic header alone authenticates, and the page then points at
            // /api.
            HttpURLConnection page = server.request("GET", "/groups", null, null, null);
            page.setRequestProperty("Authorization", basic);
            assertTrue(TestServer.body(page).contains("data-api=\"/api/accounts\""));
            HttpURLConnection groups = server.request("POST", "/api/accounts", null, null, null);
            groups.setRequestProperty("Authorization", basic);
            // Output is enabled before writing; the body has no CSRF token, because the Basic path
            // has no session.
            groups.setDoOutput(true);
            groups.getOutputStream().write("action=getGroups".getBytes(StandardCharsets.UTF_8));
            assertGroups(groups);
        }
    }

    /**
     * The body is read first so that every failure message can show it. The check then needs
     * status 200, exactly 2 entries under ResultSet.Result, and both group names in the raw text.
     */
    private static void assertGroups(HttpURLConnection answer) throws Exception {
        String body = TestServer.body(answer);
        assertEquals(200, answer.getResponseCode(), body);
        JSONArray groups = new JSONObject(body).getJSONObject("ResultSet").getJSONArray("Result");
        assertEquals(2, groups.length(), body);
        assertTrue(body.contains("\"name\":\"Sales\"") && body.contains("\"name\":\"Support\""),
            body);
    }
}
