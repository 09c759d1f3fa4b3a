/*
 * Settings of the mail server section: host, user and the password of the SMTP login, which is
 * kept only obfuscated (mail.smtp.password.obf; the page shows that form, so getting it back
 * unchanged keeps the password), and the connection security (mail.security: TLS, SSL or none,
 * given as a name or as the choice the page shows). The mail sender reads the new settings at
 * once.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MailPasswordHandler extends AbstractConfigSaver implements ConfigHandler {

    /**
     * Key of the security choice; it is not stored itself but is turned by saveSecurity into the
     * STARTTLS and SSL flags.
     */
    static final String SECURITY_KEY = "mail.security";
    /**
     * Name of the object the page sends for a choice; its members map option names to booleans,
     * read with optBoolean.
     */
    private static final String SELECT = "select";
    static final String TLS = "TLS";
    static final String SSL = "SSL";
    /**
     * Value meaning no connection security; a choice is matched against TLS, SSL and this name
     * with case ignored.
     */
    static final String NONE = "disable";

    public MailPasswordHandler(Controller controller) {
        super(controller);
    }

    /**
     * Handles each key of the page's JSON in turn: both password keys go to savePassword, the
     * security key to saveSecurity and every other key to saveByKey.
     */
    @Override
    public StatusCode apply(JSONObject json) {
        StatusCode status = StatusCode.OK;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            StatusCode s;
            try {
                if (ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey().equals(key)
                    || ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getConfigKey().equals(key))
                {
                    s = savePassword(readValue(json, key));
                } else if (SECURITY_KEY.equals(key)) {
                    // json.get is used instead of readValue because the security value may be a
                    // select object rather than a string.
                    s = saveSecurity(json.get(key));
                } else {
                    s = saveByKey(key, readValue(json, key));
                }
            } catch (JSONException e) {
                logWarning("Mail setting " + key + " not readable: " + e.getMessage());
                // A value that cannot be read ends the whole request; keys handled before it stay
                // saved.
                return StatusCode.BAD_REQUEST;
            }
            // Once any key returns CREATED it stays the overall answer; NOT_FOUND is passed over
            // so an unknown key does not fail the rest, and any other status ends the loop at
            // once.
            if (s == StatusCode.CREATED) {
                status = s;
            } else if (s != StatusCode.OK && s != StatusCode.NOT_FOUND) {
                return s;
            }
        }
        // Reached only when no key failed, so the mail sender reads the settings after all of them
        // are saved.
        MailSender.getInstance(getController()).reloadSettings();
        return status;
    }

    private StatusCode savePassword(String value) {
        String current = ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController());
        // A blank value clears the password: the plain entry is removed and the stored form is
        // saved as null.
        if (StringUtils.isBlank(value)) {
            ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
            return saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF, null);
        }
        if (value.equals(current)) {
            // The obfuscated form the page showed came back: unchanged.
            return StatusCode.OK;
        }
        // The plain entry is dropped so that only the converted value saved next remains.
        ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
        return saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF,
            LoginUtil.obfuscate(Util.toCharArray(value)));
    }

    private StatusCode saveSecurity(Object value) {
        String choice = null;
        if (value instanceof JSONObject && ((JSONObject) value).has(SELECT)) {
            JSONObject select = ((JSONObject) value).getJSONObject(SELECT);
            // Options are checked in the order disable, SSL, TLS and the last true one wins, so
            // select {SSL: true, TLS: true} gives TLS; with none true, choice stays null and is
            // refused below.
            for (String option : new String[] { NONE, SSL, TLS }) {
                if (select.optBoolean(option)) {
                    choice = option;
                }
            }
        } else if (value != null) {
            // A plain value such as " ssl " is used trimmed; case is ignored in the checks that
            // follow.
            choice = value.toString().trim();
        }
        if (!TLS.equalsIgnoreCase(choice) && !SSL.equalsIgnoreCase(choice)
            && !NONE.equalsIgnoreCase(choice))
        {
            return StatusCode.BAD_REQUEST;
        }
        // At most one flag ends up true: TLS gives starttls true and ssl false, SSL the reverse,
        // and disable sets both to false.
        StatusCode s1 = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED,
            String.valueOf(TLS.equalsIgnoreCase(choice)));
        StatusCode s2 = saveServerEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED,
            String.valueOf(SSL.equalsIgnoreCase(choice)));
        // The first save's status is returned when it is not OK, otherwise the second save's
        // status.
        return s1 != StatusCode.OK ? s1 : s2;
    }

    @Override
    public JSONObject render(JSONObject json) {
        // The password key carries the stored converted form, never plain text, so sending it back
        // unchanged meets the equality check in savePassword and keeps the password.
        json.put(ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey(),
            StringUtils.isNotBlank(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF
                .getValue(getController()))
                ? ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController()) : "");
        return json;
    }
}
