/*
 * The kinds of database the server runs on, told apart by the JDBC URL: the Hibernate dialect of
 * each, the version of the running server (set once the first connection is open) and the checks
 * of the configured URL and connection properties that run before any connection is made. MariaDB
 * counts as MYSQL, so it gets the MySQL scripts and the deadlock retry. The MS SQL 2012 entries
 * are not detected from a URL: they are versions an MS_SQL database is matched against.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.server.db.dao.CustomSqlServerDialect;
import de.prinonor.powerfolder.util.StringUtils;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.MySQL57Dialect;
import org.hibernate.dialect.PostgreSQL10Dialect;

public enum DatabaseFeatures {
    H2(H2Dialect.class, "jdbc:h2:"),
    MYSQL(MySQL57Dialect.class, "jdbc:mysql:", "jdbc:mariadb:"),
    POSTGRESQL(PostgreSQL10Dialect.class, "jdbc:postgresql:"),
    MS_SQL(CustomSqlServerDialect.class, "jdbc:sqlserver:", "jdbc:jtds:sqlserver:"),
    /** SQL Server 2012 (major version 11). */
    MSSQL_2012(CustomSqlServerDialect.class),
    /** SQL Server versions after 2012 (major version 12 and up), which take the same scripts. */
    MSSQL_2012_COMPATIBLE(CustomSqlServerDialect.class),
    /** Any other database: the dialect must be configured by hand. */
    UNKNOWN(null);

    private static final Logger LOG = Logger.getLogger(DatabaseFeatures.class.getName());

    /**
     * JDBC driver properties (hibernate.connection.*) that let a configured value load classes,
     * run SQL at connect time or read local files, so a changed config cannot turn the database
     * connection into a way to run code on this host. Compared in lower case.
     */
    private static final Set<String> UNSAFE_PROPERTIES = Set.of("init", "socketfactory",
        "socketfactoryarg", "sslfactory", "sslfactoryarg", "sslhostnameverifier",
        "sslpasswordcallback", "authenticationpluginclassname", "autodeserialize",
        "allowloadlocalinfile", "allowurlinlocalinfile", "queryinterceptors",
        "statementinterceptors", "exceptioninterceptors", "connectionlifecycleinterceptors",
        "loggerfile");

    private final Class<? extends Dialect> dialect;
    private final String[] urlPrefixes;
    /**
     * Product version of the running database, as reported by the JDBC driver. Null until the
     * first connection has been opened.
     */
    private volatile String version;

    DatabaseFeatures(Class<? extends Dialect> dialect, String... urlPrefixes) {
        this.dialect = dialect;
        this.urlPrefixes = urlPrefixes;
    }

    /**
     * Registers the JDBC drivers found on the classpath with the DriverManager and logs them, so
     * the URL checks and the driver detection see every available driver.
     */
    public static void init() {
        for (Driver driver : ServiceLoader.load(Driver.class)) {
            LOG.fine("JDBC driver available: " + driver.getClass().getName());
        }
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        StringBuilder names = new StringBuilder();
        while (drivers.hasMoreElements()) {
            names.append(names.length() > 0 ? ", " : "")
                .append(drivers.nextElement().getClass().getName());
        }
        LOG.fine("JDBC drivers registered: " + names);
    }

    /**
     * @return the kind of database the URL addresses, UNKNOWN if none matches. Never null.
     */
    public static DatabaseFeatures fromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return UNKNOWN;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        for (DatabaseFeatures features : values()) {
            for (String prefix : features.urlPrefixes) {
                if (lower.startsWith(prefix)) {
                    return features;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * @return why the URL cannot be used, or null if it can.
     */
    public static String checkUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return "No database URL set";
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("jdbc:")) {
            return "Not a JDBC URL: " + url;
        }
        // Driver settings can also be given inside the URL: H2 takes ;KEY=value, the others
        // take ?key=value&... parameters.
        for (String part : lower.split("[;?&]")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String err = checkConnectionProperty(part.substring(0, eq).trim());
                if (err != null) {
                    return err;
                }
            }
        }
        return null;
    }

    /**
     * @param subKey
     *            the name after "hibernate.connection.", which Hibernate passes on to the JDBC
     *            driver as a driver property.
     * @return why the property is refused, or null if it is allowed.
     */
    public static String checkConnectionProperty(String subKey) {
        if (subKey != null && UNSAFE_PROPERTIES.contains(subKey.trim().toLowerCase(Locale.ROOT))) {
            return "Driver property '" + subKey + "' is not allowed";
        }
        return null;
    }

    /**
     * @return the Hibernate dialect, null if the database is unknown.
     */
    public Class<? extends Dialect> getDialect() {
        return dialect;
    }

    /**
     * @return the class name of the Hibernate dialect, null if the database is unknown.
     */
    public String getDialectName() {
        return dialect != null ? dialect.getName() : null;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return true if this is the given kind of database. An MS_SQL database also matches
     *         MSSQL_2012 when it runs SQL Server 2012 and MSSQL_2012_COMPATIBLE when it runs a
     *         later version.
     */
    public boolean matches(DatabaseFeatures other) {
        if (this == other) {
            return true;
        }
        if (this != MS_SQL) {
            return false;
        }
        int major = majorVersion();
        if (other == MSSQL_2012) {
            return major == 11;
        }
        return other == MSSQL_2012_COMPATIBLE && major > 11;
    }

    /**
     * @return the leading number of the product version, -1 if not known.
     */
    private int majorVersion() {
        String v = version;
        if (StringUtils.isBlank(v)) {
            return -1;
        }
        int end = 0;
        String trimmed = v.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(trimmed.substring(0, end)) : -1;
    }
}
