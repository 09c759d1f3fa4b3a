/*
 * Turns automatic folder replication on or off and adjusts the server connection setting to match.
 * apply stores the requested flag only when it differs from the current one. It then sets
 * SERVER_CONNECT from the client type and network ID, and returns CREATED only when SERVER_CONNECT
 * ends up with a different value than before. render adds nothing.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-Endpoint handler for updating the auto backup/replicate configuration.
 */
public class AutoReplicateConfigHandler extends PFComponent implements ConfigHandler {

    public AutoReplicateConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        boolean enabled;
        try {
            enabled = json.getBoolean(ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving auto replicate folders configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        // An unchanged flag returns OK before SERVER_CONNECT is touched.
        if (enabled ==
                ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean(
                        getController())) {
            return StatusCode.OK;
        }
        ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.setValue(getController(), enabled);

        // Read before the update below, so the return value reflects only a change of
        // SERVER_CONNECT, not of the replication flag.
        boolean oldServerConnectValue = ConfigurationEntry.SERVER_CONNECT.getValueBoolean(
                getController());
        // If this flag is enabled server client *needs* to be connected
        String networkId = ConfigurationEntry.NETWORK_ID.getValue(getController());
        if (getController().getOSClient().isPowerFolderCloud()) {
            // For example, enabled=false with a network ID of "X" gives false, while enabled=false
            // with "ANY" gives true. A null network ID counts as neither default nor "ANY".
            boolean serverConnect = enabled ||
                    ConfigurationEntry.NETWORK_ID.getDefaultValue().equals(networkId) ||
                    "ANY".equals(networkId);
            ConfigurationEntry.SERVER_CONNECT.setValue(
                    getController(), serverConnect);
            boolean allowed =
                    ConfigurationEntry.NETWORK_ID.getDefaultValue().equals(networkId) ||
                    "ANY".equals(networkId);
            // Only possible when replication is enabled and the network ID is neither the default
            // nor "ANY". The value is still stored; the conflict is only logged.
            if (serverConnect && !allowed) {
                logSevere("Unable backup/sync new folders to cloud. " +
                        "My network ID is set to: " + networkId +
                        ". Please reset/remove the network ID to be " +
                        "able to connect to the cloud");
            }
        } else {
            // On other clients, SERVER_CONNECT is set to true for both on and off.
            ConfigurationEntry.SERVER_CONNECT.setValue(getController(), true);
        }

        return oldServerConnectValue != ConfigurationEntry.SERVER_CONNECT
                .getValueBoolean(getController()) ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject json) {
        return null;
    }
}
