/*
 * Edits the ordered list of authentication backends as two arrays: the active one, in the order
 * used, and the inactive one. apply joins the active array into one comma-separated value and
 * stores it when it differs. render splits the stored value, turns names into backend keys and
 * lists every backend that no entry matches as inactive. Only the active array is read on apply.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Arrays;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that updates config file with auth backend order.
 *
 */
public class AuthenticatorChainConfig extends AbstractConfigSaver implements ConfigHandler {

    /**
     * JSON field names shared by apply and render; they are not configuration keys.
     */
    private static final String ACTIVE_CHAIN_KEY = "authentication.chain.active";
    private static final String INACTIVE_CHAIN_KEY = "authentication.chain.inactive";

    public AuthenticatorChainConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        try {
            // A missing or non-array value raises JSONException and yields BAD_REQUEST before
            // anything is stored.
            JSONArray jsonArray = body.getJSONArray(ACTIVE_CHAIN_KEY);

            String authChain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController());
            // Entries are joined in array order, so ["ldap","database"] becomes ldap,database, and
            // reordering alone counts as a change.
            StringJoiner sj = new StringJoiner(",");
            for (int j = 0; j < jsonArray.length(); j++) {
                String key = jsonArray.getString(j);
                if (jsonArray.length() == 0 && !StringUtils.isBlank(authChain)) {
                    ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(getController(), "");
                    return StatusCode.CREATED;
                }
                sj.add(key);
            }
            
            // The comparison ignores case, and a blank stored chain always counts as changed, so
            // even an empty array is written when nothing was stored.
            boolean unchanged = StringUtils.isNotBlank(authChain) && authChain.equalsIgnoreCase(sj.toString());
            if (!unchanged) {
                ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(getController(), sj.toString());
                // Every stored change reports CREATED; the entry's restart flag is not consulted
                // here.
                return StatusCode.CREATED;
            }
        } catch (JSONException e) {
            logWarning("Failed to save authentication_order " +
                    "Reason: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject body) {
        String[] currentChain = new String[0];
        if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.hasNonBlankValue(getController())) {
            String keys = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController());
            // Stored entries are split on commas without trimming, so spaces around names stay
            // part of each entry.
            currentChain = keys.split(",");
        }
        for (int i = 0; i < currentChain.length; i++) {
            // migrate name to key
            AuthBackendSelector.AuthBackend backend = AuthBackendSelector.AuthBackend.fromName(currentChain[i]);
            if (backend != null) {
                currentChain[i] = backend.getKey();
            }
        }
        AuthBackendSelector.AuthBackend[] backends = AuthBackendSelector.AuthBackend.values();
        // One slot per backend, trimmed to those that are not active; with five backends and two
        // matching active entries, three slots are filled, in enum order.
        String[] inactiveChain = new String[backends.length];
        int i = 0;
        for (AuthBackendSelector.AuthBackend backend : backends) {
            boolean found = false;
            for (String curAuth : currentChain) {
                if (backend.matches(curAuth)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                inactiveChain[i] = backend.getKey();
                i++;
            }
        }
        try {
            // The caller's body is changed in place and returned with both arrays added.
            body.put(ACTIVE_CHAIN_KEY, currentChain);
            body.put(INACTIVE_CHAIN_KEY, Arrays.copyOf(inactiveChain, i));
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching " +
                    ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getConfigKey() + ". " +
                    "Reason: " + e.getMessage());
        }
        return body;
    }
}
