/*
 * Saves the license service credentials from a request and brings the license key factory and the
 * server client in line with them. apply compares the incoming username and password with the
 * stored ones and chooses one of four outcomes: unchanged, nothing to clear, clear the
 * credentials, or store new ones. Storing installs or updates a LicenseService as the default
 * LicenseKeyFactory. It then starts a license refresh and, on a PowerFolder Cloud client, a login,
 * both on the IO provider so the request does not wait for them.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.pro.loader.DefaultLicenseKeyFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-Endpoint handler for updating license configuration.
 */
public class LicenseConfigHandler extends PFComponent implements ConfigHandler {

    public LicenseConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        String username;
        String password;
        try {
            username = json.getString(ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey());
            // The password is read under the key of the stored password entry.
            password = json.getString(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving license configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        String currentUsername = ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getValue(getController());
        String currentPassword = ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getValue(getController());
        // Identical credentials, compared ignoring case, need no change.
        if (currentUsername != null && currentPassword != null &&
                currentUsername.equalsIgnoreCase(username) &&
                currentPassword.equalsIgnoreCase(password)) {
            return StatusCode.OK;
        } else if (currentUsername == null && currentPassword == null &&
                StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
            return StatusCode.OK;
        } else if (currentUsername != null && currentPassword != null &&
                StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
            ConfigurationProEntry.LICENSE_SERVICE_USERNAME.removeValue(getController());
            ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.removeValue(getController());
            if (Feature.INTERNAL_USE.isDisabled()) {
                // Outside internal use, a DefaultLicenseKeyFactory is registered as the key
                // factory once the credentials are gone.
                LicenseKeyFactory.setDefault(new DefaultLicenseKeyFactory());
            }
            try {
                // Logging out is attempted only to end a session under the removed account, and
                // any failure is ignored.
                getController().getOSClient().logout();
            } catch (Exception e) {
                // ignore.
            }
            return ConfigurationProEntry.LICENSE_SERVICE_USERNAME.isRestartRequired() ||
                    ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.isRestartRequired()
                    ? StatusCode.CREATED : StatusCode.OK;
        } else {
            // The username is stored as given, while the password entry receives the value
            // produced by LoginUtil from the password characters.
            ConfigurationProEntry.LICENSE_SERVICE_USERNAME.setValue(getController(), username);
            // The page shows the stored (obfuscated) password; getting it back means unchanged.
            char[] plainPassword = password.equals(currentPassword)
                    ? LoginUtil.deobfuscate(currentPassword) : Util.toCharArray(password);
            // Obfuscate
            ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.setValue(getController(),
                    LoginUtil.obfuscate(plainPassword));

            LicenseKeyFactory factory = LicenseKeyFactory.getDefault();
            // An existing LicenseService default only gets new credentials. Any other default is
            // replaced by a new LicenseServiceClient, installed through setDefault.
            if (LicenseKeyFactory.getDefault() instanceof LicenseService) {
                LicenseService licenseService = (LicenseService) factory;
                licenseService.setCredentials(username, plainPassword);
            } else {
                factory = new LicenseServiceClient(username, plainPassword);
                LicenseKeyFactory.setDefault(factory);
            }

            // The cast holds in both branches above.
            LicenseService licenseService = (LicenseService) factory;
            getController().getIOProvider().startIO(
                    licenseService::refresh);
            // The license credentials imply that the server password is remembered.
            PreferencesEntry.SERVER_REMEMBER_PASSWORD.setValue(getController(), true);

            if (getController().getOSClient().isPowerFolderCloud()) {
                getController().getIOProvider().startIO(() -> {
                    try {
                        // A failed login is only logged; the credentials stay saved and the status
                        // below is unaffected.
                        getController().getOSClient().login(username, plainPassword);
                    } catch (Exception e) {
                        logWarning("Problem logging in at " +
                                getController().getOSClient().getServerString() + ". " + e);
                    }
                });
            }
        }

        // CREATED when any entry written in this request requires a restart.
        return ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.isRestartRequired() ||
                ConfigurationProEntry.LICENSE_SERVICE_USERNAME.isRestartRequired() ||
                PreferencesEntry.SERVER_REMEMBER_PASSWORD.isRestartRequired()
                ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject json) {
        return null;
    }
}
