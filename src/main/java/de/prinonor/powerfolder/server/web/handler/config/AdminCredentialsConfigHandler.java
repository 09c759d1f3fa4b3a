/*
 * Guards the admin username and new-password fields of the web config form, with no controller or
 * stored state. apply compares the submitted fields against the current session account, returns
 * OK when nothing would change, and otherwise records the refusal through ConfigAuditor. render
 * hands the JSON back untouched.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.auth.ConfigAuditor;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import org.json.JSONObject;

/**
 * Handler for the {@code webinterface.username} / {@code webinterface.new.password}
 * fields. A request that would change the username of the session account or
 * set a new password is refused with {@link StatusCode#FORBIDDEN}; the admin
 * changes username and password in the profile only.
 */
public class AdminCredentialsConfigHandler implements ConfigHandler {

    static final String USERNAME_KEY = "webinterface.username";
    static final String NEW_PASSWORD_KEY = "webinterface.new.password";
    private static final String ADMIN_CREDENTIALS_KEY = "admin preferences credentials";

    @Override
    public StatusCode apply(JSONObject json) {
        Account sessionAccount = WebAuth.getSessionAccount();
        // Missing fields read as empty strings, so a request without either key counts as no
        // change.
        String username = json.optString(USERNAME_KEY, "");
        String newPassword = json.optString(NEW_PASSWORD_KEY, "");

        // Without a session account, any non-empty username counts as a change.
        boolean usernameUnchangedOrEmpty = username.isEmpty()
            || (sessionAccount != null && sessionAccount.getUsername().equals(username));
        boolean passwordOmitted = newPassword.isEmpty();

        if (usernameUnchangedOrEmpty && passwordOmitted) {
            // Nothing is being asked to change.
            return StatusCode.OK;
        }
        // The audit names the password key whenever a password was sent. For example, an unchanged
        // username with a new password logs NEW_PASSWORD_KEY, while a different username without a
        // password logs USERNAME_KEY.
        ConfigAuditor.logRefusedChange(
            passwordOmitted ? USERNAME_KEY : NEW_PASSWORD_KEY,
            ADMIN_CREDENTIALS_KEY,
            "the admin changes username and password in the profile only");
        return StatusCode.FORBIDDEN;
    }

    @Override
    public JSONObject render(JSONObject json) {
        // Adds no fields, so these fields are never pre-filled.
        return json;
    }
}
