/*
 * Starts a Controller with only the licence plugin, once with no key and once with a key that is
 * not a licence key, and checks the unlicensed state it reaches. The config is written as a
 * properties file, the program is started from it, and LicenseLimits is looked up from that
 * running controller. Each run checks that the plugin is enabled, keeps the key text as given, has
 * no licence and counts as a trial.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LicensePlugin;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence plugin at start: no key, or a key that does not check out, means no licence. */
class LicenseLimitsTest {

    @TempDir
    Path dir;

    @Test
    void withoutKeyNoLicense() throws Exception {
        // An empty config has no license.key, so the key comparison in assertUnlicensed compares
        // null with null.
        assertUnlicensed(new Properties());
    }

    @Test
    void withMalformedKeyNoLicense() throws Exception {
        Properties config = new Properties();
        // The text starts with 4 like a version 4 key text, but the rest holds characters outside
        // the standard Base64 alphabet.
        config.setProperty("license.key", "4-not-a-license-key-at-all-*");
        config.setProperty("license.email", "admin@example.org");
        assertUnlicensed(config);
    }

    private void assertUnlicensed(Properties config) throws Exception {
        // The licence plugin alone, without the server plugin.
        config.setProperty("plugins", "de.prinonor.powerfolder.LicensePlugin");
        config.setProperty("net.port", "0");
        // The config is written as lic.config, while the controller below is started with the path
        // without the extension.
        try (OutputStream out = Files.newOutputStream(dir.resolve("lic.config"))) {
            config.store(out, null);
        }
        Controller controller = new Controller();
        controller.startConfig(dir.resolve("lic").toString());
        try {
            LicenseLimits limits = LicenseLimits.getInstance(controller);
            assertNotNull(limits);
            assertTrue(controller.getPluginManager().isEnabled(limits));
            // The key text is kept exactly as configured even though no licence comes from it; the
            // null check lets the no-key case compare too.
            assertEquals(config.getProperty("license.key"),
                limits.getLicenseKey() != null ? limits.getLicenseKey().getKey() : null);
            assertNull(limits.getLicense());
            assertFalse(limits.isValid());
            // The static account limit reads 0 after an unlicensed start.
            assertEquals(0, LicenseLimits.MAX_ACCOUNTS);
            assertTrue(LicensePlugin.isTrial(controller));
        } finally {
            // Shutdown sits in finally so a failed assertion still stops the controller before the
            // next test.
            controller.shutdown();
        }
    }
}
