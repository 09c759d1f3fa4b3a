/*
 * WOPI discovery against the document-server stand-in (stubs/docserver, a child JVM on a free
 * port) that the WOPI URL setting points at: the actions come grouped by extension and action
 * name; with the document server gone or the URL removed (WOPI off) the map in hand stays.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.util.DiscoveryItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoveryInfoTest {

    @TempDir
    Path dir;

    @Test
    void actionsOfTheDocumentServerByExtension() throws Exception {
        Process docServer = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
            Path.of("stubs/docserver/DocServerStandIn.java").toAbsolutePath().toString(), "0")
            .redirectErrorStream(true).start();
        Controller controller = new Controller();
        try {
            String banner = new BufferedReader(new InputStreamReader(docServer.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
            assertNotNull(banner, "the document server stand-in did not start");
            String base = banner.substring(banner.indexOf("http://"));
            Files.writeString(dir.resolve("wopi.config"), "plugins=de.prinonor.powerfolder.LicensePlugin\n"
                + "net.port=0\n" + InlineViewProvider.WOPI.getConfigKey(InlineViewProvider.ConfigEntryType.URL)
                + "=" + base + "/\n");
            controller.startConfig(dir.resolve("wopi.config").toString());

            DiscoveryInfo discovery = new DiscoveryInfo(controller);
            discovery.initFilesActionsMap();
            Map<String, Map<String, DiscoveryItem>> actions = discovery.getFilesActionsMap();
            assertTrue(actions.keySet().containsAll(List.of("docx", "xlsx", "odt")), actions.toString());
            DiscoveryItem edit = actions.get("docx").get("edit");
            assertEquals("edit", edit.getActionName());
            assertEquals(base + "/wopi/edit?edit=1&", edit.getActionUrlSrc());
            assertEquals("view", actions.get("xlsx").get("view").getActionName());

            // The document server is gone: the fetch fails and the actions in hand stay.
            docServer.destroy();
            docServer.waitFor(10, TimeUnit.SECONDS);
            discovery.initFilesActionsMap();
            assertSame(actions, discovery.getFilesActionsMap());

            controller.getConfig().remove(InlineViewProvider.WOPI.getConfigKey(
                InlineViewProvider.ConfigEntryType.URL));
            discovery.initFilesActionsMap();
            assertSame(actions, discovery.getFilesActionsMap());
        } finally {
            controller.shutdown();
            docServer.destroy();
            docServer.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
