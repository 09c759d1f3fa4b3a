/*
 * Builds and configures an embedded Jetty server for the web interface. The constructor creates a
 * shared HTTP configuration and a plain HTTP connector. It adds an HTTPS connector when an SSL
 * port is configured and a keystore file exists, then sets up a root servlet context whose session
 * handling depends on the configured database URL. Embedded H2 URLs keep sessions only in memory,
 * while other URLs persist them through a JDBC data store bound to an already registered c3p0
 * pool. Callers register filters and servlets through the add methods after construction, and
 * cleanupSessions later purges sessions according to which cache was chosen.
 */
package de.prinonor.powerfolder.server.web.core;

import com.mchange.v2.c3p0.C3P0Registry;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.util.CertificateServices;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.DatabaseAdaptor;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around Jetty Server providing easy methods for initialization.
 */
public class JettyWebServer extends Loggable {

    /**
     * 32 KiB (32768 bytes), applied to both request and response headers by
     * createHttpConfiguration.
     */
    private static final int MAX_HEADER_SIZE = 32 * 1024;
    /** 24h */
    private static final int SESSION_MAX_INACTIVE_SECONDS = 86400;
    /**
     * Integer.MAX_VALUE removes any practical size limit for form-encoded request bodies in the
     * root context.
     */
    private static final int MAX_FORM_CONTENT_SIZE = Integer.MAX_VALUE;
    /** 10min */
    private static final long IDLE_TIMEOUT_MS = 10 * 60 * 1000;
    /**
     * SQL column type handed to the session DatabaseAdaptor, and only when the DAO factory reports
     * blob support.
     */
    private static final String BLOB_TYPE = "varbinary(max)";
    /** 8h */
    private static final int SCAVENGE_INTERVAL_SECONDS = 8 * 60 * 60;
    /**
     * Used both as the secure scheme of the HTTPS configuration and as the prefix test that marks
     * the session cookie secure.
     */
    private static final String SCHEME_HTTPS = "https";
    /**
     * Trimmed and lower-cased in the constructor; it decides the cookie name, the Secure flag and
     * the SameSite setting.
     */
    private final String baseUrl;
    private final Controller controller;
    private final Server server;
    private ServerConnector httpConnector;
    /**
     * Stays null when no SSL port is configured or no keystore file exists.
     */
    private ServerConnector sslConnector;
    private HttpConfiguration httpConfiguration;
    private ServletContextHandler contextHandler;
    /**
     * Set by initSessionManagement for embedded H2 URLs and read afterwards by
     * configureSessionCookie, so the session setup must run before the cookie setup.
     */
    private boolean inMemory;

    /**
     * The HTTP configuration must exist before either connector is built, because the HTTPS
     * configuration copies it and the plain connector uses it directly. The SSL connector is added
     * first, and only when its port is positive and createSslConnector found a keystore; the plain
     * connector is always added. Construction fails with IllegalStateException when the session
     * setup finds no database URL or no matching pool.
     */
    JettyWebServer(@NotNull Controller controller,
                          @NotNull String baseUrl) {
        this.controller = controller;
        this.inMemory = false;
        this.baseUrl = Util.removeLastSlashFromURI(baseUrl.trim().toLowerCase());
        server = new Server();
        initHttpConfiguration();
        createHttpConnector();
        if (ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller)
                > 0 && createSslConnector()) {
            server.addConnector(sslConnector);
        }
        server.addConnector(httpConnector);
        initServletContext();
        // Add the controller lifecycle bean
        server.addBean(new ControllerLifecycleBean(controller));
    }

    private void initHttpConfiguration() {
        httpConfiguration = createHttpConfiguration();
    }

    /**
     * Static and package-visible so other connectors can share the same limits: the server version
     * is hidden, headers may be up to 32 KiB each way, and only POST bodies are parsed as form
     * parameters.
     */
    static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setRequestHeaderSize(MAX_HEADER_SIZE);
        httpConfiguration.setResponseHeaderSize(MAX_HEADER_SIZE);
        httpConfiguration.setFormEncodedMethods(HttpMethod.POST.asString());
        return httpConfiguration;
    }

    private boolean createSslConnector() {
        int webSSLport = ConfigurationServerEntry.SSL_WEBINTERFACE_PORT
                .getValueInt(controller);
        // A copy of the shared configuration, so setting the secure scheme and port here leaves
        // the plain HTTP connector unchanged.
        HttpConfiguration httpsConfig = new HttpConfiguration(httpConfiguration);
        httpsConfig.setSecureScheme(SCHEME_HTTPS);
        httpsConfig.setSecurePort(webSSLport);

        Path keyStorePath = CertificateServices.getInstance(controller).getKeyStorePath();
        // Without a keystore file the method returns false and the constructor never adds the SSL
        // connector; the message is logged at info level when a web base URL is configured,
        // otherwise as a warning.
        if (Files.notExists(keyStorePath)) {
            if (ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(controller)) {
                logInfo("No valid SSL keystore found. Server continues running in " +
                        "HTTP only mode. If SSL is required please see " +
                        "https://wiki.vendor.example/display/docs/SSL+Configuration");
            } else {
                logWarning("No valid SSL keystore found. Server continues running in " +
                        "HTTP only mode. If SSL is required please see " +
                        "https://wiki.vendor.example/display/docs/SSL+Configuration");
            }
            return false;
        } else {
            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keyStorePath.toString());
            // Excludes every cipher suite whose name ends in _MD5, _SHA or _SHA1, such as one
            // ending in _CBC_SHA, while names ending in _SHA256 or _SHA384 do not match.
            sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
            // With these exclusions only TLS 1.2 and newer protocols remain available to clients.
            sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello",
                    "SSLv3", "TLSv1", "TLSv1.1");
            sslContextFactory.setKeyStorePassword(
                ConfigurationServerEntry.SSL_WEBINTERFACE_KEYSTORE_PASSWORD.getValue(controller));
            sslConnector = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                    new HttpConnectionFactory(httpsConfig));
            configureConnector(sslConnector, webSSLport);
            return true;
        }
    }

    private void createHttpConnector() {
        int webport = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(controller);
        httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        configureConnector(httpConnector, webport);
    }

    /**
     * Shared by both connectors so they get the same ten-minute idle timeout (600000 ms); the bind
     * host and accept queue size change only when their config entries are non-blank, otherwise
     * Jetty's defaults stay.
     */
    private void configureConnector(@NotNull ServerConnector connector, int port) {
        connector.setPort(port);
        connector.setIdleTimeout(IDLE_TIMEOUT_MS);
        if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(controller)) {
            connector.setHost(ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller));
        }
        if (ConfigurationServerEntry.WEB_ACCEPTORS.hasNonBlankValue(controller)) {
            connector.setAcceptQueueSize(ConfigurationServerEntry.WEB_ACCEPTORS
                    .getValueInt(controller));
        }
    }

    private void initServletContext() {
        // SESSIONS makes the context create its own SessionHandler, which initSessionManagement
        // then configures through getSessionHandler.
        this.contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        this.contextHandler.setContextPath("/");
        this.contextHandler.setMaxFormContentSize(MAX_FORM_CONTENT_SIZE);
        initSessionManagement();
        server.setHandler(contextHandler);
    }


    /**
     * A blank database URL aborts construction with IllegalStateException. H2 URLs other than
     * jdbc:h2:tcp select a memory-only cache with a NullSessionDataStore, so nothing is persisted
     * and Jetty's default inactivity limit stays. Every other URL, jdbc:h2:tcp included, gets a
     * JDBC store, a 24-hour inactivity limit and its own session id manager. The cookie is
     * configured in both cases.
     */
    private void initSessionManagement() {
        String url = ConfigurationServerEntry.HIBERNATE_URL.getValue(controller);
        if (StringUtils.isBlank(url)) {
            logWarning("Unable to initialize web session store. No database URL found in config.");
            throw new IllegalStateException("Unable to initialize web session store. No database URL found in config.");
        }
        if (url.startsWith("jdbc:h2:") && !url.startsWith("jdbc:h2:tcp")) {
            inMemory = true;
            SessionCache inMemoryCache = new InvalidatingSessionCache(contextHandler.getSessionHandler());
            inMemoryCache.setSessionDataStore(new NullSessionDataStore());
            contextHandler.getSessionHandler().setSessionCache(inMemoryCache);
        } else {
            logInfo("Using DATABASE for session storage");
            SessionIdManager sessionIdManager = createSessionIdManager();
            SessionCache cache = createSessionCache(url);
            contextHandler.getSessionHandler().setMaxInactiveInterval(SESSION_MAX_INACTIVE_SECONDS);
            contextHandler.getSessionHandler().setSessionCache(cache);
            contextHandler.getSessionHandler().setSessionIdManager(sessionIdManager);
        }
        configureSessionCookie(contextHandler.getSessionHandler());
    }

    /**
     * The result counts removed sessions. In the memory-only case every cached session is
     * invalidated, not only expired ones. Otherwise the count comes from the JDBC store's purge,
     * and the orphan purge of the cleaning cache adds nothing to it. When neither applies, 0 is
     * returned.
     */
    int cleanupSessions() throws SQLException {
        SessionCache sessionCache = getSessionHandler().getSessionCache();
        if (sessionCache instanceof JettyWebServer.InvalidatingSessionCache) {
            return ((JettyWebServer.InvalidatingSessionCache) sessionCache).invalidateAll();
        }

        int purged = 0;
        if (sessionCache.getSessionDataStore() instanceof JdbcSessionDataStore) {
            purged = ((JdbcSessionDataStore) sessionCache.getSessionDataStore()).purgeExpiredSessions();
        }
        if (sessionCache instanceof CleaningSessionCache) {
            ((CleaningSessionCache) sessionCache).purgeOrphanedSessions();
        }

        return purged;
    }

    @NotNull
    private SessionIdManager createSessionIdManager() {
        DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);

        // The node id becomes Jetty's worker name, which Jetty joins to each session id with a
        // dot; removing '.' keeps that separator unambiguous, and '+' is dropped as well.
        String workerName = PathUtils.removeInvalidFilenameChars(controller.getMySelf().getId());

        // Strip '+' and '.' from the worker name
        sessionIdManager.setWorkerName(workerName.replace("+", "").replace(".", ""));
        HouseKeeper housekeeper = new HouseKeeper();
        housekeeper.setSessionIdManager(sessionIdManager);
        try {
            // setIntervalSec declares a checked exception; a failure is only logged and
            // construction continues.
            housekeeper.setIntervalSec(SCAVENGE_INTERVAL_SECONDS);
        } catch (Exception e) {
            logWarning("Failed to configure Jetty session house keeping SESSION_SCAVENGE_INTERVAL_SECONDS: "
                    + e.getMessage());
        }
        sessionIdManager.setSessionHouseKeeper(housekeeper);
        server.setSessionIdManager(sessionIdManager);

        return sessionIdManager;
    }

    @NotNull
    private SessionCache createSessionCache(@NotNull String url) {
        SessionCache sessionCache = new CleaningSessionCache(contextHandler.getSessionHandler());
        SessionDataStore dataStore = createSessionDataStore(url);
        sessionCache.setSessionDataStore(dataStore);
        return sessionCache;
    }

    @NotNull
    private JdbcSessionDataStore createSessionDataStore(@NotNull String url) {
        JdbcSessionDataStore sessionDataStore = new JdbcSessionDataStore();
        // The check answers true when no server plugin or cluster manager exists or the cluster is
        // standalone; the JDBC store calls it later, not here.
        sessionDataStore.setClusterCheck(() -> {
            PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(controller);
            ClusterManager cm = plugin != null ? plugin.getClusterService() : null;
            return cm == null || !cm.isClusterEnabled();
        });
        DatabaseAdaptor adaptor = new DatabaseAdaptor();
        // Throws IllegalStateException if no registered pool matches the URL.
        adaptor.setDatasource(findDataSource(url));
        if (DAOProvider.getInstance(controller).getDatabaseManager().isMsSql()) {
            adaptor.setBlobType(BLOB_TYPE);
        }
        sessionDataStore.setDatabaseAdaptor(adaptor);
        return sessionDataStore;
    }

    @NotNull
    private DataSource findDataSource(@NotNull String url) {
        // Reuses a c3p0 pool that must already be registered; an empty registry aborts session
        // setup.
        Set pooledDataSources = C3P0Registry.getPooledDataSources();
        if (pooledDataSources.isEmpty()) {
            throw new IllegalStateException("Unable to initialize session store. database connection not available");
        }

        // Search for the c3p0 connection matching the configured URL
        String search = url.replace("amp;", "");
        DataSource res = null;
        for (Object ds : pooledDataSources) {
            if (ds != null && ds.toString().contains(search)) {
                res = (DataSource) ds;
            }
        }
        if (res == null) {
            logWarning("Unable to initialize web session store. No suitable " +
                    "database connection found. Search for '" + search + "', " +
                    "but found: " + pooledDataSources);
            throw new IllegalStateException("Unable to initialize web session store. " +
                    "No suitable database connection found. Search for '" + search +
                    "', but found: " + pooledDataSources);
        }

        return res;
    }

    private void configureSessionCookie(@NotNull SessionHandler sessionHandler) {
        if (StringUtils.isBlank(baseUrl)) {
            return;
        }

        URL url;
        try {
            url = new URL(baseUrl);
        } catch (MalformedURLException e) {
            logWarning("Failed to parse server URL while setting Jetty server cookie config: " + e.getMessage());
            return;
        }

        // A base URL with a sub-path is not supported
        if (StringUtils.isNotBlank(url.getPath()) && !inMemory) {
            logSevere("Server URL " + baseUrl + " carries the path '"
                    + url.getPath() + "'. Running under a sub-path is not "
                    + "supported and the path is ignored - configure the "
                    + "server URL without one.");
        }

        // Overwriting explicit cookie config only if it is set in config.
        if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN.hasNonBlankValue(controller)) {
            String cookieDomain = ConfigurationServerEntry.WEB_COOKIE_DOMAIN.getValue(controller).trim().toLowerCase();
            logInfo("Using session/web login context domain: " + cookieDomain);
            sessionHandler.getSessionCookieConfig().setDomain(cookieDomain);
        }

        // Limit session cookie to non-default port
        if (url.getPort() > 0 && url.getPort() != 80 && url.getPort() != 443) {
            sessionHandler.setSessionCookie("JSESSIONID_" + url.getPort());
        }

        sessionHandler.getSessionCookieConfig().setHttpOnly(true);
        if (baseUrl.startsWith(SCHEME_HTTPS)) {
            sessionHandler.getSessionCookieConfig().setSecure(true);
            sessionHandler.setSameSite(HttpCookie.SameSite.LAX);
        }

    }

    @NotNull
    public Server getServer() {
        return server;
    }

    ServerConnector getHttpConnector() {
        return httpConnector;
    }

    /**
     * Valid right after construction, because the constructor always creates the context handler.
     */
    SessionHandler getSessionHandler() {
        return contextHandler.getSessionHandler();
    }

    void addFilter(@NotNull Filter filter, @NotNull String pathSpec) {
        // Registers for all dispatcher types, so the filter also runs on forwards, includes,
        // errors and async dispatches.
        addFilter(filter, pathSpec, EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Filter filter, @NotNull String pathSpec, @NotNull EnumSet<DispatcherType> dispatcherMapping) {
        contextHandler.addFilter(new FilterHolder(filter), pathSpec, dispatcherMapping);
    }

    void addFilter(@NotNull Class<? extends Filter> filterClass) {
        addFilter(filterClass, "/*", EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Class<? extends Filter> filterClass, @NotNull String pathSpec, @NotNull EnumSet<DispatcherType> dispatcherMapping) {
        contextHandler.addFilter(filterClass, pathSpec, dispatcherMapping);
    }

    void addServlet(@NotNull Servlet servlet, @NotNull String urlMapping) {
        contextHandler.addServlet(new ServletHolder(servlet), urlMapping);
    }

    void addServlet(@NotNull ServletHolder servlet, @NotNull String urlMapping) {
        contextHandler.addServlet(servlet, urlMapping);
    }

    /**
     * Used only for embedded H2, where sessions live solely in this cache; invalidateAll reads the
     * protected _sessions map of DefaultSessionCache.
     */
    private static class InvalidatingSessionCache extends DefaultSessionCache {

        InvalidatingSessionCache(SessionHandler manager) {
            super(manager);
        }

        int invalidateAll() {
            int purged = 0;
            // Copy known sessions to avoid concurrent modification
            for (Session session : new ArrayList<>(_sessions.values())) {
                try {
                    // Only successful invalidations are counted, so a session that was already
                    // invalid adds nothing to the total.
                    session.invalidate();
                    purged++;
                } catch (IllegalStateException e) {
                    // Might already be invalid
                }
            }
            return purged;
        }
    }
}
