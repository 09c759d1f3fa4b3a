/*
 * The server's own settings, one constant per key of the config file: web server, database, mail,
 * accounts and registration, security, storage, cluster, CMIS migration, virus scanning and
 * single sign-on. Its get/set logic is SettingEntry's.
 */
package de.prinonor.powerfolder;

import java.util.Map;

/**
 * Server configuration entries, kept in {@link Controller#getConfig()}. A value is read trimmed;
 * an unset key yields the default. Setting a value does not save the config.
 */
public enum ConfigurationServerEntry implements SettingEntry {

    /**
     * Each constant pairs the exact key written in the config file with its default, and each
     * default is a string literal or null, so booleans such as "true" and numbers such as "3310"
     * are parsed by whatever code reads them; a null default, as for many entries below, leaves an
     * unset key with no value to fall back on.
     */
    ACCOUNT_CHECKS_ENABLED("account.checks.enabled", "true"),
    ACL_IMPORT_ENABLED("acl.import.enabled", "false"),
    /**
     * Listed in isRestartRequired, so switching the activity stream on or off at runtime takes
     * effect only after the next start.
     */
    ACTIVITY_STREAM_ENABLED("activity.stream.enabled", "true"),
    ALERT_ACCOUNT_OFFLINE("alert.account.offline", null),
    ANALYTICS_API_KEY("analytics.api.key", null),
    ANALYTICS_URL("analytics.url", null),
    AUTHENTICATOR_CHAIN("authenticator.chain", null),
    AUTH_DISABLED_LDAP_AFTER_SAML("auth.disabled.ldap.after.saml", "false"),
    AUTO_REMOVE_FOLDERS("auto.remove.folders", "false"),
    AUTO_REPLICATE_FOLDERS("auto.replicate.folders", "false"),
    AVIRA_SAVAPI_PORT("avira.savapi.port", null),
    AVIRA_SAVAPI_PRODUCT("avira.savapi.product", null),
    AVIRA_SAVAPI_REMOVE_MALWARE("avira.savapi.remove.malware", "false"),
    AVIRA_SAVAPI_SDK_PATH("avira.savapi.sdk.path", null),
    /**
     * The default of 3600 seconds is one hour between updates.
     */
    AVIRA_SAVAPI_UPDATE_PERDIOD_SECONDS("avira.savapi.update.perdiod.seconds", "3600"),
    CLAMAV_ENABLED("clamav.enabled", "false"),
    CLAMAV_HOST("clamav.host", "127.0.0.1"),
    CLAMAV_PORT("clamav.port", "3310"),
    CLAMAV_REMOVE_MALWARE("clamav.remove.malware", "false"),
    // 25 MiB: the StreamMaxLength (and MaxFileSize) Debian's clamd.conf ships; clamd refuses
    // longer streams. Raise both together.
    CLAMAV_STREAM_MAX_BYTES("clamav.stream.max.bytes", "26214400"),
    CLAMAV_TIMEOUT_SECONDS("clamav.timeout.seconds", "60"),
    CLIENTS_AUTO_UPDATE("clients.auto.update", "false"),
    CLUSTER_NEW_CONNECTS_POLICY("cluster.new.connects.policy", null),
    CLUSTER_NEW_CONNECTS_SWITCH_DELAY("cluster.new.connects.switch.delay", "60"),
    CLUSTER_NODES_IP("cluster.nodes.ip", null),
    /**
     * The CMIS binding defaults to "browser"; the other CMIS settings below set the migration's
     * workers, exclusions and the hour of its scheduled jobs.
     */
    CMIS_BINDING("cmis.binding", "browser"),
    CMIS_MIGRATE_OLD_VERSIONS("cmis.migrate.old.versions", "false"),
    /**
     * Worker counts default to two for accounts, four for files at 111 and two for sites at 116,
     * each kept as a string the migration code parses.
     */
    CMIS_MIGRATION_ACCOUNT_WORKERS("cmis.migration.account.workers", "2"),
    CMIS_MIGRATION_EXCLUDED_SITES("cmis.migration.excluded.sites", null),
    CMIS_MIGRATION_EXCLUDED_USERS("cmis.migration.excluded.users", null),
    CMIS_MIGRATION_FILES_VIA_SEARCH("cmis.migration.files.via.search", "false"),
    CMIS_MIGRATION_FILE_WORKERS("cmis.migration.file.workers", "4"),
    CMIS_MIGRATION_ORGANIZATION_PER_SITE("cmis.migration.organization.per.site", "false"),
    CMIS_MIGRATION_OWNER_OID("cmis.migration.owner.oid", null),
    CMIS_MIGRATION_PRUNE_TARGET("cmis.migration.prune.target", "false"),
    CMIS_MIGRATION_READONLY_SITES("cmis.migration.readonly.sites", null),
    CMIS_MIGRATION_SITE_WORKERS("cmis.migration.site.workers", "2"),
    CMIS_MIGRATION_STRUCTURE_VIA_SEARCH("cmis.migration.structure.via.search", "false"),
    CMIS_MIGRATION_TAG_SPLIT_SITES("cmis.migration.tag.split.sites", null),
    CMIS_PASSWORD("cmis.password", null),
    CMIS_SCHEDULED_ANALYSIS_ENABLED("cmis.scheduled.analysis.enabled", "false"),
    /**
     * The key names an hour, and the default "2" is that hour, shared by the scheduled analysis,
     * migration and purge switches that follow.
     */
    CMIS_SCHEDULED_JOBS_HOUR("cmis.scheduled.jobs.hour", "2"),
    CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED("cmis.scheduled.migration.accounts.enabled", "false"),
    CMIS_SCHEDULED_MIGRATION_SITES_ENABLED("cmis.scheduled.migration.sites.enabled", "false"),
    CMIS_SCHEDULED_PURGE_ENABLED("cmis.scheduled.purge.enabled", "false"),
    CMIS_URL("cmis.url", null),
    CMIS_USERNAME("cmis.username", null),
    CONFIG_CLUSTER("config.cluster", "false"),
    CRM_URL("crm.url", null),
    /**
     * DATABASE_URL and HIBERNATE_URL are separate keys with the same default; both need a restart,
     * but only HIBERNATE_URL is local-only, so DATABASE_URL can still reach the shared cluster
     * config.
     */
    DATABASE_URL("database.url", "jdbc:h2:./accounts"),
    DEFAULT_LANGUAGE("default.language", "en"),
    /**
     * The key "server.folders.delete_on_last_leave" does not follow the constant's name; getEnum
     * finds this constant only through that exact key string.
     */
    DELETE_FOLDER_ON_LAST_LEAVE("server.folders.delete_on_last_leave", "false"),
    ECOMMERCE_CREATE_SAMPLE_PRODUCTS("ecommerce.create.sample.products", "false"),
    FILE_LINK_ALLOW_UPLOADS("file.link.allow.uploads", "false"),
    FILE_LINK_DISPLAY_CONTEXT_MENU("file.link.display.context.menu", "true"),
    FILE_LINK_ENABLED("file.link.enabled", "true"),
    FILE_LINK_MAX_DOWNLOADS_DEFAULT("file.link.max.downloads.default", null),
    FILE_LINK_MAX_DOWNLOADS_MAXIMUM("file.link.max.downloads.maximum", null),
    FILE_LINK_PASSWORD_POLICY("file.link.password.policy", "OPTIONAL"),
    FILE_LINK_RANDOM_ID_ENABLED("file.link.random.id.enabled", "true"),
    FILE_LINK_VALIDITY_DEFAULT("file.link.validity.default", null),
    FILE_LINK_VALIDITY_MAXIMUM("file.link.validity.maximum", null),
    FOLDERS_DELETE_CONTENTS("folders.delete.contents", "false"),
    /**
     * The key ends in "dynamic", not "dynamically"; changing it takes effect only after a restart.
     */
    FOLDERS_MOUNT_DYNAMICALLY("folders.mount.dynamic", "false"),
    /**
     * 600 seconds keeps a dynamically mounted folder for ten minutes.
     */
    FOLDERS_MOUNT_KEEP_SECONDS("folders.mount.keep.seconds", "600"),
    FOLDERS_MOUNT_ON_FOLDERLIST("folders.mount.on.folderlist", "false"),
    FOLDER_CREATE_ALLOW_ALLCHARS("folder.create.allow.allchars", "false"),
    /**
     * The default path joins two $-prefixed placeholders with a slash; their expansion is up to
     * the code that reads this entry.
     */
    FOLDER_CREATE_PATH_PATTERN("folder.create.path.pattern", "$username/$foldername"),
    FOLDER_CREATE_PATH_USERNAME("folder.create.path.username", "true"),
    FOLDER_STORAGE_PATH_CHECK("folder.storage.path.check", "true"),
    FOLDER_SUBFOLDER_CLIENTS_ENABLED("folder.subfolder.clients.enabled", "false"),
    FOLDER_UPLOAD_FORM_ENABLED("folder.upload.form.enabled", "false"),
    /**
     * The HIBERNATE_* constants read keys under "database.", except HIBERNATE_URL, whose key is
     * "hibernate.connection.url".
     */
    HIBERNATE_CONNECTIONS_MAX("database.connections.max", "50"),
    HIBERNATE_DIALECT("database.dialect", null),
    HIBERNATE_LOG_STATISTICS("database.log.statistics", "false"),
    HIBERNATE_PASSWORD("database.password", ""),
    HIBERNATE_SERVER_PORT("database.server.port", "0"),
    HIBERNATE_SHOW_SQL("database.show.sql", "false"),
    HIBERNATE_URL("hibernate.connection.url", "jdbc:h2:./accounts"),
    HIBERNATE_USERNAME("database.username", "sa"),
    HTTP_REVERSE_PROXY_TO_SELF("http.reverse.proxy.to.self", "false"),
    HTTP_REVERSE_PROXY_USE_RPC_URL("http.reverse.proxy.use.rpc.url", "false"),
    IKARUS_HOST("ikarus.host", "127.0.0.1"),
    IKARUS_PORT("ikarus.port", "8973"),
    IKARUS_REMOVE_MALWARE("ikarus.remove.malware", "false"),
    /**
     * Both LDAP switches here and at 166 are listed in isRestartRequired, so turning LDAP on or
     * off needs a restart.
     */
    LDAP_ALLOW_DB_USERS("ldap.allow.db.users", "true"),
    LDAP_ENABLED("ldap.enabled", "false"),
    LOGIN_ADMIN_CLIENT_ENABLED("login.admin.client.enabled", "false"),
    LOGIN_ADMIN_IP_LIST("login.admin.ip.list", null),
    LOGIN_HISTORY_KEEP_HOURS("login.history.keep.hours", null),
    LOGIN_MESSAGE("login.message", null),
    LOGIN_POPUP_MESSAGE("login.popup.message", null),
    LOGIN_POPUP_RESELLER_MESSAGE("login.popup.reseller.message", null),
    LOGIN_SCRIPT("login.script", ""),
    LOGIN_SCRIPT_WAIT("login.script.wait", "false"),
    MAIL_ADMIN_EMAIL("mail.admin.email", null),
    MAIL_DEFAULT_FROM_EMAIL("mail.default.from.email", null),
    MAIL_DEFAULT_FROM_NAME("mail.default.from.name", null),
    MAIL_DEFAULT_REPLYTO_EMAIL("mail.default.replyto.email", null),
    MAIL_DEFAULT_REPLYTO_NAME("mail.default.replyto.name", null),
    MAIL_FROM_USE_SENDER_EMAIL("mail.from.use.sender.email", "false"),
    MAIL_SMTP_EXCHANGE_WORKAROUND("mail.smtp.exchange.workaround", "false"),
    MAIL_SMTP_HOST("mail.smtp.host", null),
    MAIL_SMTP_PASSWORD("mail.smtp.password", null),
    MAIL_SMTP_PASSWORD_OBF("mail.smtp.password.obf", null),
    MAIL_SMTP_SSL_ENABLED("mail.smtp.ssl.enabled", "false"),
    MAIL_SMTP_STARTTLS_ENABLED("mail.smtp.starttls.enabled", "false"),
    MAIL_SMTP_USER("mail.smtp.user", null),
    MAIL_TEMPLATES_COPY("mail.templates.copy", "true"),
    MAINTENANCE_FOLDER_ID("maintenance.folder.id", null),
    MERGE_ACCOUNTS_ENABLED("merge.accounts.enabled", "false"),
    MFA_ADMIN_REQUIRED("mfa.admin.required", "false"),
    MFA_DATABASE_REQUIRED("mfa.database.required", "false"),
    MFA_ENABLED("mfa.enabled", "true"),
    MFA_LDAP_REQUIRED("mfa.ldap.required", "false"),
    MFA_RADIUS_REQUIRED("mfa.radius.required", "false"),
    MFA_SAML_REQUIRED("mfa.saml.required", "false"),
    NESTED_GROUPS_ENABLED("nested.groups.enabled", "false"),
    NET_TRUSTED_PROXIES("net.trusted.proxies", null),
    ORGANIZATION_ADMIN_RESTRICT("organization.admin.restrict", "false"),
    ORGANIZATION_CHANGES_SEND_MAIL("organization.changes.send.mail", "false"),
    RADIUS_METHOD("radius.method", "PEAP"),
    RADIUS_SERVER("radius.server", null),
    RADIUS_SHARED_SECRECT("radius.shared.secrect", null),
    REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION("register.account.domains.mail.activation", null),
    REGISTER_ACCOUNT_EXPIRED_MESSAGE("register.account.expired.message", null),
    /**
     * New registrations get by default 5 computers, 365 days and 0 MB for the licence, and 0 days
     * and 5120 MB (5 × 1024) for the OS entries at 211 and 212.
     */
    REGISTER_ACCOUNT_LICENSE_COMPUTERS("register.account.license.computers", "5"),
    REGISTER_ACCOUNT_LICENSE_DAYS("register.account.license.days", "365"),
    REGISTER_ACCOUNT_LICENSE_MB("register.account.license.mb", "0"),
    REGISTER_ACCOUNT_MAX_FOLDERS("register.account.max.folders", null),
    REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE("register.account.not.yet.valid.message", null),
    REGISTER_ACCOUNT_OS_DAYS("register.account.os.days", "0"),
    REGISTER_ACCOUNT_OS_MB("register.account.os.mb", "5120"),
    REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS("register.account.show.address.fields", "false"),
    REGISTER_MESSAGE("register.message", null),
    SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED("security.admin.default.password.allowed", "false"),
    SECURITY_ADMIN_SESSION_BIND_CLIENT("security.admin.session.bind.client", "true"),
    SECURITY_DEFAULT_PERMISSIONS("security.default.permissions", null),
    /**
     * Folder permissions are stored as names ("ADMIN", "READ", "READ_WRITE") that the reading code
     * maps to its own permission values.
     */
    SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION("security.folder.change.archive.permission", "ADMIN"),
    SECURITY_FOLDER_DELETE_PERMISSION("security.folder.delete.permission", "READ"),
    SECURITY_FOLDER_LIMITED_USER_PERMISSION("security.folder.limited.user.permission", "READ"),
    SECURITY_FOLDER_SHARED_PERMISSION("security.folder.shared.permission", "READ_WRITE"),
    SECURITY_HOSTHEADER_CHECK_ENABLED("security.hostheader.check.enabled", "false"),
    SECURITY_LOGIN_THROTTLE_ACCOUNT("security.login.throttle.account", "5"),
    SECURITY_LOGIN_THROTTLE_IP("security.login.throttle.ip", "0"),
    SECURITY_PASSWORD_ARGON2("security.password.argon2", "true"),
    SECURITY_PASSWORD_LEGACY_FORCE_CHANGE("security.password.legacy.force.change", "false"),
    SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS(
        "security.permissions.org.admin.folder.access", "false"),
    SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS(
        "security.permissions.server.admin.folder.access", "false"),
    SECURITY_PROCESS_START_ENABLED("security.process.start.enabled", "false"),
    SECURITY_TOKENS_ADMIN_LONG_LIVED("security.tokens.admin.long.lived", "false"),
    /**
     * 31536000 seconds is 365 × 86400, so app, client and WebDAV tokens default to a 365-day
     * lifetime, while web tokens at 238 default to 86400 seconds, one day.
     */
    SECURITY_TOKENS_APPS_VALID_TIME_SECONDS("security.tokens.apps.valid.time.seconds", "31536000"),
    SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS(
        "security.tokens.client.valid.time.seconds", "31536000"),
    SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS(
        "security.tokens.webdav.valid.time.seconds", "31536000"),
    SECURITY_TOKENS_WEB_VALID_TIME_SECONDS("security.tokens.web.valid.time.seconds", "86400"),
    SERVER_CAPTCHA_IMAGE_DIFFICULTY("server.captcha.image.difficulty", "medium"),
    SERVER_CAPTCHA_PROVIDER("server.captcha.provider", "none"),
    SERVER_CAPTCHA_SCOPE("server.captcha.scope", "register_recovery_login"),
    /**
     * The three SERVER_REGISTER_RECAPTCHA_* constants read keys under "server.recaptcha." with no
     * "register"; the score threshold is a decimal string, "0.5".
     */
    SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD("server.recaptcha.score.threshold", "0.5"),
    SERVER_REGISTER_RECAPTCHA_SECRET_KEY("server.recaptcha.secret.key", null),
    SERVER_REGISTER_RECAPTCHA_SITE_KEY("server.recaptcha.site.key", null),
    SERVER_RECAPTCHA_VERIFY_URL("server.recaptcha.verify.url",
        "https://www.google.com/recaptcha/api/siteverify"),
    SERVER_TOS_SKIP_LDAP("server.tos.skip.ldap", "false"),
    SERVER_TOS_VERSION("server.tos.version", null),
    SERVICE_MIGRATION_COPY_FOLDERS_ENABLED("service.migration.copy.folders.enabled", "false"),
    SHIBBOLETH_ACCOUNT_MATCH_EMAIL("shibboleth.account.match.email", "false"),
    SHIBBOLETH_ATTRIBUTE_CUSTOM1("shibboleth.attribute.custom1", null),
    SHIBBOLETH_ATTRIBUTE_CUSTOM2("shibboleth.attribute.custom2", null),
    SHIBBOLETH_ATTRIBUTE_CUSTOM3("shibboleth.attribute.custom3", null),
    SHIBBOLETH_ATTRIBUTE_EXPIRATION("shibboleth.attribute.expiration", null),
    SHIBBOLETH_ATTRIBUTE_GIVENNAME("shibboleth.attribute.givenname", null),
    SHIBBOLETH_ATTRIBUTE_MAIL("shibboleth.attribute.mail", null),
    SHIBBOLETH_ATTRIBUTE_ORGANIZATION("shibboleth.attribute.organization", null),
    SHIBBOLETH_ATTRIBUTE_PERSISTENTID("shibboleth.attribute.persistentid", null),
    SHIBBOLETH_ATTRIBUTE_SESSIONID("shibboleth.attribute.sessionid", null),
    SHIBBOLETH_ATTRIBUTE_SURNAME("shibboleth.attribute.surname", null),
    SHIBBOLETH_ATTRIBUTE_USERNAME("shibboleth.attribute.username", null),
    SHIBBOLETH_CREATE_ORGANIZATIONS("shibboleth.create.organizations", "false"),
    SHIBBOLETH_ENABLED("shibboleth.enabled", "false"),
    SHIBBOLETH_METADATA_URL("shibboleth.metadata.url", null),
    /**
     * All three SMB entries need a restart, but only SMB_ENABLED and SMB_PORT are local-only;
     * SMB_DOMAIN is shared across the cluster.
     */
    SMB_DOMAIN("smb.domain", "WORKGROUP"),
    SMB_ENABLED("smb.enabled", "false"),
    SMB_PORT("smb.port", "445"),
    /**
     * The keystore password is both restart-required and local-only, so each node keeps its own
     * and reads it only at start.
     */
    SSL_WEBINTERFACE_KEYSTORE_PASSWORD("plugin.webinterface.ssl.keystore.password", "password"),
    /**
     * The SSL port 8443 and the plain port 8080 at 281 both need a restart, yet neither is
     * local-only, so the cluster config carries one pair of ports for all nodes.
     */
    SSL_WEBINTERFACE_PORT("plugin.webinterface.ssl.port", "8443"),
    STORAGE_SELECT_POLICY("storage.select.policy", "MANUAL"),
    STORAGE_STICKYNESS_ACCOUNTS("storage.stickyness.accounts", "false"),
    STRIPE_API_BASE_URL("stripe.api.base.url", null),
    STRIPE_API_SECRET_KEY("stripe.api.secret.key", null),
    STRIPE_DEFAULT_PAYMENT_TYPES("stripe.default.payment.types", "card"),
    STRIPE_INVOICE_AUTO_CREATE_ENABLED("stripe.invoice.auto.create.enabled", "false"),
    SUPPORT_PACKAGE_LIFETIME_DAYS("support.package.lifetime.days", "7"),
    TAGS_ENABLED("tags.enabled", "true"),
    TRANSLATION_FILES_COPY("translation.files.copy", "false"),
    USER_ARCHIVE_ENABLED("user.archive.enabled", "false"),
    /**
     * The web interface username and password are local-only but not restart-required: a change
     * stays on this node and needs no restart.
     */
    WEBINTERFACE_PASSWORD("plugin.webinterface.password", null),
    WEBINTERFACE_PORT("plugin.webinterface.port", "8080"),
    WEBINTERFACE_USERNAME("plugin.webinterface.username", null),
    /**
     * WEB_ACCEPTORS has no default; it is both restart-required and local-only.
     */
    WEB_ACCEPTORS("web.acceptors", null),
    WEB_ACCOUNTS_ORG_ADMIN_ENABLED("web.accounts.org.admin.enabled", "true"),
    WEB_ACTIVITY_ENABLED("web.activity.enabled", "true"),
    WEB_ANDROID_CLIENT_URL("web.android.client.url", null),
    /**
     * The base URL and the cookie domain at 289 are both read only at start, as isRestartRequired
     * lists them.
     */
    WEB_BASE_URL("web.base.url", null),
    WEB_CHECKVERSION_CLIENT_URL("web.checkversion.client.url", null),
    WEB_COOKIE_DOMAIN("web.cookie.domain", null),
    WEB_CSP_ENABLE("web.csp.enable", "true"),
    WEB_CSP_REPORT_ONLY("web.csp.report.only", "false"),
    WEB_DASHBOARD_ORG_ADMIN_ENABLED("web.dashboard.org.admin.enabled", "false"),
    WEB_DOWNLOAD_APP_ENABLED("web.download.app.enabled", "true"),
    WEB_DOWNLOAD_CLIENT_URL("web.download.client.url", null),
    WEB_DOWNLOAD_X64_MSI_CLIENT_URL("web.download.x64.msi.client.url", null),
    WEB_DUMP_REQUESTS("web.dump.requests", "false"),
    WEB_EMAILS_ADDITIONAL_ENABLED("web.emails.additional.enabled", "true"),
    WEB_FOLDER_CREATE_NAVIGATE_ENABLED("web.folder.create.navigate.enabled", "true"),
    WEB_FOLDER_OWNER_VISIBLE("web.folder.owner.visible", "true"),
    WEB_GEO_IP("web.geo.ip", "false"),
    WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID("web.google.ads.conversion.tracking.id", null),
    WEB_IMPRINT_URL("web.imprint.url", null),
    WEB_INDEX_URI("web.index.uri", "/files"),
    WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS("web.inline.view.onlyoffice.extensions", null),
    // A second ONLYOFFICE document server, for accounts without a pro licence; unset: all use
    // the ONLYOFFICE inline viewer's URL.
    WEB_INLINE_VIEW_ONLYOFFICE_FREE_URL("web.inline.view.onlyoffice.free.url", null),
    WEB_INLINE_VIEW_ONLYOFFICE_JWT("web.inline.view.onlyoffice.jwt", null),
    WEB_INLINE_VIEW_ONLYOFFICE_READ_ONLY("web.inline.view.onlyoffice.read.only", "false"),
    // Editor sessions untouched for longer expire; the page touches its session meanwhile.
    WEB_INLINE_VIEW_ONLYOFFICE_SESSION_TIMEOUT_SECONDS(
        "web.inline.view.onlyoffice.session.timeout.seconds", "1800"),
    WEB_INLINE_VIEW_ONLYOFFICE_TRACKED_CHANGES("web.inline.view.onlyoffice.tracked.changes",
        "false"),
    WEB_INLINE_VIEW_WOPI_EXTENSIONS("web.inline.view.wopi.extensions", null),
    WEB_INLINE_VIEW_WOPI_READ_ONLY("web.inline.view.wopi.read.only", "false"),
    WEB_INVITE_AUTO_COMPLETE_ENABLED("web.invite.auto.complete.enabled", "true"),
    /**
     * Auto-completion waits for three typed characters by default.
     */
    WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH(
        "web.invite.auto.complete.minimum.input.length", "3"),
    WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED("web.invite.auto.complete.org.only.enabled", "false"),
    WEB_IOS_CLIENT_URL("web.ios.client.url", null),
    WEB_LINKS_DOCUMENT_EDITING_ENABLED("web.links.document.editing.enabled", "false"),
    WEB_LINUX_CLIENT_DEB_32_URL("web.linux.client.deb.32.url", null),
    WEB_LINUX_CLIENT_DEB_64_URL("web.linux.client.deb.64.url", null),
    WEB_LINUX_CLIENT_RPM_32_URL("web.linux.client.rpm.32.url", null),
    WEB_LINUX_CLIENT_RPM_64_URL("web.linux.client.rpm.64.url", null),
    WEB_LINUX_CLIENT_URL("web.linux.client.url", null),
    WEB_MAC_CLIENT_URL("web.mac.client.url", null),
    WEB_MODERATED_FOLDERS_ENABLED("web.moderated.folders.enabled", "false"),
    WEB_MODERATED_FOLDERS_ORG_ONLY_ENABLED("web.moderated.folders.org.only.enabled", "false"),
    WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT("web.online.editor.open.document.format", "false"),
    WEB_ORGANIZATIONS_ENABLED("web.organizations.enabled", "true"),
    WEB_ORG_CREATE_BY_USER("web.org.create.by.user", "false"),
    WEB_OUTLOOK_ADDIN_URL("web.outlook.addin.url", null),
    WEB_PRIVACY_POLICY_URL("web.privacy.policy.url", null),
    WEB_RESTORE_FOLDER_USERS_ENABLED("web.restore.folder.users.enabled", "true"),
    WEB_SHOW_POWERED_BY("web.show.powered.by", "true"),
    WEB_START_CLIENT_URL("web.start.client.url", null),
    WEB_THUNDERBIRD_ADDON_URL("web.thunderbird.addon.url", null),
    WEB_TITLE("web.title", "Cloud"),
    WEB_ZIP_COMPRESSION("web.zip.compression", "true");

    /**
     * Built once during class initialization; enum constants are created before other static
     * fields, so values() already holds every constant, and getConfigKey makes the config key
     * string the map key.
     */
    private static final Map<String, ConfigurationServerEntry> BY_KEY =
        ConfigurationEntry.Values.byKey(values(), ConfigurationServerEntry::getConfigKey);

    /**
     * Both fields are final and set only by the constructor, so each constant returns the same key
     * and default for the life of the process.
     */
    private final String configKey;
    private final String defaultValue;

    /**
     * Runs once per constant, in declaration order, as the enum class initializes.
     */
    ConfigurationServerEntry(String configKey, String defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the key as written in the config file, not the constant's name: SMB_PORT returns
     * "smb.port".
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Returns the declared default as is, which may be null: SMB_PORT returns "445", CMIS_URL
     * returns null.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return the entry with the given config key, or null. */
    public static ConfigurationServerEntry getEnum(String configKey) {
        // A null key short-circuits to null before the map is touched; otherwise the lookup uses
        // the config key, so "smb.port" yields SMB_PORT while the constant name "SMB_PORT" matches
        // no key and yields null.
        return configKey == null ? null : BY_KEY.get(configKey);
    }

    /** true if a change of this entry takes effect only after a restart. */
    public boolean isRestartRequired() {
        // A switch on this constant, closed by a default branch, so every constant gets an answer.
        return switch (this) {
            // Database connection, web server ports and addresses, SMB, dynamic mounting, activity
            // stream and LDAP settings are read only at start; SMB_PORT, for example, returns
            // true.
            case DATABASE_URL, HIBERNATE_URL, HIBERNATE_USERNAME, HIBERNATE_PASSWORD,
                HIBERNATE_DIALECT, HIBERNATE_SHOW_SQL, HIBERNATE_CONNECTIONS_MAX,
                HIBERNATE_LOG_STATISTICS, HIBERNATE_SERVER_PORT, WEBINTERFACE_PORT,
                SSL_WEBINTERFACE_PORT, WEB_ACCEPTORS, WEB_BASE_URL, WEB_COOKIE_DOMAIN,
                SSL_WEBINTERFACE_KEYSTORE_PASSWORD,
                SMB_ENABLED, SMB_PORT, SMB_DOMAIN, FOLDERS_MOUNT_DYNAMICALLY,
                ACTIVITY_STREAM_ENABLED, LDAP_ENABLED, LDAP_ALLOW_DB_USERS -> true;
            // Every constant not listed, including any new one until it is added above, returns
            // false; CLAMAV_PORT, for example, takes effect without a restart.
            default -> false;
        };
    }

    /** true if this entry stays on this node and is never written to the shared cluster config. */
    public boolean isLocalOnly() {
        // Independent of isRestartRequired: seven constants appear in both lists, HIBERNATE_URL,
        // HIBERNATE_CONNECTIONS_MAX, HIBERNATE_LOG_STATISTICS, SMB_ENABLED, SMB_PORT,
        // WEB_ACCEPTORS and SSL_WEBINTERFACE_KEYSTORE_PASSWORD.
        return switch (this) {
            // The local-only entries are the login script and admin client login, process start,
            // the web interface credentials, part of the database and SMB settings, the acceptors
            // and the keystore password.
            case LOGIN_ADMIN_CLIENT_ENABLED, LOGIN_SCRIPT, LOGIN_SCRIPT_WAIT,
                SECURITY_PROCESS_START_ENABLED, WEBINTERFACE_USERNAME, WEBINTERFACE_PASSWORD,
                HIBERNATE_URL, HIBERNATE_CONNECTIONS_MAX, HIBERNATE_LOG_STATISTICS, SMB_ENABLED,
                SMB_PORT, WEB_ACCEPTORS, SSL_WEBINTERFACE_KEYSTORE_PASSWORD -> true;
            // All other constants are shared: HIBERNATE_USERNAME, for example, returns false
            // although HIBERNATE_URL returns true.
            default -> false;
        };
    }
}
