/*
 * Saves each key of the SAML settings body through the shared saver, and handles the metadata URL
 * key specially so that identity provider metadata is refreshed at once. A parse error stops the
 * loop with BAD_REQUEST, and keys handled before it stay saved. Otherwise the result is CREATED if
 * any saved entry needs a restart, and OK if none does.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that is responsible for
 * 1) updating the SAML settings.
 * 2) making the update active immediately.
 *
 */
public class ShibbolethConfig extends AbstractConfigSaver implements ConfigHandler {

    public ShibbolethConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        StatusCode statusCode;
        StatusCode highestCode = StatusCode.OK;
        Iterator<String> iterator = body.keys();
        while (iterator.hasNext()) {
            statusCode = StatusCode.OK;
            try {
                String key = iterator.next();
                String value = readValue(body, key);
                // The key match ignores case, while saveByKey still receives the key exactly as
                // sent.
                if (key.equalsIgnoreCase(ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey())) {
                    String curValue = ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getValue(getController());
                    // Metadata is refreshed only when the URL text differs from the stored one; a
                    // null stored URL counts as different.
                    if (curValue == null || !curValue.equals(value)) {
                        if (StringUtils.isBlank(value)) {
                            // A blank URL clears the metadata synchronously, on the request
                            // thread.
                            IDPAPIServlet.idpd.clearMetadata();
                        } else {
                            // A non-blank URL is loaded on the IO provider, so the request does
                            // not wait for loading, and the save below can run before loading
                            // completes.
                            getController().getIOProvider().startIO(() -> IDPAPIServlet.idpd.loadMetadata(value));
                        }
                    }
                    statusCode = saveByKey(key, value);
                } else {
                    statusCode = saveByKey(key, value);
                }
                if (statusCode == StatusCode.NOT_FOUND)
                    logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
                // Only CREATED raises the result: NOT_FOUND is logged, FORBIDDEN is dropped, and
                // in both cases the request can still report OK.
                if (statusCode == StatusCode.CREATED)
                    highestCode = statusCode;
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving shibboleth configuration: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        return highestCode;
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }

}
