/*
 * Settings that name this server in the network: network id and node name (network.id, nick),
 * which take effect after a restart (CREATED), plus the keys of the names/URLs and SMB sections.
 * Names must not be blank or contain control characters. A changed web base URL is put into the
 * server's own record at once.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkIdentityHandler extends AbstractConfigSaver implements ConfigHandler {

    /**
     * Matches any ASCII control character, tab and newline included, anywhere in a name.
     */
    private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");

    public NetworkIdentityHandler(Controller controller) {
        super(controller);
    }

    /**
     * Walks the keys of the page's JSON: network id and nick are checked and saved here, every
     * other key goes to saveByKey while a change of the web base URL is noted.
     */
    @Override
    public StatusCode apply(JSONObject json) {
        StatusCode status = StatusCode.OK;
        boolean webUrlChanged = false;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            StatusCode s;
            try {
                String value = readValue(json, key);
                if (ConfigurationEntry.NETWORK_ID.getConfigKey().equals(key)
                    || ConfigurationEntry.NICK.getConfigKey().equals(key))
                {
                    // A blank name or one with control characters refuses the whole request at
                    // once; keys handled earlier stay saved.
                    if (StringUtils.isBlank(value) || CONTROL.matcher(value).find()) {
                        logWarning("Refused " + key + ": blank or with control characters");
                        return StatusCode.BAD_REQUEST;
                    }
                    ConfigurationEntry entry = ConfigurationEntry.getEnum(key);
                    // Compared before saving, so writing the same value again answers OK rather
                    // than CREATED.
                    boolean changed = !value.equals(entry.getValue(getController()));
                    s = saveEntry(entry, value);
                    if (s == StatusCode.OK && changed) {
                        s = StatusCode.CREATED;
                    }
                } else {
                    // Becomes true once any key is the web base URL with a value other than the
                    // stored one; && binds before |=, so other keys leave the flag as it was.
                    webUrlChanged |= ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                        .equals(key) && !value.equals(
                            ConfigurationServerEntry.WEB_BASE_URL.getValue(getController()));
                    s = saveByKey(key, value);
                }
            } catch (JSONException e) {
                logWarning("Network setting " + key + " not readable: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
            // CREATED stays the overall answer once any key returns it; NOT_FOUND is passed over
            // and any other status ends the loop.
            if (s == StatusCode.CREATED) {
                status = s;
            } else if (s != StatusCode.OK && s != StatusCode.NOT_FOUND) {
                return s;
            }
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        // The server record is reloaded only after every key succeeded and the URL changed, and
        // only when the plugin instance exists.
        if (webUrlChanged && plugin != null) {
            plugin.reloadServerInfo();
        }
        return status;
    }

    @Override
    public JSONObject render(JSONObject json) {
        // Blank values are rendered as empty strings, so the page always receives both keys.
        json.put(ConfigurationEntry.NETWORK_ID.getConfigKey(),
            StringUtils.isNotBlank(ConfigurationEntry.NETWORK_ID.getValue(getController()))
                ? ConfigurationEntry.NETWORK_ID.getValue(getController()) : "");
        json.put(ConfigurationEntry.NICK.getConfigKey(),
            StringUtils.isNotBlank(ConfigurationEntry.NICK.getValue(getController()))
                ? ConfigurationEntry.NICK.getValue(getController()) : "");
        return json;
    }
}
