/*
 * Serves the server's preference settings over HTTP for administrators: it reads and writes single
 * config entries and message texts, renders and saves groups of settings, and probes outside
 * services such as SMTP, LDAP, Shibboleth, the license service, a web host and a migration source.
 * GET and POST both go through callAction, and every action X has a companion XAllowed that
 * returns hasServerAdminPermission(). Most of the work is handed to one AdminSettings instance.
 * ConfigApiGuard decides which entries may be read or written, and when the config API is disabled
 * only message texts and the customization category stay reachable. A config write takes a
 * snapshot, saves, audits the difference against the snapshot and then reloads the pieces that
 * cache settings. The federation partners are added, listed, confirmed, refreshed and removed
 * here too, through FederationManager, each answering the manager's status.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationKeys;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.util.CertificateServices;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.AuthFilter3;
import de.prinonor.powerfolder.server.web.auth.ConfigAuditor;
import de.prinonor.powerfolder.server.web.auth.ConfigApiGuard;
import de.prinonor.powerfolder.server.web.handler.AdminSettings;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences API delegate.
 *
 */
public class PreferencesAPIServlet extends AbstractAPIServlet {

    /**
     * One AdminSettings is built in the constructor and shared by every action of this servlet. It
     * renders settings, saves them, reaches the message handler and runs the connection tests, so
     * it holds no per-request state of its own here.
     */
    private AdminSettings preferencesController;

    public PreferencesAPIServlet(Controller controller) {
        super(controller);
        // The controller is passed on, so the AdminSettings reads and writes the same
        // configuration that getController() returns in the action methods.
        preferencesController = new AdminSettings(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST are routed the same way, so every action can be called with either method
        // and reads its input from request parameters.
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callAction(req, resp);
    }

    /**
     * Each ...Allowed method returns hasServerAdminPermission() for the action of the same name
     * without the Allowed suffix. All actions in this class share that single permission rule.
     */
    public boolean getConfigAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void getConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The guard runs before the blank check, so a caller the guard rejects gets the 403
        // refusal even when the parameter is missing.
        String entry = req.getParameter("entry");
        if (!ConfigApiGuard.checkConfigReadable(getController(), entry, "API getConfig")) {
            refused(req, resp);
            return;
        }
        if (StringUtils.isBlank(entry)) {
            missingParameter(req, resp, "entry");
            return;
        }
        String value;
        // Message keys are looked up through the message handler and not in the properties, so one
        // entry parameter covers both kinds of setting.
        if (ConfigApiGuard.isMessageKey(entry)) {
            value = preferencesController.getMessageHandler().getMessage(entry);
        } else {
            value = getController().getConfig().getProperty(entry);
        }
        // The known flag is computed whether or not a value is found: it feeds the 404 text and
        // the known field of the JSON reply.
        boolean isKnown = ConfigurationKeys.isKnownEntry(entry);
        // When no value is found the reply is a 404 that explains itself. For an unknown entry
        // foo.bar with no default the text is "Config entry 'foo.bar' not found. Unknown config
        // entry."; a known entry with a default instead gets " Using default value '...'."
        // appended.
        if (value == null) {
            String defaultValue = getDefaultValue(entry);
            String message = "Config entry '" + entry + "' not found.";
            if (defaultValue != null) {
                message += " Using default value '" + defaultValue + "'.";
            }
            if (!isKnown) {
                message += " Unknown config entry.";
            }
            sendMessageWithStatus(req, resp, message, StatusCode.NOT_FOUND.getCode());
            return;
        }
        // The reply is shaped as {"config":{"<entry>":"<value>"},"known":true|false}, with the
        // entry name as the inner key.
        JSONObject config = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(entry, value);
            config.put("config", jsonObject);
            config.put("known", isKnown);
        } catch (JSONException e) {
            // put on a JSONObject fails only for a null key or an invalid value, and entry and
            // value are both non-null here, so the exception is wrapped as an
            // IllegalStateException rather than reported to the client.
            throw new IllegalStateException(e);
        }

        sendJSONObject(req, resp, config);
    }

    /**
     * Looks the entry up in the three configuration enums in turn: ConfigurationEntry, then
     * ConfigurationProEntry, then ConfigurationServerEntry. The first one that knows the name
     * supplies the default, and the later lookups leave it unchanged. Returns null when none of
     * them has a default.
     */
    private String getDefaultValue(String entry) {
        String defaultValue = null;
        ConfigurationEntry configurationEntry;
        try {
            // getEnum may throw IllegalArgumentException for a name it doesn't know. The catch
            // below lets the search go on to the next enum instead of ending it.
            configurationEntry = ConfigurationEntry.getEnum(entry);
            if (defaultValue == null && configurationEntry != null) {
                defaultValue = configurationEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // don't log.
        }
        ConfigurationProEntry configurationProEntry;
        try {
            configurationProEntry = ConfigurationProEntry.getEnum(entry);
            if (defaultValue == null && configurationProEntry != null) {
                defaultValue = configurationProEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // don't log.
        }
        ConfigurationServerEntry configurationServerEntry;
        try {
            configurationServerEntry = ConfigurationServerEntry.getEnum(
                entry);
            if (defaultValue == null && configurationServerEntry != null) {
                defaultValue = configurationServerEntry.getDefaultValue();
            }
        } catch (IllegalArgumentException e) {
            // don't log.
        }
        return defaultValue;
    }

    public boolean setConfigAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Writes, deletes or resets one config entry. A missing value parameter means delete. Message
     * keys are routed to setMessage, and everything else goes through snapshot, save, audit and
     * reload. An optional restart follows the write.
     */
    public void setConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String entry = req.getParameter("entry");
        if (!ConfigApiGuard.checkConfigWritable(getController(), entry, "API setConfig")) {
            refused(req, resp);
            return;
        }
        if (StringUtils.isBlank(entry)) {
            missingParameter(req, resp, "entry");
            return;
        }
        // A key ending in "=" is rejected with 400 before anything is stored.
        if (entry.endsWith("=")) {
            sendMessageWithStatus(req, resp, "Parameter entry must not end with =", StatusCode.BAD_REQUEST);
            return;
        }
        String value = req.getParameter("value");
        // Boolean.parseBoolean is true only for "true" in any letter case, so restart=1 or
        // restart=yes does not restart. A missing parameter means no restart.
        boolean restart = Boolean.parseBoolean(req.getParameter("restart"));

        // Message keys are handled before the snapshot is taken, so message edits are neither
        // saved to the config file nor passed through ConfigAuditor here. setMessage passes "API
        // setConfig" to saveMessage instead.
        if (ConfigApiGuard.isMessageKey(entry)) {
            setMessage(req, resp, entry, value);
            return;
        }
        boolean delete = false;

        // The snapshot has to be taken before the change. auditConfigChanges compares it with the
        // state after saveConfig, and taking it later would leave nothing to compare.
        Map<String, String> snapshotBefore = ConfigAuditor.getConfigSnapshot(getController());
        if (value != null) {
            getController().getConfig().setProperty(entry, value);
        } else {
            // A request without a value parameter removes the key. This differs from sending an
            // empty value, which stores an empty string.
            getController().getConfig().remove(entry);
            delete = true;
        }
        getController().saveConfig();
        ConfigAuditor.auditConfigChanges(getController(), snapshotBefore, "API setConfig");

        // Settings that other parts of the server read once are refreshed after every write,
        // whatever entry changed: the Argon2 setting and the database-backed config DAO. The
        // default language is pushed to Translator only when that exact key was written.
        ServerSecurityManager.reloadArgon2Setting(getController());
        if (ConfigurationServerEntry.DEFAULT_LANGUAGE.getConfigKey().equals(entry)) {
            Translator.setDefaultLanguage(ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()));
        }
        PowerFolderServerPlugin instance = PowerFolderServerPlugin.getInstance(getController());
        instance.getDatabase().getMaintenanceFolderManager().updateClusterConfig();
        if (restart) {
            try {
                // Waits three seconds before the restart. The restart response then replaces the
                // "Config entry set" reply.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            restart(req, resp);
        } else {
            if (delete) {
                sendMessageWithStatus(req, resp, "Config entry removed", StatusCode.OK);
            } else {
                sendMessageWithStatus(req, resp, "Config entry set", StatusCode.OK);
            }
        }
    }

    /**
     * Saves or clears a message text through the message handler; a null value means removal. A
     * failed save becomes a 500, and otherwise the reply wording matches the one setConfig uses
     * for normal entries.
     */
    private void setMessage(HttpServletRequest req, HttpServletResponse resp, String entry, String value) throws IOException {
        boolean messageSaved = preferencesController.getMessageHandler().saveMessage(entry, value, "API setConfig");
        if (!messageSaved) {
            sendMessageWithStatus(req, resp, "Message not saved", StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        if (value == null) {
            sendMessageWithStatus(req, resp, "Config entry removed", StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, "Config entry set", StatusCode.OK);
        }
    }

    public boolean getAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Returns every setting at once. The rendered object goes through
     * ConfigApiGuard.removeSensitiveKeys before it is sent, and a null render becomes a 500.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!ConfigApiGuard.checkConfigApiEnabled(getController(), "API getAll")) {
            refused(req, resp);
            return;
        }
        JSONObject config = preferencesController.renderAllSettings();
        if (config == null) {
            sendMessageWithStatus(req, resp, "Failed to render JSONObject", 500);
            return;
        }
        sendResultSet(req, resp, ConfigApiGuard.removeSensitiveKeys(config));
    }

    /**
     * Shared 403 reply for every guard refusal. It tells the caller that the setting can only be
     * changed in the server's config file.
     */
    private void refused(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        sendMessageWithStatus(req, resp,
                "Not allowed. The configuration is changed in the config file of the server",
                StatusCode.FORBIDDEN.getCode());
    }

    public boolean getByCategoryAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Serves one category of settings. With the config API disabled only "customization" passes
     * the guard, and it is answered from renderMessages instead of renderCategory, so message
     * texts stay editable while other settings are hidden.
     */
    public void getByCategory(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String category = req.getParameter("category");

        // With the config API disabled only the customization category is served
        boolean apiDisabled = !ConfigApiGuard.isConfigApiEnabled(getController());
        // The guard check comes before the blank check. With the API disabled, a missing category
        // is refused with 403 rather than answered with 400.
        if (apiDisabled && !ConfigApiGuard.checkEquals(category, "customization", "admin preferences")) {
            refused(req, resp);
            return;
        }
        if (StringUtils.isBlank(category)) {
            sendMessageWithStatus(req, resp, "Preferences key is missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        JSONObject categorySettings;
        try {
            if (apiDisabled) {
                categorySettings = preferencesController.renderMessages();
            } else {
                categorySettings = preferencesController.renderCategory(category);
            }
            if (categorySettings == null) {
                sendMessageWithStatus(req, resp, "Failed to render JSONObject", 500);
                return;
            }
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
            sendMessageWithStatus(req, resp, "Failed to render JSONObject", 500);
            return;
        }
        sendResultSet(req, resp, categorySettings);
    }

    public boolean saveAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Saves preferences sent as JSON. When the config API is disabled only messages may be saved,
     * through saveMessages. Otherwise saveSettings receives the raw saveBy value together with the
     * JSON. After a successful save the admin session's client binding is renewed.
     */
    public void save(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // With the config API disabled only messages may be saved
        boolean apiDisabled = !ConfigApiGuard.isConfigApiEnabled(getController());
        try {
            // The JSON may come in the data parameter or as the request body. The body is read
            // only when the parameter is blank, so a non-blank data parameter wins over the body.
            String jsonData = req.getParameter("data");
            if (StringUtils.isBlank(jsonData)) {
                jsonData = ServletUtils.readBody(req);
            }
            JSONObject jsonObject;
            if (StringUtils.isBlank(jsonData)) {
                jsonObject = null;
            } else {
                // Malformed JSON throws JSONException here and ends in the 500 reply at the
                // bottom, not in the 400 for an empty body.
                jsonObject = new JSONObject(jsonData);
            }
            String saveBy = req.getParameter("saveBy");
            // saveBy is compared ignoring case, so "Category" or "CATEGORY" also count as saving
            // by category. It is used only for the guard check below.
            boolean byCategory = "category".equalsIgnoreCase(saveBy);
            if (apiDisabled) {
                // This check runs before the null-body check, so with the API disabled a missing
                // body is first judged by validateCategory and may come back as 403 rather than
                // 400.
                if (!ConfigApiGuard.validateCategory(byCategory, jsonObject, "messages", "admin preferences save")) {
                    refused(req, resp);
                    return;
                }
            }

            if (jsonObject == null) {
                sendMessageWithStatus(req, resp, "Invalid/no JSON body", 400);
                return;
            }

            StatusCode statusCode;
            if (apiDisabled) {
                statusCode = preferencesController.saveMessages(jsonObject);
            } else {
                statusCode = preferencesController.saveSettings(saveBy, jsonObject);
            }

            // Both OK and CREATED count as success. Any other status code from the save is passed
            // back to the client with a failure text.
            if (statusCode == StatusCode.OK || statusCode == StatusCode.CREATED) {
                rebindAdminSession(req);
                sendMessageWithStatus(req, resp, "Successfully saved preferences", statusCode.getCode());
            } else {
                sendMessageWithStatus(req, resp, "Failed to save preferences", statusCode.getCode());
            }
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
            sendMessageWithStatus(req, resp, "Failed to render JSONObject", 500);
        }
    }

    /**
     * After settings are saved, a session that carries the AuthFilter.clientBinding attribute is
     * bound to the request again. The trusted proxy list is reloaded first, because the save may
     * have changed it and the binding depends on how the client address is resolved. Requests
     * without a session are left alone.
     */
    private void rebindAdminSession(HttpServletRequest req) {
        // getSession(false) never creates a session, so an anonymous or expired request has
        // nothing to rebind.
        final HttpSession session = req.getSession(false);
        try {
            if (session != null && session.getAttribute("AuthFilter.clientBinding") != null) {
                ServletUtils.setTrustedProxies(ConfigurationServerEntry.NET_TRUSTED_PROXIES.getValue(getController()));
                AuthFilter3.bindSession(session, req);
            }
        } catch (IllegalStateException ignore) {}
    }

    public boolean testServiceMigrationConnectionAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void testServiceMigrationConnection(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // testConnection returns a blank string on success and an error text otherwise. That text
        // is sent back as-is with 503.
        String result = new Migrator(getController()).testConnection();
        if (StringUtils.isBlank(result)) {
            sendMessageWithStatus(req, resp, "Connected to remote source service", StatusCode.OK.getCode());
        } else {
            sendMessageWithStatus(req, resp, result, StatusCode.SERVICE_UNAVAILABLE.getCode());
        }
    }

    public boolean restartAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Restarts the server through AdminSettings and reports the local node's nick. A non-OK result
     * is passed through as the HTTP status. setConfig also calls this method after its delay.
     */
    public void restart(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int status = preferencesController.restartServer();
        if (status != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp,"Failed to restart server " + getController()
                .getMySelf().getNick(), status);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully restarted server " + getController()
            .getMySelf().getNick(), StatusCode.OK.getCode());
    }

    public boolean cleanupSupportPackageAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void cleanupSupportPackage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // cleanupSupportPackages returns an HTTP-style status; anything other than 200 is
        // reported as a cleanup failure with that code.
        int statusCode = preferencesController.cleanupSupportPackages();
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp, "Failed to cleanup support packages", statusCode);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully cleaned up support packages", StatusCode.OK.getCode());
    }

    public boolean testSMTPAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Checks an SMTP login with host, user and password taken only from the request; all three are
     * required. Exchange and SSL flags default to false when absent.
     */
    public void testSMTP(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String host = req.getParameter("mailSMTPHost");
        String user = req.getParameter("mailSMTPUser");
        String pwd = req.getParameter("mailSMTPPassword");
        if (StringUtils.isBlank(host) || StringUtils.isBlank(user) ||
            StringUtils.isBlank(pwd)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }
        boolean isExchange = Boolean.parseBoolean(req.getParameter(
            "mailSMTPExchange"));
        boolean isSSLEnable = Boolean.parseBoolean(req.getParameter(
            "mailSMTPSSLEnabled"));

        int statusCode = preferencesController.testSmtpConnection(host, user, pwd,
            isExchange, isSSLEnable);
        // Only 403 and 500 from testSmtpConnection get their own messages. Every other code, 200
        // included, falls through to the success reply.
        if (statusCode == StatusCode.FORBIDDEN.getCode()) {
            sendMessageWithStatus(req, resp, "SMTP server authentication failed",
                StatusCode.FORBIDDEN.getCode());
            return;
        } else if (statusCode == StatusCode.INTERNAL_SERVER_ERROR.getCode()) {
            sendMessageWithStatus(req, resp, "Error while connecting to SMTP server",
                StatusCode.INTERNAL_SERVER_ERROR.getCode());
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully tested SMTP server connection",
            StatusCode.OK.getCode());
    }

    public boolean sendTestMailAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Sends a test mail with the settings from the form. The result is written as a JSON object
     * {"sent":true} or {"sent":false,"reason":"..."} directly to the response, not through
     * sendMessageWithStatus.
     */
    public void sendTestMail(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String host = req.getParameter("mailSMTPHost");
        String user = req.getParameter("mailSMTPUser");
        String email = req.getParameter("email");
        boolean isExchange = Boolean.parseBoolean(req.getParameter(
            "mailSMTPExchange"));
        String securityType = req.getParameter(
            "mailSecurity");
        String password = req.getParameter("mailSMTPPassword");
        String savedPassword = ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(
            getController());
        // The settings form can return the stored password value unchanged. When the sent value
        // equals the stored MAIL_SMTP_PASSWORD_OBF value, LoginUtil turns it back into the plain
        // password. If that gives nothing, the value is used as sent.
        if (password != null && password.equals(savedPassword)) {
            char[] obfuscated = LoginUtil.deobfuscate(password);
            if (obfuscated != null && obfuscated.length > 0) {
                // The saved obfuscated password was sent back unchanged
                password = new String(obfuscated);
            }
        }

        String errorReason = preferencesController.sendSmtpTestMail(host, user, password,
            isExchange, securityType, email);
        // The JSON headers are set before writing. The finally block flushes the buffer even when
        // building the JSON fails, and that failure is rethrown as an IOException.
        ServletUtils.prepareJSONResponse(resp);
        try {
            JSONObject result = new JSONObject();
            result.put("sent", errorReason == null);
            if (errorReason != null) {
                result.put("reason", errorReason);
            }
            resp.getWriter().write(result.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            resp.flushBuffer();
        }
    }

    public boolean testLDAPAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Tests an LDAP login with search settings taken from the request. All six parameters are
     * required, and so is a current account from getAccount(), because checkLdapLogin also
     * receives the account and the controller.
     */
    public void testLDAP(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String serverURL = req.getParameter("ldapServerURL");
        String searchBase = req.getParameter("ldapSearchBase");
        String searchUsername = req.getParameter("ldapSearchUsername");
        String searchPassword = req.getParameter("ldapSearchPassword");
        String filter = req.getParameter("ldapSearchFilterExpression");
        String index = req.getParameter("ldapIndex");
        Account account = getAccount();
        if (StringUtils.isBlank(serverURL) || StringUtils.isBlank(searchBase) ||
            StringUtils.isBlank(searchUsername) || StringUtils.isBlank(searchPassword)
            || StringUtils.isBlank(filter) || StringUtils.isBlank(index) || account == null) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        int statusCode = preferencesController.checkLdapLogin(serverURL, searchBase, searchUsername,
            searchPassword, filter, index, account, getController());
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp,"Failed to test LDAP server connection", statusCode);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully tested LDAP server connection", StatusCode.OK.getCode());
    }

    public boolean testShibbolethAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void testShibboleth(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String discoFeedURL = req.getParameter("shibDiscoFeedURL");
        String metadataURL = req.getParameter("shibMetadataURL");
        if (StringUtils.isBlank(discoFeedURL) || StringUtils.isBlank(metadataURL)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        // validateShibboleth checks both the discovery feed URL and the metadata URL. A non-OK
        // result is passed through as the reply status.
        int statusCode = preferencesController.validateShibboleth(discoFeedURL, metadataURL);

        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp,"Failed to test shibboleth server connection", statusCode);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully tested shibboleth server connection", StatusCode.OK.getCode());
    }

    public boolean testLicenseServiceAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void testLicenseService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = req.getParameter("licenseServiceUser");
        String password = req.getParameter("licenseServicePassword");
        if (StringUtils.isBlank(user) || StringUtils.isBlank(password)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        // The license service credentials come only from the request, so the test can run before
        // they are saved.
        int statusCode = preferencesController.validateLicenseService(user, password);
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp,"Failed to test license service", statusCode);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully tested license service connection", StatusCode.OK.getCode());
    }

    public boolean testWebAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void testWeb(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String hostname = req.getParameter("hostname");
        if (StringUtils.isBlank(hostname)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        // Any status other than 200 from checkWebConnection is returned to the client unchanged
        // together with the failure text.
        int statusCode = preferencesController.checkWebConnection(hostname);
        if (statusCode != StatusCode.OK.getCode()) {
            sendMessageWithStatus(req, resp,"Failed to test web connection", statusCode);
            return;
        }
        sendMessageWithStatus(req, resp,"Successfully tested web connection", StatusCode.OK.getCode());
    }

    public boolean getCloudSpaceInfoAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void getCloudSpaceInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A blank subscription text is reported with a failure message, but the status stays 200.
        String message = preferencesController.getOsSubscriptionInfo();
        if (StringUtils.isBlank(message)) {
            sendMessageWithStatus(req, resp, "Failed to get cloud space information", StatusCode.OK.getCode());
            return;
        }
        sendMessageWithStatus(req, resp, message, StatusCode.OK.getCode());
    }

    public boolean importLDAPAccountsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Imports accounts from LDAP with a one-off LDAPConfiguration built from request parameters,
     * without touching the saved LDAP settings. Only server URL, search base, search user, search
     * password and search expression are required. The mapping parameters may be absent and are
     * passed on as null.
     */
    public void importLDAPAccounts(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String serverURL = req.getParameter("ldapServerURL");
        String searchBase = req.getParameter("ldapSearchBase");
        String searchUsername = req.getParameter("ldapSearchUsername");
        String searchPassword = req.getParameter("ldapSearchPassword");
        String filter = req.getParameter("ldapSearchExpression");
        if (StringUtils.isBlankAny(serverURL, searchBase, searchUsername, searchPassword, filter)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        // The cast to Properties picks which LDAPConfiguration constructor a null argument goes
        // to.
        LDAPConfiguration ldapConfiguration = new LDAPConfiguration(0,
            (Properties) null);
        ldapConfiguration.setServerURL(serverURL);
        ldapConfiguration.setSearchBase(searchBase);
        ldapConfiguration.setSearchUsername(searchUsername);
        // The search password is converted with LoginUtil before it is stored, matching the form
        // that setPasswordObf takes.
        ldapConfiguration.setPasswordObf(LoginUtil.obfuscate(searchPassword.toCharArray()));
        ldapConfiguration.setSearchExpression(req.getParameter("ldapSearchExpression"));
        ldapConfiguration.setImportExpression(req.getParameter("ldapImportExpression"));
        ldapConfiguration.setGroupsExpression(req.getParameter("ldapGroupsExpression"));
        ldapConfiguration.setMappingMail(req.getParameter("ldapMappingMail"));
        ldapConfiguration.setGroupsMemberOf(req.getParameter("ldapGroupsMemberOf"));
        ldapConfiguration.setMappingUsername(req.getParameter("ldapMappingUsername"));
        ldapConfiguration.setMappingGivenName(req.getParameter("ldapMappingGivenName"));
        ldapConfiguration.setMappingCommonName(req.getParameter("ldapMappingCommonName"));
        ldapConfiguration.setMappingMiddleName(req.getParameter("ldapMappingMiddleName"));
        ldapConfiguration.setMappingSurname(req.getParameter("ldapMappingSurname"));
        ldapConfiguration.setMappingDisplayName(req.getParameter("ldapMappingDisplayName"));
        ldapConfiguration.setMappingTelephone(req.getParameter("ldapMappingTelephone"));
        ldapConfiguration.setMappingTitle(req.getParameter("ldapMappingTitle"));
        ldapConfiguration.setMappingCustom1(req.getParameter("ldapMappingCustom1"));
        ldapConfiguration.setMappingCustom2(req.getParameter("ldapMappingCustom2"));
        ldapConfiguration.setMappingCustom3(req.getParameter("ldapMappingCustom3"));
        ldapConfiguration.setMappingExpiration(req.getParameter("ldapMappingExpiration"));
        ldapConfiguration.setMappingValidFrom(req.getParameter("ldapMappingValidFrom"));
        ldapConfiguration.setMappingQuota(req.getParameter("ldapMappingQuota"));
        String orgDepth = req.getParameter("ldapSearchOrgsDepth");
        if (!StringUtils.isBlank(orgDepth)) {
            ldapConfiguration.setOrgDepth(Integer.parseInt(orgDepth));
        }
        ldapConfiguration.setMatchEmail(Boolean.parseBoolean(req.getParameter("ldapMatchEmail")));
        // Group synchronisation is switched on for every import; the request has no parameter for
        // it.
        ldapConfiguration.setSyncGroupsEnabled(true);
        JSONObject resultSet =
            preferencesController.importLdapAccounts(ldapConfiguration);
        // A null result from importLdapAccounts is answered with 404. A result set is sent back as
        // it is.
        if (resultSet == null) {
            sendMessageWithStatus(req, resp,"Failed to restart server", StatusCode.NOT_FOUND.getCode());
            return;
        }
        sendResultSet(req, resp, resultSet);
    }

    public boolean getNumberOfAccountsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Counts matching LDAP accounts before an import. It uses the ldapImportFilterExpression
     * parameter, while importLDAPAccounts reads ldapSearchExpression, so the two calls take the
     * filter from different fields.
     */
    public void getNumberOfAccounts(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String serverURL = req.getParameter("ldapServerURL");
        String searchBase = req.getParameter("ldapSearchBase");
        String searchUsername = req.getParameter("ldapSearchUsername");
        String searchPassword = req.getParameter("ldapSearchPassword");
        String filter = req.getParameter("ldapImportFilterExpression");
        if (StringUtils.isBlank(serverURL) || StringUtils.isBlank(searchBase) ||
            StringUtils.isBlank(searchUsername) || StringUtils.isBlank(searchPassword)
            || StringUtils.isBlank(filter)) {
            sendMessageWithStatus(req, resp, "Parameter missing", StatusCode.BAD_REQUEST.getCode());
            return;
        }

        JSONObject result = preferencesController.countLdapAccounts(serverURL, searchBase,
            searchUsername, searchPassword, filter);
        if (result == null) {
            sendMessageWithStatus(req, resp,"Failed to count LDAP accounts", StatusCode.NOT_FOUND.getCode());
            return;
        }
        sendResultSet(req, resp, result);
    }

    public boolean renewCACertificateAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void renewCACertificate(HttpServletRequest req, HttpServletResponse resp) {
        // The CA certificate is renewed first, and then the certificates are reloaded so that the
        // renewed one is picked up.
        CertificateServices.getInstance(getController()).renewCACertificate();
        CertificateServices.getInstance(getController()).reloadCertificates();
    }

    public boolean reloadWOPIMetadataAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Rebuilds the WOPI file-action map from the discovery data. A map that was not rebuilt (no
     * data fetched, the previous map kept) is reported as 400 with the translated "data unchanged"
     * text, and a rebuilt map as 200 with "data updated".
     */
    public void reloadWOPIMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PowerFolderServerPlugin powerFolderServerPlugin = PowerFolderServerPlugin.getInstance(getController());
        if (!powerFolderServerPlugin.getDiscoveryInfo().initFilesActionsMap()) {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.BAD_REQUEST);
            return;
        }
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    public boolean addFederationServiceAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Adds the partner at the url parameter (normalized as the partners know each other) and
     * starts the handshake. The manager's status is the answer: 201 while the partner waits for
     * its admin's confirmation, 202 when it already trusts this server, 409 for a known partner,
     * 400 for an address other than http(s) or one isAllowedAddress refuses.
     */
    public void addFederationService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = req.getParameter("url");
        if (StringUtils.isBlank(url)) {
            missingParameter(req, resp, "url");
            return;
        }
        if (!FederationManager.isAllowedAddress(FederationManager.normalizeUrl(url))) {
            sendMessageWithStatus(req, resp, "Federation service " + url + " is not an allowed http(s) address",
                StatusCode.BAD_REQUEST);
            return;
        }
        int statusCode = new FederationManager(getController()).addService(FederationManager.normalizeUrl(url));
        sendMessageWithStatus(req, resp, "Federation service " + url, statusCode);
    }

    public boolean listFederationServicesAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Lists the partners, each {id, url, name, version, validationSend, validationReceived (ms, left
     * out while not done), validated, online}; listServices first validates new rows.
     */
    public void listFederationServices(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONArray services = new JSONArray();
        for (ServerInfo service : new FederationManager(getController()).listServices()) {
            services.put(new JSONObject().put("id", service.getId()).put("url", service.getWebUrl())
                .put("name", service.getName()).put("version", service.getFederationVersion())
                .put("validationSend", service.getValidationSend() != null ? service.getValidationSend().getTime() : null)
                .put("validationReceived", service.getValidationReceived() != null ? service.getValidationReceived().getTime() : null)
                .put("validated", service.isValidated()).put("online", FederationManager.isOnline(service)));
        }
        sendResultSet(req, resp, services);
    }

    public boolean removeFederationServiceAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /** Removes the partner of the id parameter; a validated one is told to dissolve its trust. */
    public void removeFederationService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ServerInfo service = findFederationService(req, resp);
        if (service != null) {
            sendMessageWithStatus(req, resp, "Federation service " + service.getId(),
                new FederationManager(getController()).removeService(service));
        }
    }

    public boolean confirmFederationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /** Confirms the handshake the partner of the id parameter started; answers the partner's status. */
    public void confirmFederation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ServerInfo service = findFederationService(req, resp);
        if (service != null) {
            sendMessageWithStatus(req, resp, "Federation service " + service.getId(),
                new FederationManager(getController()).confirmFederation(service));
        }
    }

    public boolean refreshFederationVersionAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /** Asks the partner of the id parameter for its protocol version (the oldest if it can't tell). */
    public void refreshFederationVersion(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ServerInfo service = findFederationService(req, resp);
        if (service != null) {
            int statusCode = new FederationManager(getController()).refreshVersion(service);
            sendMessageWithStatus(req, resp, service.getFederationVersion(), statusCode);
        }
    }

    /** The partner of the id parameter (as listed); null after answering 400 or 404. */
    private ServerInfo findFederationService(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("id");
        if (StringUtils.isBlank(id)) {
            missingParameter(req, resp, "id");
            return null;
        }
        ServerInfo service = getDAOProvider().getServerInfoDAO().findByID(id);
        if (service == null || !service.isFederatedService()) {
            sendMessageWithStatus(req, resp, "Federation service " + id + " not found", StatusCode.NOT_FOUND);
            return null;
        }
        return service;
    }
}
