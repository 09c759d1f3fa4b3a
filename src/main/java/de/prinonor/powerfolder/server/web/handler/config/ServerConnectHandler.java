/*
 * Settings of the connection to a central server: its web URL (server.web.url) and the password
 * of the login there (server.connect.password), kept only obfuscated. The page always shows the
 * password empty, so an empty value keeps the stored password; a new one replaces it.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectHandler extends AbstractConfigSaver implements ConfigHandler {

    public ServerConnectHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        StatusCode status = StatusCode.OK;
        try {
            String urlKey = ConfigurationEntry.SERVER_WEB_URL.getConfigKey();
            // Each of the two keys is handled only when present, so a request may change just one
            // of them.
            if (json.has(urlKey)) {
                String url = readValue(json, urlKey);
                // The prefix check ignores case and also lets https through; a blank URL skips it
                // and is saved as given.
                if (StringUtils.isNotBlank(url) && !url.toLowerCase().startsWith("http")) {
                    logWarning("Refused " + urlKey + " without http prefix: " + url);
                    return StatusCode.BAD_REQUEST;
                }
                // The URL save sets the status, and a failure here does not stop the password from
                // being handled.
                status = saveEntry(ConfigurationEntry.SERVER_WEB_URL, url);
            }
            String passwordKey = ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey();
            if (json.has(passwordKey)) {
                String password = readValue(json, passwordKey);
                // A blank password keeps the stored one, since render always shows this field
                // empty.
                if (StringUtils.isNotBlank(password)) {
                    StatusCode s = saveEntry(ConfigurationEntry.SERVER_CONNECT_PASSWORD,
                        LoginUtil.obfuscate(Util.toCharArray(password)));
                    // Only a non-OK password status replaces the URL's status, so when both fail
                    // the password's result is returned.
                    if (s != StatusCode.OK) {
                        status = s;
                    }
                }
            }
        } catch (JSONException e) {
            logWarning("Server connection setting not readable: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        return status;
    }

    @Override
    public JSONObject render(JSONObject json) {
        String url = ConfigurationEntry.SERVER_WEB_URL.getValue(getController());
        json.put(ConfigurationEntry.SERVER_WEB_URL.getConfigKey(), url != null ? url : "");
        // The password is never sent to the page, whether one is stored or not.
        json.put(ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey(), "");
        return json;
    }
}
