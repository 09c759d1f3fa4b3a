/*
 * The groups page of the whole server at /groups: a login is needed, and the page tells the
 * client whether nested groups are enabled, read from the setting on each request.
 */
package de.prinonor.powerfolder.server.invitation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.TestServer;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NestedGroupsPageTest {

    @TempDir
    Path dir;

    @Test
    void groupsPageNeedsLoginAndShowsNestedGroupsSetting() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of("mfa.admin.required", "false"))) {
            // Without a login the (unlicensed) server sends the caller away to its activation.
            HttpURLConnection anonymous = server.request("GET", "/groups", null, null, null);
            assertEquals(302, anonymous.getResponseCode());
            assertTrue(anonymous.getHeaderField("Location").endsWith("/activation"));

            server.createAccount("root", "admin-pw-1", true);
            String cookie = server.login("root", "admin-pw-1");
            HttpURLConnection page = server.request("GET", "/groups", cookie, null, null);
            assertEquals(200, page.getResponseCode());
            assertTrue(TestServer.body(page).contains("data-nested-groups=\"false\""));

            ConfigurationServerEntry.NESTED_GROUPS_ENABLED.setValue(server.controller(), true);
            page = server.request("GET", "/groups", cookie, null, null);
            assertTrue(TestServer.body(page).contains("data-nested-groups=\"true\""));
        }
    }
}
