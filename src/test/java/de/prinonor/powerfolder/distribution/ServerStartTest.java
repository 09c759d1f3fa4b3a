package de.prinonor.powerfolder.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start on a fresh config: Server.init sets the defaults and saves them once. */
class ServerStartTest {

    @TempDir
    Path dir;

    @Test
    void freshConfigGetsServerDefaultsAndIsSaved() throws Exception {
        // A new config naming only the licence plugin: the whole server plugin is not started.
        Path configFile = dir.resolve("fresh.config");
        Files.writeString(configFile, "plugins=de.prinonor.powerfolder.LicensePlugin\nnet.port=0\n");
        Controller controller = new Controller();
        controller.startConfig(dir.resolve("fresh").toString());
        String networkId;
        try {
            assertEquals("de.prinonor.powerfolder.LicensePlugin,AAA,de.prinonor.clamav.ClamAVPlugin",
                ConfigurationEntry.PLUGINS.getValue(controller));
            assertTrue(ConfigurationEntry.FOLDER_BASEDIR.hasValue(controller));
            networkId = controller.getConfig().getProperty("network.id");
            assertTrue(ConfigurationEntry.NETWORK_ID.hasValue(controller));
            assertTrue(controller.isStarted());
            // Server.init saves through the scheduler, as the controller had not started yet.
            for (int i = 0; i < 100 && load(configFile).getProperty("network.id") == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(networkId, load(configFile).getProperty("network.id"));
        } finally {
            controller.shutdown();
        }

        // A second start keeps the stored network id and plugin list.
        Controller again = new Controller();
        again.startConfig(configFile.toString());
        try {
            assertEquals(networkId, again.getConfig().getProperty("network.id"));
            assertEquals(load(configFile).getProperty("plugins"),
                ConfigurationEntry.PLUGINS.getValue(again));
        } finally {
            again.shutdown();
        }
    }

    private static Properties load(Path file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
