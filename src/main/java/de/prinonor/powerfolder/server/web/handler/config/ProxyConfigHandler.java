/*
 * Saves proxy settings by walking every key of the request JSON. Most keys go through
 * AbstractConfigSaver's saveByKey. The proxy password is handled apart: blank input removes it,
 * and a changed value is stored only in the form produced by LoginUtil. The overall status becomes
 * CREATED as soon as any single save returns CREATED.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyConfigHandler extends AbstractConfigSaver implements ConfigHandler {

    public ProxyConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        // Stays OK unless some entry reports CREATED; NOT_FOUND results are only logged.
        StatusCode status = StatusCode.OK;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            // Reset for each key, so an unchanged password counts as OK.
            StatusCode s = StatusCode.OK;
            try {
                String key = keys.next();
                String v = readValue(json, key);
                if (key.equalsIgnoreCase(ConfigurationEntry.HTTP_PROXY_PASSWORD.getConfigKey())) {
                    // Only save if it's been changed
                    if (StringUtils.isBlank(v)) {
                        // The value is removed and then saved as null.
                        ConfigurationEntry.HTTP_PROXY_PASSWORD.removeValue(getController());
                        s = saveEntry(ConfigurationEntry.HTTP_PROXY_PASSWORD, null);
                    } else {
                        // The plain input is compared with the stored entry value, and the new
                        // value is stored only when they differ.
                        if (!v.equals(ConfigurationEntry.HTTP_PROXY_PASSWORD.getValue(getController()))) {
                            // Obfuscate
                            String pwdObf = LoginUtil.obfuscate(Util.toCharArray(v));
                            s = saveEntry(ConfigurationEntry.HTTP_PROXY_PASSWORD, pwdObf);
                        }
                    }
                } else {
                    s = saveByKey(key, v);
                }
                if (s == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
                }
                if (s == StatusCode.CREATED) {
                    // CREATED is sticky: a later OK or NOT_FOUND does not lower it.
                    status = s;
                }
            } catch (JSONException e) {
                // A bad value only skips its own key; the loop goes on, so this method never
                // returns BAD_REQUEST.
                logWarning("Failed to parse JSON file while saving proxy configuration: " + e.getMessage());
            }
        }
        return status;
    }

    @Override
    public JSONObject render(JSONObject json) {
        return null;
    }
}
