/*
 * Config-key classification as the database start uses it: JVM settings and copies of the JVM's
 * system properties leave the config (and the saved file); configuration keys stay, those under
 * a JVM-like prefix and ".overwrite" keys too, as do settings the program does not know.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.server.db.DAOProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationKeysTest {

    @TempDir
    Path dir;

    @Test
    void databaseStartDropsJvmSettingsAndKeepsConfiguration() throws Exception {
        // keystest.copied matches a system property in both name and value, so it is dropped.
        // keystest.own has no such property, so it stays.
        System.setProperty("keystest.copied", "from-the-jvm");
        Path configFile = dir.resolve("keys.config");
        // Backslashes become slashes so that Properties.load does not read a Windows path as
        // escape sequences.
        Files.writeString(configFile, "plugins=de.prinonor.powerfolder.LicensePlugin\nnet.port=0\n"
            + "database.url=jdbc:h2:" + dir.resolve("accounts").toString().replace('\\', '/') + "\n"
            + "java.home=/somewhere\nuser.dir=/elsewhere\nkeystest.copied=from-the-jvm\n"
            + "keystest.own=from-the-jvm-not\n"
            + "file.link.enabled=true\nfile.link.enabled.overwrite=true\nuser.archive.enabled=false\n"
            + "hibernate.show_sql=false\nf.docs.dir=/data/docs\n");
        Controller controller = new Controller();
        controller.startConfig(configFile.toString());
        DAOProvider database = new DAOProvider();
        try {
            // The classification runs inside init, so the config is checked only after this call.
            database.init(controller);
            Properties config = controller.getConfig();
            // These go even though their values in the file differ from the JVM's own.
            for (String gone : new String[] {"java.home", "user.dir", "keystest.copied"}) {
                assertFalse(config.containsKey(gone), gone);
            }
            // user.archive.enabled starts like user.dir but is a configuration key, so it stays.
            for (String kept : new String[] {"keystest.own", "file.link.enabled",
                "file.link.enabled.overwrite", "user.archive.enabled", "hibernate.show_sql",
                "f.docs.dir"})
            {
                assertTrue(config.containsKey(kept), kept);
            }
            assertTrue(ConfigurationKeys.isKnownEntry("clamav.host"));
            assertTrue(ConfigurationKeys.isKnownEntry("license.key"));
            assertTrue(ConfigurationKeys.isKnownEntry("folder.watcher.delay"));
            // Kept above but unknown to the program: settings the program does not know are left
            // alone.
            assertFalse(ConfigurationKeys.isKnownEntry("keystest.own"));
        } finally {
            // The database is shut before the controller. The system property is cleared so that
            // later tests in this JVM do not see it.
            database.shutdown();
            controller.shutdown();
            System.clearProperty("keystest.copied");
        }
        // The file on disk is read back to show that the dropped key is gone there too, while the
        // kept keys keep their values.
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            saved.load(in);
        }
        assertFalse(saved.containsKey("java.home"));
        assertEquals("true", saved.getProperty("file.link.enabled"));
    }
}
