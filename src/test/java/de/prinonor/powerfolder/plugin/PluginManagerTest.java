/*
 * Checks how PluginManager builds plugins from the class names in the PLUGINS setting on a
 * controller that is not started. An unknown name is skipped but stays in the setting. A wrapper
 * is resolved to the plugin it wraps, and enabling or disabling that plugin starts or stops it and
 * rewrites the setting. Shutting the manager down stops the plugin that is still enabled.
 */
package de.prinonor.powerfolder.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import org.junit.jupiter.api.Test;

class PluginManagerTest {

    /** A plugin as the PLUGINS setting names them: a public (Controller) constructor. */
    public static class Recorder extends AbstractPFPlugin {
        /**
         * Counts the calls to start and stop, so the test can check how often the manager started
         * and stopped the plugin.
         */
        int starts;
        int stops;

        public Recorder(Controller controller) {
            super(controller);
        }

        public String getName() {
            return "Recorder";
        }

        public String getDescription() {
            return "counts starts and stops";
        }

        public void start() {
            starts++;
        }

        public void stop() {
            stops++;
        }
    }

    /** A wrapper, as the program's plugin classes wrap their real plugin. */
    public static class RecorderWrapper extends PluginWrapper {
        public RecorderWrapper(Controller controller) {
            super(new Recorder(controller));
        }
    }

    @Test
    void buildsNamedPluginsSkipsUnknownAndSwitchesThem() {
        Controller controller = new Controller();
        // The unknown name comes first, so the test also sees that the wrapper after it is still
        // built.
        ConfigurationEntry.PLUGINS.setValue(controller,
            "no.such.Plugin," + RecorderWrapper.class.getName());
        PluginManager manager = new PluginManager(controller);
        manager.start();

        // Searching by the wrapped plugin's class finds it, and the manager has started it once.
        Recorder recorder = (Recorder) manager.findPluginByClass(Recorder.class);
        assertEquals(1, recorder.starts);
        assertTrue(manager.isEnabled(recorder));
        assertNull(manager.findPluginByClass(String.class));

        manager.setEnabled(recorder, false);
        assertFalse(manager.isEnabled(recorder));
        assertEquals(1, recorder.stops);
        // Disabling removes only the wrapper's name from the setting, while the unknown name stays
        // there.
        assertEquals("no.such.Plugin", ConfigurationEntry.PLUGINS.getValue(controller));

        manager.setEnabled(recorder, true);
        assertEquals(2, recorder.starts);
        // Enabling again starts the plugin a second time and adds the wrapper's name back after
        // the unknown one.
        assertEquals("no.such.Plugin," + RecorderWrapper.class.getName(),
            ConfigurationEntry.PLUGINS.getValue(controller));

        manager.shutdown();
        // Shutting down stops the plugin, which is enabled again, so the stop count reaches 2.
        assertEquals(2, recorder.stops);
    }
}
