/*
 * Renders server configuration into nested JSON for the admin settings pages and writes submitted
 * JSON back into the configuration. Each render method groups values into sections inside a
 * category, using either plain config entries or ConfigHandler objects that render and apply their
 * own keys. The constructor fills static fields (database, configWriter, handlers, skippedKeys)
 * that every render and save method reads, so an instance must exist before any other call. Saving
 * follows a fixed order: take a config snapshot, apply values through handlers or the generic
 * writer, save the config, audit the diff, then reload dependent services. The remaining public
 * methods test LDAP, SMTP, Shibboleth, license-service and web connectivity, and count or import
 * LDAP accounts.
 */
package de.prinonor.powerfolder.server.web.handler;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.account.auth.IdpMetadata;
import de.prinonor.powerfolder.server.account.auth.LdapAclImporter;
import de.prinonor.powerfolder.server.account.auth.LdapLoginSource;
import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.server.account.auth.LdapOrganizationImporter;
import de.prinonor.powerfolder.server.account.auth.RadiusLoginSource;
import de.prinonor.powerfolder.server.account.auth.SamlLoginSource;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.CertificateServices;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.handler.config.TokenValidTimeConfig;
import de.prinonor.powerfolder.server.web.handler.config.SearchIndexRebuild;
import de.prinonor.powerfolder.server.web.handler.config.DeletedDirConfig;
import de.prinonor.powerfolder.server.web.handler.config.LdapConfig;
import de.prinonor.powerfolder.server.web.handler.config.AclImportConfig;
import de.prinonor.powerfolder.server.web.handler.config.ShibbolethConfig;
import de.prinonor.powerfolder.server.web.handler.config.AuthenticatorChainConfig;
import de.prinonor.powerfolder.server.web.handler.config.FolderSecurityConfig;
import de.prinonor.powerfolder.server.web.handler.config.HostnameConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.BaseConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.OpenFilesConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.FolderScanConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.LicenseConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.MonitorPluginConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.ProxyConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.AdminCredentialsConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.AutoReplicateConfigHandler;
import de.prinonor.powerfolder.server.web.handler.config.StorageHandler;
import de.prinonor.powerfolder.server.web.handler.config.LoggingHandler;
import de.prinonor.powerfolder.server.web.handler.config.NetworkIdentityHandler;
import de.prinonor.powerfolder.server.web.handler.config.MailPasswordHandler;
import de.prinonor.powerfolder.server.web.handler.config.ServerConnectHandler;
import de.prinonor.powerfolder.server.web.handler.config.OpenFilesSettingsHandler;
import de.prinonor.powerfolder.server.web.handler.config.ConflictNotifierSettingsHandler;
import de.prinonor.powerfolder.server.web.handler.config.AuthenticationMessagesHandler;
import de.prinonor.powerfolder.server.web.handler.config.EncryptedStorageConfig;
import de.prinonor.powerfolder.server.web.auth.CaptchaSupport;
import de.prinonor.powerfolder.server.web.auth.ConfigAuditor;
import de.prinonor.powerfolder.server.web.auth.CspFilter;
import de.prinonor.powerfolder.server.web.auth.LocalCaptcha;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.AuthenticationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminSettings extends PFComponent {
    /**
     * Request-level selectors: saveSettings compares its key argument with CATEGORY, ignoring
     * case, to choose per-section saving over flat per-key saving.
     */
    public static final String KEY = "key";
    public static final String CATEGORY = "category";

    /**
     * Drop-down settings are rendered as {configKey: {"select": {option: boolean}}}; the options
     * map normally has exactly one true entry, which the page shows as selected.
     */
    public static final String SELECT = "select";

    // Settings categories
    public static final String SYSTEM = "system";
    /**
     * Category names are the labels of the switch in renderCategory; SYSTEM has no case there, so
     * it renders an empty object.
     */
    public static final String GENERAL = "general";
    public static final String AUTHENTICATION = "authentication";
    public static final String STORAGE = "storage";
    public static final String CUSTOMIZATION = "customization";
    public static final String NETWORK = "network";
    public static final String SECURITY = "security";
    public static final String MAIL = "mail";
    public static final String WEB = "web";
    public static final String MIGRATION = "migration";
    public static final String CMP = "cmp";

    // General
    public static final String FEDERATION = "federation";
    /**
     * Several section names double as keys in the handlers map, so saveCategorySettings hands a
     * whole section object to that handler instead of saving its keys one by one.
     */
    public static final String LICENSING = "licensing";
    public static final String LOGGING = "logging";
    public static final String MAINTENANCE = "maintenance";
    public static final String ACCOUNTS = "accounts";
    public static final String PROXY = "proxy";
    public static final String CREDENTIALS = "credentials";

    // Authentication
    public static final String LDAP = "ldap";
    public static final String KERBEROS = "kerberos";
    public static final String RADIUS = "radius";
    public static final String SHIBBOLETH = "shibboleth";
    public static final String MFA = "mfa";
    public static final String AUTHENTICATION_ORDER = "authentication_order";
    public static final String MESSAGES = "messages";

    // Storage
    public static final String STORAGE_SETTINGS = "storage";
    /**
     * STORAGE_SETTINGS has the same text as the STORAGE category, so handlers.get(STORAGE) finds
     * the StorageHandler registered under STORAGE_SETTINGS.
     */
    public static final String ENCRYPTION = "encryption";
    public static final String ARCHIVING = "archiving";

    // Customization
    public static final String DOWNLOAD_URLS = "download_urls";    
    public static final String INFORMATION_URLS = "information_urls";

    // Network
    public static final String IPS_PORTS = "ips_ports";    
    public static final String NAMES_URLS = "names_urls";
    public static final String SMB = "smb";

    // Security
    public static final String FOLDER_SECURITY = "folder_security";
    public static final String ACCOUNT_SECURITY = "account_security";
    public static final String ORGANIZATION_SECURITY = "organization_security";
    public static final String LOGIN_SECURITY = "login_security";
    public static final String FILELINK_SECURITY = "filelink_security";
    public static final String ACCOUNT_REGISTRATION = "account_registration";

    // Mail
    public static final String HEADERS = "headers";
    public static final String SERVER = "server";
    public static final String NOTIFICATIONS = "notifications";

    // Web
    public static final String FEATURES = "features";
    public static final String OPEN_FILES_IN_WEB = "open_files_in_web";
    public static final String OPEN_FILES_IN_WEB_URLS = "open_files_in_web_urls";
    public static final String SEARCH = "search";

    // Migration
    public static final String ALFRESCO = "alfresco";
    public static final String POWERFOLDER = "powerfolder";

    // CMP
    public static final String PROTECTION = "protection";

    public static final String OPEN_FILES_CONFIG_KEY = "open.files.in.web.configurations";
    /**
     * Used both as a handler key for saving and as the key renderSettingsFor maps to the storage
     * handler's output.
     */
    public static final String FOLDERS_BASE_DIR_KEY = "folders.base.dir";

    /**
     * NEVER stands for no archive cleanup and FOREVER is read as the same thing by isNeverValue;
     * neither is a day count.
     */
    private static final String NEVER = "never";
    private static final String FOREVER = "forever";
    /**
     * The fixed options of the archive-cleanup drop-down; toDurationLabel builds labels in the
     * same "<n>_<unit>" form, so common day counts land on one of these.
     */
    private static final List<String> DURATION_OPTIONS = List.of(NEVER, 
        "1_day", "1_week", "1_month", "3_month", "6_month", "1_year", "3_year", "5_year", "10_year");
    
    private static AdminSettings instance;
    /**
     * These fields are static but are set by the constructor, so each new AdminSettings replaces
     * them for every other instance and for all static lookups.
     */
    private static DAOProvider database;
    private static BaseConfigHandler configWriter;
    private static Map<String, ConfigHandler> handlers;
    private static ArrayList<String> skippedKeys;

    /**
     * Builds the handler map and skip list once; render and save methods assume both are non-null,
     * so calling them before construction throws a NullPointerException.
     */
    public AdminSettings(Controller controller) {
        super(controller);
        database = DAOProvider.getInstance(controller);
        configWriter = new BaseConfigHandler(controller);

        handlers = createHandlers(controller);
        skippedKeys = createSkippedKeys();
    }

    /**
     * Maps exact config keys and section names to the handler that renders or applies them.
     * Lookups are plain string equality, so a key submitted with different case falls through to
     * BaseConfigHandler. Most keys get their own handler instance, but a few share one so related
     * keys are processed by the same object.
     */
    private Map<String, ConfigHandler> createHandlers(Controller controller) {
        Map<String, ConfigHandler> map = new HashMap<>();
        map.put(ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey(), new AclImportConfig(controller));
        map.put(ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey(), new AutoReplicateConfigHandler(controller));
        map.put(ConfigurationEntry.ENCRYPTED_STORAGE.getConfigKey(), new EncryptedStorageConfig(controller));
        map.put(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(), new FolderScanConfigHandler(controller));
        map.put(ConfigurationEntry.HOSTNAME.getConfigKey(), new HostnameConfigHandler(controller));
        map.put(ConfigurationEntry.NETWORK_ID.getConfigKey(), new NetworkIdentityHandler(controller));
        map.put(ConfigurationEntry.NICK.getConfigKey(), new NetworkIdentityHandler(controller));
        map.put(ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getConfigKey(), new MonitorPluginConfigHandler(controller));
        map.put(ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getConfigKey(), new MonitorPluginConfigHandler(controller));
        map.put(ConfigurationEntry.HTTP_PROXY_USERNAME.getConfigKey(), new ProxyConfigHandler(controller));
        map.put(ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getConfigKey(), new ShibbolethConfig(controller));
        map.put(ConfigurationEntry.HTTP_PROXY_PASSWORD.getConfigKey(), new ProxyConfigHandler(controller));
        map.put(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getConfigKey(), new MailPasswordHandler(controller));
        map.put(ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey(), new LicenseConfigHandler(controller));
        map.put(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey(), new LicenseConfigHandler(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(), new FolderSecurityConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getConfigKey(), new FolderSecurityConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(), new FolderSecurityConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(), new TokenValidTimeConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(), new TokenValidTimeConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(), new TokenValidTimeConfig(controller));
        map.put(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey(), new TokenValidTimeConfig(controller));
        // One ServerConnectHandler serves both the password and web URL keys; saveGeneralSettings
        // calls apply(json) once per key present, so this handler can be given the same json
        // twice.
        ServerConnectHandler serverConnect = new ServerConnectHandler(controller);
        map.put(ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey(), serverConnect);
        map.put(ConfigurationEntry.SERVER_WEB_URL.getConfigKey(), serverConnect);

        // Section-level entries: saveCategorySettings passes the whole section JSON to these
        // handlers, and render methods call them to fill whole sections.
        map.put(CREDENTIALS, new AdminCredentialsConfigHandler());
        map.put(PROXY, new ProxyConfigHandler(controller));
        map.put(LOGGING, new LoggingHandler(controller));
        map.put(LICENSING, new LicenseConfigHandler(controller));
        map.put("log.transfers", new LoggingHandler(controller));
        map.put(AUTHENTICATION_ORDER, new AuthenticatorChainConfig(controller));
        map.put(LDAP, new LdapConfig(controller));
        map.put(SHIBBOLETH, new ShibbolethConfig(controller));        
        map.put(STORAGE_SETTINGS, new StorageHandler(controller));
        map.put(FOLDERS_BASE_DIR_KEY, new StorageHandler(controller));
        map.put(ENCRYPTION, new EncryptedStorageConfig(controller));
        map.put(NAMES_URLS, new NetworkIdentityHandler(controller));
        map.put(SMB, new NetworkIdentityHandler(controller));
        map.put(SERVER, new MailPasswordHandler(controller));
        map.put("mail.security", new MailPasswordHandler(controller));
        // The notifications section and the conflict-notifier enable key share one handler, so a
        // flat save containing the enable key and a category save of the notifications section
        // reach the same object.
        ConflictNotifierSettingsHandler notifier = new ConflictNotifierSettingsHandler(controller);
        map.put(NOTIFICATIONS, notifier);
        map.put("plugin.pro.conflict_notifier.enabled", notifier);

        map.put(OPEN_FILES_IN_WEB, new OpenFilesSettingsHandler(controller));
        map.put(OPEN_FILES_IN_WEB_URLS, new OpenFilesConfigHandler(controller));
        map.put(MESSAGES, new AuthenticationMessagesHandler(controller));        
        map.put(ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE.getConfigKey(), new SearchIndexRebuild(controller));        
        map.put(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey(), new DeletedDirConfig(controller));

        return map;
    }

    /**
     * Keys that render methods output but that must be ignored on save. net.d2d.status is filled
     * from CertificateServices in addNetworkSettings, so without this entry a form posting it back
     * would try to write it as a config key.
     */
    private ArrayList<String> createSkippedKeys() {
        ArrayList<String> keys = new ArrayList<>();
        // Keys that are rendered but never saved
        keys.add("net.d2d.status");

        return keys;
    }

    /**
     * Builds one flat object with every known value. Handler output goes in first, then
     * ConfigurationServerEntry values, then ConfigurationEntry values, so a key present in both
     * enums ends up with the ConfigurationEntry value. Entries whose value is null are left out
     * entirely, unlike addSetting, which writes an empty string. Any JSONException is logged and
     * turns into a null result, so callers must check for null.
     */
    public JSONObject renderAllSettings() {
        try {
            JSONObject json = new JSONObject();
            JSONObject ldap = new JSONObject();
            handlers.get(LDAP).render(ldap);
            json.put(LDAP, ldap);
            JSONObject openFilesInWeb = new JSONObject();
            handlers.get(OPEN_FILES_IN_WEB).render(openFilesInWeb);
            json.put(OPEN_FILES_IN_WEB, openFilesInWeb);
            JSONObject openFilesInWebUrls = new JSONObject();
            handlers.get(OPEN_FILES_IN_WEB_URLS).render(openFilesInWebUrls);
            json.put(OPEN_FILES_IN_WEB_URLS, openFilesInWebUrls);
            // The storage handler writes into the root object, not a nested one, so its keys sit
            // beside the config keys and can be overwritten by the enum loops below.
            handlers.get(STORAGE).render(json);

            // getValue is evaluated twice per entry, once for the null check and once for the put.
            for (ConfigurationServerEntry cse : ConfigurationServerEntry.values()) {
                if (cse == null || cse.getValue(getController()) == null) continue;
                json.put(cse.getConfigKey(), cse.getValue(getController()));
            }

            for (ConfigurationEntry ce : ConfigurationEntry.values()) {
                if (ce == null || ce.getValue(getController()) == null) continue;
                json.put(ce.getConfigKey(), ce.getValue(getController()));
            }
            return json;
        } catch (JSONException e) {
            logWarning("Failed to render JSONObject: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the value of a single setting. The five special keys are answered by their handlers.
     * Any other key is looked up first as a server entry, then as a general entry, so a server
     * entry wins when both define the key. Returns null when the key matches no entry or its value
     * is null.
     */
    public JSONObject renderSettingsFor(String key) throws JSONException {
        JSONObject json = new JSONObject();
        if (LDAP.equals(key)) {
            handlers.get(LDAP).render(json);
            return json;
        } else if (MESSAGES.equals(key)) {
            handlers.get(MESSAGES).render(json);
            return json;
        } else if (OPEN_FILES_IN_WEB.equals(key)) {
            handlers.get(OPEN_FILES_IN_WEB).render(json);
            return json;
        } else if (OPEN_FILES_IN_WEB_URLS.equals(key)) {
            handlers.get(OPEN_FILES_IN_WEB_URLS).render(json);
            return json;
        } else if (FOLDERS_BASE_DIR_KEY.equals(key)) {
            handlers.get(STORAGE).render(json);
            return json;
        }

        // getEnum yields null for unknown keys, as the following null check relies on.
        ConfigurationServerEntry cse = ConfigurationServerEntry.getEnum(key);
        if (cse != null && cse.getValue(getController()) != null) {
            json.put(cse.getConfigKey(), cse.getValue(getController()));
            return json;
        }
        ConfigurationEntry ce = ConfigurationEntry.getEnum(key);
        if (ce != null && ce.getValue(getController()) != null) {
            json.put(ce.getConfigKey(), ce.getValue(getController()));
            return json;
        }

        return null;
    }
    
    /**
     * Builds one category as {section: {key: value}}. An unmatched category, such as SYSTEM, gives
     * an empty object; a null categoryKey throws NullPointerException, because Java's switch on a
     * String dereferences it.
     */
    public JSONObject renderCategory(String categoryKey) throws JSONException {
        JSONObject category = new JSONObject();

        switch (categoryKey) {
            case GENERAL:
                addGeneralSettings(category);
                break;
            case AUTHENTICATION:
                addAuthenticationSettings(category);
                break;
            case STORAGE:
                addStorageSettings(category);
                break;
            case CUSTOMIZATION:
                addCustomizationSettings(category);
                break;
            case NETWORK:
                addNetworkSettings(category);
                break;
            case SECURITY:
                addSecuritySettings(category);
                break;
            case MAIL:
                addMailSettings(category);
                break;
            case WEB:
                addWebSettings(category);
                break;
            case MIGRATION:
                addMigrationSettings(category);
                break;
            case CMP:
                addCmpSettings(category);
                break;
        } 

        return category;
    }

    // Migration //////////////////////////////////////////

    private void addMigrationSettings(JSONObject category) throws JSONException {
        // The PowerFolder migration section holds the remote server connection; the Alfresco
        // section holds CMIS credentials, worker counts and scheduled-job switches.
        JSONObject powerfolder = new JSONObject();

        addSetting(powerfolder, ConfigurationEntry.SERVER_CONNECT);
        addSetting(powerfolder, ConfigurationEntry.SERVER_WEB_URL);
        addSetting(powerfolder, ConfigurationEntry.SERVER_CONNECT_USERNAME);
        // The server-connect password is always sent as an empty string, so the stored value never
        // reaches the page.
        putOrEmpty(powerfolder, ConfigurationEntry.SERVER_CONNECT_PASSWORD.getConfigKey(), ""); // force empty
        addSetting(powerfolder, ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED);

        category.put(POWERFOLDER, powerfolder);

        JSONObject alfresco = new JSONObject();

        addSetting(alfresco, ConfigurationServerEntry.CMIS_URL);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_USERNAME);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_PASSWORD);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_SITE_WORKERS);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_FILE_WORKERS);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_ACCOUNT_WORKERS);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATE_OLD_VERSIONS);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_STRUCTURE_VIA_SEARCH);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_FILES_VIA_SEARCH);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_PRUNE_TARGET);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_ORGANIZATION_PER_SITE);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_USERS);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_SITES);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_READONLY_SITES);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_MIGRATION_TAG_SPLIT_SITES);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_SCHEDULED_JOBS_HOUR);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_SCHEDULED_ANALYSIS_ENABLED);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_SCHEDULED_PURGE_ENABLED);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED);
        addSetting(alfresco, ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_SITES_ENABLED);

        category.put(ALFRESCO, alfresco);
    }

    // CMP ////////////////////////////////////////////////

    private void addCmpSettings(JSONObject category) throws JSONException {
        // Groups the ClamAV switches, host, port, removal flag, timeout and stream size limit
        // under the protection section of the cmp category.
        JSONObject protection = new JSONObject();
        addSetting(protection, ConfigurationServerEntry.CLAMAV_ENABLED);
        addSetting(protection, ConfigurationServerEntry.CLAMAV_HOST);
        addSetting(protection, ConfigurationServerEntry.CLAMAV_PORT);
        addSetting(protection, ConfigurationServerEntry.CLAMAV_REMOVE_MALWARE);
        addSetting(protection, ConfigurationServerEntry.CLAMAV_TIMEOUT_SECONDS);
        addSetting(protection, ConfigurationServerEntry.CLAMAV_STREAM_MAX_BYTES);
        category.put(PROTECTION, protection);
    }
    
    // General ////////////////////////////////////////////

    private void addGeneralSettings(JSONObject category) throws JSONException {
        // General category: federation, licensing, logging, maintenance, accounts (including the
        // language drop-down) and HTTP proxy sections.
        JSONObject federation = new JSONObject();
        addSetting(federation, ConfigurationEntry.SERVER_FEDERATED_LOGIN);
        addSetting(federation, ConfigurationEntry.SERVER_FEDERATED_SHARING);
        addSetting(federation, ConfigurationEntry.SERVER_FEDERATION_ENABLED);
        addSetting(federation, ConfigurationEntry.SERVER_FEDERATED_MERGE);
        category.put(FEDERATION, federation);

        JSONObject licensing = new JSONObject();
        addSetting(licensing, ConfigurationProEntry.LICENSE_SERVICE_USERNAME);
        addSetting(licensing, ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF);
        category.put(LICENSING, licensing);

        JSONObject logging = new JSONObject();
        // The logging handler fills the section first; the addSetting calls that follow overwrite
        // any handler value that has the same key.
        handlers.get(LOGGING).render(logging);
        addSetting(logging, ConfigurationEntry.LOG_FILE_ROTATE);
        addSetting(logging, ConfigurationEntry.LOG_FILE_DELETE_DAYS);
        addSetting(logging, ConfigurationEntry.LOG_SYSLOG_HOST);
        addSetting(logging, ConfigurationEntry.LOG_SYSLOG_PORT);
        addSetting(logging, ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS);
        addSetting(logging, ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS);
        addSetting(logging, ConfigurationServerEntry.WEB_DUMP_REQUESTS);
        category.put(LOGGING, logging);

        JSONObject maintenance = new JSONObject();
        addSetting(maintenance, ConfigurationServerEntry.MAINTENANCE_FOLDER_ID);
        category.put(MAINTENANCE, maintenance);

        JSONObject accounts = new JSONObject();
        addSetting(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS);
        addSetting(accounts, ConfigurationServerEntry.ALERT_ACCOUNT_OFFLINE);
        addSetting(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE);
        addSetting(accounts, ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE);
        addSetting(accounts, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL);

        // Language
        JSONObject systemDefaultJson = new JSONObject();

        // Checks the raw property rather than getValue, so a default returned by getValue does not
        // count. Example: property unset gives "system": true and every language false; property
        // "de" gives "system": false and only the id equal to "de", ignoring case, true.
        boolean useSystemLangDefault = hasConfiguredValue(ConfigurationServerEntry.DEFAULT_LANGUAGE);
        String selectedLang = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());
        
        systemDefaultJson.put("system", !useSystemLangDefault);
        List<String> idLangList = Translator.getLanguagesList();

        for(String id : idLangList) {
            systemDefaultJson.put(id, useSystemLangDefault && id.equalsIgnoreCase(selectedLang));
        }

        // Uses the same select wrapper as the other drop-downs, keyed by the DEFAULT_LANGUAGE
        // config key.
        accounts.put(ConfigurationServerEntry.DEFAULT_LANGUAGE.getConfigKey(), new JSONObject().put(SELECT, systemDefaultJson));

        category.put(ACCOUNTS, accounts);

        JSONObject proxy = new JSONObject();
        addSetting(proxy, ConfigurationEntry.HTTP_PROXY_HOST);
        addSetting(proxy, ConfigurationEntry.HTTP_PROXY_PORT);
        addSetting(proxy, ConfigurationEntry.HTTP_PROXY_USERNAME);
        addSetting(proxy, ConfigurationEntry.HTTP_PROXY_PASSWORD);
        category.put(PROXY, proxy);
    }

    // Authentication /////////////////////////////////////

    private void addAuthenticationSettings(JSONObject category) throws JSONException {

        // The LDAP handler returns the object it rendered into, so the MFA flag can be added to
        // it.
        JSONObject ldap = handlers.get(LDAP).render(new JSONObject());
        // The LDAP MFA checkbox appears when LDAP login is enabled, or when the flag is still on
        // after LDAP was disabled, so it can be switched off.
        if (isFlagSet(FederationSupport.isLdapEnabled(getController()), ConfigurationServerEntry.MFA_LDAP_REQUIRED)) {
            addSetting(ldap, ConfigurationServerEntry.MFA_LDAP_REQUIRED);
        }
        category.put(LDAP, ldap);

        JSONObject kerberos = new JSONObject();
        addSetting(kerberos, ConfigurationEntry.KERBEROS_SSO_ENABLED);
        addSetting(kerberos, ConfigurationEntry.KERBEROS_SSO_REALM);
        addSetting(kerberos, ConfigurationEntry.KERBEROS_SSO_KDC);
        addSetting(kerberos, ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME);
        category.put(KERBEROS, kerberos);

        JSONObject radius = new JSONObject();
        addSetting(radius, ConfigurationServerEntry.RADIUS_SERVER);
        addSetting(radius, ConfigurationServerEntry.RADIUS_SHARED_SECRECT);

        // All RADIUS method names start as false; then the configured method is set to true. A
        // blank value selects "PEAP". The value is upper-cased and trimmed, so " peap" also
        // selects PEAP. A value that is no enum name adds an extra key set to true beside the
        // all-false enum options.
        JSONObject methodObj = new JSONObject();
        for (RadiusLoginSource.RadiusMethod authMethod : RadiusLoginSource.RadiusMethod.values()) {
            methodObj.put(authMethod.name(), false);
        }
        
        String selectedMethod = ConfigurationServerEntry.RADIUS_METHOD.getValue(getController());
                
        if (StringUtils.isBlank(selectedMethod)) selectedMethod = "PEAP";
        else selectedMethod =  selectedMethod.toUpperCase().trim();
        
        methodObj.remove(selectedMethod);
        methodObj.put(selectedMethod, true);

        radius.put(ConfigurationServerEntry.RADIUS_METHOD.getConfigKey(), new JSONObject().put(SELECT, methodObj));
        // The RADIUS MFA checkbox follows the same rule as LDAP, with the backend judged by
        // AuthBackendSelector.
        if (isFlagSet(AuthBackendSelector.isBackendEnabled(getController(), AuthBackendSelector.AuthBackend.RADIUS), ConfigurationServerEntry.MFA_RADIUS_REQUIRED)) {
            addSetting(radius, ConfigurationServerEntry.MFA_RADIUS_REQUIRED);
        }
        category.put(RADIUS, radius);

        JSONObject shibboleth = new JSONObject();        
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ENABLED);        
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_METADATA_URL);        
        addSetting(shibboleth, ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL);
        addSetting(shibboleth, ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES);        
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        addSetting(shibboleth, ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3); 
        // A SamlLoginSource is created only to ask whether SAML login is enabled before deciding
        // whether to show the SAML MFA checkbox.
        if (isFlagSet(new SamlLoginSource(getController()).isEnabled(), ConfigurationServerEntry.MFA_SAML_REQUIRED)) {
            addSetting(shibboleth, ConfigurationServerEntry.MFA_SAML_REQUIRED);
        }                
        category.put(SHIBBOLETH, shibboleth);

        // Authentication order
        JSONObject authenticationOrder = handlers.get(AUTHENTICATION_ORDER).render(new JSONObject());
        // Authentication order comes entirely from AuthenticatorChainConfig, which is also the
        // handler that saves it.
        category.put(AUTHENTICATION_ORDER, authenticationOrder);

        // MFA
        JSONObject mfa = new JSONObject();
        addSetting(mfa, ConfigurationServerEntry.MFA_ENABLED);
        addSetting(mfa, ConfigurationServerEntry.MFA_ADMIN_REQUIRED);
        addSetting(mfa, ConfigurationServerEntry.MFA_DATABASE_REQUIRED);
        category.put(MFA, mfa);
   }


    /**
     * Returns true when the login method is enabled, otherwise the current boolean value of the
     * MFA flag. Callers use it to hide MFA options only when the backend is off and the flag is
     * off too.
     */
    private boolean isFlagSet(boolean includeLoginMethod, ConfigurationServerEntry config) {
        if (includeLoginMethod) {
            return true;
        }

        return config.getValueBoolean(getController());
    }

    // Storage ////////////////////////////////////////////
    
    private void addStorageSettings(JSONObject category) throws JSONException {

        JSONObject storage = new JSONObject();
        addSetting(storage, ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN);
        addSetting(storage, ConfigurationServerEntry.ACL_IMPORT_ENABLED);
        addSetting(storage, ConfigurationEntry.FOLDER_CREATE_USE_EXISTING);
        addSetting(storage, ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY);
        addSetting(storage, ConfigurationEntry.FOLDER_COPY_AFTER_TRANSFER);
        addSetting(storage, ConfigurationEntry.FOLDER_WATCHER_ENABLED);
        addSetting(storage, ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS);
        addSetting(storage, ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK);
        addSetting(storage, ConfigurationEntry.SERVER_SYNC_MANDATORY);

        // The transfer-mode handler renders into its own object, which is nested under the
        // DEFAULT_TRANSFER_MODE key. On the next line only FOLDERS_BASE_DIR_KEY is taken from the
        // storage handler's output; getString throws JSONException if that handler did not write
        // it, which aborts the whole category render.
        storage.put(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey(),
            handlers.get(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey()).render(new JSONObject()));

        // Only the base directory is taken from the storage handler's output
        storage.put(FOLDERS_BASE_DIR_KEY, handlers.get(FOLDERS_BASE_DIR_KEY).render(new JSONObject()).getString(FOLDERS_BASE_DIR_KEY));
        category.put(STORAGE, storage);

        JSONObject encryption = new JSONObject();
        addSetting(encryption, ConfigurationEntry.ENCRYPTED_STORAGE);
        category.put(ENCRYPTION, encryption);

        JSONObject archiving = new JSONObject();
        addSetting(archiving, ConfigurationServerEntry.USER_ARCHIVE_ENABLED);

        // Archive versions use a fixed option list. A blank value or "0" maps to "none", and other
        // values are lower-cased and trimmed, so "Unlimited" selects "unlimited". A value outside
        // the list, such as "10", adds "10": true beside the all-false options.
        JSONObject defaultArchiveVersionsObj = new JSONObject();
        JSONObject defaultArchiveVersionsSelectObj = new JSONObject();

        defaultArchiveVersionsObj.put("none", false);
        defaultArchiveVersionsObj.put("1", false);
        defaultArchiveVersionsObj.put("5", false);
        defaultArchiveVersionsObj.put("25", false);
        defaultArchiveVersionsObj.put("100", false);
        defaultArchiveVersionsObj.put("unlimited", false);

        String selectedKey = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValue(getController());
        if (StringUtils.isBlank(selectedKey)) selectedKey = "none";
        else selectedKey =  selectedKey.toLowerCase().trim();

        if ("0".equals(selectedKey)) selectedKey = "none";
        
        defaultArchiveVersionsObj.remove(selectedKey);
        defaultArchiveVersionsObj.put(selectedKey, true);
        defaultArchiveVersionsSelectObj.put(SELECT, defaultArchiveVersionsObj);
        archiving.put(ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getConfigKey(), defaultArchiveVersionsSelectObj);

        // Chooses the cleanup option. Blank, "0", "forever" and "never" select "never". Option
        // strings such as "1_week" are kept as they are. Any other value is parsed as days and
        // converted: "30" gives "1_month", "365" gives "1_year", "14" gives "2_week". A
        // non-numeric value outside the list throws NumberFormatException from toDurationLabel.
        JSONObject cleanupObj = createCleanupOptions();
        JSONObject cleanupSelectObj = new JSONObject();
        String cleanupDaysValue = ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getValue(getController());
        String activeDuration = cleanupDaysValue;

        if (isNeverValue(cleanupDaysValue)) {
            activeDuration = NEVER;
        }

        if (!DURATION_OPTIONS.contains(activeDuration)) {
            activeDuration = toDurationLabel(cleanupDaysValue);
        }

        cleanupObj.remove(activeDuration);
        cleanupObj.put(activeDuration, true);

        cleanupSelectObj.put(SELECT, cleanupObj);
        archiving.put(ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getConfigKey(), cleanupSelectObj);

        addSetting(archiving, ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS);        
        // The deleted-directory handler writes its keys straight into the archiving section.
        handlers.get(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getConfigKey()).render(archiving);
        category.put(ARCHIVING, archiving);
    }

    /**
     * True only when the raw properties hold a non-blank value for the key; defaults known to the
     * enum are ignored.
     */
    private boolean hasConfiguredValue(ConfigurationServerEntry entry) {
        String value = getController().getConfig().getProperty(entry.getConfigKey());

        return value != null && !value.trim().isEmpty();
    }

    /**
     * Starts the cleanup drop-down with every DURATION_OPTIONS entry set to false; the caller then
     * marks the active one true.
     */
    private JSONObject createCleanupOptions() {
        JSONObject cleanupObj = new JSONObject();
        DURATION_OPTIONS.forEach(option-> {
            try {
                cleanupObj.put(option, false);
            } catch (JSONException e) {
                // Should not happen, skip
            }
        });
        return cleanupObj;
    }

    /**
     * Blank, "0", FOREVER and NEVER all count as no cleanup; addStorageSettings maps them to the
     * NEVER option.
     */
    private boolean isNeverValue(String value) {
        return StringUtils.isBlank(value) || "0".equals(value) || FOREVER.equals(value) || NEVER.equals(value);
    }

    /**
     * Picks the largest unit that divides the day count exactly, checking years, then months of 30
     * days, then weeks. Because months are checked before weeks, 210 days becomes "7_month", not
     * "30_week"; 10 days becomes "10_day". Integer.valueOf throws NumberFormatException for
     * non-numeric input.
     */
    private String toDurationLabel(String value) {
        int days = Integer.valueOf(value);
        if (days % 365 == 0) {
            return days / 365 + "_year";
        }
        if (days % 30 == 0) {
            return days / 30 + "_month";
        }
        if (days % 7 == 0) {
            return days / 7 + "_week";
        }

        return days + "_day";
    }

    // Messages ///////////////////////////////////////////

    public JSONObject renderMessages() throws JSONException {
        // Wraps the messages handler output under MESSAGES; saveMessages expects the same shape
        // and throws JSONException if that key is missing.
        JSONObject json = new JSONObject();
        json.put(MESSAGES, getMessageHandler().render(new JSONObject()));
        return json;
    }

    public StatusCode saveMessages(JSONObject json) throws JSONException {
        return getMessageHandler().apply(json.getJSONObject(MESSAGES));
    }

    /**
     * The cast holds because createHandlers registers an AuthenticationMessagesHandler under
     * MESSAGES.
     */
    public AuthenticationMessagesHandler getMessageHandler() {
        return (AuthenticationMessagesHandler) handlers.get(MESSAGES);
    }

    // Customization //////////////////////////////////////

    private void addCustomizationSettings(JSONObject category) throws JSONException {
        // Customization category: client download links, provider information URLs, and the
        // authentication messages rendered by their handler.
        JSONObject downloadObj = new JSONObject();
        addSetting(downloadObj, ConfigurationServerEntry.WEB_ANDROID_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_IOS_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_DOWNLOAD_X64_MSI_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_MAC_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_LINUX_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_THUNDERBIRD_ADDON_URL);
        addSetting(downloadObj, ConfigurationServerEntry.WEB_OUTLOOK_ADDIN_URL);
        category.put(DOWNLOAD_URLS, downloadObj);

        JSONObject infoUrlsObj = new JSONObject();
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_ABOUT_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_SUPPORT_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_SUPPORT_URL_SHOW_IN_MENU);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_CONTACT_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_QUICKSTART_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_WIKI_URL);
        addSetting(infoUrlsObj, ConfigurationEntry.PROVIDER_BUY_URL);
        addSetting(infoUrlsObj, ConfigurationServerEntry.WEB_IMPRINT_URL);
        addSetting(infoUrlsObj, ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL);
        category.put(INFORMATION_URLS, infoUrlsObj);
        // The customization page also carries the authentication messages, rendered by the same
        // handler that saveMessages uses.
        category.put(MESSAGES, handlers.get(MESSAGES).render(new JSONObject()));
    }

    // Network ////////////////////////////////////////////

    private void addNetworkSettings(JSONObject category) throws JSONException {
        JSONObject idsAndUrls = new JSONObject();
        addSetting(idsAndUrls, ConfigurationEntry.HOSTNAME);
        // When NET_PORT is blank, the string "1337" is shown instead of an empty field.
        String ntsDPort = ConfigurationEntry.NET_PORT.getValue(getController());
        idsAndUrls.put(ConfigurationEntry.NET_PORT.getConfigKey(), 
            StringUtils.isNotBlank(ntsDPort) ? ConfigurationEntry.NET_PORT.getValue(getController()): String.valueOf(1337));
        // The net.d2d.status value added after these ports comes from CertificateServices, not
        // from config. Its key is in skippedKeys, so saveGeneralSettings drops it when the form
        // sends it back.
        addSetting(idsAndUrls, ConfigurationServerEntry.WEBINTERFACE_PORT);
        addSetting(idsAndUrls, ConfigurationServerEntry.SSL_WEBINTERFACE_PORT);
        
        // D2D Monitor switch
        idsAndUrls.put("net.d2d.status", 
            CertificateServices.getInstance(getController()).getD2dStatus());
        
        addSetting(idsAndUrls, ConfigurationEntry.NET_BIND_ADDRESS);
        addSetting(idsAndUrls, ConfigurationServerEntry.NET_TRUSTED_PROXIES);
        category.put(IPS_PORTS, idsAndUrls);

        JSONObject namesAndUrls = new JSONObject();
        addSetting(namesAndUrls, ConfigurationServerEntry.WEB_TITLE);
        addSetting(namesAndUrls, ConfigurationEntry.NETWORK_ID);
        addSetting(namesAndUrls, ConfigurationEntry.NICK);
        addSetting(namesAndUrls, ConfigurationServerEntry.WEB_BASE_URL);
        addSetting(namesAndUrls, ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL);
        category.put(NAMES_URLS, namesAndUrls);

        JSONObject smb = new JSONObject();
        addSetting(smb, ConfigurationServerEntry.SMB_ENABLED);
        addSetting(smb, ConfigurationServerEntry.SMB_PORT);
        addSetting(smb, ConfigurationServerEntry.SMB_DOMAIN);
        category.put(SMB, smb);
    }
    
    //  Security //////////////////////////////////////////
    
    private void addSecuritySettings(JSONObject category) throws JSONException {
        // Security category: folder, account, login, organization, file-link and registration
        // sections, several of them built as select drop-downs.
        JSONObject folderObj = new JSONObject();
        addSetting(folderObj, ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);
        addSetting(folderObj, ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN);
        addSetting(folderObj, ConfigurationEntry.SERVER_INVITE_ENABLED);
        addSetting(folderObj, ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED);
        addSetting(folderObj, ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ENABLED);
        addSetting(folderObj, ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ORG_ONLY_ENABLED);
        addSetting(folderObj, ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED);
        addSetting(folderObj, ConfigurationEntry.FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED);
        addSetting(folderObj, ConfigurationEntry.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED);

        JSONObject folderSelectObj;
        String selectedMode;
        // Delete permission offers all four access modes; a blank value selects READ. Matching
        // ignores case, so "admin" selects ADMIN. A value not in the list leaves every option
        // false.
        String accessModes[] = {AccessMode.READ.name(), AccessMode.READ_WRITE.name(), AccessMode.ADMIN.name(), AccessMode.OWNER.name()};

        // Folder delete permission
        String folderDeletePermission = ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController());
        if (StringUtils.isBlank(folderDeletePermission)) selectedMode = AccessMode.READ.name();
        else selectedMode =  folderDeletePermission.trim();

        folderSelectObj = new JSONObject();
        for (String accessMode : accessModes) {
            if (accessMode.equalsIgnoreCase(selectedMode)) {
                folderSelectObj.put(accessMode, true);
            } else {
                folderSelectObj.put(accessMode, false);
            }
        }
        folderObj.put(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(), new JSONObject().put(SELECT, folderSelectObj));

        // Change archive permission
        String changeArchivePermission = ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getValue(getController());
        if (StringUtils.isBlank(changeArchivePermission)) selectedMode = AccessMode.ADMIN.name();
        else selectedMode =  changeArchivePermission.trim();

        // Change-archive permission leaves READ out of the choices and defaults to ADMIN when
        // blank.
        accessModes = new String[] {AccessMode.READ_WRITE.name(), AccessMode.ADMIN.name(), AccessMode.OWNER.name()};

        folderSelectObj = new JSONObject();
        for (String accessMode : accessModes) {
            if (accessMode.equalsIgnoreCase(selectedMode)) {
                folderSelectObj.put(accessMode, true);
            } else {
                folderSelectObj.put(accessMode, false);
            }
        }
        folderObj.put(ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.getConfigKey(), new JSONObject().put(SELECT, folderSelectObj));

        // Limited user permission
        String limitedUserEntry = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController());
        // Limited-user permission offers all four modes again and defaults to READ when blank.
        if (StringUtils.isBlank(limitedUserEntry)) selectedMode = AccessMode.READ.name();
        else selectedMode =  limitedUserEntry.trim();

        accessModes = new String[] {AccessMode.READ.name(), AccessMode.READ_WRITE.name(), AccessMode.ADMIN.name(), AccessMode.OWNER.name()};
        folderSelectObj = new JSONObject();
        for (String accessMode : accessModes) {
            if (accessMode.equalsIgnoreCase(selectedMode)) {
                folderSelectObj.put(accessMode, true);
            } else {
                folderSelectObj.put(accessMode, false);
            }
        }
        folderObj.put(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey(), new JSONObject().put(SELECT, folderSelectObj));

        category.put(FOLDER_SECURITY, folderObj);

        JSONObject accountObj = new JSONObject();

        // Login settings
        JSONObject loginObj = new JSONObject();
        addSetting(loginObj, ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST);
        
        // Token valid times in hours, but stored in seconds in config
        long webValidTime = Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getValue(getController()));
        // Token lifetimes are stored in seconds and shown in whole hours; toHours truncates, so
        // 5400 seconds shows as 1. Long.parseLong throws if a value is null or not numeric. The
        // same keys are saved by TokenValidTimeConfig, registered in createHandlers.
        loginObj.put(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(webValidTime));

        long clientValidTime = Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getValue(getController()));
        loginObj.put(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(clientValidTime));

        long appsValidTime = Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getValue(getController()));
        loginObj.put(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(appsValidTime));

        long webDavValidTime = Long.parseLong(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getValue(getController()));
        loginObj.put(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey(), TimeUnit.SECONDS.toHours(webDavValidTime));

        addSetting(loginObj, ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED);

        addSetting(accountObj, ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED);
        addSetting(accountObj, ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED);
        addSetting(accountObj, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED);
        addSetting(accountObj, ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED);

        // Captcha
        String selectedCaptcha = ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getValue(getController());
        // The captcha provider defaults to "none". "local" is left out of the drop-down when
        // LocalCaptcha cannot render, unless it is already the configured provider, so a saved
        // choice never disappears from the list.
        if (StringUtils.isBlank(selectedCaptcha)) selectedCaptcha = "none";
        else selectedCaptcha = selectedCaptcha.trim().toLowerCase();

        JSONObject captchaSelectObj = new JSONObject();
        boolean localCaptchaAvailable = LocalCaptcha.isRenderingAvailable();
        for (String provider : new String[] {"none", "local", "recaptcha"}) {
            if ("local".equals(provider) && !localCaptchaAvailable && !provider.equals(selectedCaptcha)) {
                continue;
            }

            captchaSelectObj.put(provider, provider.equals(selectedCaptcha));
        }
        loginObj.put(ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getConfigKey(), new JSONObject().put(SELECT, captchaSelectObj));

        // Captcha difficulty
        String selectedDifficulty = ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getValue(getController());
        // Difficulty defaults to "medium" when blank; a value outside easy/medium/hard leaves
        // every option false.
        if (StringUtils.isBlank(selectedDifficulty)) selectedDifficulty = "medium";
        else selectedDifficulty = selectedDifficulty.trim().toLowerCase();

        JSONObject captchaDifficultySelectObj = new JSONObject();
        for (String difficulty : new String[] {"easy", "medium", "hard"}) {
            captchaDifficultySelectObj.put(difficulty, difficulty.equals(selectedDifficulty));
        }
        loginObj.put(ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getConfigKey(), new JSONObject().put(SELECT, captchaDifficultySelectObj));

        // Captcha scope
        String selectedScope = CaptchaSupport.getScope(getController());
        // The scope is read through CaptchaSupport.getScope rather than the raw entry; a result
        // other than the two listed scopes leaves both false.
        JSONObject captchaScopeSelectObj = new JSONObject();
        for (String scope : new String[] {"register_recovery", "register_recovery_login"}) {
            captchaScopeSelectObj.put(scope, scope.equals(selectedScope));
        }
        loginObj.put(ConfigurationServerEntry.SERVER_CAPTCHA_SCOPE.getConfigKey(), new JSONObject().put(SELECT, captchaScopeSelectObj));

        addSetting(loginObj, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY);
        addSetting(loginObj, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY);
        addSetting(loginObj, ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD);

        addSetting(accountObj, ConfigurationServerEntry.WEB_EMAILS_ADDITIONAL_ENABLED);
        
        category.put(ACCOUNT_SECURITY, accountObj);
        category.put(LOGIN_SECURITY, loginObj);

        JSONObject organizationObj = new JSONObject();
        addSetting(organizationObj, ConfigurationServerEntry.WEB_ORGANIZATIONS_ENABLED);
        addSetting(organizationObj, ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS);
        addSetting(organizationObj, ConfigurationServerEntry.WEB_ORG_CREATE_BY_USER);
        category.put(ORGANIZATION_SECURITY, organizationObj);

        JSONObject filelinkObj = new JSONObject();
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_ENABLED);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU);
        addSetting(filelinkObj, ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT);
        addSetting(filelinkObj, ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM);

        //Filelink password policy
        JSONObject filelinkPasswordPolicyObj = new JSONObject();
        // Marks the FileLinkPasswordPolicy whose name equals the configured value, ignoring case.
        // The config value is fetched on each pass and dereferenced, so it must not be null.
        for (FileLinkPasswordPolicy passwordPolicy: FileLinkPasswordPolicy.values()) {
            if (ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()).equalsIgnoreCase(passwordPolicy.name())) {
                filelinkPasswordPolicyObj.put(passwordPolicy.name(), true);
            }
            else {
                filelinkPasswordPolicyObj.put(passwordPolicy.name(), false);
            }
        }
        filelinkObj.put(ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getConfigKey(), new JSONObject().put(SELECT, filelinkPasswordPolicyObj));
        category.put(FILELINK_SECURITY, filelinkObj);

        JSONObject accountRegistrationObj = new JSONObject();
        addSetting(accountRegistrationObj, ConfigurationEntry.SERVER_REGISTER_ENABLED);
        addSetting(accountRegistrationObj, ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION);

        category.put(ACCOUNT_REGISTRATION, accountRegistrationObj);
    }
    
    // Mail/Server //////////////////////////////////////////

    private void addMailSettings(JSONObject category) throws JSONException {
        // Mail category: SMTP server section with security drop-down, sender headers, and
        // notifications from their handler.
        JSONObject mailSmtpObj = new JSONObject();
        addSetting(mailSmtpObj, ConfigurationServerEntry.MAIL_SMTP_HOST);
        addSetting(mailSmtpObj, ConfigurationServerEntry.MAIL_SMTP_USER);
        // The password field is filled from the MAIL_SMTP_PASSWORD_OBF value, written under the
        // MAIL_SMTP_PASSWORD key.
        putOrEmpty(mailSmtpObj, ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey(), ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController()));
        addSetting(mailSmtpObj, ConfigurationServerEntry.MAIL_SMTP_EXCHANGE_WORKAROUND);

        // STARTTLS and SSL are separate booleans turned into a three-way select: "disable" is true
        // only when both are off; if both are on, TLS and SSL are both marked true.
        boolean starttls = ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED.getValueBoolean(getController());
        boolean ssl = ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED.getValueBoolean(getController());
        
        JSONObject smtpObj = new JSONObject();
        smtpObj.put("TLS", starttls);
        smtpObj.put("SSL", ssl);
        smtpObj.put("disable", !starttls && !ssl);
        JSONObject smtpSecurityObj = new JSONObject();
        smtpSecurityObj.put(SELECT, smtpObj);
        mailSmtpObj.put("mail.security", smtpSecurityObj);
        category.put(SERVER, mailSmtpObj);

        JSONObject headersObj = new JSONObject();
        addSetting(headersObj, ConfigurationServerEntry.MAIL_ADMIN_EMAIL);
        addSetting(headersObj, ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL);
        addSetting(headersObj, ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME);
        addSetting(headersObj, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_EMAIL);
        addSetting(headersObj, ConfigurationServerEntry.MAIL_DEFAULT_REPLYTO_NAME);
        category.put(HEADERS, headersObj);

        // The notifications section comes from the conflict-notifier handler shared with the
        // plugin enable key.
        category.put(NOTIFICATIONS, handlers.get(NOTIFICATIONS).render(new JSONObject()));
    }

    // Web ////////////////////////////////////////////////
    
    private void addWebSettings(JSONObject category) throws JSONException {
        // Web category: search index, feature switches, and the two open-files-in-web sections
        // filled by their handlers.
        JSONObject searchObj = new JSONObject();
        addSetting(searchObj, ConfigurationEntry.SEARCH_INDEX_ENABLED);
        addSetting(searchObj, ConfigurationEntry.SEARCH_INDEX_CONTENT_EXTRACTION_ENABLED);
        addSetting(searchObj, ConfigurationEntry.SEARCH_INDEX_OCR_ENABLED);
        addSetting(searchObj, ConfigurationEntry.SEARCH_INDEX_OCR_LANGUAGES);
        addSetting(searchObj, ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE);
        category.put(SEARCH, searchObj);
        
        JSONObject apps = new JSONObject();
        addSetting(apps, ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED);
        addSetting(apps, ConfigurationServerEntry.WEB_ACTIVITY_ENABLED);
        addSetting(apps, ConfigurationEntry.WEB_DAV_ENABLED);
        addSetting(apps, ConfigurationServerEntry.WEB_ZIP_COMPRESSION);
        addSetting(apps, ConfigurationServerEntry.SERVER_TOS_VERSION);
        addSetting(apps, ConfigurationServerEntry.WEB_FOLDER_CREATE_NAVIGATE_ENABLED);
        addSetting(apps, ConfigurationServerEntry.WEB_DASHBOARD_ORG_ADMIN_ENABLED);
        addSetting(apps, ConfigurationServerEntry.WEB_ACCOUNTS_ORG_ADMIN_ENABLED);
        category.put(FEATURES, apps);
        
        JSONObject openFilesInWeb = new JSONObject();
        // The open-files handler fills the section first, then two editor-related entries are
        // added on top.
        handlers.get(OPEN_FILES_IN_WEB).render(openFilesInWeb);
        addSetting(openFilesInWeb, ConfigurationServerEntry.WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT);

        addSetting(openFilesInWeb, ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED);
        category.put(OPEN_FILES_IN_WEB, openFilesInWeb);
        
        JSONObject openFilesInWebUrls = new JSONObject();
        handlers.get(OPEN_FILES_IN_WEB_URLS).render(openFilesInWebUrls);
        category.put(OPEN_FILES_IN_WEB_URLS, openFilesInWebUrls);
    }

    /**
     * Every addSetting overload writes the key even when the value is null, as an empty string, so
     * the page always receives each field. Only the ConfigurationEntry overload is public.
     */
    public void addSetting(@NotNull JSONObject rootObj, @NotNull ConfigurationEntry ce) {
        putOrEmpty(rootObj, ce.getConfigKey(), ce.getValue(getController()));
    }

    private void addSetting(@NotNull JSONObject rootObj, @NotNull ConfigurationServerEntry cse) {
        putOrEmpty(rootObj, cse.getConfigKey(), cse.getValue(getController()));
    }

    private void addSetting(@NotNull JSONObject rootObj, @NotNull ConfigurationProEntry cpe) {
        putOrEmpty(rootObj, cpe.getConfigKey(), cpe.getValue(getController()));
    }

    /**
     * A JSONException from put is swallowed, so one bad entry does not abort the rest of the
     * render.
     */
    private void putOrEmpty(@NotNull JSONObject rootObj, @NotNull String key, @Nullable String value) {
        try {
            rootObj.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            // Continue
        }
    }

    /**
     * The restart is scheduled with zero delay instead of called directly, so this method returns
     * its OK code before shutdown begins.
     */
    public int restartServer() {
        getController().schedule(() -> {
            getController().shutdownAndRequestRestart();
        }, 0L);

        return StatusCode.OK.getCode();
    }

    /**
     * Applies submitted settings and reloads everything that caches configuration. The snapshot is
     * taken before any change so ConfigAuditor can diff old and new values. A key equal to
     * "category" (any case) treats json as {section: {key: value}}; anything else treats it as
     * flat {key: value}.
     */
    public StatusCode saveSettings(String key, JSONObject json) throws JSONException {
        Map<String, String> beforeSnapshot = ConfigAuditor.getConfigSnapshot(getController());
        StatusCode status;
        if (StringUtils.isNotBlank(key) && key.equalsIgnoreCase(CATEGORY)) {
            status = saveCategorySettings(json);
        } else {
            status = saveGeneralSettings(json);
        }

        // ensureDatabaseForInvitations may change the authenticator chain; when it returns true,
        // the warning explains why 'database' now appears in it.
        if (AuthBackendSelector.ensureDatabaseForInvitations(getController())) {
            logWarning("'" + ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getConfigKey()
                + "' is enabled: invited guests log in with a database account, so 'database' was appended to '"
                + ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getConfigKey() + "'");
        }

        // The config is saved before auditing, so the audit compares against persisted values. The
        // reloads that follow pick up the new settings without a restart.
        getController().saveConfig();
        ConfigAuditor.auditConfigChanges(getController(), beforeSnapshot, "admin preferences");
        ServerSecurityManager.reloadArgon2Setting(getController());
        
        // Without a maintenance folder there are no client profiles or cluster file to update.
        if (database.getMaintenanceFolderManager().getMaintenanceFolder() != null) {
            database.getMaintenanceFolderManager().updateClientConfigs();
            database.getMaintenanceFolderManager().updateClusterConfig();
        }
        PowerFolderServerPlugin.getInstance(getController()).reloadServerInfo();
        MailSender.getInstance(getController()).reloadSettings();

        // Detects a language change by searching the serialized request text for the config key,
        // so the key appearing anywhere, even inside a value, triggers a reload.
        boolean reloadLanguage = json.toString().contains(ConfigurationServerEntry.DEFAULT_LANGUAGE.getConfigKey());
        if (reloadLanguage) {
            Translator.setDefaultLanguage(ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()));
        }

        // Clear CSP policy cache when captcha settings were changed
        if (json.toString().contains("server.recaptcha.") || json.toString().contains("server.captcha.")) {
            // Captcha providers change which external sources the content security policy must
            // allow, so the cached policy is dropped when any captcha key appears in the request
            // text.
            CspFilter.clearPolicyCache();
        }

        // A failing status is only logged; the config has already been saved with whatever was
        // applied, and the status is returned unchanged.
        if (status != StatusCode.CREATED && status != StatusCode.OK) {
            logWarning("Failed to save preferences with error code: " + status);
        }

        return status;
    }

    /**
     * Each top-level value must be a JSON object, or getJSONObject throws. A section whose name
     * has a handler is applied as a whole; any other section is saved key by key. Results are
     * combined with mergeStatus.
     */
    private StatusCode saveCategorySettings(JSONObject json) throws JSONException {
        StatusCode status = StatusCode.OK;
        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String categoryIterator = iterator.next();
            StatusCode statusIterator;
            JSONObject categoryJson = json.getJSONObject(categoryIterator);

            if (handlers.containsKey(categoryIterator)) {
                statusIterator = handlers.get(categoryIterator).apply(categoryJson);
            } else {
                statusIterator = saveGeneralSettings(categoryJson);
            }

            status = mergeStatus(status, statusIterator);
        }

        return status;
    }

    /**
     * Keeps the most severe result, in the order FORBIDDEN, INTERNAL_SERVER_ERROR, BAD_REQUEST,
     * CREATED, OK. Codes outside that order, such as NOT_FOUND, never change the current value.
     * Example: OK, then NOT_FOUND, then CREATED gives CREATED; CREATED, then FORBIDDEN, then
     * INTERNAL_SERVER_ERROR gives FORBIDDEN.
     */
    static StatusCode mergeStatus(StatusCode current, StatusCode incoming) {
        if (incoming == StatusCode.FORBIDDEN) {
            return incoming;
        }
        if (incoming == StatusCode.INTERNAL_SERVER_ERROR && current != StatusCode.FORBIDDEN) {
            return incoming;
        }
        if (incoming == StatusCode.BAD_REQUEST && (current == StatusCode.OK
            || current == StatusCode.CREATED))
        {
            return incoming;
        }
        if (incoming == StatusCode.CREATED && current == StatusCode.OK) {
            return incoming;
        }
        return current;
    }

    /**
     * Saves each key of a flat object. A key with a handler makes that handler apply the whole
     * json object, not just its own value, so a handler can read sibling keys. Other keys go to
     * BaseConfigHandler.saveByKey with the trimmed string form of the value.
     */
    private StatusCode saveGeneralSettings(JSONObject json) throws JSONException {
        StatusCode status = StatusCode.OK;
        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            // The string form is computed for every key, including skipped and handler keys, which
            // do not use it.
            String keyValue = String.valueOf(json.get(key)).trim();
            StatusCode statusIterator;

            if (skippedKeys.contains(key)) {
                continue;
            }

            if (handlers.containsKey(key)) {
                statusIterator = handlers.get(key).apply(json);
            } else {
                statusIterator = configWriter.saveByKey(key, keyValue);
            }
            // An unknown key is only logged; since mergeStatus ignores NOT_FOUND, the overall
            // result can still be OK.
            if (statusIterator == StatusCode.NOT_FOUND) {
                logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
            }

            status = mergeStatus(status, statusIterator);
        }

        return status;
    }

    // Calls from Admin Pages /////////////////////////////

    public int cleanupSupportPackages() {
        // Runs the maintenance folder's support package cleanup now and always reports OK.
        database.getMaintenanceFolderManager().cleanupSupportPackages();
        return StatusCode.OK.getCode();
    }

    /**
     * Checks a given ldap connection and authenticate the current admin user against that.
     *
     * @param ldapServerURL
     * @param ldapSearchbase
     * @param ldapSearchU
     * @param ldapSearchP
     * @param ldapSearchFilter
     * @param authId
     * @param admin
     * @return Returns an int flag which may be evaluated by frontend handler.
     */
    public int checkLdapLogin(
        String ldapServerURL,
        String ldapSearchbase,
        String ldapSearchU,
        String ldapSearchP,
        String ldapSearchFilter,
        String authId,
        Account admin,
        Controller controller
    ){
        PowerFolderServerPlugin instance = PowerFolderServerPlugin.getInstance(controller);
        LDAPConfiguration ldapConf = instance.getLdapConfiguration(Integer.parseInt(authId));
        if (ldapConf == null) ldapSearchP = LoginUtil.obfuscate(ldapSearchP.toCharArray());

        String adminU = admin.getUsername();
        try {
            // Check with admin credentials for filter match
            FederationSupport.checkLogin(
                ldapServerURL,              // PF Server
                ldapSearchbase,             // PF Config
                LdapSearch.buildUserFilter(ldapSearchFilter, adminU), // PF Config
                ldapSearchU,                // PF Config
                Util.toString(LoginUtil.deobfuscate(ldapSearchP))   // PF Config
            );
            return StatusCode.OK.getCode();

        } catch (AuthenticationException e) {
            return StatusCode.FORBIDDEN.getCode();

        } catch (Exception e) {
            try {
                // Check without admin credentials for filter match
                FederationSupport.checkLogin(
                    ldapServerURL,              // PF Server
                    ldapSearchbase,             // PF Config
                    LdapSearch.buildUserFilter(ldapSearchFilter, ldapSearchU), // PF Config
                    ldapSearchU,                // PF Config
                    Util.toString(LoginUtil.deobfuscate(ldapSearchP))   // PF Config
                );
                return StatusCode.OK.getCode();

            } catch (Exception ex) {
                logWarning("Failed to connect to LDAP server: " + ex.getMessage());
                return StatusCode.FORBIDDEN.getCode();
            }
        }
    }

    /**
     * Tests a SMTP connection with the provided parameters.
     *
     * @param smtpHost
     * @param smtpUsername
     * @param smtpPassword
     * @param exch
     * @param ssl
     * @return Returns an int flag which may be evaluated by frontend handler.
     */
    public int testSmtpConnection(String smtpHost, String smtpUsername, String smtpPassword, boolean exch, boolean ssl) {

        // The Properties object takes the system properties as defaults. Entries put here override
        // them for this session only, and the remove calls below clear only local entries, never
        // the defaults.
        Properties props = new Properties(System.getProperties());
        if (StringUtils.isNotBlank(smtpUsername)) {
            props.put("mail.smtp.auth", "true");
        }
        if (exch) {
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }

        // Splits "host:port": "mailhost:465" gives host "mailhost" and port 465. Without a colon,
        // port stays 0 and connect uses the whole string with the transport's default port. A
        // non-numeric port throws NumberFormatException before the try block, so it reaches the
        // caller instead of becoming a status code.
        int colonPos = smtpHost.indexOf(':');
        String host;
        int port = 0;

        if (colonPos < 0) {
            host = smtpHost;
        } else {
            port = Integer.valueOf(smtpHost.substring(colonPos + 1).trim());
            host = smtpHost.substring(0, colonPos);
        }

        // With SSL the connection uses an SSL socket factory on the parsed port and turns STARTTLS
        // off. Without a colon, no port is put here and the transport's default applies.
        if (ssl) {
            if (port > 0) {
                props.put("mail.smtp.port", port);
                props.put("mail.smtp.socketFactory.port", port);
            }
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.starttls.enable", false);
        } else {
            props.remove("mail.smtp.port");
            props.remove("mail.smtp.socketFactory.class");
            props.remove("mail.smtp.socketFactory.port");
            props.remove("mail.smtp.starttls.enable");
        }

        // Only connects and closes; no mail is sent. Rejected credentials return FORBIDDEN, and
        // any other failure is logged and returns INTERNAL_SERVER_ERROR.
        try {
            Session session = Session.getInstance(props);
            Transport t = session.getTransport("smtp");
            if (colonPos < 0) {
                t.connect(smtpHost, smtpUsername, smtpPassword);
            } else {
                t.connect(host, port, smtpUsername, smtpPassword);
            }
            t.close();

            return StatusCode.OK.getCode();

        } catch (AuthenticationFailedException e) {
            return StatusCode.FORBIDDEN.getCode();

        } catch (Exception e) {
            logWarning("Failed to connect to SMTP server: " + e.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode(); // internal
        }
    }

    /**
     * Sends a real test mail to {@code to} via the SMTP server described by the
     * given parameters. Unlike {@link #testSmtpConnection}, this exercises the
     * full path to the recipient.
     *
     * @return null on success, otherwise a human-readable error message.
     */
    public String sendSmtpTestMail(String smtpHost, String smtpUsername, String smtpPassword, boolean exch,
                                   String security, String to) {
        // Unlike testSmtpConnection, this returns an error text instead of a code, and null means
        // the mail was handed to the server.
        if (StringUtils.isBlank(smtpHost) || StringUtils.isBlank(to)) {
            return "SMTP host or recipient address is missing";
        }

        // security selects SSL or STARTTLS, ignoring case; any other value, including null, turns
        // both off.
        boolean ssl = "SSL".equalsIgnoreCase(security);
        boolean tls = "TLS".equalsIgnoreCase(security);

        Properties props = new Properties(System.getProperties());
        if (StringUtils.isNotBlank(smtpUsername)) {
            props.put("mail.smtp.auth", "true");
        }
        if (exch) {
            props.put("mail.imap.auth.plain.disable", "true");
            props.put("mail.imaps.auth.plain.disable", "true");
        }

        int colonPos = smtpHost.indexOf(':');
        String host;
        int port = 0;
        if (colonPos < 0) {
            host = smtpHost;
        } else {
            port = Integer.valueOf(smtpHost.substring(colonPos + 1).trim());
            host = smtpHost.substring(0, colonPos);
        }

        if (ssl) {
            if (port > 0) {
                props.put("mail.smtp.port", port);
                props.put("mail.smtp.socketFactory.port", port);
            }
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.starttls.enable", false);
        } else {
            // Without SSL, STARTTLS is set explicitly to the TLS choice instead of being removed
            // as in testSmtpConnection.
            props.put("mail.smtp.starttls.enable", tls);
        }

        try {
            // The sender address falls back from the default sender, to the admin address, to the
            // recipient itself, so the message always has a From address.
            String fromAddress = ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.getValue(getController());
            if (StringUtils.isBlank(fromAddress)) {
                fromAddress = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController());
            }
            if (StringUtils.isBlank(fromAddress)) {
                fromAddress = to;
            }
            String fromName = ConfigurationServerEntry.MAIL_DEFAULT_FROM_NAME.getValue(getController());

            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            InternetAddress from = new InternetAddress(fromAddress);
            // The display name is attached only when configured, encoded as UTF-8.
            if (StringUtils.isNotBlank(fromName)) {
                from.setPersonal(fromName, "UTF-8");
            }
            message.setFrom(from);
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject("PowerFolder SMTP test", "UTF-8");
            String html = "<html><body>"
                + "<p>This is a test email from your PowerFolder server to verify the SMTP configuration.</p>"
                + "<p>If you received this message, outgoing mail is working.</p>"
                + "</body></html>";
            message.setText(html, "UTF-8", "html");
            message.setSentDate(new Date());
            message.saveChanges();

            Transport t = session.getTransport("smtp");
            try {
                if (colonPos < 0) {
                    t.connect(smtpHost, smtpUsername, smtpPassword);
                } else {
                    t.connect(host, port, smtpUsername, smtpPassword);
                }
                // getAllRecipients returns the single TO address set above.
                t.sendMessage(message, message.getAllRecipients());
            } finally {
                t.close();
            }

            logInfo("Sent SMTP test mail to " + to + " via " + smtpHost);
            return null;
        } catch (AuthenticationFailedException e) {
            logWarning("SMTP test mail: authentication failed for user '" + smtpUsername + "' on "
                + smtpHost + ": " + e.getMessage());
            // Authentication failures get a fixed message naming the user; other failures return
            // the exception message, or its toString when the message is null.
            return "Authentication failed for '" + smtpUsername + "'";
        } catch (Exception e) {
            logWarning("SMTP test mail: failed to send via " + smtpHost + ": " + e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Validate the Shibboleth configuration and return a status code.
     * - Check if the IdP metadata.xml URL is reachable.
     * - Check the IdP metadata.xml for an ECP/SOAP Single Sign On endpoint.
     * - Check a given DISCO feed for available IdPs and compare against metadata.xml.
     *
     * @param discoFeedUrl
     * @param metadataUrl
     * @return Returns an int flag which may be evaluated by frontend handler.
     */
    public int validateShibboleth(String discoFeedUrl, String metadataUrl) {
        // loadSsoEndpoints returns the number of ECP/SOAP endpoints found: a negative count means
        // the metadata could not be fetched (SERVICE_UNAVAILABLE), zero means none were found
        // (NOT_FOUND). Only then is the discovery feed read.
        String reason = "";
        
        IdpMetadata idpMetadata = new IdpMetadata();
        int count = idpMetadata.loadSsoEndpoints(metadataUrl);
        if (count < 0) {
            logWarning("Federation Metadata: Unable to retrieve Federation Metadata from URL.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        if (count == 0) {
            logWarning("Federation Metadata: No ECP/SOAP Single Sign On endpoint URL found.");
            return StatusCode.NOT_FOUND.getCode();
        }

        int endpoints = 0;
        int missing = 0;
        try {
            // The feed is read whole, decoded with the connection's reported content encoding or
            // UTF-8 when that is blank, and parsed as a JSON array.
            URLConnection con = new URL(discoFeedUrl).openConnection();
            byte[] content = StreamUtils.readIntoByteArray(con.getInputStream());
            String contentEncoding = con.getContentEncoding();
            if (StringUtils.isBlank(contentEncoding)) {
                contentEncoding = "UTF-8";
            }
            String s = new String(content, contentEncoding);
            JSONArray jsonArray = new JSONArray(s);
            String missingEndpoints = "\nECP/SOAP Single Sign On Endpoint URL not found for:\n";

            // Check which IdPs of the discovery feed have an endpoint in the metadata
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each feed entry must have entityID and a DisplayNames array whose first element
                // has value; if one is missing, the JSONException makes the method return
                // INTERNAL_SERVER_ERROR.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String entityID = jsonObject.getString("entityID");
                String idpName = jsonObject.getJSONArray("DisplayNames") // iDP DisplayNames
                    .getJSONObject(0).getString("value"); 

                // An IdP counts as missing when the metadata has no endpoint for its entity ID;
                // its name and ID are added to the reason text.
                if (StringUtils.isBlank(idpMetadata.getSsoEndpointUrl(entityID))) {
                    missingEndpoints += idpName + ". Entity ID: " + entityID + "\n";
                    missing++;
                } else {
                    endpoints++;
                }
            }
            // Missing endpoints only suppress the success log line; the method returns OK whether
            // or not any IdP lacked an endpoint.
            if (missing > 0) {
                reason += missingEndpoints;
            }
        } catch (IOException ioExc) {
            logWarning("Unable to check Shibboleth Discovery feed URL: " + ioExc.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        } catch (JSONException jsonExc) {
            logWarning("Unable to parse Shibboleth Discovery feed: " + jsonExc.getMessage());
            return StatusCode.INTERNAL_SERVER_ERROR.getCode();
        }
        if (StringUtils.isBlank(reason)) {
            logInfo("Successfully validated Shibboleth configuration.\n\nUsing " + endpoints + " of " + count
                + " available Identity provider ECP/SOAP Single Sign On Endpoints.");
        }
        return StatusCode.OK.getCode();
    }

    /**
     * Validate the license service credentials and, if cloud backup is enabled,
     * the connection to the cloud server.
     *
     * @param username
     * @param password
     * @return Returns an int flag which may be evaluated by frontend handler.
     */
    public int validateLicenseService(String username, String password) {

        // Returns SERVICE_UNAVAILABLE when the license service rejects the connection. If the
        // service answers: a connected OS client gives OK; a disconnected client gives
        // SERVICE_UNAVAILABLE only when AUTO_REPLICATE_FOLDERS is on, with the cloud host and port
        // logged; otherwise it gives OK.
        LicenseService credentials = new LicenseServiceClient(username, Util.toCharArray(password));

        if (credentials.canConnect()) {            
            String reason = "Successfully connected to license service.";
            reason += "\n\n";

            Controller controller = getController();
            ServerClient client = controller.getOSClient();
            
            if (!client.isConnected()) {
                boolean isReplicated = ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean(getController());
                if (isReplicated) {
                    reason += "Cloud backup of server not available.\nFailed to connect to cloud:\n"
                        + client.getServerString() + " port " + client.getServer().getPort() + " TCP";
                    logWarning(reason);
                    return StatusCode.SERVICE_UNAVAILABLE.getCode();
                }
            } else {
                return StatusCode.OK.getCode(); // 200 OK
            }
            return StatusCode.OK.getCode(); // 200 success connection but no backups enabled
        }
        return StatusCode.SERVICE_UNAVAILABLE.getCode(); // 503 server down
    }

    /**
     * Checks if the web interface is reachable via HTTP on the given address,
     * or via the configured base URL if that is not an HTTPS URL.
     * 
     * @param publicIP
     * @return Returns an int flag which may be evaluated by frontend handler.
     */
    public int checkWebConnection(String publicIP) {
        // Builds the HTTP URL from publicIP and the web server's HTTP port. A non-blank
        // WEB_BASE_URL replaces it: one containing "https" (any case) clears the HTTP URL, and any
        // other replaces it. Only the HTTP URL is probed, so with an https base URL the method
        // returns OK without a check.
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        LinkBuilder webServer = plugin.getWebServer();
        String urlHttp = "http://" + publicIP + ":" + webServer.getHttpPort();
        String urlHttps = null;
        
        if (webServer.getHttpsPort() > 0) {
            urlHttps = "https://" + publicIP + ":" + webServer.getHttpsPort();
        }
        String baseRedirectUrl = ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
        if (StringUtils.isNotBlank(baseRedirectUrl)) {
            if (baseRedirectUrl.toLowerCase().contains("https")) {
                urlHttps = baseRedirectUrl;
                urlHttp = null;
            } else {
                urlHttp = baseRedirectUrl;
            }
        }
        
        String reason = "";
        if (urlHttp != null && !webServer.isReachable(urlHttp)) {
            logWarning(reason + "Unable to connect");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        } 
        return StatusCode.OK.getCode();
    }

    /**
     * Get OSS license details for Admin status panel. 
     * Render quota usage and subscription data as string. 
     * 
     * @return info as String
     */
    public String getOsSubscriptionInfo() {
        // An invalid account yields an empty string; otherwise the result is the short formatted
        // space used, "of", and the subscription description.
        AccountDetails accountDetails = getController().getOSClient().getAccountDetails();
        if (!accountDetails.getAccount().isValid()) {
            return "";
        }
        return Format.formatBytesShort(accountDetails.getSpaceUsed()) + " of " +
            accountDetails.getAccount().getOSSubscription().getDescription();
    }

    /**
     * Get number of LDAP accounts
     *
     * @throws IOException
     */
    public JSONObject countLdapAccounts(
        String url, String searchbase, String username, String password, String filter
    ) throws IOException {
        try {
            // A temporary LDAPConfiguration with id 0 and no properties is filled from the
            // parameters; populateLDAPType then detects the server type, which decides the default
            // filter below.
            LDAPConfiguration ldapConfig = new LDAPConfiguration(0, (Properties) null); // Empty config for now

            // Set values expected by config file for an LDAP test
            ldapConfig.setServerURL(url);
            ldapConfig.setSearchBase(searchbase);
            ldapConfig.setSearchUsername(username);
            ldapConfig.setPasswordObf(LoginUtil.obfuscate(password.toCharArray()));
            ldapConfig.populateLDAPType();

            String usedFilter = filter;
            if (StringUtils.isBlank(usedFilter)) {
                if (ldapConfig.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                    // Active Directory default
                    usedFilter = "(&(objectClass=person)(!(objectClass=computer)))";
                } else {
                    // Other LDAP servers
                    usedFilter = "(objectClass=person)";
                }
            }

            int numLdapAccount = FederationSupport.countAccounts(
                ldapConfig.getServerURL(),
                ldapConfig.getSearchUsername(),
                ldapConfig.getPasswordObf(),
                ldapConfig.getSearchBase(),
                usedFilter);

            // Counts above 100 are rounded down to a whole hundred: 1234 gives 1200 and 150 gives
            // 100; counts of 100 or fewer are reported exactly.
            if (numLdapAccount > 100) {
                numLdapAccount -= numLdapAccount % 100;
            }

            JSONObject response = new JSONObject();
            response.put("numberOfAccounts", numLdapAccount);
            response.put("maxNumberAccounts", LicenseLimits.getInstance(getController()).getMaxAccounts());

            return response;

        } catch (JSONException e) {
            logWarning("Failed to write JSON while counting LDAP accounts: " + e.getMessage());

            return null;
        }
    }

    /**
     * Import LDAP accounts, organizations and, if enabled, ACLs using the given configuration.
     */
    public JSONObject importLdapAccounts(LDAPConfiguration config) {
        // Imports run in order: accounts, then organizations when the org depth is at least 1,
        // then ACLs when ACL import is enabled. Organizations and ACLs are imported before the
        // account result text is checked for an "error" key. Returns null when the account result
        // is empty, carries an error, or is not valid JSON.
        LdapLoginSource ldapLoginSource = new LdapLoginSource(getController(), config);
        String importedAccounts = ldapLoginSource.importAccounts();
        if (StringUtils.isEmpty(importedAccounts)) {
            logWarning("Failed to import LDAP accounts!");
            return null;
        }

        int numberOfOrganizations = 0;
        if (config.getOrgDepth() >= 1) {
            numberOfOrganizations = new LdapOrganizationImporter(getController(), config).importOrganizations();
        }

        // Import ACLs
        boolean aclImportEnabled = ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController());
        if (aclImportEnabled) {
            new LdapAclImporter(getController(), config).importAcls();
        }

        try {
            JSONObject json = new JSONObject(importedAccounts);
            if (json.has("error")) {
                logWarning("Error while importing LDAP accounts: " + json.getString("error"));

                return null;
            }

            json.put("numberOfOrganizations", numberOfOrganizations);

            // The summary message is built from the account and group counts in the import result
            // and the organization count added above.
            String msg = String.format(
                "%s accounts, %s groups and %s organizations were imported",
                json.getString("numberOfAccounts"), json.getString("numberOfGroups"), json.getString("numberOfOrganizations")
            );
            json.put("message", msg);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
