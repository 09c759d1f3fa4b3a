package de.prinonor.powerfolder.server.web.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Routing of each request on a single node over HTTP: bypass paths are answered locally, the
 * others (proxy-to-self) go through the proxy servlet to this node; both carry its headers.
 */
class ReverseProxyRoutingTest {

    @TempDir
    Path dir;

    @Test
    void localAnswersCarryTheNodeAndProxyToSelfPassesTheProxy() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of("mfa.admin.required", "false",
            "http.reverse.proxy.to.self", "true")))
        {
            server.createAccount("route-admin", "route-admin-Secret!1", true);
            String cookie = server.login("route-admin", "route-admin-Secret!1");
            String nodeId = PowerFolderServerPlugin.getInstance(server.controller())
                .getServerInfo().getId();

            HttpURLConnection login = server.request("GET", "/login", null, null, null);
            assertEquals(200, login.getResponseCode());
            assertEquals(nodeId, login.getHeaderField("PF-Server-ID"), "bypass path, local");

            // Proxied to this node itself; the inner pass answers locally.
            HttpURLConnection page = server.request("GET", "/myaccount", cookie, null, null);
            String body = TestServer.body(page);
            assertEquals(200, page.getResponseCode(), body);
            assertEquals(nodeId, page.getHeaderField("PF-Server-ID"));
            assertTrue(body.contains("route-admin"), body);
        }
    }
}
