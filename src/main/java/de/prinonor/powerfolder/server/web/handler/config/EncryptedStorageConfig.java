/*
 * Toggles encrypted storage from a boolean in the request body. An unchanged value returns OK
 * without writing. Enabling stores the flag, sets the encryption passphrase and reports CREATED
 * when the entry needs a restart; disabling stores the flag and always reports OK.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedStorageConfig extends PFComponent implements ConfigHandler {

    public EncryptedStorageConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        boolean enabled;

        try {
            enabled = body.getBoolean(ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving %s configuration: %s",
                    ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey(),
                    e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        // Boolean.TRUE.equals treats any stored result other than TRUE as disabled, so
        // enabled=false against an unset entry is a no-op.
        if (enabled == Boolean.TRUE.equals(ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController()))) {
            return StatusCode.OK;
        }

        ConfigurationEntry.ENCRYPTED_STORAGE.setValue(getController(), enabled);

        if (enabled){
            // Called only after the flag is stored, and never when disabling.
            EncryptedFileSystemUtils.setEncryptionPassphrase(getController());
            return ConfigurationEntry.ENCRYPTED_STORAGE.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
        }

        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }
}
