/*
 * Exercises a configuration entry enum against a fresh Controller's config. An unset entry has no
 * value and reads its default. setValue writes the property, and getValueInt trims it and falls
 * back to the default on an unparsable value. removeValue clears the entry, getEnum maps a key to
 * its entry, and copy transfers the value into other Properties.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationEntryTest {

    @Test
    void valuesAreReadAndWrittenThroughTheEnums() {
        Controller controller = new Controller();
        assertFalse(ConfigurationServerEntry.CLAMAV_ENABLED.hasValue(controller));
        assertEquals(3310, ConfigurationServerEntry.CLAMAV_PORT.getValueInt(controller));

        ConfigurationServerEntry.CLAMAV_PORT.setValue(controller, "garbage");
        assertEquals(3310, ConfigurationServerEntry.CLAMAV_PORT.getValueInt(controller));
        ConfigurationServerEntry.CLAMAV_PORT.setValue(controller, " 3311 ");
        assertEquals(3311, ConfigurationServerEntry.CLAMAV_PORT.getValueInt(controller));
        // The stored text is compared trimmed, so this holds whether or not setValue trims.
        assertEquals("3311", controller.getConfig().getProperty("clamav.port").trim());

        ConfigurationServerEntry.CLAMAV_ENABLED.setValue(controller, true);
        assertTrue(ConfigurationServerEntry.CLAMAV_ENABLED.getValueBoolean(controller));
        ConfigurationServerEntry.CLAMAV_ENABLED.removeValue(controller);
        assertFalse(ConfigurationServerEntry.CLAMAV_ENABLED.hasValue(controller));

        assertSame(ConfigurationServerEntry.CLAMAV_HOST, ConfigurationServerEntry.getEnum("clamav.host"));
        // A key that no entry declares maps to null.
        assertNull(ConfigurationEntry.getEnum("no.such.key"));

        Properties target = new Properties();
        ConfigurationServerEntry.CLAMAV_PORT.copy(controller, target);
        assertEquals("3311", target.getProperty("clamav.port").trim());
    }
}
