/*
 * Saves and reports the web "open files" settings. These are one URL per InlineViewProvider,
 * stored under the provider's name, plus the ONLYOFFICE JWT secret. apply walks the request keys,
 * writes only the values that changed, and then rebuilds the files actions map of the server
 * plugin's discovery info, so the new URLs take effect. render writes every provider's URL and the
 * JWT secret back into the given JSON.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-Endpoint handler for updating the open files configuration.
 */
public class OpenFilesConfigHandler extends PFComponent implements ConfigHandler {

    public OpenFilesConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String v = AbstractConfigSaver.readValue(json, key);
                // The JWT key is matched exactly, while provider keys are matched against the enum
                // constant names.
                if (key.equals(ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey())) {
                    // Whether a secret was set, and its old value, are read before any write so
                    // the log line can tell configured, updated and removed apart.
                    boolean secretConfigured =
                            ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.hasNonBlankValue(getController());
                    String oldValue =
                            ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
                    // A blank value removes the secret; the removal is logged only if a secret was
                    // set before.
                    if (StringUtils.isBlank(v)) {
                        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.removeValue(getController());
                        if (secretConfigured) {
                            logInfo("ONLYOFFICE JWT secret removed - JWT signing disabled");
                        }
                    } else {
                        // The secret is always rewritten, but "updated" is logged only when its
                        // text changed.
                        ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.setValue(getController(), v);
                        if (!secretConfigured) {
                            logInfo("ONLYOFFICE JWT secret configured - JWT signing enabled");
                        } else if (!v.equals(oldValue)) {
                            logInfo("ONLYOFFICE JWT secret updated");
                        }
                    }
                } else {
                    // Keys that match neither the JWT entry nor a provider name are silently
                    // ignored.
                    for (InlineViewProvider provider : InlineViewProvider.values()) {
                        if (key.equals(provider.name())) {
                            for (InlineViewProvider.ConfigEntryType entry: provider.getConfigEntries()) {
                                // Only the URL entry of a provider is set from the request.
                                if (entry.name().equals(InlineViewProvider.ConfigEntryType.URL.name())) {
                                    // The URL is written only when it differs from the stored one.
                                    if (!provider.getConfigValue(getController(), entry).equals(v)) {
                                        provider.setConfigValue(getController(), entry, v);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving open files in web URLs configuration: " + e.getMessage());
                // Stops at the first unreadable value. Earlier keys stay saved, but the files
                // actions map is not rebuilt.
                return StatusCode.BAD_REQUEST;
            }
        }

        // Refresh the files actions map
        PowerFolderServerPlugin.getInstance(getController()).getDiscoveryInfo().initFilesActionsMap();

        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject json) {
        try {
            // The config map is fetched again for each lookup.
            for (String providerKey: InlineViewProvider.getConfigMap(getController()).keySet()) {
                for (String key: InlineViewProvider.getConfigMap(getController()).get(providerKey).keySet()) {
                    if (key.equalsIgnoreCase(InlineViewProvider.ConfigEntryType.URL.name())) {
                        json.put(providerKey, InlineViewProvider.getConfigMap(getController()).get(providerKey).get(key));
                    }
                }
            }
            String jwt = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
            // An unset secret is written as an empty string, so the key is always present in the
            // response.
            json.put(ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey(), jwt != null ? jwt : "");
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching open_files_in_web_urls. Reason: " + e.getMessage());
        }
        return json;
    }
}
