/*
 * The viewer chosen for each kind of document opened in the web (document type to inline view
 * provider), kept in the config under open.files.in.web.configurations as a JSON object, e.g.
 * {"TEXT":"ONLYOFFICE"}. Names that no longer match a type or provider are skipped when read.
 * Changes are kept in memory until save writes them to the config.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.web.handler.AdminSettings;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFileStore extends PFComponent {

    private final Map<DocumentType, InlineViewProvider> providers =
        new EnumMap<>(DocumentType.class);

    /** Reads the choices from the config. */
    public OpenFileStore(Controller controller) {
        super(controller);
        String stored = controller.getConfig().getProperty(AdminSettings.OPEN_FILES_CONFIG_KEY);
        if (StringUtils.isBlank(stored)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            for (String key : json.keySet()) {
                try {
                    providers.put(DocumentType.valueOf(key),
                        InlineViewProvider.valueOf(json.getString(key)));
                } catch (IllegalArgumentException | JSONException e) {
                    logFine("Skipped unknown viewer choice " + key + " in "
                        + AdminSettings.OPEN_FILES_CONFIG_KEY);
                }
            }
        } catch (JSONException e) {
            logWarning("Unreadable " + AdminSettings.OPEN_FILES_CONFIG_KEY + ": " + e.getMessage());
        }
    }

    /** @return the chosen viewer per document type (unmodifiable). */
    public Map<DocumentType, InlineViewProvider> getProviders() {
        return Collections.unmodifiableMap(providers);
    }

    public void setProvider(DocumentType type, InlineViewProvider provider) {
        Reject.ifNull(type, "Document type");
        Reject.ifNull(provider, "Provider");
        providers.put(type, provider);
    }

    /** Writes the choices to the config and saves it. */
    public void save() {
        JSONObject json = new JSONObject();
        for (Map.Entry<DocumentType, InlineViewProvider> entry : providers.entrySet()) {
            json.put(entry.getKey().name(), entry.getValue().name());
        }
        getController().getConfig().setProperty(AdminSettings.OPEN_FILES_CONFIG_KEY,
            json.toString());
        getController().saveConfig();
    }
}
