/*
 * Reads a "hostname" value from the request JSON, reduces it to a bare lower-case host and stores
 * it in the HOSTNAME entry, skipping the write when the value is unchanged.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-Endpoint handler for updating host-name configuration.
 */
public class HostnameConfigHandler extends PFComponent implements ConfigHandler {

    public HostnameConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        String hostname;
        try {
            hostname = json.getString("hostname");
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving hostname configuration: " + e.getMessage());
            // A missing or non-string "hostname" member ends the request here and leaves the
            // configuration untouched.
            return StatusCode.BAD_REQUEST;
        }

        String h = hostname.trim().toLowerCase();
        if (h.startsWith("http://")) {
            h = h.substring(7);
        } else if (h.startsWith("https://")) {
            h = h.substring(8);
        }
        if (h.contains("/")) {
            h = h.substring(0, h.indexOf('/'));
        }
        if (h.contains(":")) {
            h = h.substring(0, h.indexOf(':'));
        }

        String currentHostName = ConfigurationEntry.HOSTNAME.getValue(getController());
        // A null stored value counts as empty, so an empty input against an unset entry returns OK
        // without writing.
        if (h.equalsIgnoreCase(currentHostName == null ? "" : currentHostName)) {
            // nothing to do.
            return StatusCode.OK;
        }

        ConfigurationEntry.HOSTNAME.setValue(getController(), h);

        // CREATED tells the caller that the new value only takes effect after a restart.
        return ConfigurationEntry.HOSTNAME.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject json) {
        return null;
    }
}
