/*
 * Exposes the deleted-files directory setting as a single boolean. apply maps true to the value
 * BACKUP_REMOVE and false to an empty string, and render maps the stored value back. A body
 * without a boolean under the key gets BAD_REQUEST, and nothing is written.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletedDirConfig extends PFComponent implements ConfigHandler {

    public DeletedDirConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        boolean enabled;
        try {
            enabled = body.getBoolean(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        // Written on every valid request, even when the value has not changed, and the request
        // always answers OK.
        ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.setValue(getController(),
                enabled ? "BACKUP_REMOVE" : "");
        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject body) {
        try {
            // Renders true only for an exact, case-sensitive BACKUP_REMOVE; any other stored
            // value, including a custom one, shows as false.
            body.put(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey(),
                    "BACKUP_REMOVE".equals(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController())));
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
        }
        // The given body is filled in place and returned; if a JSON error occurs, it comes back
        // without this key.
        return body;
    }
}
