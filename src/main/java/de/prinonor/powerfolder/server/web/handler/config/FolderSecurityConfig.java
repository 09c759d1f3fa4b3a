/*
 * Saves every key of a request body as a folder permission setting, normalising each value before
 * handing it to the shared key-based saver. Keys whose values fail to parse, and keys that are
 * unknown, are logged and skipped, so one bad entry never stops the rest.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderSecurityConfig extends AbstractConfigSaver implements ConfigHandler {

    public FolderSecurityConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        StatusCode highestCode = StatusCode.OK;
        Iterator<String> iterator = body.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                // Booleans and numbers are also turned into text here, so every value reaches the
                // normalisation below as a string.
                String value = readValue(body, key);
                // strip the "permission_" prefix and store the value in upper case
                value = value.replace("permission_","").toUpperCase();
                // Example: permission_read arrives here as READ. The marker is removed wherever it
                // occurs in the value, not only at the start.
                StatusCode entryStatus = saveByKey(key, value);
                if (entryStatus == StatusCode.NOT_FOUND)
                    logWarning("Failed to save config entry " + key + ". " +
                            "Reason: Config key not found.");
                // CREATED marks an entry that needs a restart, and once seen it is kept as the
                // result; other codes such as FORBIDDEN are not passed back to the caller.
                if (entryStatus == StatusCode.CREATED)
                    highestCode = entryStatus;
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving folder security " +
                        "configuration: " + e.getMessage());
            }
        }
        return highestCode;
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }
}
