/*
 * Builds the Hibernate session factory from the server's Properties config and hands out
 * thread-bound database sessions whose begin/commit/rollback calls may nest. initDatabase must run
 * first: it drops Java system properties, migrates and validates the hibernate.* entries,
 * optionally creates and serves an H2 database over TCP, then builds the factory and schedules
 * leak reports and statistics logging. Callers pair each beginSession with one commit or rollback.
 * A per-thread depth counter and rollback-only flag let nested pairs share one transaction that
 * only the outermost pair ends. A static map of stack dumps records every transaction start so
 * sessions that are never closed can be reported.
 */
package de.prinonor.powerfolder.server.db;

import static de.prinonor.powerfolder.ConfigurationServerEntry.DATABASE_URL;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_CONNECTIONS_MAX;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_DIALECT;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_LOG_STATISTICS;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_PASSWORD;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_SERVER_PORT;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_SHOW_SQL;
import static de.prinonor.powerfolder.ConfigurationServerEntry.HIBERNATE_USERNAME;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.DataSources;

import de.prinonor.powerfolder.ConfigurationKeys;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.FileActivity;
import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.activity.domain.PermissionActivity;
import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.SchemaVersion;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.CustomFields;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.migration.DatabaseSetup;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.h2.tools.Server;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.stat.CollectionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;
import org.jetbrains.annotations.NotNull;

/**
 * Manages access to the database.
 */
public class HibernateDatabaseManager extends PFComponent {

    public static final int DEFAULT_TIMEOUT_MILLIS = 2000;
    public static final String URL_PLACEHOLDER = "$URL$";
    private static final String USERNAME_PLACEHOLDER = "$USERNAME$";
    private static final String PASSWORD_PLACEHOLDER = "$PASSWORD$";
    private static final String SHOW_SQL_PLACEHOLDER = "$SHOW_SQL$";
    private static final String CONNECTIONS_MAX_PLACEHOLDER = "$CONNECTIONS_MAX$";

    // Hibernate configuration keys, exactly as they appear in hibernate.cfg.xml
    private static final String HIBERNATE_URL_KEY = "hibernate.connection.url";
    private static final String CONNECTION_PREFIX = "hibernate.connection.";
    private static final String C3P0_MAX_SIZE_KEY = "hibernate.c3p0.max_size";
    private static final String DRIVER_CLASS_KEY = "hibernate.connection.driver_class";
    private static final String C3P0_TIMEOUT_KEY = "hibernate.c3p0.timeout";
    private static final String C3P0_MAX_IDLE_TIME_KEY = "hibernate.c3p0.maxIdleTime";

    private static final String USERNAME_KEY = "hibernate.connection.username";
    private static final String PASSWORD_KEY = "hibernate.connection.password";
    private static final String DIALECT_KEY = "hibernate.dialect";
    // Keys used to migrate legacy Hibernate 4 cache and connection provider settings to their
    // Hibernate 5 equivalents.
    private static final String CACHE_PROVIDER_CLASS_KEY = "hibernate.cache.provider_class";
    private static final String CACHE_REGION_FACTORY_KEY = "hibernate.cache.region.factory_class";
    private static final String CONNECTION_PROVIDER_KEY = "hibernate.connection.provider_class";
    private static final String LEGACY_PROVIDER_CLASS = "org.hibernate.connection.C3P0ConnectionProvider";
    private static final String NEW_PROVIDER_CLASS = "org.hibernate.c3p0.internal.C3P0ConnectionProvider";
    // Connection handling keys. The legacy release and acquisition modes are migrated to
    // hibernate.connection.handling_mode.
    private static final String RELEASE_MODE_KEY = "hibernate.connection.release_mode";
    private static final String ACQUISITION_MODE_KEY = "hibernate.connection.acquisition_mode";
    private static final String HANDLING_MODE_KEY = "hibernate.connection.handling_mode";

    /**
     * The one list of mapped classes, used both when the session factory is built
     * (addAnnotatedClasses) and when the schema is exported (createSchema). A class added here
     * reaches both paths.
     */
    private static final Class<?>[] ENTITY_CLASSES = { SchemaVersion.class,
        Account.class, MemberInfo.class, ServerInfo.class, StoragePath.class,
        OnlineStorageSubscription.class, Date.class,
        InetSocketAddress.class, FolderInfo.class,
        Permission.class, Notification.class, FolderSettings.class,
        Session.class, Referral.class, TransferLogEntry.class, Group.class,
        Organization.class, FileLink.class, OnlyOfficeSession.class,
        Token.class, Invitation.class, OAuthCredentials.class, FileActivity.class,
            PermissionActivity.class, InvitationActivity.class, ActivityItem.class,
            CustomFields.class, LoginHistory.class};

    /**
     * Holds the properties the factory was built from; createSchema reads them again to build its
     * own service registry.
     */
    private Configuration configuration;
    private SessionFactory sessionFactory;
    /**
     * Set from the URL in initDatabase or during template migration. The Path and Configuration
     * constructors never set it, so there it stays null and every isXxx check returns false.
     */
    private DatabaseFeatures databaseType;

    /**
     * Map of open session hashcodes to stack dumps.
     */
    private static final Map<Integer, StackDump> openSessions = Util
        .createConcurrentHashMap();
    /**
     * Current session transaction depth level for nested sessions.
     */
    private static ThreadLocal<Integer> sessionDepth = ThreadLocal
            .withInitial(() -> 0);

    /**
     * Set to true by an inner scope that requested a rollback. The enclosing scope owns the
     * transaction, so the inner scope must not roll the transaction back directly - instead it
     * marks the whole transaction rollback-only and the enclosing commit is vetoed. This keeps a
     * failing inner scope from rolling back work that an outer scope still intends to commit.
     */
    private static ThreadLocal<Boolean> rollbackOnly = ThreadLocal
            .withInitial(() -> Boolean.FALSE);

    /**
     * Non-null only when initDatabase started the TCP server because the configured port was above
     * zero; shutdown stops it.
     */
    private Server h2Server;

    public HibernateDatabaseManager(Controller controller) {
        super(controller);
    }

    /**
     * Start the configured Hibernate database.
     */
    public synchronized void initDatabase() throws IOException, SQLException {
        // A static handoff, set before anything else in startup, so the value is in place before
        // the session factory is built.
        ClusterCacheRegionFactory.CONTROLLER = getController();

        // The live server config object: every later step edits it in place, and the final state
        // is passed whole to Hibernate.
        Properties config = getController().getConfig();
        // Remove Java system properties from the config file.
        Set<String> removedKeys = ConfigurationKeys.dropSystemProperties(config);
        if (!removedKeys.isEmpty()) {
            String configFileName = getController().getConfigName() + ".config";
            logInfo(configFileName + ": Removed " + removedKeys.size()
                + " Java system properties");
            logFine(configFileName + ": Removed keys " + removedKeys);
            getController().saveConfig();
        }

        // JDBC login timeout in seconds; DriverManager keeps it for the whole JVM, not only for
        // this manager.
        DriverManager.setLoginTimeout(30);

        // The first URL check runs before any migration. It checks the hibernate key if present,
        // otherwise the older server entry whose value the template migration will copy in, so a
        // bad URL stops startup before any config is rewritten.
        if (config.stringPropertyNames().contains(HIBERNATE_URL_KEY)) {
            validateUrl(HIBERNATE_URL_KEY, config.getProperty(HIBERNATE_URL_KEY));
        } else {
            validateUrl(DATABASE_URL.getConfigKey(), DATABASE_URL.getValue(getController()));
        }

        if (config.stringPropertyNames().contains(HIBERNATE_URL_KEY)) {
            // Server config was already migrated on a previous start -> Normalize the URL and derive
            // the dialect from it. Without a known dialect a user-provided one is passed through as-is.
            logFine("No need to migrate hibernate config");
            // The URL is normalized before DatabaseFeatures.fromUrl reads it, so detection sees
            // the same form that is stored and later given to Hibernate.
            config.setProperty(HIBERNATE_URL_KEY, DatabaseSetup.normalizeUrl(config.getProperty(HIBERNATE_URL_KEY)));
            databaseType = DatabaseFeatures.fromUrl(config.getProperty(HIBERNATE_URL_KEY));
            // A detected dialect always overwrites any configured one. Only when none is known
            // does a hand-set hibernate.dialect stay in use; with neither, startup continues after
            // the error log.
            if (databaseType.getDialect() != null) {
                config.setProperty(DIALECT_KEY, databaseType.getDialectName());
            } else if (!config.stringPropertyNames().contains(DIALECT_KEY)) {
                logSevere("No '" + DIALECT_KEY + "' in config for database specified");
            }
        } else {
            // Server config has no url entry -> Migrate from an old separate hibernate config
            // file resource. This transiently uses a temporary hibernate.cfg.xml.
            logInfo("Migrating from separate hibernate config file to server config");
            // Besides filling the hibernate.* keys, this path sets databaseType while the template
            // line with the URL is written.
            migrateHibernateConfigFile(config);
        }
        // Migrate legacy Hibernate 4 keys (removed in Hibernate 5) so an existing pre-Hibernate-5
        // config keeps working when upgrading.
        migrateLegacyProperties(config);

        // The second URL check covers the value written by migration. If the bundled template was
        // missing, the key is still blank and the check is skipped.
        if (StringUtils.isNotBlank(config.getProperty(HIBERNATE_URL_KEY))) {
            validateUrl(HIBERNATE_URL_KEY, config.getProperty(HIBERNATE_URL_KEY));
        }
        // Validate the connection properties as well, including those set through system properties.
        for (String key : config.stringPropertyNames()) {
            // Use every key that starts with "hibernate.connection."
            String err = key.startsWith(CONNECTION_PREFIX) ?
                    DatabaseFeatures.checkConnectionProperty(key.substring(CONNECTION_PREFIX.length())) : null;
            // Example: a key "hibernate.connection.foo" is checked as "foo". Any non-null error
            // aborts startup with an IOException before a server is started or a factory is built.
            if (err != null) {
                String msg = key + ": " + err + ". Server not started, correct it in the config file";
                logSevere(msg);
                throw new IOException(msg);
            }
        }

        // Start an H2 TCP server if a port is configured, so other hosts can connect.
        int h2ServerPort = HIBERNATE_SERVER_PORT.getValueInt(getController());
        // Zero or a negative port means no hosted database: the whole block is skipped and
        // h2Server stays null.
        if (h2ServerPort > 0) {
            logInfo("Starting H2 Server Service on port " + h2ServerPort);
            String baseUrl = config.getProperty(HIBERNATE_URL_KEY);
            String user = config.getProperty(USERNAME_KEY);
            String password = config.getProperty(PASSWORD_KEY);
            String passwordConfigKey = HIBERNATE_PASSWORD.getConfigKey();
            Path h2basedir = Controller.getMiscFilesLocation();
            // The order matters: prepare, refuse if a password is needed but missing, create if
            // absent, enforce the password, and only then expose the database on the port.
            DatabaseSetup.prepareHostedDatabase(baseUrl, h2basedir);
            // Throwing here leaves h2Server null, so no TCP server is started for a database that
            // cannot be opened with the configured password.
            if (DatabaseSetup.needsPassword(baseUrl, h2basedir, password)) {
                String msg = baseUrl + ": Hosted database port " + h2ServerPort
                        + " needs a database password (" + passwordConfigKey + ")";
                logSevere(msg);
                throw new IOException(msg);
            }
            if (DatabaseSetup.createIfMissing(baseUrl, h2basedir, user, password)) {
                logInfo(baseUrl + ": Created hosted database");
            }
            if (DatabaseSetup.requirePassword(baseUrl, h2basedir, user, password)) {
                logInfo(baseUrl + ": Hosted database now requires " + passwordConfigKey);
            }
            if (StringUtils.isBlank(password)) {
                logWarning(baseUrl + ": Hosted database on port " + h2ServerPort
                        + " has no password. Any host reaching this port can open it. Set "
                        + passwordConfigKey + " on all nodes");
            }
            // -tcpAllowOthers accepts connections from other hosts, and -baseDir confines database
            // files to the same misc-files directory prepared above.
            h2Server = Server.createTcpServer("-tcp", "-tcpAllowOthers", "-tcpPort", String.valueOf(h2ServerPort),
                    "-baseDir", h2basedir.toString()).start();
        }

        // All three adjustments change config and must finish before setProperties below copies it
        // into Hibernate. Driver detection comes last so it reads the final, normalized URL.
        syncMaxConnections(config);
        removeRedundantIdleTime(config);
        detectDriverClass(config);

        logFine("Building hibernate configuration");
        configuration = new Configuration();
        addAnnotatedClasses(configuration);

        logFine("Building session factory");
        // Hibernate receives the whole server config, so every hibernate.* key left by the steps
        // above takes effect, including those added by migration.
        sessionFactory = configuration.setProperties(config)
            .buildSessionFactory();

        logInfo("Database URL '%s' username '%s' (is a %s), connection pool: %s",
            config.getProperty(HIBERNATE_URL_KEY),
            config.getProperty(USERNAME_KEY),
            databaseType,
            config.getProperty(C3P0_MAX_SIZE_KEY));
        // Statistics collection is switched on or off only here, at startup. Every log method
        // below checks this flag first and returns early when it is off.
        sessionFactory.getStatistics()
            .setStatisticsEnabled(HIBERNATE_LOG_STATISTICS.getValueBoolean(getController()));
        // The periods are 60000 and 3600000; reportOpenSessions and logPeriodicStatistics each
        // guard themselves, so the repeated runs stay cheap when there is nothing to report.
        getController().scheduleAndRepeat(this::reportOpenSessions, 60000);
        getController().scheduleAndRepeat(this::logPeriodicStatistics, 3600000);

        // A first real session proves the database is reachable and stores its product version in
        // databaseType. commit in finally closes it even if doWork throws.
        org.hibernate.Session sess = beginSession();
        try {
            sess.doWork(this::logDatabaseVersion);
        } finally {
            commit(sess);
        }
    }

    /**
     * Shared by both URL checks in initDatabase. A non-null result from checkUrl is logged and
     * turned into an IOException naming the offending config key.
     */
    private void validateUrl(String key, String url) throws IOException {
        String err = DatabaseFeatures.checkUrl(url);
        if (err != null ) {
            String msg = key + ": " + err + ". Server not started, correct it in the config file";
            logSevere(msg);
            throw new IOException(msg);
        }
    }

    /**
     * Migrates legacy Hibernate 4 configuration entries to their Hibernate 5 equivalents, saving the
     * config if anything was migrated.
     *
     * @param config
     *            the loaded hibernate properties (mutated in place).
     */
    private void migrateLegacyProperties(Properties config) {
        // Set by any of the three migrations; the config is saved at most once, at the end.
        boolean modified = false;
        // Hibernate 5: the cache provider setting is gone and replaced by a region factory.
        if (config.containsKey(CACHE_PROVIDER_CLASS_KEY)) {
            // The removed provider key becomes a region factory entry only when none is
            // configured. An existing region factory value wins.
            config.remove(CACHE_PROVIDER_CLASS_KEY);
            // Keep a user-provided region factory.
            if (!config.containsKey(CACHE_REGION_FACTORY_KEY)) {
                config.setProperty(CACHE_REGION_FACTORY_KEY, ClusterCacheRegionFactory.class.getName());
            }
            modified = true;
        }
        // Hibernate 5: c3p0 support is provided by a new connection provider class.
        if (LEGACY_PROVIDER_CLASS.equals(config.getProperty(CONNECTION_PROVIDER_KEY))) {
            // Only the exact legacy c3p0 provider class name is rewritten; any other provider
            // value is left as it is.
            config.setProperty(CONNECTION_PROVIDER_KEY, NEW_PROVIDER_CLASS);
            modified = true;
        }
        // Hibernate 5: the JDBC connection handling mode is a new setting that replaces the
        // removed hibernate.connection.release_mode/acquisition_mode (see ConnectionHandlingMode).
        if (config.containsKey(RELEASE_MODE_KEY) || config.containsKey(ACQUISITION_MODE_KEY)) {
            // The release mode is read before both keys are removed, because it decides the
            // handling mode. Example: "after_statement" becomes
            // DELAYED_ACQUISITION_AND_RELEASE_AFTER_STATEMENT, while an acquisition key without a
            // release key gives the default ..._AFTER_TRANSACTION.
            String releaseMode = config.getProperty(RELEASE_MODE_KEY);
            config.remove(RELEASE_MODE_KEY);
            config.remove(ACQUISITION_MODE_KEY);
            // An explicitly configured handling mode is kept. The legacy keys are still removed
            // and the config is still saved.
            if (!config.containsKey(HANDLING_MODE_KEY)) {
                String handlingMode;
                if ("after_statement".equalsIgnoreCase(releaseMode)) {
                    handlingMode = "DELAYED_ACQUISITION_AND_RELEASE_AFTER_STATEMENT";
                } else if ("on_close".equalsIgnoreCase(releaseMode)) {
                    handlingMode = "DELAYED_ACQUISITION_AND_HOLD";
                } else {
                    handlingMode = "DELAYED_ACQUISITION_AND_RELEASE_AFTER_TRANSACTION";
                }
                config.setProperty(HANDLING_MODE_KEY, handlingMode);
            }
            modified = true;
        }
        if (modified) {
            logInfo("Migrated legacy Hibernate cache/connection properties to Hibernate 5 equivalents");
            getController().saveConfig();
        }
    }

    /**
     * Applies the configured maximum connections to the c3p0 pool size before the session factory
     * is built, saving the config if the pool size changed.
     */
    private void syncMaxConnections(Properties config) {
        // The value is read from config instead of the entry's own getter, so a missing or blank
        // value leaves the c3p0 pool size as configured.
        String configKey = HIBERNATE_CONNECTIONS_MAX.getConfigKey();
        String maxConnections = config.getProperty(configKey);
        if (StringUtils.isBlank(maxConnections)) {
            return;
        }
        String poolSize = config.getProperty(C3P0_MAX_SIZE_KEY);
        // Compared after trimming. Example: " 40 " against pool size "40" is equal and nothing
        // changes; against "20" the pool becomes "40" and the config is saved.
        if (maxConnections.trim().equals(poolSize)) {
            return;
        }
        logInfo("%s: changed from %s to %s by %s", C3P0_MAX_SIZE_KEY,
                poolSize, maxConnections.trim(), configKey);
        config.setProperty(C3P0_MAX_SIZE_KEY, maxConnections.trim());
        getController().saveConfig();
    }

    /**
     * Sets the JDBC driver class to the driver registered for the configured URL, unless a driver
     * class is configured already.
     */
    private void detectDriverClass(Properties config) {
        // Any configured driver class, even a wrong one, takes precedence over detection.
        if (config.containsKey(DRIVER_CLASS_KEY)) {
            return;
        }
        String url = config.getProperty(HIBERNATE_URL_KEY);
        if (StringUtils.isBlank(url)) {
            return;
        }
        try {
            // DriverManager returns the first registered driver that accepts the URL. That class
            // name is written to config so Hibernate receives it explicitly.
            String driverClass = DriverManager.getDriver(url).getClass().getName();
            config.setProperty(DRIVER_CLASS_KEY, driverClass);
            logFine(DRIVER_CLASS_KEY + ": " + driverClass + ", the driver registered for " + databaseType);
        } catch (SQLException e) {
            // DriverManager.getDriver throws SQLException when no registered driver accepts the
            // URL. That is only logged at fine level and startup goes on with the key unset.
            logFine("No JDBC driver registered for the configured URL, leaving " + DRIVER_CLASS_KEY
                    + " unset: " + e.getMessage());
        }
    }

    /**
     * Removes maxIdleTime when timeout is also set, as timeout decides the idle timeout.
     */
    private void removeRedundantIdleTime(Properties config) {
        // Both keys must be present. A lone maxIdleTime is kept, and the removal is saved so it is
        // not reported again on the next start.
        if (config.containsKey(C3P0_MAX_IDLE_TIME_KEY) && config.containsKey(C3P0_TIMEOUT_KEY)) {
            logInfo("%s: removed, %s=%s decides the idle timeout", C3P0_MAX_IDLE_TIME_KEY,
                    C3P0_TIMEOUT_KEY, config.getProperty(C3P0_TIMEOUT_KEY));
            config.remove(C3P0_MAX_IDLE_TIME_KEY);
            getController().saveConfig();
        }
    }

    /**
     * Migrates the bundled hibernate config template into the server config.
     *
     * @throws IOException
     *             if there is an exception during migration.
     */
    void migrateHibernateConfigFile(Properties config) throws IOException {
        // The template comes from the context class loader, so it must be on the classpath as
        // config/hibernate.cfg.xml.
        final InputStream hibernateTemplateFileResponse = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("config/hibernate.cfg.xml");

        // With no template nothing is written, no hibernate.connection.url key appears, and the
        // next start tries this migration again.
        if (hibernateTemplateFileResponse != null) {
            logFine("Preparing configuration file");
            Path hibernateConfigFilePath = copyTemplateToTempFile(hibernateTemplateFileResponse);
            logFine("Building hibernate configuration");
            // The temporary file holds the filled-in template only until importConfigFile copies
            // its values into config and deletes it.
            importConfigFile(config, hibernateConfigFilePath);
        } else {
            logWarning("Could not load hibernate config file from bundle, not migrating to new config entries");
        }
    }

    /**
     * Read the config file and set its properties into the config, and removes the config file.
     */
    private void importConfigFile(@NotNull Properties config, @NotNull Path hibernateConfigFilePath) {
        // Set aggregated values (props + xml file values) into the config.
        new StandardServiceRegistryBuilder().configure(hibernateConfigFilePath.toFile())
                .getAggregatedCfgXml().getConfigurationValues()
                .forEach((k, v) -> config.setProperty(String.valueOf(k), String.valueOf(v)));

        // Remove values that are in the PowerFolder server config
        DATABASE_URL.removeValue(config);
        // These older server entries have been copied into the hibernate.* keys by the template.
        // Removing them leaves one source for each value; the URL entry goes first in the line
        // above.
        HIBERNATE_DIALECT.removeValue(config);
        HIBERNATE_USERNAME.removeValue(config);
        HIBERNATE_PASSWORD.removeValue(config);
        HIBERNATE_SHOW_SQL.removeValue(config);

        // Saved before the temporary file is deleted, so a failed delete cannot lose the migrated
        // values.
        getController().saveConfig();

        // Delete Hibernate Config file
        try {
            // A failed delete is ignored on purpose. The values are already saved, and at worst
            // the temporary XML stays on disk.
            Files.deleteIfExists(hibernateConfigFilePath);
        } catch (IOException e) {
            // Migration went fine, removal not.
        }
    }

    /**
     * Reads the template in the InputStream and copies it to a temporary file. Returns the path of the temporary file.
     */
    @NotNull
    private Path copyTemplateToTempFile(@NotNull InputStream hibernateTemplateFileResponse) throws IOException {
        // createTempFile uses the default temporary directory and makes the file's name unique
        // with a random part between prefix and suffix.
        Path hibernateConfigFilePath = Files.createTempFile("hibernate.cfg", ".xml");
        logFine("Write hibernate config file form template to file at " + hibernateConfigFilePath);
        writeConfigFromTemplate(hibernateTemplateFileResponse, hibernateConfigFilePath);
        return hibernateConfigFilePath;
    }

    /**
     * Transposes the values in config into the new hibernate config file while being read from hibernateTemplateFileResponse
     * and then written to hibernateConfigFilePath
     */
    private void writeConfigFromTemplate(@NotNull InputStream hibernateTemplateFileResponse,
                                        @NotNull Path hibernateConfigFilePath) throws IOException {
        // Both streams are UTF-8 and are closed by try-with-resources, which also closes the
        // template stream the caller passed in.
        try (BufferedWriter fileWriter = Files.newBufferedWriter(hibernateConfigFilePath, Charset.forName("UTF-8"));
             BufferedReader responseReader = new BufferedReader(new InputStreamReader(hibernateTemplateFileResponse,
                     Charset.forName("UTF-8")))) {

            String line;

            // Read once before the loop. The URL is normalized only when its placeholder line is
            // reached.
            String url = DATABASE_URL.getValue(getController());
            String username = HIBERNATE_USERNAME.getValue(getController());

            while ((line = responseReader.readLine()) != null) {
                // Each line gets at most one substitution, and the checks run in the order URL,
                // username, password, show-SQL, connection limit. A line with two placeholders has
                // only the first one replaced.
                if (line.contains(URL_PLACEHOLDER)) {
                    // databaseType is set here, in the loop, because writeDialectProperty reads it
                    // next. The dialect element is therefore written before the line that carries
                    // the URL.
                    url = DatabaseSetup.normalizeUrl(url);
                    line = line.replace(URL_PLACEHOLDER, url);

                    // Get current database features based on URL, required by writeDialectProperty to
                    // get the correct dialect.
                    databaseType = DatabaseFeatures.fromUrl(url);
                    writeDialectProperty(fileWriter);

                } else if (line.contains(USERNAME_PLACEHOLDER)) {
                    line = line.replace(USERNAME_PLACEHOLDER, username);

                } else if (line.contains(PASSWORD_PLACEHOLDER)) {
                    line = line.replace(PASSWORD_PLACEHOLDER, HIBERNATE_PASSWORD.getValue(getController()));

                } else if (line.contains(SHOW_SQL_PLACEHOLDER)) {
                    line = line.replace(SHOW_SQL_PLACEHOLDER, HIBERNATE_SHOW_SQL.getValue(getController()));

                } else if (line.contains(CONNECTIONS_MAX_PLACEHOLDER)) {
                    line = line.replace(CONNECTIONS_MAX_PLACEHOLDER, HIBERNATE_CONNECTIONS_MAX.getValue(getController()));
                }
                // The line is written without the newline that readLine stripped.
                fileWriter.write(line);
            }
        }
    }

    /**
     * Writes to fileWriter the dialect property based on current database features, if a dialect is known.
     */
    private void writeDialectProperty(@NotNull BufferedWriter fileWriter) throws IOException {
        // With no dialect known for the URL, nothing is written. Hibernate then depends on a
        // dialect configured some other way.
        if (databaseType.getDialect() != null) {
            fileWriter.write(String.format("\n<property name=\"hibernate.dialect\">%s</property>", databaseType.getDialectName()));
        }
    }

    /**
     * Called through Session.doWork with the session's JDBC connection. It stores the product
     * version in databaseType so later feature checks can use it.
     */
    private void logDatabaseVersion(Connection _connection) throws SQLException {
        String currentVersion = _connection.getMetaData().getDatabaseProductVersion();
        logFine("Database is a " + databaseType.name() + " v" + currentVersion);
        databaseType.setVersion(currentVersion);
    }

    /**
     * Shuts down the database cleanly.
     */
    public synchronized void shutdown() {
        logInfo("Shutting down");
        // A factory that was never built (initDatabase not run or failed early) skips statistics,
        // factory close and pool cleanup; only the H2 server check still runs.
        if (sessionFactory != null) {
            if (sessionFactory.getStatistics().isStatisticsEnabled()) {
                sessionFactory.getStatistics().logSummary();
            }
            try {
                // A failed close is only logged, so the c3p0 pools are still destroyed below.
                sessionFactory.close();
            } catch (Exception e) {
                logWarning("Unable to close database. " + e);
                logFiner(e);
            }
            // Close all the connection pools in C3P0.
            for (Object dataSource : C3P0Registry.getPooledDataSources()) {
                try {
                    DataSources.destroy((DataSource) dataSource);
                } catch (SQLException e) {
                    logWarning("Unable to close database connections: " + e);
                }
            }
        }

        if (h2Server != null) {
            // Stopped last, after the pools have released their connections to it.
            h2Server.stop();
        }
    }

    /**
     * Constructor with configuration path.
     */
    public HibernateDatabaseManager(Path configPath) {
        // Offline use: the classes are added before configure reads the XML, and there is no
        // controller, no H2 server and no scheduled reporting.
        configuration = new Configuration();
        addAnnotatedClasses(configuration);
        configuration.configure(configPath.toFile());
        // Normalizing after configure ensures the factory connects with the normalized URL.
        normalizeUrl(configuration);
        sessionFactory = configuration.buildSessionFactory();
    }

    /**
     * Same as the Path constructor, but with a Configuration the caller prepared; it is changed in
     * place by the added classes and normalized URL.
     */
    public HibernateDatabaseManager(Configuration configuration) {
        this.configuration = configuration;
        addAnnotatedClasses(this.configuration);
        normalizeUrl(this.configuration);
        sessionFactory = this.configuration.buildSessionFactory();
    }

    // Stores the URL in its normalized form.
    private static void normalizeUrl(Configuration aConfiguration) {
        // A blank or missing URL is left as it is rather than normalized.
        String url = aConfiguration.getProperty(HIBERNATE_URL_KEY);
        if (StringUtils.isNotBlank(url)) {
            aConfiguration.setProperty(HIBERNATE_URL_KEY, DatabaseSetup.normalizeUrl(url));
        }
    }

    /**
     * Begins a session on the database.
     *
     * @return the session
     */
    public org.hibernate.Session beginSession() {
        // Fails fast after shutdown instead of letting getCurrentSession work on a closed factory.
        if (sessionFactory.isClosed()) {
            throw new HibernateException("Database session factory closed already");
        }
        // Reuses the thread's current session, which is how nested begin calls see the outer
        // call's session. A closed one is replaced by a newly opened session bound to the
        // thread-local context.
        org.hibernate.Session session = sessionFactory.getCurrentSession();
        if (!session.isOpen()) {
            session = sessionFactory.openSession();
            ThreadLocalSessionContext.bind(session);
        }

        Transaction tx = null;
        try {
            tx = session.getTransaction();
            // Only the outermost call starts a transaction and records a stack dump. Nested calls
            // just join the active one and raise the depth.
            if (!tx.isActive()) {
                // Only start a transaction if one is not yet active
                tx = session.beginTransaction();
                trackSession(session);
            }
            // Depth counts begin calls not yet matched by commit or rollback. Example: outer begin
            // gives 1, inner begin gives 2, and the transaction is ended only when finishSession
            // sees depth 1.
            sessionDepth.set(sessionDepth.get() + 1);
            return session;
        } catch (HibernateException e) {
            // On failure the depth is reset to 0, dropping any enclosing scope's count on this
            // thread as well. The transaction is rolled back, the session closed and the exception
            // rethrown.
            sessionDepth.set(0);
            logSevere("Unable to start database transaction - closing session. "
                + e);
            logOpenSessionsAt(Level.FINE);
            if (isFine()) {
                logFine(Debug.dumpCurrentStacktraces(false));
                logFine(e);
            }
            // Close transaction
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            // Close current session (prepared statement, connection)
            session.close();
            throw e;
        }
    }

    /**
     * These checks compare against databaseType, so all return false until initDatabase or
     * template migration has set it.
     */
    public boolean isMsSql() {
        return databaseType == DatabaseFeatures.MS_SQL;
    }

    public boolean isPostgres() {
        return databaseType == DatabaseFeatures.POSTGRESQL;
    }

    public boolean isMySql() {
        return databaseType == DatabaseFeatures.MYSQL;
    }

    public boolean isH2() {
        return databaseType == DatabaseFeatures.H2;
    }

    public DatabaseFeatures getDatabaseType() {
        return this.databaseType;
    }

    /**
     * Keyed by the session's hashCode. The lock makes the check and put one step, so a repeated
     * begin on the same session keeps the first stack dump.
     */
    private void trackSession(org.hibernate.Session session) {
        synchronized (openSessions) {
            if (!openSessions.containsKey(session.hashCode())) {
                openSessions.put(session.hashCode(), new StackDump());
            }
        }
    }

    /**
     * Stops tracking the session. Logs the closing of a session that was not tracked.
     *
     * @param session
     *            the session being closed.
     */
    private void untrackSession(org.hibernate.Session session) {
        synchronized (openSessions) {
            // Removal succeeds only for sessions recorded by trackSession. Anything else was
            // closed without a recorded transaction start.
            if (openSessions.remove(session.hashCode()) == null) {
                // Session was not opened but closed.
                StackDump stackDump = new StackDump();
                // With exactly one entry left, that entry's stack dump is logged instead of a new
                // one, since it is the likeliest partner of the unmatched close.
                if (openSessions.size() == 1) {
                    // In this case either the missing open session is the last
                    // hope to find the bug or the remaining open session is the
                    // bug.
                    stackDump = openSessions.values().iterator().next();
                }
                // Only more than 50 still-open sessions raise this to a warning; otherwise the
                // unmatched close is logged at fine level.
                if (openSessions.size() > 50) {
                    // If we've got >50 open sessions then we should worry.
                    logWarning("Closed non-opened session: " + session.hashCode()
                            + " remaining:" + openSessions, stackDump);
                } else {
                    logFine("Closed non-opened session: " + session.hashCode()
                            + " remaining:" + openSessions, stackDump);
                }
            }
        }
    }

    /**
     * Report the open sessions every 60s - but only if there are any.
     */
    private void reportOpenSessions() {
        // The usual case: nothing open, nothing logged.
        if (openSessions.isEmpty()) {
            return;
        }

        // Severity grows with the count: 50 or fewer logs at FINER, 51 to 500 at FINE, more than
        // 500 at WARNING, plus a dump of all thread stacks.
        Level level = openSessions.size() > 50 ? Level.FINE : Level.FINER;
        if (openSessions.size() > 500) {
            level = Level.WARNING;
        }

        logOpenSessionsAt(level);
        if (openSessions.size() > 500) {
            logWarning(Debug.dumpCurrentStacktraces(false));
        }
    }

    private void logOpenSessionsAt(Level level) {
        // Returns before iterating when the level is off, so the map is not walked for nothing.
        if (!isLog(level)) {
            return;
        }
        logIt(level, openSessions.size() + " open sessions found:", null);
        for (Map.Entry<Integer, StackDump> entry : openSessions.entrySet()) {
            // Age is now minus the creation time of the stack dump, which was taken when the
            // transaction began.
            long age = System.currentTimeMillis()
                    - entry.getValue().getCreated().getTime();
            logIt(level, "Open database session " + entry.getKey().toString()
                    + " started " + entry.getValue().getCreated()
                    + " running for " + age + "ms: ", entry.getValue());
        }
    }

    private void logPeriodicStatistics() {
        // Runs only with statistics on and after getUptime() exceeds 5 * 60000. The thresholds
        // below: 10 percent for hot queries, 250 ms average or 5000 ms maximum for slow queries,
        // 10 percent cache hit rate, 40 and 25 percent for entity and collection share.
        if (sessionFactory.getStatistics().isStatisticsEnabled() && getController().getUptime() > 5 * 60000) {
            logStatisticsSummary();
            // Only log hot queries if they take this much of the total.
            logHotQueries(10);
            // Queries slower than (averageMs, maxMs)
            logSlowQueries(250, 5000);
            // Caches
            logCacheEffectiveness(10); // Log if less effective than...
            // Entities to look at...
            logEntityHotspots(40);
            // Collections to look at...
            logCollectionHotspots(25);
        }
    }

    // The last observed hit/miss/put counts per cache region, used to compute the rates of the
    // most recent interval (see logCacheEffectiveness).
    private final Map<String, long[]> previousCacheCounts = new HashMap<>();

    /**
     * Basic Hibernate statistics.
     */
    public void logStatisticsSummary() {
        // Every line below is at fine level, so the isFine check after the enabled check avoids
        // building strings nobody sees.
        Statistics stats = sessionFactory.getStatistics();

        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        if (!isFine()) {
            return;
        }

        logFine("=== Hibernate Statistics ===");
        logFine("Open sessions: " + stats.getSessionOpenCount());
        logFine("Closed sessions: " + stats.getSessionCloseCount());
        logFine("Flush count: " + stats.getFlushCount());
        logFine("Transactions: " + stats.getTransactionCount());
        logFine("Successful transactions: "
                + stats.getSuccessfulTransactionCount());
        logFine("Queries executed: " + stats.getQueryExecutionCount());
        logFine("Entities loaded: " + stats.getEntityLoadCount());
        logFine("Entities inserted: " + stats.getEntityInsertCount());
        logFine("Entities updated: " + stats.getEntityUpdateCount());
        logFine("Entities deleted: " + stats.getEntityDeleteCount());
        logFine("Collections fetched: " + stats.getCollectionFetchCount());
        logFine("Collections loaded: " + stats.getCollectionLoadCount());
        logFine("Second level cache hits: "
                + stats.getSecondLevelCacheHitCount());
        logFine("Second level cache misses: "
                + stats.getSecondLevelCacheMissCount());
        logFine("Second level cache puts: "
                + stats.getSecondLevelCachePutCount());
        logFine("============================");
    }

    /**
     * Log hot queries, more than a threshold of the total.
     *
     * @param percent
     *            threshold of total to consider hot.
     */
    public void logHotQueries(double percent) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // Guards against dividing by zero when computing each query's share below.
        long totalExecutions = stats.getQueryExecutionCount();
        if (totalExecutions == 0) {
            logFine("No queries executed yet.");
            return;
        }

        // Sorted by execution count, descending, so the hottest query is logged first. Blank query
        // strings are dropped.
        Arrays.stream(stats.getQueries()).filter(StringUtils::isNotBlank)
                .map(query -> new AbstractMap.SimpleEntry<>(query,
                        stats.getQueryStatistics(query)))
                .sorted((a, b) -> Long.compare(b.getValue().getExecutionCount(),
                        a.getValue().getExecutionCount()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qs = entry.getValue();
                    long count = qs.getExecutionCount();
                    // Example: 150 of 1000 executions gives 15.0 percent, which passes the
                    // periodic threshold of 10.
                    double pct = 100.0 * count / totalExecutions;

                    if (pct >= percent) {
                        logWarning(String.format("HotQuery: executions=%d (%.1f%%), avg=%dms, max=%dms, rows=%d, sql=[%s]",
                                count, pct, qs.getExecutionAvgTime(),
                                qs.getExecutionMaxTime(),
                                qs.getExecutionRowCount(), query));
                    }
                });
    }

    /**
     * Log slow queries (based on average or maximum execution time).
     *
     * @param averageMs
     *            log if the average exceeds this many milliseconds
     * @param maxMs
     *            log if any execution exceeds this many milliseconds
     */
    public void logSlowQueries(long averageMs, long maxMs) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // The counter of all executions only gates the method here; the filter below uses each
        // query's own average and maximum.
        if (stats.getQueryExecutionCount() == 0) {
            logFine("No queries executed yet.");
            return;
        }

        // Ordered by maximum time, descending, so the worst single execution is logged first.
        Arrays.stream(stats.getQueries()).filter(StringUtils::isNotBlank)
                .map(query -> new AbstractMap.SimpleEntry<>(query,
                        stats.getQueryStatistics(query)))
                .sorted((a, b) -> Long.compare(b.getValue().getExecutionMaxTime(),
                        a.getValue().getExecutionMaxTime()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qs = entry.getValue();

                    long avg = qs.getExecutionAvgTime();
                    long max = qs.getExecutionMaxTime();

                    // Either condition is enough. Example: average 40 ms with one 6000 ms run is
                    // logged with limits 250 and 5000.
                    if (avg > averageMs || max > maxMs) {
                        logWarning(String.format("SlowQuery: avg=%dms, max=%dms, executions=%d, rows=%d, sql=[%s]",
                                avg, max,
                                qs.getExecutionCount(),
                                qs.getExecutionRowCount(), query));
                    }
                });
    }

    /**
     * Report on effectiveness of "busy" caches. Warns about caches whose
     * effectiveness is below the threshold.
     *
     * @param threshold
     *            % cache effectiveness to log.
     */
    public void logCacheEffectiveness(double threshold) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // Each region is judged only on activity since the previous call, so a cache that has
        // since become ineffective shows up despite a good long-term history.
        for (String region : stats.getSecondLevelCacheRegionNames()) {
            SecondLevelCacheStatistics statsForRegion = stats
                    .getSecondLevelCacheStatistics(region);
            // These are cumulative counters. Compute the rates of the most recent interval from
            // the delta to the last observed counts.
            long[] current = { statsForRegion.getHitCount(),
                    statsForRegion.getMissCount(), statsForRegion.getPutCount() };
            // A region seen for the first time is compared against zeros, so its first interval
            // covers all counts since statistics began.
            long[] previous = previousCacheCounts.getOrDefault(region, new long[3]);
            // Stored before evaluating, so the next call measures from this point even when this
            // region is not logged.
            previousCacheCounts.put(region, current);
            long hits = current[0] - previous[0];
            long misses = current[1] - previous[1];
            long puts = current[2] - previous[2];
            // Example: previous 100 hits and 50 misses, now 1300 and 250, gives 1200 hits, 200
            // misses and 85.7 percent.
            double effectiveness = (hits + misses) > 0
                    ? 100.0 * hits / (hits + misses) : 0.0;

            // Fewer than 1000 lookups in the interval counts as too little traffic to judge,
            // whatever the rate.
            if ((hits + misses) < 1000) {
                logFine("Cache region " + region + " not relevant.");
            } else if (effectiveness < threshold) {
                logWarning(String.format("IneffectiveCache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        region, hits, misses, puts, effectiveness));
            } else if (isFine()) {
                logFine(String.format("Cache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        region, hits, misses, puts, effectiveness));
            }
        }
    }

    /**
     * Log out any "hot" entities (entities that are access a lot, with some
     * debug as to the split of access type.
     * <p>
     * Used to hunt for loops with Hibernate inside, and entity PK fetches that
     * might be better off cached.
     *
     * @param threshold
     *            % hot to determine worth logging.
     */
    public void logEntityHotspots(double threshold) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // The total over all entities is the denominator of each share. Operations are loads,
        // inserts, updates and deletes.
        long sum = Arrays.stream(stats.getEntityNames())
                .map(stats::getEntityStatistics).mapToLong(es -> es.getLoadCount()
                + es.getInsertCount() + es.getUpdateCount() + es.getDeleteCount())
                .sum();
        // Zero total means no share can be computed, and nothing is logged.
        if (sum == 0) {
            logFine("No entity operations recorded yet.");
            return;
        }
        // Each entry carries the statistics, the boxed long total and the boxed double share, and
        // the casts below must match that order.
        Arrays.stream(stats.getEntityNames())
                .map(entityRole -> new AbstractMap.SimpleEntry<>(entityRole,
                        stats.getEntityStatistics(entityRole)))
                .map(attribute -> {
                    String entityRole = attribute.getKey();
                    EntityStatistics es = attribute.getValue();
                    long total = es.getLoadCount() + es.getInsertCount()
                            + es.getUpdateCount() + es.getDeleteCount();
                    // Example: entities with 600, 300 and 100 operations give 60, 30 and 10
                    // percent; with the periodic threshold of 40 only the first is logged.
                    double percent = 100.0 * total / sum;
                    return new AbstractMap.SimpleEntry<>(entityRole,
                            new Object[] { es, total, percent });
                })
                .sorted((a, b) -> Long.compare((Long) b.getValue()[1],
                        (Long) a.getValue()[1]))
                .forEach(entry -> {
                    String entityRole = entry.getKey();
                    EntityStatistics es = (EntityStatistics) entry.getValue()[0];
                    long total = (Long) entry.getValue()[1];
                    double percent = (Double) entry.getValue()[2];

                    if (percent >= threshold) {
                        logInfo(String.format("EntityHotspot: entity=%s, totalOps=%d (%.1f%%), loads=%d, inserts=%d, updates=%d, deletes=%d",
                                entityRole, total, percent, es.getLoadCount(),
                                es.getInsertCount(), es.getUpdateCount(),
                                es.getDeleteCount()));
                    }
                });
    }

    /**
     * Log out any "hot" collections (collections that are access a lot, with
     * some debug as to the split of access type.
     * <p>
     * Used to hunt for loops with Hibernate inside, and entity PK fetches that
     * might be better off cached.
     *
     * @param threshold
     *            % hot to determine worth logging.
     */
    public void logCollectionHotspots(double threshold) {
        Statistics stats = sessionFactory.getStatistics();
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }

        // Same scheme as the entity hotspots, counting loads, fetches, updates, removes and
        // recreates of each collection role.
        long sum = Arrays.stream(stats.getCollectionRoleNames())
                .map(stats::getCollectionStatistics)
                .mapToLong(cs -> cs.getLoadCount() + cs.getFetchCount()
                        + cs.getUpdateCount() + cs.getRemoveCount()
                        + cs.getRecreateCount())
                .sum();
        // Prevents dividing by zero below when no collection has been touched yet.
        if (sum == 0) {
            logFine("No collection operations recorded yet.");
            return;
        }
        Arrays.stream(stats.getCollectionRoleNames())
                .map(collectionName -> new AbstractMap.SimpleEntry<>(collectionName,
                        stats.getCollectionStatistics(collectionName)))
                .map(entry -> {
                    String collectionName = entry.getKey();
                    CollectionStatistics cs = entry.getValue();
                    long total = cs.getLoadCount() + cs.getFetchCount()
                            + cs.getUpdateCount() + cs.getRemoveCount()
                            + cs.getRecreateCount();
                    // Each role's share of all collection operations; roles at or above the
                    // threshold are logged, in descending order of total.
                    double percent = 100.0 * total / sum;
                    return new AbstractMap.SimpleEntry<>(collectionName,
                            new Object[] { cs, total, percent });
                })
                .sorted((a, b) -> Long.compare((Long) b.getValue()[1],
                        (Long) a.getValue()[1]))
                .forEach(entry -> {
                    String role = entry.getKey();
                    CollectionStatistics cs = (CollectionStatistics) entry.getValue()[0];
                    long total = (Long) entry.getValue()[1];
                    double percent = (Double) entry.getValue()[2];

                    if (percent >= threshold) {
                        logInfo(String.format("CollectionHotspot: role=%s, totalOps=%d (%.1f%%), loads=%d, fetches=%d, updates=%d, removes=%d, recreates=%d",
                                role, total, percent, cs.getLoadCount(),
                                cs.getFetchCount(), cs.getUpdateCount(),
                                cs.getRemoveCount(), cs.getRecreateCount()));
                    }
                });
    }

    /**
     * Runs work that opens and closes its own database session in a fresh
     * thread-local session context.
     * <p>
     * Work that manages its own session must leave the thread-local context
     * clean, otherwise an enclosing session would be affected by the nested one.
     * The previous context is restored afterwards.
     *
     * @param name
     *            informative task name used in a warning if the work leaks an
     *            open session.
     * @param task
     *            the work, expected to commit or roll back every session it
     *            opens.
     */
    public void runIsolated(String name, Runnable task) {
        // The enclosing session is detached from the thread first, so a beginSession inside the
        // task gets a new session and not the enclosing one.
        org.hibernate.Session sessionBefore = ThreadLocalSessionContext.unbind(sessionFactory);
        // The enclosing scope's depth and rollback-only flag are saved here and restored in
        // finally, whatever the task does.
        int depthBefore = sessionDepth.get();
        boolean rollbackOnlyBefore = rollbackOnly.get();
        // The task owns its own session - give it a clean slate regarding depth and rollback-only
        sessionDepth.set(0);
        rollbackOnly.set(Boolean.FALSE);
        try {
            // Exceptions from the task propagate after the finally block has restored the
            // enclosing state.
            task.run();
        } finally {
            // Anything still bound now was left by the task. A session it closed correctly was
            // already unbound by finishSession.
            org.hibernate.Session leftover = ThreadLocalSessionContext.unbind(sessionFactory);
            if (leftover != null && leftover.isOpen()) {
                // The task leaked its own session - roll it back and close it without touching
                // the pre-existing context.
                logWarning(name
                        + ": Database session left open by its own transaction - rolling back");
                try {
                    // Rollback and close are tried one after the other, each in its own try, so a
                    // failing rollback still lets the close run. Failures are only logged.
                    leftover.getTransaction().rollback();
                } catch (RuntimeException e) {
                    logFine(name
                            + ": Unable to roll the left over transaction back. " + e);
                }
                try {
                    leftover.close();
                } catch (RuntimeException e) {
                    logFine(name + ": Unable to close the left over session. " + e);
                }
            }
            sessionDepth.set(depthBefore);
            rollbackOnly.set(rollbackOnlyBefore);
            if (sessionBefore != null) {
                // Restored last, after the leftover cleanup, so the enclosing caller continues
                // with its own session and transaction.
                ThreadLocalSessionContext.bind(sessionBefore);
            }
        }
    }

    /**
     * Throws a RuntimeException instead of returning false when the commit fails. The boolean is
     * only seen on success or in inner scopes.
     */
    public boolean commit(org.hibernate.Session session) {
        return finishSession(session, true);
    }

    public boolean rollback(org.hibernate.Session session) {
        // A null session returns false with a warning and never reaches finishSession.
        if (session == null) {
            logWarning("releaseAndRollback failed. No session", new StackDump());
            return false;
        }
        return finishSession(session, false);
    }

    /**
     * Applies the nesting logic of {@link #beginSession()} for both commit and rollback. Only the
     * outermost caller of a nested chain actually ends the transaction - every inner caller just
     * decrements the depth.
     * <p>
     * A rollback issued by an inner caller cannot be executed right away - that would undo work the
     * enclosing caller still intends to commit. It is therefore only marked
     * ({@link #rollbackOnly}); the enclosing commit then vetoes the whole transaction instead of
     * letting part of it through.
     *
     * @param session
     *            the session to finish.
     * @param commit
     *            true to commit, false to roll back.
     * @return true if the work of the scope went through.
     */
    private boolean finishSession(org.hibernate.Session session, boolean commit) {
        // A session already closed cannot commit anything, so every piece of thread state is reset
        // and a commit throws.
        if (!session.isOpen()) {
            // The session is closed already - just reset the bookkeeping. A rollback has nothing
            // left to do, a commit of this scope has failed.
            boolean rollbackFlag = rollbackOnly.get();
            sessionDepth.set(0);
            rollbackOnly.set(Boolean.FALSE);
            // Untracking first keeps the open-session map in step even when the session closed on
            // its own.
            untrackSession(session);
            // Clear the thread's binding to this closed session.
            ThreadLocalSessionContext.unbind(sessionFactory);
            if (commit) {
                logWarning("Session was already closed while committing - the work of this scope is rolled back with it"
                        + (rollbackFlag ? " (an inner call rolled back)" : ""), new StackDump());
                throw new RuntimeException("Database commit failed. See logs for more information.");
            }
            // A rollback of a closed session counts as done.
            return true;
        }
        boolean success = true;
        Exception cause = null;
        Transaction tx = session.getTransaction();
        if (commit) {
            // Only the outermost commit ends the transaction. Inner commits skip this block and
            // only lower the depth at the end of the method.
            if (sessionDepth.get() == 1) {
                try {
                    if (rollbackOnly.get()) {
                        // An inner call requested a rollback - honoring its mark keeps a failing
                        // nested call from letting part of the enclosing work through.
                        logWarning("Not committing: an inner call rolled this transaction back",
                                new StackDump());
                        // Example: outer begin (1), inner begin (2), inner rollback marks the flag
                        // and leaves depth 1, then the outer commit comes here, rolls back and
                        // later throws with an IllegalStateException as cause.
                        tx.rollback();
                        success = false;
                        cause = new IllegalStateException(
                                "Transaction was marked rollback-only by an inner call");
                    } else {
                        tx.commit();
                    }
                } catch (Exception e) {
                    // Deadlock and stale-state failures are logged only at fine level; other
                    // failures are warnings. The commit counts as failed either way.
                    if (!Util.isMySQLDeadlock(e) && !Util.isStaleStateException(e)) {
                        logWarning("Problem while committing to database. " + e + " "
                                + e.getCause());
                    } else {
                        logFine("Problem while committing to database. " + e + " "
                                + e.getCause());
                    }
                    logOpenSessionsAt(Level.FINE);
                    success = false;
                    cause = e;
                } finally {
                    // The outermost scope cleans up whether or not the commit worked: depth zero,
                    // flag cleared, untracked, unbound and closed.
                    sessionDepth.set(0);
                    rollbackOnly.set(Boolean.FALSE);
                    untrackSession(session);
                    // Leave no session bound to the thread and close the session.
                    ThreadLocalSessionContext.unbind(sessionFactory);
                    try {
                        if (session.isOpen()) {
                            session.close();
                        }
                    } catch (Exception e) {
                        logWarning("Problem while closing session. " + e, e);
                    }
                }
            }
        } else if (sessionDepth.get() > 1) {
            // Inner call: defer the rollback to the enclosing scope that owns the transaction,
            // it must stay open and be vetoed when that scope commits.
            rollbackOnly.set(Boolean.TRUE);
            // The session and transaction stay open; this call only steps back one level and
            // returns true.
            sessionDepth.set(sessionDepth.get() - 1);
            logFine("Inner rollback at depth " + (sessionDepth.get() + 1)
                    + " - marked rollback-only, session stays open for the enclosing scope");
            return true;
        } else {
            try {
                // Depth 1 or lower: this rollback owns the transaction, or sees no nesting, and
                // ends it immediately.
                tx.rollback();
            } catch (Exception e) {
                logWarning("Problem while rolling back. " + e + " " + e.getCause());
                logFine(e);
                logOpenSessionsAt(Level.FINE);
                success = false;
                cause = e;
            } finally {
                // The same cleanup as the outermost commit. A failed rollback still leaves the
                // thread with no session bound.
                sessionDepth.set(0);
                rollbackOnly.set(Boolean.FALSE);
                untrackSession(session);
                try {
                    if (session.isOpen()) {
                        session.close();
                    }
                } catch (Exception e) {
                    logWarning("Problem while closing session. " + e, e);
                }
                // See above - leave no session bound to the thread.
                ThreadLocalSessionContext.unbind(sessionFactory);
            }
        }

        // Only inner commits reach here with a positive depth; the outer paths have already set it
        // to zero.
        if (sessionDepth.get() > 0) {
            sessionDepth.set(sessionDepth.get() - 1);
        }

        // Only a failed commit throws. A failed rollback reports false, and the cause is attached
        // so the original error is kept.
        if (commit && !success) {
            throw new RuntimeException("Database commit failed. See logs for more information.", cause);
        }
        return success;
    }

    private void addAnnotatedClasses(Configuration configuration) {
        ServiceLoader.load(Driver.class);
        // Mapping is added before the factory is built, because Configuration reads it when
        // buildSessionFactory runs.
        for (Class<?> clazz : ENTITY_CLASSES) {
            configuration.addAnnotatedClass(clazz);
        }
    }

    /**
     * Creates the database schema, optionally also writing an equivalent SQL script next to the
     * debug logs.
     *
     * @param writeScript
     *            whether to dump the schema script next to the debug logs.
     */
    public void exportSchema(boolean writeScript) {
        // A null name tells createSchema not to write a script, used both when no script was
        // wanted and when the debug directory is missing.
        String scriptFileName = null;
        if (writeScript) {
            Path debugDir = LoggingManager.getDebugDir();
            if (debugDir != null) {
                scriptFileName = debugDir.resolve("expected_database_schema_v192.sql").toString();
            } else {
                logWarning("Database schema script: no logs directory, skipped");
            }
        }
        // The database schema is created even when the script was skipped.
        createSchema(scriptFileName);
    }

    /**
     * Always recreate all tables.
     *
     * @param scriptFileName
     *            name of a file to write a script to, null for no script.
     */
    void createSchema(String scriptFileName) {
        // A separate registry is built from the stored properties instead of using the running
        // factory, and it is destroyed in finally even if the export fails.
        StandardServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder()
                .applySettings(configuration.getProperties()).build();
        try {
            MetadataSources metadata = new MetadataSources(serviceRegistry);
            // The same list the factory maps, so the created schema matches the entities the
            // sessions use.
            for (Class<?> clazz : ENTITY_CLASSES) {
                metadata.addAnnotatedClass(clazz);
            }
            Metadata meta = metadata.buildMetadata();

            // Runs against the database only; the script is written by a second, separate export.
            SchemaExport export = new SchemaExport();
            export.execute(EnumSet.of(TargetType.DATABASE),
                    SchemaExport.Action.CREATE, meta);

            // The script comes after the database export, so a failure while writing it cannot
            // stop the schema creation, which has already run.
            if (scriptFileName != null) {
                writeSchemaScript(scriptFileName, meta);
            }
        } finally {
            StandardServiceRegistryBuilder.destroy(serviceRegistry);
        }
    }

    private void writeSchemaScript(String scriptFileName, Metadata meta) {
        // The absolute path is for log messages only; SchemaExport receives the name as it was
        // given.
        Path scriptFile = Path.of(scriptFileName).toAbsolutePath();
        try {
            logInfo(scriptFile + ": Writing database schema script");
            SchemaExport export = new SchemaExport();
            // Formatted output makes the statements readable when the script is compared by hand.
            export.setOutputFile(scriptFileName);
            export.setFormat(true);
            // TargetType.SCRIPT writes to the output file only and sends nothing to the database.
            export.execute(EnumSet.of(TargetType.SCRIPT),
                    SchemaExport.Action.CREATE, meta);
        } catch (RuntimeException e) {
            // The script is an optional diagnostic - a failure is only logged.
            logWarning(scriptFile + ": Unable to write database schema script, skipped. " + e);
        }
    }
}
