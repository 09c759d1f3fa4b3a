/*
 * Switches the ACL import flag from a boolean in the request and, when the flag is turned on,
 * starts an LDAP account sync in the background. A missing or non-boolean value gives BAD_REQUEST,
 * and an unchanged value returns OK with no side effects. Otherwise the flag is stored, and the
 * status reflects whether the entry needs a restart.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.account.auth.LdapAccountSync;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AclImportConfig extends AbstractConfigSaver implements ConfigHandler {

    public AclImportConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        boolean enabled;
        try {
            enabled = body.getBoolean(ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving ACL configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        boolean curValueB = ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController());
        // This early return means enabling an import that is already enabled starts no new sync.
        if (curValueB == enabled) {
            return StatusCode.OK;
        }

        ConfigurationServerEntry.ACL_IMPORT_ENABLED.setValue(getController(), enabled);
        
        // Given the early return, this holds exactly when the flag went from false to true;
        // turning it off starts nothing, and nothing here stops a sync that is already running.
        if (enabled && !curValueB) {
            // run ACL import in background
            startAclImport();
        }
        
        return ConfigurationServerEntry.ACL_IMPORT_ENABLED.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }
    
    private void startAclImport() {
        // The task runs on the IO provider, so apply returns before any sync finishes; federation
        // support is checked when the task runs, not when the request arrives.
        getController().getIOProvider().startIO(() -> {
            if (!FederationSupport.isLdapEnabled(getController())) {
                return;
            }

            PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
            List<LDAPConfiguration> configurations = plugin.getLdapConfigurations();
            // Each LDAP configuration is synchronised in turn on the same background task; with
            // none configured, the task does nothing.
            for (LDAPConfiguration config : configurations) {
                new LdapAccountSync(getController(), config).run();
            }
        });
    }
}
