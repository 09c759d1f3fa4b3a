/*
 * Switches the conflict notifier plugin on or off from the web configuration. apply reads a
 * boolean under CONFLICT_NOTIFIER_KEY and compares it with the plugin's current state in the
 * PluginManager. It changes that state only when the two differ. render reports the same state
 * back under the same key.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DefaultConflictNotifierPlugin;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.pro.conflict.ConflictNotifierPlugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the enabling/disabling of the {@link ConflictNotifierPlugin}.
 */
public class ConflictNotifierSettingsHandler extends PFComponent implements ConfigHandler {

    public static final String CONFLICT_NOTIFIER_KEY =
            "plugin.pro.conflict_notifier.enabled";

    public ConflictNotifierSettingsHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject params) {

        boolean enable;
        try {
            // A missing key or a value that is not a boolean raises JSONException and gives
            // BAD_REQUEST before any plugin state is touched.
            enable = params.getBoolean(CONFLICT_NOTIFIER_KEY);
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving " +
                    "conflict notifier configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        PluginManager mgr = getController().getPluginManager();
        Plugin plugin = mgr.findPluginByClass(ConflictNotifierPlugin.class);
        // A plugin that is not registered counts as disabled.
        boolean enabled = plugin != null && mgr.isEnabled(plugin);

        // Returning early when nothing changes means the disable branch is only reached with a
        // non-null plugin, since disabled covers the missing case.
        if (enable == enabled) {
            return StatusCode.OK;
        }

        if (enable) {
            if (plugin == null) {
                // When no notifier plugin exists yet, a DefaultConflictNotifierPlugin is created
                // so there is something to enable.
                plugin = new DefaultConflictNotifierPlugin(getController());
            }
            mgr.setEnabled(plugin, true);
        } else {
            mgr.setEnabled(plugin, false);
            // Disabling also turns CONFLICT_DETECTION off; enabling does not turn it back on.
            ConfigurationEntry.CONFLICT_DETECTION.setValue(getController(),
                    false);
        }
        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject params) {
        PluginManager mgr = getController().getPluginManager();
        Plugin plugin = mgr.findPluginByClass(ConflictNotifierPlugin.class);
        try {
            params.put(CONFLICT_NOTIFIER_KEY, plugin != null &&
                    mgr.isEnabled(plugin));
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
        }
        return params;
    }
}
