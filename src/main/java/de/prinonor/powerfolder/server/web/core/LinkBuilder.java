/*
 * The web interface of one server (one per Controller): it owns the embedded Jetty server, puts
 * the filter chain in front of every request (exception mapping, authentication gate, WebDAV and
 * CORS answers, request account binding, two-factor gate, content security policy, cluster
 * routing), registers the pages and servlets of the web interface and those the server plugin and
 * each WebPlugin add, and starts and stops it all. Its static helpers build the URLs of this
 * server's web interface (base URL, a path, a folder, the login page) for links in pages, mails and
 * JSON, and find a web session by its id.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.account.ActivatePage;
import de.prinonor.powerfolder.server.web.account.LicenseKeyServlet;
import de.prinonor.powerfolder.server.web.account.MfaRecoverServlet;
import de.prinonor.powerfolder.server.web.account.PasswordChangePages;
import de.prinonor.powerfolder.server.web.account.PasswordRecoverServlet;
import de.prinonor.powerfolder.server.web.account.ProfileServlet;
import de.prinonor.powerfolder.server.web.account.RegisterPage;
import de.prinonor.powerfolder.server.web.account.TosServlet;
import de.prinonor.powerfolder.server.web.account.VerifyEmailPage;
import de.prinonor.powerfolder.server.web.admin.EmailPreviewServlet;
import de.prinonor.powerfolder.server.web.api.AccountsAPIServlet;
import de.prinonor.powerfolder.server.web.api.AutoCompleteAPIServlet;
import de.prinonor.powerfolder.server.web.api.CmisMigrationAPIServlet;
import de.prinonor.powerfolder.server.web.api.ConfigurationAPIServlet;
import de.prinonor.powerfolder.server.web.api.FilesAPIServlet;
import de.prinonor.powerfolder.server.web.api.FoldersAPIServlet;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.server.web.api.InvitationAPIServlet;
import de.prinonor.powerfolder.server.web.api.OrganizationsAPIServlet;
import de.prinonor.powerfolder.server.web.api.PreferencesAPIServlet;
import de.prinonor.powerfolder.server.web.api.PricingAPIServlet;
import de.prinonor.powerfolder.server.web.api.StorageAPIServlet;
import de.prinonor.powerfolder.server.web.auth.ActivationServlet;
import de.prinonor.powerfolder.server.web.auth.AuthFilter;
import de.prinonor.powerfolder.server.web.auth.AuthFilter3;
import de.prinonor.powerfolder.server.web.auth.AuthenticationFilter;
import de.prinonor.powerfolder.server.web.auth.CaptchaServlet;
import de.prinonor.powerfolder.server.web.auth.CorsFilter;
import de.prinonor.powerfolder.server.web.auth.CspFilter;
import de.prinonor.powerfolder.server.web.auth.CspReportServlet;
import de.prinonor.powerfolder.server.web.auth.LoginServlet;
import de.prinonor.powerfolder.server.web.auth.LogoutServlet;
import de.prinonor.powerfolder.server.web.auth.UiUnlockServlet;
import de.prinonor.powerfolder.server.web.auth.WebDavFilter;
import de.prinonor.powerfolder.server.web.editor.DocumentEditorPage;
import de.prinonor.powerfolder.server.web.editor.OnlyOfficeServlet;
import de.prinonor.powerfolder.server.web.editor.UploadServlet;
import de.prinonor.powerfolder.server.web.editor.WOPIFilesServlet;
import de.prinonor.powerfolder.server.web.editor.WebDavServlet;
import de.prinonor.powerfolder.server.web.payment.PricingPage;
import de.prinonor.powerfolder.server.web.routing.ProxyServlet;
import de.prinonor.powerfolder.server.web.routing.ReverseProxyFilter;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpSession;

import org.apache.velocity.runtime.RuntimeSingleton;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.servlet.ServletHolder;

public class LinkBuilder extends PFComponent {

    /** The web interface of each controller, for the static URL and session helpers. */
    private static final Map<Controller, LinkBuilder> INSTANCES = new ConcurrentHashMap<>();

    /** Path of the login page. */
    public static final String LOGIN_PATH = "/login";

    /** How often expired web sessions are removed: every 8 hours. */
    private static final long SESSION_CLEANUP_INTERVAL_MS = 8 * 60 * 60 * 1000L;
    /** Connect and read timeout of the reachability probe. */
    private static final int REACHABLE_TIMEOUT_MS = 10 * 1000;

    /**
     * Paths that pass the authentication gate without a login: the login and recovery pages,
     * static resources, deployment downloads, payment callbacks and the endpoints that check
     * their callers by themselves (file links, editor callbacks, WOPI tokens, licence keys).
     */
    static final String[] PUBLIC_PATHS = { LOGIN_PATH, "/logout", "/activation", "/recover",
        "/account/recover", "/password", "/tos", "/unlock", "/captcha", "/csp-report",
        "/licensekey", "/css", "/js", "/images", "/fonts", "/skins", "/icon", "/locales", "/html",
        "/avatars", "/favicon.ico", "/client_deployment", "/branding", "/outlook", "/d2d",
        "/payment", "/onlyoffice", "/wopi", "/dl", "/getlink", "/testavailability" };

    /** Directory of the static web resources on the classpath. */
    public static final String WEB_RESOURCES = "web-resources";

    /** Static resource directories served from the classpath under WEB_RESOURCES. */
    static final String[] RESOURCE_PATHS = { "/css", "/js", "/images", "/fonts", "/skins",
        "/icon", "/locales", "/html" };

    private final ClassLoader resourcesClassLoader;
    private final WebAssets assets;
    private final Map<String, PageServlet> pages = new LinkedHashMap<>();
    private final Set<WebPlugin> webPlugins = new CopyOnWriteArraySet<>();
    /** One holder per servlet, so a servlet under several paths is initialized once. */
    private final Map<Servlet, ServletHolder> holders = new ConcurrentHashMap<>();
    private volatile ServerInfo serverInfo;
    private JettyWebServer jetty;
    private AuthFilter3 authFilter;
    private ScheduledFuture<?> sessionCleanup;
    private volatile boolean started;
    /** Registers the WebPlugins that start after the web server, unregisters those that stop. */
    private final BiConsumer<Plugin, Boolean> pluginStateListener = (plugin, running) -> {
        WebPlugin webPlugin = asWebPlugin(plugin);
        if (webPlugin == null) {
            return;
        }
        if (running) {
            registerWebPlugin(webPlugin);
        } else {
            unregisterWebPlugin(webPlugin);
        }
    };

    /**
     * @param resourcesClassLoader
     *            reads templates and static resources; branded copies in the server's
     *            resources folder take precedence over the bundled ones.
     */
    public LinkBuilder(Controller controller, ClassLoader resourcesClassLoader) {
        super(controller);
        Reject.ifNull(controller, "Controller");
        this.resourcesClassLoader = resourcesClassLoader != null
            ? resourcesClassLoader : LinkBuilder.class.getClassLoader();
        this.assets = new WebAssets(this.resourcesClassLoader);
        INSTANCES.put(controller, this);
    }

    /** @return the web interface of the controller, null if it has none. */
    public static LinkBuilder forController(Controller controller) {
        return controller != null ? INSTANCES.get(controller) : null;
    }

    // Lifecycle //////////////////////////////////////////////////////////////

    /** @return true if a web port is configured (a port of 0 or below switches the web off). */
    public boolean isEnabled() {
        Integer port = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
        return port != null && port > 0;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Builds the Jetty server with the filter chain and the pages of the web interface. Does
     * nothing when the web interface is not enabled.
     */
    public void init() {
        if (!isEnabled()) {
            logInfo("Web interface disabled, "
                + ConfigurationServerEntry.WEBINTERFACE_PORT.getConfigKey() + " <= 0");
            return;
        }
        if (!RuntimeSingleton.isInitialized()) {
            de.prinonor.powerfolder.util.VelocityTools.initVelocity(resourcesClassLoader);
        }
        jetty = new JettyWebServer(getController(), getBaseUrl(getController()));
        addFilters();
        addPages();
        addApis();
    }

    private void addFilters() {
        Controller c = getController();
        jetty.addFilter(new ExceptionHandlingFilter(), "/*");
        authFilter = new AuthFilter3(c);
        for (String path : PUBLIC_PATHS) {
            authFilter.addPublicPath(path);
        }
        jetty.addFilter(authFilter, "/*");
        jetty.addFilter(new WebDavFilter(), "/*");
        jetty.addFilter(new CorsFilter(c), "/*");
        jetty.addFilter(new AuthenticationFilter(c), "/*");
        jetty.addFilter(new AuthFilter(c), "/*");
        jetty.addFilter(new CspFilter(c), "/*");
        // Routing between cluster nodes needs the server plugin's folder mounter and cluster.
        if (PowerFolderServerPlugin.getInstance(c) != null) {
            ProxyServlet proxyServlet = new ProxyServlet(c);
            jetty.addFilter(new ReverseProxyFilter(c, proxyServlet), "/*");
        }
    }

    private void addPages() {
        Controller c = getController();
        LoginServlet login = new LoginServlet(c);
        addServlet(login, LOGIN_PATH);
        addServlet(login, LOGIN_PATH + "/*");
        addServlet(new LogoutServlet(c), "/logout");
        addPage(new ActivationServlet(c), "/activation");
        addServlet(new PasswordRecoverServlet(c), "/recover");
        addPage(new MfaRecoverServlet(c), "/account/recover");
        addPage(new PasswordChangePages(c), PasswordChangePages.PATH);
        addPage(new TosServlet(c), "/tos");
        addPage(new ProfileServlet(c), "/myaccount");
        addPage(new VerifyEmailPage(c), "/verify_email");
        addPage(new RegisterPage(c), "/register");
        addPublicPath("/register");
        addPage(new ActivatePage(c), "/activate");
        addPublicPath("/activate");
        addPage(new PricingPage(c), "/pricing");
        authFilter.addVisitorPath("/pricing");
        addServlet(new UiUnlockServlet(c), "/unlock");
        addServlet(new CaptchaServlet(c), "/captcha");
        addServlet(new CspReportServlet(c), "/csp-report");
        addServlet(new LicenseKeyServlet(c), "/licensekey");
        addPage(new DocumentEditorPage(c), "/open/*");
        addServlet(new OnlyOfficeServlet(c), "/onlyoffice/*");
        addServlet(new WOPIFilesServlet(c), "/wopi/files/*");
        UploadServlet upload = new UploadServlet(c);
        addServlet(upload, "/upload");
        addServlet(upload, "/upload/*");
        // WebDAV clients send HTTP Basic (a WebDAV token as password) or a token, no CSRF token.
        addServlet(new WebDavServlet(c), "/webdav/*");
        addProtectedPath("/webdav");
        FileDownloadServlet download = new FileDownloadServlet(c);
        addServlet(download, "/download/*");
        addServlet(download, "/dl/*");
        addPage(new FileLinkPage(c), "/getlink/*");
        addPage(new UploadFormPage(c), "/preparefilelink");
        addPublicPath("/preparefilelink");
        addPage(new FilesPage(c), "/files/*");
        ResourceServlet resources = new ResourceServlet(resourcesClassLoader, WEB_RESOURCES);
        for (String path : RESOURCE_PATHS) {
            addServlet(resources, path + "/*");
        }
        addServlet(resources, "/favicon.ico");
        addServlet(new IndexServlet(c), "/");
    }

    /**
     * The APIs: each under /api/<name> for apps and scripts (HTTP Basic or token, no CSRF
     * token) and under /wapi/<name> for the web pages (session and CSRF token).
     */
    private void addApis() {
        Controller c = getController();
        Migrator migrator = new Migrator(c);
        addApi("accounts", new AccountsAPIServlet(c, migrator));
        addApi("autocomplete", new AutoCompleteAPIServlet(c));
        addApi("configuration", new ConfigurationAPIServlet(c));
        addApi("folders", new FoldersAPIServlet(c));
        addApi("invitations", new InvitationAPIServlet(c));
        addApi("organizations", new OrganizationsAPIServlet(c, migrator));
        addApi("preferences", new PreferencesAPIServlet(c));
        addApi("pricing", new PricingAPIServlet(c));
        // The plans and the checkout are open to visitors as well (see its *Allowed checks).
        authFilter.addVisitorPath("/wapi/pricing");
        addApi("storage", new StorageAPIServlet(c));
        addApi("files", new FilesAPIServlet(c));
        addApi("emailpreview", new EmailPreviewServlet(c));
        addApi("cmis-migration", new CmisMigrationAPIServlet(c));
        // The identity provider discovery feed is read before login.
        IDPAPIServlet idpd = new IDPAPIServlet(c);
        for (String prefix : new String[] { "/api/", "/wapi/" }) {
            addServlet(idpd, prefix + "idpd");
            addPublicPath(prefix + "idpd");
        }
    }

    private void addApi(String name, Servlet servlet) {
        for (String prefix : new String[] { "/api/", "/wapi/" }) {
            addServlet(servlet, prefix + name);
            addServlet(servlet, prefix + name + "/*");
        }
        addProtectedPath("/api/" + name);
    }

    /** Registers the servlet under the path; servlets added after start serve right away. */
    public void addServlet(Servlet servlet, String pathSpec) {
        Reject.ifNull(servlet, "Servlet");
        Reject.ifNull(pathSpec, "Path");
        if (jetty == null) {
            logWarning("Web interface not built, servlet not added at " + pathSpec);
            return;
        }
        ServletHolder holder = holders.computeIfAbsent(servlet, ServletHolder::new);
        jetty.addServlet(holder, pathSpec);
    }

    /**
     * Registers a page (a servlet rendering a template). At start each page's template is looked
     * up, a missing one is logged.
     */
    public void addPage(PageServlet page, String pathSpec) {
        addServlet(page, pathSpec);
        pages.put(pathSpec, page);
    }

    /** Requests below this path need HTTP Basic or token credentials. */
    public void addProtectedPath(String pathSpec) {
        if (authFilter != null) {
            authFilter.addSecuredPath(pathSpec);
        }
    }

    /** Requests below this path pass the authentication gate without a login. */
    public void addPublicPath(String pathSpec) {
        if (authFilter != null) {
            authFilter.addPublicPath(pathSpec);
        }
    }

    /** Adds a filter in front of all requests, behind the filters added before. */
    public void addFilter(Filter filter) {
        if (jetty != null) {
            jetty.addFilter(filter, "/*");
        }
    }

    /**
     * Starts Jetty, then hands the web interface to the WebPlugins already running and, through
     * a plugin state listener, to those that start later. Failures are logged; isStarted tells
     * the result.
     */
    public void start() {
        if (jetty == null || started) {
            return;
        }
        try {
            jetty.getServer().start();
            started = true;
        } catch (Exception e) {
            logSevere("Unable to start web interface on port "
                + ConfigurationServerEntry.WEBINTERFACE_PORT.getValue(getController()) + ": "
                + e, e);
            stopJetty();
            return;
        }
        logInfo("Web interface started on " + describeConnectors());
        checkPageTemplates();
        if (getController().getPluginManager() != null) {
            getController().getPluginManager().addPluginStateListener(pluginStateListener);
        }
        for (Plugin plugin : getController().getPluginManager() != null
            ? getController().getPluginManager().getPlugins() : Collections.<Plugin>emptyList())
        {
            WebPlugin webPlugin = asWebPlugin(plugin);
            if (webPlugin != null && getController().getPluginManager().isEnabled(plugin)) {
                registerWebPlugin(webPlugin);
            }
        }
        sessionCleanup = getController().scheduleAndRepeat(this::cleanupSessions,
            SESSION_CLEANUP_INTERVAL_MS);
    }

    /** Unregisters the WebPlugins and stops Jetty. */
    public void stop() {
        if (getController().getPluginManager() != null) {
            getController().getPluginManager().removePluginStateListener(pluginStateListener);
        }
        for (WebPlugin webPlugin : webPlugins) {
            unregisterWebPlugin(webPlugin);
        }
        if (sessionCleanup != null) {
            getController().removeScheduled(sessionCleanup);
            sessionCleanup = null;
        }
        stopJetty();
        started = false;
        INSTANCES.remove(getController(), this);
    }

    private void stopJetty() {
        if (jetty == null) {
            return;
        }
        try {
            jetty.getServer().stop();
        } catch (Exception e) {
            logWarning("Unable to stop web interface: " + e, e);
        }
    }

    /** Lets the plugin add its servlets; done once per plugin. */
    public void registerWebPlugin(WebPlugin webPlugin) {
        if (jetty == null || !webPlugins.add(webPlugin)) {
            return;
        }
        webPlugin.registerWebComponents(this);
    }

    public void unregisterWebPlugin(WebPlugin webPlugin) {
        if (webPlugins.remove(webPlugin)) {
            webPlugin.unregisterWebComponents(this);
        }
    }

    /** @return the plugin, or the plugin it wraps, if that is a WebPlugin. */
    public static WebPlugin asWebPlugin(Plugin plugin) {
        if (plugin instanceof WebPlugin) {
            return (WebPlugin) plugin;
        }
        if (plugin instanceof PluginWrapper
            && ((PluginWrapper) plugin).getDeligate() instanceof WebPlugin) {
            return (WebPlugin) ((PluginWrapper) plugin).getDeligate();
        }
        return null;
    }

    private void checkPageTemplates() {
        for (Map.Entry<String, PageServlet> entry : pages.entrySet()) {
            String template = PageServlet.TEMPLATE_DIR + entry.getValue().getTemplateFilename();
            if (resourcesClassLoader.getResource(template) == null) {
                logWarning("Template " + template + " of page " + entry.getKey() + " not found");
            }
        }
    }

    private void cleanupSessions() {
        try {
            int purged = jetty.cleanupSessions();
            if (purged > 0) {
                logFine("Removed " + purged + " expired web sessions");
            }
        } catch (Exception e) {
            logWarning("Unable to remove expired web sessions: " + e);
        }
    }

    // Server info, ports, addresses //////////////////////////////////////////

    /** The server's own record; its web URL is the base of the URLs built here. */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /** @return the port the HTTP connector listens on, the configured one before start. */
    public int getHttpPort() {
        if (jetty != null && jetty.getHttpConnector() != null
            && jetty.getHttpConnector().getLocalPort() > 0)
        {
            return jetty.getHttpConnector().getLocalPort();
        }
        Integer port = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
        return port != null ? port : 0;
    }

    /** @return the port of the HTTPS connector, 0 without one. */
    public int getHttpsPort() {
        if (jetty == null) {
            return 0;
        }
        for (org.eclipse.jetty.server.Connector connector : jetty.getServer().getConnectors()) {
            if (connector != jetty.getHttpConnector() && connector instanceof ServerConnector) {
                ServerConnector sc = (ServerConnector) connector;
                return sc.getLocalPort() > 0 ? sc.getLocalPort() : sc.getPort();
            }
        }
        return 0;
    }

    /**
     * @return the addresses the web interface listens on: the configured bind address, or every
     *         address of this host's network interfaces.
     */
    public Collection<String> getBindAddresses() {
        if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(getController())) {
            return Collections.singletonList(
                ConfigurationEntry.NET_BIND_ADDRESS.getValue(getController()).trim());
        }
        Set<String> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            logWarning("Unable to list network addresses: " + e);
        }
        return addresses;
    }

    private String describeConnectors() {
        List<String> parts = new ArrayList<>();
        parts.add("HTTP port " + getHttpPort());
        if (getHttpsPort() > 0) {
            parts.add("HTTPS port " + getHttpsPort());
        }
        return String.join(", ", parts);
    }

    /** @return true if an HTTP request to the URL gets an answer. */
    public boolean isReachable(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(REACHABLE_TIMEOUT_MS);
            connection.setReadTimeout(REACHABLE_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() > 0;
        } catch (IOException | RuntimeException e) {
            logFine("Web interface not reachable at " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** @return the static resources of the pages, with version marks for the browser cache. */
    public WebAssets getAssets() {
        return assets;
    }

    // Static URL and session helpers /////////////////////////////////////////

    /**
     * @return the base URL of this server's web interface without trailing slash: the web URL of
     *         the server's record, else the configured base URL; "" if neither is known, so the
     *         URLs built on it are server-relative.
     */
    public static String getBaseUrl(Controller controller) {
        LinkBuilder linkBuilder = forController(controller);
        String base = null;
        if (linkBuilder != null && linkBuilder.serverInfo != null) {
            base = linkBuilder.serverInfo.getWebUrl();
        }
        if (StringUtils.isBlank(base) && controller != null) {
            base = ConfigurationServerEntry.WEB_BASE_URL.getValue(controller);
        }
        if (StringUtils.isBlank(base)) {
            return "";
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * @return the URL of the path on this server's web interface, e.g. "files" or "/files" gives
     *         "https://host/files"; a path that is already a URL is returned as it is.
     */
    public static String buildUrl(Controller controller, String path) {
        String p = path == null ? "" : path.trim();
        if (p.startsWith("http://") || p.startsWith("https://")) {
            return p;
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return getBaseUrl(controller) + p;
    }

    /** @return the URL of the folder's file view: /files/ and the Base64 form of the folder id. */
    public static String folderUrl(Controller controller, FolderInfo folder) {
        Reject.ifNull(folder, "Folder");
        return buildUrl(controller, "/files/" + Base64.encodeString(folder.getId()));
    }

    /** @return the URL of the login page. */
    public static String loginPageUrl(Controller controller) {
        return buildUrl(controller, LOGIN_PATH);
    }

    /**
     * @return the valid web session of that id, null if there is none (or no web interface).
     */
    public static HttpSession sessionById(Controller controller, String sessionId) {
        LinkBuilder linkBuilder = forController(controller);
        if (linkBuilder == null || linkBuilder.jetty == null || StringUtils.isBlank(sessionId)) {
            return null;
        }
        // A cookie value may carry the worker name after a dot.
        String id = sessionId.trim();
        Session session = linkBuilder.jetty.getSessionHandler().getSession(id);
        if (session == null && id.indexOf('.') > 0) {
            session = linkBuilder.jetty.getSessionHandler().getSession(
                id.substring(0, id.indexOf('.')));
        }
        return session != null && session.isValid() ? session : null;
    }
}
