/*
 * Applies the LDAP settings page. One multi-factor flag is saved as an ordinary config key, and
 * every other key must hold a JSON object that describes one LDAP server. Those objects are
 * collected and passed in one call to the server plugin's loadLdapConfigurations, and render reads
 * them back from the same plugin. The status returned by apply comes only from saving the flag.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdapConfig extends PFComponent implements ConfigHandler {

    public LdapConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        StatusCode statusCode = StatusCode.OK;
        String mfaLdapRequired = ConfigurationServerEntry.MFA_LDAP_REQUIRED.getConfigKey();
        if (body.has(mfaLdapRequired)) {
            // The flag value is turned into trimmed text whatever its JSON type; when the key is
            // absent, the status stays OK.
            statusCode = new BaseConfigHandler(getController()).saveByKey(mfaLdapRequired, String.valueOf(body.opt(mfaLdapRequired)).trim());
        }

        JSONArray array = new JSONArray();
        Iterator<String> iterator = body.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                // Skipped because it was already saved above and holds no server object.
                if (mfaLdapRequired.equals(key)) {
                    continue;
                }
                // Any other key whose value is not a JSON object makes the whole request
                // BAD_REQUEST before the plugin is touched, though the flag may already be saved.
                JSONObject obj = body.getJSONObject(key);
                array.put(obj);

            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving storage configuration: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }

        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        // The objects are passed in the order keys() yields them, not sorted by any index they
        // carry.
        plugin.loadLdapConfigurations(array);

        return statusCode;
    }

    @Override
    public JSONObject render(JSONObject body) {
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        List<LDAPConfiguration> configurations = plugin.getLdapConfigurations();
        try {
            for (LDAPConfiguration config : configurations) {
                JSONObject configObject = config.toJSONObject();
                // Each server appears under ldap-<index>, for example ldap-1 and ldap-2 when there
                // are two servers.
                body.put("ldap-" + config.getIndex(), configObject);
            }
            // An extra blank entry, built from null properties with an index one past the count (3
            // when two servers exist), is added as ldap-dummy.
            LDAPConfiguration dummyConfig = new LDAPConfiguration(configurations.size() + 1, (Properties) null);
            JSONObject configObject = dummyConfig.toJSONObject();
            body.put("ldap-dummy", configObject);
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching ldap configuration. Reason: " + e.getMessage());
        }
        return body;
    }
}
