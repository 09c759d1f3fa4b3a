/*
 * The core settings of the program, one constant per key of the config file. Each entry knows its
 * key and its default, reads its value from a controller's config (or from any Properties object)
 * and writes it back there through SettingEntry. Nested Values holds the parsing and writing
 * helpers that SettingEntry uses for all three settings enums.
 */
package de.prinonor.powerfolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Core configuration entries, kept in {@link Controller#getConfig()}. A value is read trimmed;
 * an unset key yields the default. Setting a value does not save the config.
 */
public enum ConfigurationEntry implements SettingEntry {

    /**
     * Each constant pairs a config key with a default kept as a string; the default is parsed only
     * on read, by the same Values helpers as a stored value, so a default like "10" becomes the
     * int 10 the same way a set value would.
     */
    AUTO_SETUP_ACCOUNT_FOLDERS("auto.setup.account.folders", "true"),
    CONFIG_API_ENABLED("config.api.enabled", "false"),
    CONFIG_DROP_FOLDER_SETTINGS("config.drop.folder.settings", "false"),
    /**
     * A null default means an unset key reads as null; the typed helpers then return null too, as
     * parse and parseBoolean map null to null.
     */
    CONFIG_ORGANIZATION("config.organization", null),
    CONFIG_OVERWRITE_VALUES("config.overwrite.values", "false"),
    CONFIG_PROMPT_SERVER_IF_PF_COM("config.prompt.server.if.pf.com", "false"),
    CONFIG_URL("config.url", null),
    CONFLICT_DETECTION("conflict.detection", "false"),
    DEFAULT_ARCHIVE_CLEANUP_DAYS("default.archive.cleanup.days", "0"),
    DEFAULT_ARCHIVE_VERSIONS("default.archive.versions", "5"),
    // The default is the field list of the automatic sync profile.
    DEFAULT_TRANSFER_MODE("default.transfer.mode", "automatic_synchronization"),
    DIST_BINARY_NAME("dist.binary.name", null),
    // The distribution the program starts as (a class of package distribution); the server without.
    DIST_CLASSNAME("dist.classname", null),
    DIST_DESCRIPTION("dist.description", null),
    DIST_FOLDERS_BASE_NAME("dist.folders.base.name", null),
    DIST_NAME("dist.name", null),
    DOWNLOAD_AUTO_CLEANUP_FREQUENCY("download.auto.cleanup.frequency", "1"),
    DOWNLOAD_LIMIT_LAN("download.limit.lan", "0"),
    DOWNLOAD_LIMIT_WAN("download.limit.wan", "0"),
    ENCRYPTED_STORAGE("encrypted.storage", "false"),
    ENCRYPTED_STORAGE_PASSPHRASE("encrypted.storage.passphrase", null),
    EVENT_API_URL_UPLOADED_FILE_WEB("event.api.url.uploaded.file.web", null),
    FILES_ENABLED("files.enabled", "true"),
    FOLDER_AGREE_INVITATION_ENABLED("folder.agree.invitation.enabled", "true"),
    FOLDER_BASEDIR("folders.base.dir", null),
    FOLDER_BASEDIR_DELETED_DIR("folder.basedir.deleted.dir", "BACKUP_REMOVE"),
    FOLDER_COPY_AFTER_TRANSFER("folder.copy.after.transfer", "true"),
    FOLDER_CREATE_AVOID_DUPES("folder.create.avoid.dupes", "false"),
    FOLDER_CREATE_IN_BASEDIR_ONLY("create.folder.basedir.only", "true"),
    FOLDER_CREATE_USE_EXISTING("folder.create.use.existing", "false"),
    FOLDER_MAP_USER_DIRECTORIES("folder.map.user.directories", "false"),
    FOLDER_OWNERSHIP_CHANGEABLE("folder.ownership.changeable", "false"),
    FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED(
        "folder.permission.inheritance.interruption.enabled", "false"),
    FOLDER_SHARE_SUBFOLDER_ENABLED("folder.share.subfolder.enabled", "false"),
    FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED("folder.subfolder.navigation.view.enabled", "false"),
    FOLDER_SYNC_WARN_SECONDS("folder.sync.warn.seconds", "0"),
    /**
     * IKARUSPlugin reads this as seconds and multiplies it by 1000 for its schedule delay, so the
     * default 10 waits 10000 ms before a scan run, letting a burst of changes share one run.
     */
    FOLDER_WATCHER_DELAY("folder.watcher.delay", "10"),
    FOLDER_WATCHER_ENABLED("folder.watcher.enabled", "true"),
    HOSTNAME("hostname", null),
    HTTP_PROXY_HOST("http.proxy.host", null),
    HTTP_PROXY_PASSWORD("http.proxy.password", null),
    HTTP_PROXY_PORT("http.proxy.port", null),
    HTTP_PROXY_USERNAME("http.proxy.username", null),
    KERBEROS_SSO_ENABLED("kerberos.sso.enabled", "false"),
    KERBEROS_SSO_KDC("kerberos.sso.kdc", null),
    KERBEROS_SSO_REALM("kerberos.sso.realm", null),
    KERBEROS_SSO_SERVICE_NAME("kerberos.sso.service.name", null),
    LOCKING_CHANGES_FILE_PERMISSIONS("locking.changes.file.permissions", "false"),
    LOG_FILE_DELETE_DAYS("log.file.delete.days", "30"),
    LOG_FILE_ROTATE("log.file.rotate", "true"),
    LOG_LEVEL_FILE("log.level.file", "INFO"),
    LOG_SYSLOG_HOST("log.syslog.host", null),
    LOG_SYSLOG_PORT("log.syslog.port", "514"),
    LOOK_FOR_FOLDER_CANDIDATES("look.for.folder.candidates", "false"),
    MEMBERS_ENABLED("members.enabled", "true"),
    /**
     * Restart-required per isRestartRequired; an unset key reads as the string "default".
     */
    NETWORK_ID("network.id", "default"),
    NET_BIND_ADDRESS("net.bind.address", null),
    /**
     * Listed in isRestartRequired, like NET_PORT_D2D, NET_PORT_RCON and NET_BIND_ADDRESS, so a new
     * value takes effect only after a restart.
     */
    NET_PORT("net.port", "1337"),
    NET_PORT_D2D("net.port.d2d", "0"),
    NET_PORT_RCON("net.port.rcon", null),
    NET_VERSION_MINIMUM("net.version.minimum", null),
    NICK("nick", null),
    NODE_ID("node.id", null),
    /**
     * Marked restart-required in isRestartRequired, as is PLUGINS_DISABLED.
     */
    PLUGINS("plugins", null),
    PLUGINS_DISABLED("plugins.disabled", null),
    PROBLEMS_ENABLED("problems.enabled", "true"),
    PROVIDER_ABOUT_URL("provider.about.url", null),
    PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL("provider.accessibility.report.problem.url", null),
    PROVIDER_ACCESSIBILITY_URL("provider.accessibility.url", null),
    PROVIDER_BUY_URL("provider.buy.url", null),
    PROVIDER_CONTACT_URL("provider.contact.url", null),
    PROVIDER_COOKIES_POLICY_URL("provider.cookies.policy.url", null),
    PROVIDER_QUICKSTART_URL("provider.quickstart.url", null),
    PROVIDER_SUPPORT_FILE_TICKET_URL("provider.support.file.ticket.url", null),
    PROVIDER_SUPPORT_URL("provider.support.url", null),
    PROVIDER_SUPPORT_URL_SHOW_IN_MENU("provider.support.url.show.in.menu", "true"),
    PROVIDER_URL("provider.url", null),
    PROVIDER_WIKI_URL("provider.wiki.url", null),
    SCU_ENABLED("scu.enabled", "false"),
    SEARCH_INDEX_CONTENT_EXTRACTION_ENABLED("search.index.content.extraction.enabled", "true"),
    SEARCH_INDEX_ENABLED("search.index.enabled", "true"),
    SEARCH_INDEX_OCR_ENABLED("search.index.ocr.enabled", "false"),
    SEARCH_INDEX_OCR_LANGUAGES("search.index.ocr.languages", "eng"),
    SEARCH_INDEX_REBUILD_BEFORE("search.index.rebuild.before", "0"),
    SEARCH_TIMEOUT_SECONDS("search.timeout.seconds", "30"),
    SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN("security.permissions.show.folder.admin", "true"),
    SECURITY_PERMISSIONS_STRICT("security.permissions.strict", "false"),
    SERVER_CONNECT("server.connect", "false"),
    SERVER_CONNECTION_URLS("server.connection.urls", null),
    SERVER_CONNECT_NO_PASSWORD_ALLOWED("server.connect.no.password.allowed", "false"),
    SERVER_CONNECT_PASSWORD("server.connect.password", null),
    SERVER_CONNECT_USERNAME("server.connect.username", null),
    SERVER_DISCONNECT_SYNC_ANYWAYS("server.disconnect.sync.anyways", "false"),
    SERVER_FEDERATED_LOGIN("server.federated.login", "false"),
    SERVER_FEDERATED_MERGE("server.federated.merge", "false"),
    SERVER_FEDERATED_SHARING("server.federated.sharing", "false"),
    SERVER_FEDERATION_ENABLED("server.federation.enabled", "false"),
    // Lets partners on a loopback address (this machine) into the federation, for tries and tests.
    SERVER_FEDERATION_LOOPBACK_ALLOWED("server.federation.loopback.allowed", "false"),
    SERVER_HOST("server.host", null),
    /**
     * Unlike the other URL entries, its default is an empty string rather than null, so Values.get
     * returns a non-null value for an unset key; Values.isNotBlank still treats it as unset.
     */
    SERVER_HTTP_TUNNEL_RPC_URL("server.http.tunnel.rpc.url", ""),
    SERVER_IDP_DISCO_FEED_URL("server.idp.disco.feed.url", null),
    SERVER_IDP_EXTERNAL_NAMES("server.idp.external.names", null),
    SERVER_INVITE_ENABLED("server.invite.enabled", "true"),
    SERVER_INVITE_NEW_USERS_ENABLED("server.invite.new.users.enabled", "false"),
    SERVER_NAME("server.name", null),
    SERVER_NODEID("server.nodeid", null),
    SERVER_RECOVER_PASSWORD_ENABLED("server.recover.password.enabled", "true"),
    SERVER_REGISTER_ENABLED("server.register.enabled", "false"),
    SERVER_SYNC_MANDATORY("server.sync.mandatory", "false"),
    SERVER_USERNAME_IS_EMAIL("server.username.is.email", "false"),
    SERVER_WEB_URL("server.web.url", null),
    SETTINGS_ENABLED("settings.enabled", "true"),
    SHOW_CREATE_FOLDER("show.create.folder", "true"),
    THREAD_DUMP_INTERVAL_SECONDS("thread.dump.interval.seconds", "0"),
    TRANSFERS_MAX_FILE_CHUNK_SIZE("transfers.max.file.chunk.size", "524288"),
    UPDATE_DOWNLOADLINK_INFO_URL("update.downloadlink.info.url", null),
    UPDATE_VERSION_URL("update.version.url", null),
    UPDATE_WINDOWS_EXE_URL("update.windows.exe.url", null),
    UPLOAD_LIMIT_LAN("upload.limit.lan", "0"),
    UPLOAD_LIMIT_WAN("upload.limit.wan", "0"),
    WDNAS_CLIENT("wdnas.client", "false"),
    WEB_CLIENT_PORT("web.client.port", "0"),
    WEB_DAV_ENABLED("web.dav.enabled", "true"),
    WEB_INLINE_VIEW_EXTENSIONS("web.inline.view.extensions", null),
    /**
     * A new entry needs a key that no other constant uses, or BY_KEY and getEnum will find only
     * the later one.
     */
    WEB_LOGIN_ALLOWED("web.login.allowed", "true");

    /**
     * Built in the enum's static initializer, which runs after all constants exist, so values() is
     * complete; if two constants shared a key, the later one in declaration order would win.
     */
    private static final Map<String, ConfigurationEntry> BY_KEY =
        Values.byKey(values(), ConfigurationEntry::getConfigKey);

    /**
     * The exact property name in the config file, used as-is for lookups.
     */
    private final String configKey;
    private final String defaultValue;

    ConfigurationEntry(String configKey, String defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    /**
     * Also the map key of BY_KEY, which getEnum looks up.
     */
    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** @return the entry with the given config key, or null. */
    public static ConfigurationEntry getEnum(String configKey) {
        // A null key is answered without a lookup; an unknown key also yields null, so callers
        // must check the result.
        return configKey == null ? null : BY_KEY.get(configKey);
    }

    /** true if a change of this entry takes effect only after a restart. */
    public boolean isRestartRequired() {
        // Only the constants named in the first case return true; every other constant, including
        // any added later, falls to default and reports false.
        return switch (this) {
            case DEFAULT_TRANSFER_MODE, ENCRYPTED_STORAGE, FOLDER_BASEDIR, HOSTNAME, NETWORK_ID,
                NICK, NODE_ID, NET_BIND_ADDRESS, NET_PORT, NET_PORT_D2D, NET_PORT_RCON, PLUGINS,
                PLUGINS_DISABLED, SERVER_HTTP_TUNNEL_RPC_URL -> true;
            default -> false;
        };
    }

    /**
     * Get/set logic shared by ConfigurationEntry, ConfigurationServerEntry and
     * ConfigurationProEntry. Values are read trimmed; a value that does not parse falls back to
     * the parsed default, and to null when that does not parse either.
     */
    static final class Values {

        /**
         * Private so the helpers are used only statically.
         */
        private Values() {
        }

        /**
         * A stored value is trimmed, a default is returned as given; a key present with a blank
         * value yields that blank value, not the default. Example: " 15 " becomes "15".
         */
        static String get(Properties config, String key, String defaultValue) {
            String value = config.getProperty(key);
            return value != null ? value.trim() : defaultValue;
        }

        /**
         * null, an empty string and whitespace-only strings are all blank.
         */
        static boolean isNotBlank(String value) {
            return value != null && !value.trim().isEmpty();
        }

        /**
         * Falls back only when the value is null or neither true nor false. Example: value "yes"
         * with default "true" gives TRUE; with a null default it gives null.
         */
        static Boolean toBoolean(String value, String defaultValue) {
            Boolean parsed = parseBoolean(value);
            return parsed != null ? parsed : parseBoolean(defaultValue);
        }

        /**
         * A value that is not an int, including one out of int range such as "3000000000", throws
         * NumberFormatException inside parse and falls back to the default; value "abc" with
         * default "10" gives 10.
         */
        static Integer toInt(String value, String defaultValue) {
            Integer parsed = parse(value, Integer::valueOf);
            return parsed != null ? parsed : parse(defaultValue, Integer::valueOf);
        }

        /**
         * Same fallback as toInt but with long range, so "3000000000" parses here.
         */
        static Long toLong(String value, String defaultValue) {
            Long parsed = parse(value, Long::valueOf);
            return parsed != null ? parsed : parse(defaultValue, Long::valueOf);
        }

        /**
         * Passing null removes the key, so the next read returns the entry's default instead of an
         * empty value.
         */
        static void set(Properties config, String key, String value) {
            if (value == null) {
                config.remove(key);
            } else {
                config.setProperty(key, value);
            }
        }

        /** Writes value under key unless it is null or equals skip. */
        static void copy(String value, String skip, Properties target, String key) {
            // Comparison is by equals, so with skip set to the default a value equal to the
            // default is not written; a null skip lets every non-null value through, and nothing
            // is ever removed from target.
            if (value != null && !value.equals(skip)) {
                target.setProperty(key, value);
            }
        }

        static void setOverwrite(Properties config, String key, boolean overwrite) {
            // Writes a sibling key with the suffix ".overwrite", for example key "nick" with true
            // stores "nick.overwrite=true".
            config.setProperty(key + ".overwrite", String.valueOf(overwrite));
        }

        static <E extends Enum<E>> Map<String, E> byKey(E[] entries, Function<E, String> keyOf) {
            // A HashMap put keeps the last entry for a repeated key; the returned map is
            // read-only, so BY_KEY cannot be changed after class load.
            Map<String, E> map = new HashMap<>();
            for (E entry : entries) {
                map.put(keyOf.apply(entry), entry);
            }
            return Collections.unmodifiableMap(map);
        }

        /**
         * Case-insensitive and trimmed: " TRUE " gives TRUE, while "1" or "yes" give null so the
         * caller falls back to its default.
         */
        private static Boolean parseBoolean(String value) {
            if (value == null) {
                return null;
            }
            String v = value.trim();
            if ("true".equalsIgnoreCase(v)) {
                return Boolean.TRUE;
            }
            return "false".equalsIgnoreCase(v) ? Boolean.FALSE : null;
        }

        /**
         * Only NumberFormatException is turned into null, which is what Integer.valueOf and
         * Long.valueOf throw on bad input; any other exception from the parser propagates.
         */
        private static <T> T parse(String value, Function<String, T> parser) {
            if (value == null) {
                return null;
            }
            try {
                return parser.apply(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
