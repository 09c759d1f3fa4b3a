/*
 * Applies the transfer monitor settings, which choose whether transfers are recorded to SQL or to
 * CSV, and keeps the transfer monitor plugin in step with them. apply reads both flags and returns
 * at once when neither differs from the stored values. A single enabled target is written to both
 * entries, and the plugin is made enabled and restarted. Any other combination writes false to
 * both entries and disables the plugin if one was found. The plugin is looked up in the
 * controller's plugin manager by class.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.TransferMonitorPlugin;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-Endpoint handler for updating the plugin configuration.
 */
public class MonitorPluginConfigHandler extends PFComponent implements ConfigHandler {

    public MonitorPluginConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        boolean monitorSql;
        boolean monitorCsv;
        try {
            monitorSql = json.getBoolean(ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getConfigKey());
            // Both booleans are required; if either is missing or not a boolean, the request fails
            // with BAD_REQUEST.
            monitorCsv = json.getBoolean(ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving plugin configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        boolean currentMonitorSql = ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValueBoolean(getController());
        boolean currentMonitorCsv = ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValueBoolean(getController());
        if ((monitorSql == currentMonitorSql) && (monitorCsv == currentMonitorCsv)) {
            return StatusCode.OK;
        }

        // May be null, in which case a new plugin is created or, when disabling, nothing is done.
        Plugin plugin = getController().getPluginManager().findPluginByClass(TransferMonitorPlugin.class);

        // Exactly one target may be active. The two single-target branches differ only in which
        // flag they write as true.
        if (monitorSql && !monitorCsv) {
            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.TRUE.toString());
            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.FALSE.toString());

            // make sure the plugin is enabled and restarted.
            if (plugin == null || !getController().getPluginManager().isEnabled(plugin)) {
                // When no plugin was found, or the one found is disabled, a new
                // TransferMonitorPlugin is created and enabled in its place.
                plugin = new TransferMonitorPlugin(getController());
                getController().getPluginManager().setEnabled(plugin, true);
            }
            // Stop and start run even for a plugin that was just enabled, so the running instance
            // starts again after the new flags are written.
            plugin.stop();
            plugin.start();
        } else if (!monitorSql && monitorCsv) {
            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.FALSE.toString());
            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.TRUE.toString());

            // make sure the plugin is enabled and restarted.
            if (plugin == null || !getController().getPluginManager().isEnabled(plugin)) {
                plugin = new TransferMonitorPlugin(getController());
                getController().getPluginManager().setEnabled(plugin, true);
            }
            plugin.stop();
            plugin.start();
        } else {
            // disable both
            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.FALSE.toString());
            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.FALSE.toString());

            // disable the plugin.
            if (plugin != null) {
                getController().getPluginManager().setEnabled(plugin, false);
            }
        }
        // CREATED when either monitor entry needs a restart to take effect.
        return ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.isRestartRequired() ||
                ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.isRestartRequired()
                ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject json) {
        return null;
    }
}
