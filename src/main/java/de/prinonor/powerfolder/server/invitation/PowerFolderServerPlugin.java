/*
 * Runs the server side of the program as a plugin of the Controller. start() calls startServer,
 * which checks the configuration, opens the database, builds this node's ServerInfo, and starts
 * the storage guard, cluster, archive, service registry, security manager, folder mounting, web
 * server and SMB server, in that order. It then verifies the license and schedules the recurring
 * jobs. Components live in fields that the getters and the static getInstance lookup expose, and
 * stop() tears them down. LDAP settings move from flat config keys into indexed LDAPConfiguration
 * objects by reflection. A transfer listener enforces account storage quotas and keeps servers of
 * one cluster from downloading the same file in parallel.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationEntryExtension;
import de.prinonor.powerfolder.ConfigurationEntryExtensionMapper;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DiscoveryInfo;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.ActivityController;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderScanner;
import de.prinonor.powerfolder.event.TransferManagerAdapter;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.QuotaExceeded;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.MemberSessionDAO;
import de.prinonor.powerfolder.server.account.ProcessStartGuard;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.StartupChecks;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.account.auth.LdapAccountSync;
import de.prinonor.powerfolder.server.accounts.AccountRemovalReporter;
import de.prinonor.powerfolder.server.accounts.OrganizationReindexer;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.clientserver.ServerActivityService;
import de.prinonor.powerfolder.server.clientserver.ServerClusterService;
import de.prinonor.powerfolder.server.clientserver.ServerDeviceService;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.clientserver.ServerGroupService;
import de.prinonor.powerfolder.server.clientserver.ServerPublicKeyService;
import de.prinonor.powerfolder.server.clientserver.ServerReferralService;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.DatabaseFeatures;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.federation.FederationServlet;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.migration.MigrationState;
import de.prinonor.powerfolder.server.shop.ServerInvoiceService;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.smb.SmbServerManager;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.util.CertificateServices;
import de.prinonor.powerfolder.server.util.OnlyOfficeTokenSigner;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.admin.LogsPage;
import de.prinonor.powerfolder.server.web.admin.OrganizationsPage;
import de.prinonor.powerfolder.server.web.auth.ConfigApiGuard;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.FileDownloadServlet;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.OutlookManifestServlet;
import de.prinonor.powerfolder.server.web.services.ServerOrganizationService;
import de.prinonor.powerfolder.server.web.websocket.D2DWebSocketServlet;
import de.prinonor.powerfolder.server.web.websocket.NodeWebSocketServlet;
import de.prinonor.powerfolder.transfer.DownloadManager;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.JavaVersion;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Visitor;
import de.prinonor.powerfolder.util.WOPIUtils;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.os.OSUtil;
import de.prinonor.powerfolder.util.update.Updater;
import de.prinonor.powerfolder.util.update.UpdaterEvent;
import de.prinonor.powerfolder.util.update.UpdaterHandler;

import java.io.Console;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin for PowerFolder server.
 * 
 */
public class PowerFolderServerPlugin extends AbstractPFPlugin {

    /** How often the download history is stored. */
    private static final long DOWNLOADS_STORE_INTERVAL = 5 * 60 * 1000L;

    /**
     * System property that marks the server start as interactive.
     */
    static final String INTERACTIVE_START_KEY = "pf.start.interactive";

    /**
     * Created only when ACTIVITY_STREAM_ENABLED is true, so it stays null otherwise; stop() checks
     * for null before stopping it.
     */
    private ActivityController activityController;
    /**
     * Built by createWebServer. buildServerInfo reads its HTTP and HTTPS ports when it is set, and
     * verifyWebUrl dereferences it, so verifyWebUrl must run after it exists.
     */
    private LinkBuilder webServer;
    private DAOProvider database;
    /**
     * Filled and started by initServices. ActivityController receives it through getServices(), so
     * initServices must run before the activity stream is created.
     */
    private ServiceRegistry services;
    /**
     * Replaced by every buildServerInfo call: during database init, in verifyWebUrl and in
     * reloadServerInfo. Callers of getServerInfo may therefore hold an older instance.
     */
    private ServerInfo serverInfo;
    private ServerMaintenance maintenanceService;
    private TransferListener transferListener;
    /**
     * Also read by the cluster-address check registered with ServletUtils. That check is installed
     * before this field is assigned, which is why the lambda tests it for null.
     */
    private ClusterManager clusterService;
    private FolderMountPolicy folderMounter;
    /**
     * Only created when folders are not mounted dynamically; it stays null otherwise.
     */
    private FolderScanner folderScanner;
    private StorageGuard storageGuard;
    private ArchiveManager archiveManager;
    /**
     * Written by the update-check handler in both outcomes; null until the first check reports
     * back.
     */
    private String newReleaseVersion;
    /**
     * Assigned late in startServer, after verifyLicense has already scheduled its daily job with
     * zero delay, so that job checks it for null before writing the license file.
     */
    private OnlyOfficeLicenser onlyOfficeLicenser;
    private DiscoveryInfo discoveryInfo;
    private SmbServerManager smbServer;

    /**
     * Set by the transfer listener when the download history has new
     * entries worth persisting; see DOWNLOADS_STORE_INTERVAL.
     */
    private AtomicBoolean downloadsPending = new AtomicBoolean(false);
    /**
     * Handle of the scheduled AutoRemoveTask, kept so stop() can cancel it.
     */
    private ScheduledFuture<?> autoRemoveTask;
    /**
     * Indexed LDAP server settings. They are filled by migration and by applyLdapEntry, replaced
     * wholesale by loadLdapConfigurations and clearLdapConfigurations, and sorted by index in
     * initAuthentication.
     */
    private List<LDAPConfiguration> ldapConfigurations = new ArrayList<>();
    /**
     * Maps a config key with its ldap.N. prefix removed to the annotated LDAPConfiguration field
     * it sets; used by migrateLdapEntry and applyLdapEntry.
     */
    private ConfigurationEntryExtensionMapper ldapFieldMapper = new ConfigurationEntryExtensionMapper(LDAPConfiguration.class);
    /**
     * True while maintainFoldersCleanup runs. It keeps two cleanups from overlapping and lets
     * stop() wait for a running one.
     */
    private AtomicBoolean cleanupRunning = new AtomicBoolean();
    /**
     * Handle of the daily license job scheduled in verifyLicense, cancelled in stop().
     */
    private ScheduledFuture<?> licenseCheckTask;

    /** public constructor */
    public PowerFolderServerPlugin(Controller controller) {
        // The feature flag is switched on at construction, before start(), so it is already in
        // effect when anything else in the controller starts using folder infos.
        super(controller);
        Feature.TRUST_OWN_FOLDER_INFOS_ONLY.enable();
    }

    /**
     * Looks the plugin up in the controller's plugin list by class. Callers treat a null result as
     * not loaded, as isLoaded and the static getServerInfo show.
     */
    public static PowerFolderServerPlugin getInstance(Controller controller) {
        return (PowerFolderServerPlugin) findPluginByClass(controller, PowerFolderServerPlugin.class);
    }

    /**
     * Static convenience for code that only has the Controller. It yields null when the plugin is
     * not registered instead of failing.
     */
    public static ServerInfo getServerInfo(Controller controller) {
        PowerFolderServerPlugin p = getInstance(controller);
        if (p != null) {
            return p.getServerInfo();
        }
        return null;
    }

    public static boolean isLoaded(Controller controller) {
        return getInstance(controller) != null;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public ServiceRegistry getServices() {
        return services;
    }

    public DAOProvider getDatabase() {
        return database;
    }

    public LinkBuilder getWebServer() {
        return webServer;
    }

    public FolderMountPolicy getFolderMounter() {
        return folderMounter;
    }

    public ClusterManager getClusterService() {
        return clusterService;
    }

    public StorageGuard getStorageGuard() {
        return storageGuard;
    }

    public ArchiveManager getArchiveManager() {
        return archiveManager;
    }

    public String getNewReleaseVersion() {
        return newReleaseVersion;
    }

    public ActivityController getActivityController() {
        return activityController;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return discoveryInfo;
    }

    public SmbServerManager getSmbServer() {
        return smbServer;
    }

    @Override
    public String getName() {
        return "PowerFolder Server";
    }

    @Override
    public String getDescription() {
        return "Cloud space server";
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    /**
     * Opens the web-based preferences inside the given dialog instead of building Swing option
     * panels.
     */
    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        // create new web based preferences
        new de.prinonor.powerfolder.server.web.core.WebPreferences(this,
                getController(), dialog).open();
    }

    @Override
    public void start() {
        // Exit code 3 marks a refused startup check, with only the message logged. Code 2 marks
        // any other failure, logged with its stack trace.
        try {
            startServer();
        } catch (StartupChecks.StartupCheckException e) {
            logSevere("Server not started - Exiting. " + e.getMessage());
            getController().exit(3,
                    e);
        } catch (Exception e) {
            logSevere("Unable to start server - Exiting. " + e.getMessage(), e);
            getController().exit(2, e);
        }
    }

    /**
     * Warns when the server process on Linux was started from an interactive
     * shell instead of as a systemd service.
     */
    private void checkInteractiveStart() {
        // Boolean.getBoolean is true only when the system property is set to the text "true",
        // ignoring case; an unset property reads as false.
        boolean interactiveProperty = Boolean.getBoolean(INTERACTIVE_START_KEY);
        // The INVOCATION_ID environment variable is passed raw; shouldWarnInteractive treats any
        // non-blank value as proof of a systemd-managed start.
        if (shouldWarnInteractive(OSUtil.isLinux(),
                System.getenv("INVOCATION_ID"), isTerminalConsole(),
                interactiveProperty)) {
            logWarning("Server process: started from an interactive shell; run it as "
                    + "the hardened systemd service (powerfolder.service, see "
                    + "README-systemd.txt)");
        }
    }

    /**
     * Pure decision behind {@link #checkInteractiveStart}. Warns only on Linux
     * without the INVOCATION_ID systemd sets for its services, and only if
     * stdin is a terminal or the interactive property is set.
     */
    static boolean shouldWarnInteractive(boolean linux, String invocationId,
            boolean stdinIsTerminal, boolean interactiveProperty) {
        // Example: on Linux with no INVOCATION_ID, stdin not a terminal and the property set to
        // true, the method returns true and a warning is logged. With any INVOCATION_ID it returns
        // false whatever the other inputs are.
        if (!linux || StringUtils.isNotBlank(invocationId)) {
            return false;
        }
        return stdinIsTerminal || interactiveProperty;
    }

    /**
     * Whether the JVM runs under a service manager that sets INVOCATION_ID or
     * NOTIFY_SOCKET.
     */
    public static boolean isRunningAsService() {
        // Either variable is enough. A blank value counts as unset, so an exported empty variable
        // does not mark the process as a service.
        return StringUtils.isNotBlank(System.getenv("INVOCATION_ID"))
                || StringUtils.isNotBlank(System.getenv("NOTIFY_SOCKET"));
    }

    /**
     * Whether stdin is a terminal, via {@code Console#isTerminal()} where
     * available. A console without that method counts as a terminal.
     */
    public static boolean isTerminalConsole() {
        // System.console() returns null when the JVM has no console at all, for example when stdin
        // or stdout is redirected, so no terminal is assumed.
        Console console = System.console();
        if (console == null) {
            return false;
        }
        try {
            // Calls isTerminal by reflection because the method does not exist on every runtime.
            // Looking it up at run time avoids a compile-time dependency on it.
            return (Boolean) Console.class.getMethod("isTerminal")
                    .invoke(console);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A console exists but the method is missing or failed, so the earlier rule that a
            // console means a terminal is kept.
            return true;
        }
    }

    /**
     * Registers explicit MIME to content-handler mappings for JavaMail, so
     * that {@code DataHandler.getContent()} works regardless of user .mailcap
     * configuration.
     */
    private void registerMailcapHandlers() {
        try {
            // A fresh map holds only the handlers added below plus whatever MailcapCommandMap
            // loads by itself. Installing it as the JVM-wide default affects every DataHandler in
            // the process.
            MailcapCommandMap mc = new MailcapCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
            CommandMap.setDefaultCommandMap(mc);
            logFine("Registered JavaMail content handlers for multipart email.");
        } catch (Throwable t) {
            // Any Throwable, including linkage errors from missing mail classes, is only logged,
            // so mail handler registration never stops the server start.
            logSevere("Unable to register JavaMail content handlers: " + t, t);
        }
    }

    /**
     * @param installationInUseReason the reason for an installation being
     *        treated as in use, taken before the database initializes
     */
    private void verifyStartupState(String installationInUseReason) {
        // Without a database there is nothing to count, so the check is skipped rather than
        // failing on the DAO call.
        if (database == null) {
            return;
        }

        // Refuse to start if the database check reports a problem.
        String emptyDatabaseProblem = StartupChecks.getEmptyDatabaseProblem(
                getController(), database.getAccountDAO().countTotal(), installationInUseReason);
        // A non-null problem text aborts startup. start() catches StartupCheckException and exits
        // with code 3.
        if (emptyDatabaseProblem != null) {
            throw new StartupChecks.StartupCheckException(emptyDatabaseProblem);
        }
    }

    private void startServer() {
        // Runs first so that later database code sees the detected feature set.
        DatabaseFeatures.init();

        // Enforced before any other startup work, so a refused start leaves no listeners or
        // database connections behind.
        ProcessStartGuard.enforce(getController());

        checkInteractiveStart();

        // Set before any component is created, so translated texts produced during startup already
        // use the configured server language.
        Translator.setDefaultLanguage(
                ConfigurationServerEntry.DEFAULT_LANGUAGE
                        .getValue(getController()));

        // Installed early so mail handling started later finds the content handlers already
        // registered.
        registerMailcapHandlers();

        // A server must not look for folder candidates. The setting is forced off and saved, so
        // the warning appears only once, on the first start with it enabled.
        if (ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                .getValueBoolean(getController())) {
            logWarning("The setting '"
                    + ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                            .getConfigKey()
                    + "' is enabled. When starting a server this is not recommended and will be disabled now!");
            ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES.setValue(
                    getController(), false);
            getController().saveConfig();
        }

        // An unsupported Java runtime is only logged as severe; startup continues.
        String unsupportedJava = JavaVersion.unsupportedReason();
        if (unsupportedJava != null) {
            logSevere(unsupportedJava + ". Set "
                    + "PF_JAVA_HOME"
                    + " to a supported runtime or unset it to use the "
                    + "bundled one");
        }

        // An empty admin IP list is allowed but logged, since admins may then log in from
        // anywhere.
        if (StringUtils.isBlank(ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                .getValue(getController()))) {
            logWarning("'" + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                    .getConfigKey()
                    + "' is empty: server admins can log in from any IP. "
                    + "Recommended: restrict it to the admin networks, "
                    + "e.g. 10.0.0.1-10.0.0.255");
        }
        // The security, config API, default-password and storage warnings below only log. None of
        // them changes configuration or stops startup.
        String adminClientWarning = ServerSecurityManager
                .adminClientWarning(getController());
        if (adminClientWarning != null) {
            logWarning(adminClientWarning);
        }

        String configApiWarning = ConfigApiGuard.getEnabledWarning(getController());
        if (configApiWarning != null) {
            logWarning(configApiWarning);
        }

        String defaultPasswordNotice = StartupChecks
                .getDefaultPasswordNotice(getController());
        if (defaultPasswordNotice != null) {
            logWarning(defaultPasswordNotice);
        }

        String storageGuardWarning = StorageGuard.configWarning(getController());
        if (storageGuardWarning != null) {
            logWarning(storageGuardWarning);
        }

        // Only warns. The configuration merged from this URL has already been loaded by the time
        // this runs.
        String remoteConfigUrl = ConfigurationEntry.CONFIG_URL
                .getValue(getController());
        if (StringUtils.isNotBlank(remoteConfigUrl)) {
            logSevere("'" + ConfigurationEntry.CONFIG_URL.getConfigKey()
                    + "' is set: this server loads configuration from "
                    + remoteConfigUrl
                    + " at every start and merges it into its own. "
                    + "A server should leave it empty.");
        }

        // Handed to ServletUtils before the web server starts, so the first request already uses
        // the configured proxy list. A blank list is accepted and only warned about.
        String trustedProxies = ConfigurationServerEntry.NET_TRUSTED_PROXIES
                .getValue(getController());
        ServletUtils.setTrustedProxies(trustedProxies);
        if (StringUtils.isBlank(trustedProxies)) {
            logWarning("'" + ConfigurationServerEntry.NET_TRUSTED_PROXIES
                    .getConfigKey()
                    + "' is empty: the client address in X-Forwarded-For is "
                    + "accepted from every sender for login throttling; the "
                    + "admin IP list takes it only from a proxy on this host. "
                    + "Recommended: list the reverse proxies, "
                    + "e.g. 10.0.0.5,10.0.1.0/24");
        }
        // Lets the servlet utils recognize addresses of cluster nodes.
        ServletUtils.setClusterAddressCheck(address -> clusterService != null
                && clusterService.isClusterAddress(address));
        
        migrateLdapConfigs();
        initAuthentication();

        // Initialized after authentication setup and before any component that reports events;
        // stop() shuts it down last.
        AmplitudeTracker.initialize(getController());

        // A web base URL with a path is fatal; the server exits with code 2 before the database is
        // opened.
        if (isWebBaseUrlInvalid()) {
            String m = ConfigurationServerEntry.WEB_BASE_URL.getConfigKey() + "="
                    + ConfigurationServerEntry.WEB_BASE_URL.getValue(getController()) + " may not contain a URI!";

            logSevere(m);
            getController().exit(2, new IllegalStateException(m));
        }

        // License limits stay "not ready" from here until the end of startServer, so checks
        // against them wait until the license has been verified and the server settings have
        // started.
        LicenseLimits.getInstance(getController()).setReady(false);
        // Stops the node manager's network activity while the database, cluster and folders are
        // set up. verifyLicense also calls shutdown when no license is found.
        getController().getNodeManager().shutdown();

        // Taken before the database init, which may create the admin account.
        String installationInUseReason = StartupChecks
                .getInstallationInUseReason(getController());

        // A database that cannot be opened ends the process with exit code 1. serverInfo is built
        // in the same block because it needs the ServerInfoDAO.
        try {
            database = new DAOProvider();
            database.init(getController());
            serverInfo = buildServerInfo();
        } catch (Throwable e) {
            logSevere("Unable to open database @ "
                    + ConfigurationServerEntry.HIBERNATE_URL
                            .getValue(getController()) + ": " + e, e);
            getController().exit(1, e);
        }
        // Uses the in-use reason taken before init, so an admin account that init just created
        // does not make an empty installation look used.
        verifyStartupState(installationInUseReason);

        // Velocity templates load through the branding class loader, so branded templates take
        // precedence where that loader provides them.
        VelocityTools.initVelocity(database.getMaintenanceFolderManager().getResourcesClassLoader());

        // Created and started before the cluster manager and services, which rely on storage
        // checks being active.
        storageGuard = new StorageGuard(getController(), database);
        storageGuard.startGuard();

        // The cluster manager must run before initServices, which hands it to
        // ServerClusterService, and before folder mounting and the web server, which read its node
        // list.
        clusterService = new ClusterManager(getController(), database);
        clusterService.start();
        archiveManager = new ArchiveManager(getController());
        archiveManager.warmUpFolderSizeCache();

        // Registers and starts the RPC services; the cluster manager is passed explicitly because
        // the field might be read elsewhere before assignment completes.
        initServices(clusterService);

        CertificateServices.getInstance(getController()).init();

        // Invitation handling and the two folder repository listeners are attached before the
        // schema update and folder mounting, so folders mounted below already trigger them.
        getController().addInvitationHandler(
                new InvitationReceiver(getController()));
        getController().getFolderRepository().addFolderRepositoryListener(
                new ServerFolderListener(getController()));
        getController().getFolderRepository().addFolderRepositoryListener(
                new de.prinonor.powerfolder.server.account.auth.FolderPermissionListener(getController()));

        // The schema is brought up to date before the security manager and folder mounting read
        // accounts and mounts.
        new de.prinonor.powerfolder.server.db.SchemaUpdater(getController(), database.getSchemaMigrator())
                .update();

        // Registers the security manager only after the schema update, since it works on the
        // account tables.
        initSecurityManager();

        // Expired share links are purged and every lock is released at startup, since no client
        // session from before the start can still hold one.
        database.getFileLinkDAO().removeExpired();
        getController().getFolderRepository().getLocking().releaseAll();

        // Needs serverInfo, database and clusterService, so it cannot move above the database and
        // cluster setup.
        initFolderMounting();

        if (ConfigurationServerEntry.ACTIVITY_STREAM_ENABLED
                .getValueBoolean(getController())) {
            activityController = new ActivityController(database, getController()
                    .getFolderRepository(), getController().getNodeManager(),
                    getServices());
            activityController.start();
        }

        // Built after folders are mounted. createWebServer returns an unstarted server when the
        // port is zero or negative, which the check below reports.
        webServer = createWebServer();

        // A failed or disabled web interface is logged but not fatal; the remaining startup
        // continues.
        if (!webServer.isStarted()) {
            if (!webServer.isEnabled()) {
                logSevere("Web interface NOT enabled. Port set to 0 or negativ value.");
            } else {
                logSevere("Web interface NOT started. Please check logs.");
            }
        }

        // Start SMB Server if enabled
        startSmbServer();

        // Start listening for D2D connections after the web server
        getController().getNodeManager().openD2DListenerOnLocalPort();

        // Also accept D2D connections on the loopback interface
        getController().getNodeManager().openD2DListenerOnLoopbackInterface();

        // In a multi-node cluster with the web server running but no positive D2D port, only a
        // warning about load balancer routing is given.
        if (webServer.isStarted()
                && ConfigurationEntry.NET_PORT_D2D
                        .getValueInt(getController()) <= 0
                && clusterService.getClusterNodes().size() > 1) {
            logWarning(ConfigurationEntry.NET_PORT_D2D.getConfigKey()
                    + ": Not set in a cluster. iOS apps connect only if the "
                    + "load balancer routes /websocket/<node ID> to that "
                    + "node");
        }

        // Rebuilds serverInfo now that the web server's real ports are known, then probes the
        // resulting web URL when no base URL is configured.
        verifyWebUrl();

        // Certificate services were initialized before the services started; they are started and
        // their periodic checks scheduled only now that the web server exists.
        CertificateServices.getInstance(getController())
                .start();

        CertificateServices.getInstance(getController())
                .scheduleChecks();

        // With static mounting a scanner keeps the folder list in step with the disk. Dynamic
        // mounting brings folders in on demand instead, so no scanner runs.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())) {
            folderScanner = getController().getFolderRepository().getFolderScanner();
        }
        // Folder auto-removal first runs after 20 seconds and then every three hours; the task
        // itself checks AUTO_REMOVE_FOLDERS on every run.
        autoRemoveTask = getController().scheduleAndRepeat(new AutoRemoveTask(),
                20000L, 3 * 60 * 60 * 1000L);

        // Assigned before MaintenanceTask and CleanupTask are scheduled, since both dereference it
        // without a null check.
        this.maintenanceService = new ServerMaintenance(getController());

        // Daily maintenance first runs 4 minutes after start; periodic cleanup starts after 2
        // minutes 10 seconds and repeats every 30 seconds.
        getController().scheduleAndRepeat(new MaintenanceTask(), 4 * 60 * 1000L,
                24 * 60 * 60 * 1000L);

        getController().scheduleAndRepeat(new CleanupTask(), 2 * 60 * 1000L + 10 * 1000L,
                30 * 1000L);

        // Start archive size tracking
        getController().schedule(new ArchiveSizeTask(), 10 * 1000L);

        // verifyLicense also schedules the daily license job and may exit the process. A false
        // result leads to the activation hints below unless the key is a Community Edition key.
        if (!verifyLicense()) {
            LicenseKey licenseKey = LicenseLimits.getInstance(getController()).getLicenseKey();
            if (licenseKey == null || !licenseKey.isCommunityEdition()) {
                // Example: a relative activation link with web port 8080 becomes the localhost URL
                // with ":8080" prefixed to the link. With port 80 the ":80" is removed again.
                String activationUrl = LinkBuilder.buildUrl(
                        getController(), "activation");
                if (!activationUrl.startsWith("http")) {
                    activationUrl = "http://localhost:" + webServer.getHttpPort() + activationUrl;
                    if (webServer.getHttpPort() == 80) {
                        activationUrl = activationUrl.replace(":80", "");
                    }
                }
                logSevere("No valid license for server found. <a href='"
                    + activationUrl + "'>Activate new license</a>.");
                logWarning("Please activate via web: " + activationUrl);
                System.err.println("--------------------------------");
                System.err.println();
                System.err.println("You can see PowerFolder Server by visiting: ");
                System.err.println(activationUrl);
                System.err.println();
                System.err.println("No valid license key found.");
                System.err.println();
                System.err.println("--------------------------------");
            }
        } else {
            // Community Edition notice
            LicenseKey key = LicenseLimits.getInstance(getController()).getLicenseKey();
            // On success a Community Edition key gets an informational banner with its user limit
            // on stdout, not stderr.
            if (key != null && key.isCommunityEdition()) {
                String url = "https://vendor.example/buy_server.html";
                logInfo("Running PowerFolder Community Edition (" + key.getMaxUsers()
                        + " users, single-organization).");
                logInfo("For enterprise licenses visit: " + url);
                System.out.println("--------------------------------");
                System.out.println();
                System.out.println("  PowerFolder Community Edition");
                System.out.println("  " + key.getMaxUsers() + " users, single server");
                System.out.println();
                System.out.println("  For enterprise licenses visit:");
                System.out.println("  " + url);
                System.out.println("  Contact: info@vendor.example");
                System.out.println();
                System.out.println("--------------------------------");
            }
            // Only a licensed server checks for an upcoming expiry; an unlicensed one has already
            // been reported above.
            warnIfLicenseExpiring();
            // Set up and licensed: the node networking stopped above resumes.
            getController().getNodeManager().start();
        }
        // Server-settings services and tasks start only after licensing, and only then are the
        // license limits marked ready.
        database.startServices();
        database.scheduleTasks();
        LicenseLimits.getInstance(getController()).setReady(true);

        // Quota and parallel-transfer enforcement begin only now, after licensing and folder
        // mounting are done.
        transferListener = new TransferListener();
        getController().getTransferManager().addListener(transferListener);
        onlyOfficeLicenser = new OnlyOfficeLicenser(getController());
        if (OnlyOfficeUtils.isEnabled(getController())) {
            onlyOfficeLicenser.writeOnlyOfficeLicenseFile();
        }

        // Reachability checks run on an IO thread so they don't hold up
        // server startup
        getController().getIOProvider().startIO(() -> {
            // Runs on an IO thread, so slow or unreachable ONLYOFFICE or WOPI endpoints do not
            // delay the end of startup.
            if (OnlyOfficeUtils.isEnabled(getController())) {
                logServiceReachability("ONLYOFFICE",
                        OnlyOfficeUtils.getURL(getController()),
                        OnlyOfficeUtils.isReachable(getController()));
                // Without a signing secret the document server has to accept unsigned requests,
                // which is logged as a warning only.
                if (!new OnlyOfficeTokenSigner(getController()).isEnabled()) {
                    logWarning("ONLYOFFICE: No JWT secret configured in "
                            + ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT
                                    .getConfigKey()
                            + ". The Document Server must run with JWT "
                            + "disabled, its converter is then usable by anyone "
                            + "who can reach it");
                }
            }
            if (WOPIUtils.isEnabled(getController())) {
                logServiceReachability("WOPI",
                        WOPIUtils.getURL(getController()),
                        WOPIUtils.isReachable(getController()));
            }
        });

        // Periodically store the download history if it changed
        getController().scheduleAndRepeat(() -> {
            // compareAndSet clears the flag and elects one store per interval; when no download
            // completed since the last run nothing is written.
            if (downloadsPending.compareAndSet(true, false)) {
                try {
                    getController().getTransferManager().storeDownloads();
                } catch (RuntimeException e) {
                    downloadsPending.set(true);
                    throw e;
                }
            }
        }, DOWNLOADS_STORE_INTERVAL, DOWNLOADS_STORE_INTERVAL);

        // The handler always asks for checks and records the reported version whether or not it is
        // newer, so getNewReleaseVersion reflects the last check.
        Updater.installPeriodicalUpdateCheck(getController(),
                new UpdaterHandler()
        {
            @Override
            public boolean shouldCheckForNewVersion() {
                return true;
            }
            @Override
            public void noNewReleaseAvailable(UpdaterEvent upEvent) {
                newReleaseVersion = upEvent.getNewReleaseVersion();
            }
            @Override
            public void newReleaseAvailable(UpdaterEvent upEvent) {
                newReleaseVersion = upEvent.getNewReleaseVersion();
            }
        });

        // Schedule LDAP Syncs for the regular Server Configuration
        for (LDAPConfiguration config : getLdapConfigurations()) {
            // Only the primary cluster node syncs, and only entries with positive sync type and
            // time. The interval is syncTime hours, for example 6 gives 21,600,000 ms, with the
            // first run after 5 minutes.
            if (config.getSyncType() > 0 && config.getSyncTime() > 0 && clusterService.isFirstAliveServer()) {
                getController().scheduleAndRepeat(new LdapAccountSync(getController(), config), 5 * 60 * 1000L,
                        1L * 60 * 60 * 1000 * config.getSyncTime());
            }
        }

        // Check JCE installation
        if (EncryptedFileSystemUtils.isEncryptionActivated(getController())) {
            // Encryption needs 256-bit keys. A JVM that rejects them ends the process with code 2;
            // if the check itself cannot run, only a warning is logged.
            try {
                if (!EncryptedFileSystemUtils.checkJCEinstalled()) {
                    String m = "This Java Environment/Java Cryptography Extension (JCE) does not support 256-bit encryption keys. " +
                            "Encrypted storage of folders require at least 256-bit keys. " +
                            "Please install the JCE Unlimited Strength Jurisdiction policy files.";
                    logSevere(m);
                    getController().exit(2, new IllegalStateException(m));
                }
            } catch (NoSuchAlgorithmException e) {
                logWarning("Could not check if JCE is installed@ " + e);
            }

            // A passphrase is generated and saved only when none is configured, so an existing one
            // is never replaced.
            if (!ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.hasValue(getController())) {
                EncryptedFileSystemUtils.setEncryptionPassphrase(getController());
                getController().saveConfig();
            }
        }

        // Runs after verifyLicense, which switches federation off for Community Edition keys, so
        // such servers never create a FederationManager here.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            FederationManager fm = new FederationManager(getController());
            fm.refreshAllVersions();
            // Online status of federated servers is polled immediately and then every 20 seconds;
            // the task stays scheduled for the lifetime of the process.
            getController().scheduleAndRepeat(() -> fm.monitorOnlineStatus(), 0L, 20000L);
        }

        // Discovery info is built last, when folders, services and the web server are all set up.
        initDiscovery();
        
        warnUnprotectedAdmins();

        logInfo("------------ " + getController().getDistribution().getName()
                + " started ----------");
    }

    /**
     * Strips trailing {@code /} and whitespace.
     */
    private static String stripTrailingSlashes(String value) {
        // Removes any mix of slashes and whitespace from the end. Example: "abc/ /" trims to
        // itself, then loses "/", " " and "/" in turn to give "abc". Null stays null.
        if (value == null) {
            return null;
        }
        String s = value.trim();
        while (!s.isEmpty()) {
            char last = s.charAt(s.length() - 1);
            if (last != '/' && !Character.isWhitespace(last)) {
                break;
            }
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Tests if the value of {@link ConfigurationServerEntry#WEB_BASE_URL}
     * contains a path.
     *
     * @return true if the content of {@link ConfigurationServerEntry#WEB_BASE_URL}
     * is invalid.
     */
    private boolean isWebBaseUrlInvalid() {
        // A blank value is valid, because buildServerInfo then derives the URL from hostname and
        // port.
        String webBaseUrl = ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());

        if (StringUtils.isBlank(webBaseUrl)) {
            logFiner("No value for " + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey() + " set.");
            return false;
        }

        // A URL with only scheme, host and port has an empty path. Anything after the host, even a
        // single "/", makes the value invalid.
        try {
            URL url = new URL(webBaseUrl);
            // No path is allowed
            return !"".equals(url.getPath());
        } catch (MalformedURLException e) {
            // An unparsable value is not treated as invalid here; it only gets a log line.
            logFine("Cannot parse " + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey() + "=" + webBaseUrl);
            return false;
        }
    }

    /**
     * Migrates all config keys that start with ldap into the indexed LDAP
     * configurations.
     */
    private void migrateLdapConfigs() {
        // Migrate
        Properties cfg = getController().getConfig();
        // Every key starting with "ldap" is handed on, including keys that are already indexed;
        // migrateLdapEntry tells the two kinds apart.
        for (Object keyObj : cfg.keySet()) {
            String key = String.valueOf(keyObj);
            if (key.startsWith("ldap")) {
                Object o = cfg.get(keyObj);
                migrateLdapEntry(key, o);
            }
        }
    }

    /**
     * Removes each configuration's entries from the config properties before dropping the objects,
     * so stale keys do not come back on the next migration.
     */
    public void clearLdapConfigurations() {
        for (LDAPConfiguration ldapConfiguration : ldapConfigurations) {
            ldapConfiguration.removeLDAPFromConfig();
        }
        ldapConfigurations = new ArrayList<>();
    }

    /**
     * Returns the LDAPConfiguration that received the value, or null when the key scheme or field
     * is unknown or the value could not be applied.
     */
    Object migrateLdapEntry(String key, Object o) {
        // Migrate
        Properties cfg = getController().getConfig();
        // Legacy keys have no numeric second segment, so -1 selects the migration branch below.
        int ldapIndex = parseLdapIndex(key);
        if (ldapIndex == -1) {
            logInfo("Could not read index from ldap configuration key " + key +
                ". Trying to migrate to new entry.");
            if (key.startsWith("ldap.")) {
                // ldap.ldapServer becomes ldap.0.ldapServer
                cfg.remove(key);
                // The old value is kept under an "x"-prefixed key, so it is never read as an LDAP
                // key again but stays in the config file.
                cfg.put("x" + key, o);
                ldapIndex = 0;
                key = key.replace("ldap.", "ldap.0.");
            } else if (key.startsWith("ldap2.")) {
                // ldap2.ldapServer becomes ldap.1.ldapServer
                cfg.remove(key);
                cfg.put("x" + key, o);
                ldapIndex = 1;
                key = key.replace("ldap2.", "ldap.1.");
            } else if (key.startsWith("ldap3.")) {
                // ldap3.ldapServer becomes ldap.2.ldapServer
                cfg.remove(key);
                cfg.put("x" + key, o);
                ldapIndex = 2;
                key = key.replace("ldap3.", "ldap.2.");
            } else { // Unknown scheme
                logWarning("Could not migrate malformed LDAP config entry "
                    + key);
                return null;
            }
        }
        // After rewriting, the key has the indexed form, so removing "ldap.N." leaves the name
        // used in the field mapping.
        String simplifiedEntry = stripLdapIndex(key);
        LDAPConfiguration ldapConfiguration = getOrCreateLdapConfiguration(ldapIndex);

        Field field = ldapFieldMapper.fieldMapping.get(simplifiedEntry);
        if (field != null) {
            try {
                // The returned key may differ from the input when the annotation renamed the
                // entry; the value is then stored under the new name.
                key = applyExtensionField(ldapConfiguration, field, key, o);
                logFine("Set " + field.getName() + " to " + key);
                cfg.put(key, o);
                return ldapConfiguration;
            } catch (IllegalAccessException e) {
                logWarning("Could not access field '" + field.getName() + "' for " + key + ". " + e);
                return null;
            } catch (NoSuchMethodException | InvocationTargetException e) {
                logWarning("Could not migrate '" + field.getName() + "' for " + key + ". " + e);
                return null;
            }

        } else {
            logWarning("Extension " + simplifiedEntry + " of config entry " + key + " unknown");
        }
        return null;
    }

    /**
     * Unlike migrateLdapEntry, only indexed keys are handled and the config properties are not
     * written. Unindexed keys are just logged.
     */
    public void applyLdapEntry(String key, String strValue) {
        int ldapIndex = parseLdapIndex(key);
        if (ldapIndex > -1) {
            String simplifiedEntry = stripLdapIndex(key);
            LDAPConfiguration ldapConfiguration = getOrCreateLdapConfiguration(ldapIndex);

            Field field = ldapFieldMapper.fieldMapping.get(simplifiedEntry);
            if (field != null) {
                try {
                    key = applyExtensionField(ldapConfiguration, field, key, strValue);
                    logFine("Set " + field.getName() + " to " + key);
                } catch (IllegalAccessException e) {
                    logWarning("Could not access field '" + field.getName() + "' for " + key + ". " + e);
                } catch (NoSuchMethodException | InvocationTargetException e) {
                    logWarning("Could not migrate '" + field.getName() + "' for " + key + ". " + e);
                }
            } else {
                logWarning("Extension " + simplifiedEntry + " of config entry " + key + " unknown");
            }

        } else {
            logInfo("Could not read index from ldap configuration key " + key +
                    ". Trying to migrate to new entry.");
        }
    }

    /**
     * Reads the second dot-separated segment. Example: "ldap.2.ldapServer" gives 2.
     * "ldap.ldapServer" and "ldap2.ldapServer" give -1 because "ldapServer" is not a number, and a
     * key without a dot also gives -1.
     */
    int parseLdapIndex(String key) {
        String[] splits = key.split("\\.");
        if (splits.length < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(splits[1].trim());
        } catch (NumberFormatException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Removes only the first "ldap.<digits>." prefix. Example: "ldap.0.ldapServer" becomes
     * "ldapServer"; a blank key gives "".
     */
    String stripLdapIndex(String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        }
        return key.replaceFirst("ldap\\.\\d*\\.", "");
    }

    /**
     * Newly created configurations are appended to the current list, so repeated keys for the same
     * index fill one object.
     */
    private LDAPConfiguration getOrCreateLdapConfiguration(int i) {
        LDAPConfiguration ldapConfiguration = getLdapConfiguration(i);

        // Get or create LDAP Configuration
        if (ldapConfiguration == null) {
            ldapConfiguration = new LDAPConfiguration(i, getController().getConfig());
            ldapConfigurations.add(ldapConfiguration);
            logFine("Created new LDAP Server Configuration at index " + i);
        } else {
            logFine("Found existing LDAP Server Configuration at index " + i);
        }
        return ldapConfiguration;
    }

    /**
     * Reads the ConfigurationEntryExtension annotation. Only when oldType is set, differs from the
     * field's type and the key ends with oldName is the named migration method called with the
     * value parsed as the old type. Otherwise the value is parsed to the field's type and set
     * directly, and a matching oldName is replaced by the new name in the returned key.
     */
    private String applyExtensionField(LDAPConfiguration cfg, Field field, String key,
                                       Object o) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Fields may be private, so access is opened before the reflective get or set.
        field.setAccessible(true);
        ConfigurationEntryExtension annotation = field.getAnnotation(ConfigurationEntryExtension.class);
        Class oldType = annotation.oldType();
        boolean manualMigration = oldType != Object.class;
        boolean typeOrSignatureChanged = field.getType() != oldType;
        boolean nameChanged = StringUtils.isNotBlank(annotation.oldName()) && key.endsWith(annotation.oldName());
        if (manualMigration && typeOrSignatureChanged && nameChanged) {
            // Type changed
            String migrationMethodName = annotation.migrationMethodName();
            Method m = cfg.getClass().getMethod(migrationMethodName, oldType);
            if (oldType == Boolean.class) {
                // Config values arrive as text, so Boolean and Integer old types are parsed first.
                // A non-numeric Integer value throws NumberFormatException, which the callers do
                // not catch.
                m.invoke(cfg, Boolean.parseBoolean(o.toString().trim()));
            } else if (oldType == Integer.class) {
                m.invoke(cfg, Integer.parseInt(o.toString().trim()));
            } else {
                m.invoke(cfg, o);
            }
        } else {
            // Try simple value apply
            if (nameChanged) {
                // Config entry name changed, change config entry key, so old entry is removed
                key = key.replace(annotation.oldName(), annotation.name());
            }
            if (field.getType() == Boolean.class) {
                field.set(cfg, Boolean.parseBoolean(o.toString().trim()));
            } else if (field.getType() == Integer.class) {
                field.set(cfg, Integer.parseInt(o.toString().trim()));
            } else {
                field.set(cfg, o);
            }
        }
        return key;
    }

    /**
     * The array order defines the new indexes. Example: objects with ldapindex 2 and 0 at
     * positions 0 and 1 reuse those two configurations but renumber them 0 and 1. A non-object
     * element is skipped and leaves its position unused.
     */
    public void loadLdapConfigurations(JSONArray ldapCfgs) {
        List<LDAPConfiguration> newConfigs = new ArrayList<>(ldapCfgs.length());
        // Clear old ldap config so seq becomes correct
        for (LDAPConfiguration ldapConfiguration : ldapConfigurations) {
            ldapConfiguration.removeLDAPFromConfig();
        }
        for (int i = 0; i < ldapCfgs.length(); i++) {
            JSONObject ldapCfg = ldapCfgs.optJSONObject(i);
            if (ldapCfg != null) {
                // Looks up by the stored "ldapindex" in the old list, so an existing configuration
                // is reused; a missing key reads as 0.
                LDAPConfiguration ldapConfiguration = getOrCreateLdapConfiguration(ldapCfg.optInt("ldapindex"));
                ldapConfiguration.setIndex(i);
                ldapConfiguration.populateFromJSON(ldapCfg);
                newConfigs.add(ldapConfiguration);
            }
        }
        // Configurations that no longer appear in the array are dropped here, after their config
        // entries were removed above.
        ldapConfigurations = newConfigs;
    }

    /**
     * Linear search by stored index, not by list position; returns null when no configuration has
     * that index.
     */
    public LDAPConfiguration getLdapConfiguration(int i) {
        if (ldapConfigurations.isEmpty()) {
            return null;
        }
        for (LDAPConfiguration ldapConfiguration : ldapConfigurations) {
            if (ldapConfiguration.getIndex() == i) {
                return ldapConfiguration;
            }
        }
        return null;
    }

    public List<LDAPConfiguration> getLdapConfigurations() {
        return ldapConfigurations;
    }

    void initAuthentication() {
        // Migrate LDAP enabled
        applyLdapEnabledSetting();

        // Migrate database login enabled
        applyDatabaseLoginSetting();

        // Invited guests need database logins - see
        // AuthBackendSelector#ensureDatabaseForInvitations.
        if (AuthBackendSelector.ensureDatabaseForInvitations(getController())) {
            logWarning("'" + ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                    .getConfigKey()
                    + "' is enabled: invited guests log in with a database "
                    + "account, so 'database' was appended to '"
                    + ConfigurationServerEntry.AUTHENTICATOR_CHAIN
                            .getConfigKey()
                    + "'");
            getController().saveConfig();
        }

        // Migrate LDAP password from Config to LDAPConfig
        obfuscateLdapPasswords();

        // Type detection runs on IO threads, so it may finish after startup has moved on.
        populateLdapTypes();

        logFine("Sort List of LDAP Configurations by index");
        // Sorting keeps list position equal to index order after migration created entries in key
        // iteration order.
        getLdapConfigurations().sort(Comparator.comparingInt(LDAPConfiguration::getIndex));
        getController().saveConfig();
    }

    private void populateLdapTypes() {
        // Auto retrieve LDAP Type
        for (LDAPConfiguration ldapConfiguration : getLdapConfigurations()) {
            if (StringUtils.isBlank(ldapConfiguration.getServerURL())) {
                continue;
            }
            logFine("Populating LDAP Type for " + ldapConfiguration.getServerURL());
            getController().getIOProvider().startIO(ldapConfiguration::populateLDAPType);
        }
    }

    private void obfuscateLdapPasswords() {
        for (LDAPConfiguration ldapConfiguration : getLdapConfigurations()) {
            String password = ldapConfiguration.getPassword();
            if (StringUtils.isNotBlank(password)) {
                // Migrate password
                ldapConfiguration.setPasswordObf(LoginUtil.obfuscate(password.toCharArray()));
                ldapConfiguration.setPassword(null);
            }
        }
        getController().saveConfig();
    }

    /**
     * The legacy flag only has an effect when it is present in the config; a missing key leaves
     * the backend chain untouched.
     */
    private void applyDatabaseLoginSetting() {
        if (ConfigurationServerEntry.LDAP_ALLOW_DB_USERS.hasValue(getController())) {
            if (ConfigurationServerEntry.LDAP_ALLOW_DB_USERS.getValueBoolean(getController())) {
                AuthBackendSelector.enableBackend(getController(), AuthBackendSelector.AuthBackend.DATABASE);
            } else {
                AuthBackendSelector.disableBackend(getController(), AuthBackendSelector.AuthBackend.DATABASE);
            }
        }
    }

    /**
     * Same rule as for database logins, applied to the first LDAP backend.
     */
    private void applyLdapEnabledSetting() {
        if (ConfigurationServerEntry.LDAP_ENABLED.hasValue(getController())) {
            if (ConfigurationServerEntry.LDAP_ENABLED.getValueBoolean(getController())) {
                AuthBackendSelector.enableBackend(getController(), AuthBackendSelector.AuthBackend.LDAP1);
            } else {
                AuthBackendSelector.disableBackend(getController(), AuthBackendSelector.AuthBackend.LDAP1);
            }
        }
    }


    /**
     * Returns the first configuration whose search base, lowercased, ends the given name; blank
     * input or no match gives null.
     */
    public LDAPConfiguration findLdapConfiguration(String nickOrEmail) {
        if (StringUtils.isBlank(nickOrEmail)) {
            return null;
        }
        for (LDAPConfiguration currCfg : ldapConfigurations) {
            if (StringUtils.isNotBlank(currCfg.getSearchBase()) && nickOrEmail.endsWith(currCfg.getSearchBase().toLowerCase())) {
                return currCfg;
            }
        }
        return null;
    }

    /**
     * Starts the SMB server if configured and enabled.
     */
    private void startSmbServer() {
        // SMB failures are logged and do not stop startup. smbServer is assigned before configure,
        // so stop() still calls stop on a half-configured instance.
        try {
            smbServer = new SmbServerManager(getController());
            smbServer.initSmbComponents();
            smbServer.start();
            if (smbServer.isStarted()) {
                logFine("SMB server started successfully");
            }
        } catch (Exception e) {
            logWarning("SMB server could not be started: " + e.getMessage());
        }
    }

    /**
     * Chooses the dynamic or the static mounter from FOLDERS_MOUNT_DYNAMICALLY and mounts
     * immediately. Calling it again replaces the mounter in the field.
     */
    public void initFolderMounting() {
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())) {
            folderMounter = new FolderMounter(getController(), serverInfo,
                    database, clusterService);
            folderMounter.start();
        } else {
            folderMounter = new StaticFolderMounter(getController(), serverInfo,
                    database, clusterService);
            folderMounter.start();
        }
    }

    /**
     * Verify license
     *
     * @return if configured
     */
    private boolean verifyLicense() {
        // Runs immediately and then daily. It refreshes the license and, for a LicenseService key
        // factory, rewrites the ONLYOFFICE license file and sends the reports that are enabled.
        licenseCheckTask = getController().scheduleAndRepeat(new Runnable() {
            @Override
            public void run() {
                LicenseLimits.getInstance(getController()).refreshLicense();
                if (LicenseKeyFactory.getDefault() instanceof LicenseService licenseService) {
                    if (OnlyOfficeUtils.isEnabled(getController()) && onlyOfficeLicenser != null) {
                        onlyOfficeLicenser.writeOnlyOfficeLicenseFile();
                        boolean sent = licenseService.sendOnlyOfficeReport(database, getMySelf().getInfo());
                        if (!sent) {
                            logFine("ONLYOFFICE license report upload failed");
                        }
                    }
                    if (licenseService.isUsageReportEnabled()) {
                        licenseService.sendUsageReport(database, getMySelf().getInfo(), getServerInfo());
                    }
                    if (licenseService.isStatisticsReportEnabled()) {
                        licenseService.sendStatisticsReport(database, getMySelf().getInfo(), getServerInfo());
                    }
                }
            }
        }, 0L, 24 * 60 * 60 * 1000);
        // License checking is switched on in memory and in the config before any key is evaluated.
        LicenseLimits l = LicenseLimits.getInstance(getController());
        l.setCheckEnabled(true);
        ConfigurationProEntry.LICENSE_CHECK_ENABLED.setValue(getController(), Boolean.TRUE.toString());
        // Adds local limits on top of the base validation. Example: a key for 5 users with 6
        // accounts is invalid, and a Community Edition key is invalid as soon as one organization
        // exists.
        l.setValidator(new LicenseLimits.KeyValidator(l) {
            @Override
            public boolean isValid(LicenseKey k) {
                if (!super.isValid(k)) {
                    return false;
                }
                if (k.isUserLimited()) {
                    int accountCount = getDatabase().getAccountDAO().countTotal();
                    if (accountCount > k.getMaxUsers()) {
                        // Hit user limit
                        return false;
                    }
                }
                if (k.isCommunityEdition()) {
                    // Hit organization limit
                    if (!getDatabase().getOrganizationDAO().findAll().isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });

        // Short-circuit order: keep a valid key, else load one, else refresh, else download; the
        // first success stops the chain.
        boolean licensed = l.isKeyValid() || l.loadKey() || l.refreshLicense() || l.downloadKey();
        if (!licensed) {
            LicenseKey key = l.getLicenseKey();
            // Only a Community Edition key with a user limit gets the detailed count message;
            // other failures fall through to the shutdown logic silently.
            if (key != null && key.isCommunityEdition() && key.isUserLimited()) {
                // Community Edition - check user and organization limits
                int accountCount = getDatabase().getAccountDAO().countTotal();
                int orgCount = getDatabase().getOrganizationDAO().findAll().size();
                String note = "";
                if (orgCount > 0) {
                    note = " Also no organizations allowed but this server has "
                        + orgCount + " organizations.";
                }
                String url = "https://vendor.example/buy_server.html";
                logSevere("PowerFolder Community Edition supports up to "
                    + key.getMaxUsers() + " users. This server has " + accountCount
                    + " accounts. " + note
                    + "Please purchase an enterprise license: <a href='"
                    + url + "' target='_blank'>" + url + "</a>");
                System.err.println("--------------------------------");
                System.err.println();
                System.err.println("  PowerFolder Community Edition");
                System.err.println("  User limit exceeded: " + accountCount
                    + " accounts / " + key.getMaxUsers() + " allowed");
                System.err.println();
                System.err.println("  Please purchase an enterprise license:");
                System.err.println("  " + url);
                System.err.println("  Contact: info@vendor.example");
                System.err.println();
                System.err.println("--------------------------------");
            }
            // With LICENSE_SHUTDOWN_IF_MISSING the process exits with code 99; otherwise node
            // networking is stopped and the server stays up unlicensed.
            if (ConfigurationProEntry.LICENSE_SHUTDOWN_IF_MISSING.getValueBoolean(getController())) {
                getController().exit(99);
                return false;
            }

            getController().getNodeManager().shutdown();
            return false;
        }
        // A key has been accepted; its limits are applied before device usage is counted.
        l.applyLicense();
        LicenseKey key = l.getLicenseKey();
        if (key == null) {
            return false;
        }
        // Only if the licensed device count is > 0
        if (key.getMaxDevices() > 0) {
            // Devices in use are member sessions plus account sessions. Example: 40 members and 15
            // accounts make 55, which fails a key for 50 devices. A limit of 0 or less skips the
            // check.
            MemberSessionDAO memberSessionDAO = getDatabase()
                    .getSessionDAO();
            int connectedMembers = memberSessionDAO.countMembers();
            int connectedAccounts = memberSessionDAO.countAccounts();
            int connected = connectedMembers + connectedAccounts;
            if (connected > key.getMaxDevices()) {
                logSevere("Server license key overused. "
                        + connected + " devices in use of " + key.getMaxDevices() + " licensed. "
                        + "Please upgrade your server license or decrease the number of connected devices/computers.");
                return false;
            }
        }
        // Community Edition: disable federation
        if (key.isCommunityEdition()) {
            // Community Edition keys force all federation settings off; startServer reads the flag
            // after this, so federation does not start.
            ConfigurationEntry.SERVER_FEDERATION_ENABLED.setValue(getController(), false);
            ConfigurationEntry.SERVER_FEDERATED_LOGIN.setValue(getController(), false);
            ConfigurationEntry.SERVER_FEDERATED_SHARING.setValue(getController(), false);
            ConfigurationEntry.SERVER_FEDERATED_MERGE.setValue(getController(), false);
        }
        return true;
    }

    /**
     * Only time-limited keys with 0 to 20 days left trigger a refresh. The warning is logged only
     * if the refreshed key still has fewer than 21 days.
     */
    private boolean warnIfLicenseExpiring() {
        LicenseLimits l = LicenseLimits.getInstance(getController());
        if (l.isTimeLimited()) {
            if (l.getLicenseKey().getDaysLeft() >= 0 && l.getLicenseKey().getDaysLeft() < 21) {
                l.refreshLicense();
                if (l.getLicenseKey().getDaysLeft() < 21) {
                    logSevere("Your license key will expire in "
                        + l.getLicenseKey().getDaysLeft() + " days");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the web-interface part.
     *
     * @return the new web server
     */
    private LinkBuilder createWebServer() {
        // A disabled host header check only produces an info line.
        if (!ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED.getValueBoolean(getController())) {
            logInfo(ConfigurationServerEntry.SECURITY_HOSTHEADER_CHECK_ENABLED.getConfigKey() + "=false in config. We recommend to enable this for improved security.");
        }
        ClassLoader cl = database.getMaintenanceFolderManager().getResourcesClassLoader();
        LinkBuilder webServer = new LinkBuilder(getController(), cl);
        webServer.setServerInfo(serverInfo);
        webServer.init();
        // A disabled server is returned unstarted and without servlets; startServer reports it
        // through isEnabled.
        if (!webServer.isEnabled()) {
            return webServer;
        }

        // The apps' WebSocket, bridged to the D2D listeners; they log in over the bridge
        webServer.addServlet(new D2DWebSocketServlet(getController()), "/websocket/*");
        webServer.addPublicPath("/websocket");
        // The node clients' WebSocket, taken as node connections
        webServer.addServlet(new NodeWebSocketServlet(getController()), "/websocket_client/*");
        webServer.addPublicPath("/websocket_client");

        // Download servlets
        webServer.addServlet(new FileDownloadServlet(getController(), database
            .getMaintenanceFolderManager().getMaintenanceFolder(), null),
            "/client_deployment/*");
        // Paths and servlets must all be registered before start() at the end of this method.
        webServer.addServlet(new de.prinonor.powerfolder.server.web.core.OutlookServlet(getController()),
                "/outlook/*");
        webServer.addServlet(new OutlookManifestServlet(getController()), "/outlook/manifest.xml");
        webServer.addServlet(new de.prinonor.powerfolder.server.web.core.BrandingCssServlet(getController(), database
                .getMaintenanceFolderManager().getMaintenanceFolder(), "resources", true), "/branding/web.css");
        webServer.addServlet(new FileDownloadServlet(getController(), database
                .getMaintenanceFolderManager().getMaintenanceFolder(), "resources", true), "/branding/*");
        webServer.addServlet(new de.prinonor.powerfolder.server.web.deployment.ServerNodesServlet(getController()),
                "/client_deployment/server.nodes");
        webServer.addServlet(
            new de.prinonor.powerfolder.server.web.deployment.PublicKeysServlet(getController()),
            "/client_deployment/server.public_keys");
        // The cluster download path needs admin permission in the servlet and is also registered
        // as protected with the web server.
        webServer.addServlet(new FileDownloadServlet(getController(), database
              .getMaintenanceFolderManager().getMaintenanceFolder(), AdminPermission.INSTANCE),
                "/cluster/*");
        webServer.addProtectedPath("/cluster/*");
        webServer.addServlet(new de.prinonor.powerfolder.server.web.payment.PaymentIpnServlet(getController()),
                "/payment/ipn/*");
        webServer.addServlet(new de.prinonor.powerfolder.server.web.payment.AvgPaymentServlet(getController()),
                "/payment/avg/*");
        // The manual payment page exists only with the internal-use feature enabled.
        if (Feature.INTERNAL_USE.isEnabled()) {
            webServer.addPage(new de.prinonor.powerfolder.server.web.payment.ManualPaymentPage(
                    getController()), "/payment/manual/*");
        }
        webServer.addServlet(new FileDownloadServlet(getController(), database.getMaintenanceFolderManager()
            .getMaintenanceFolder(), null), "/d2d/ca.pem");
        webServer.addServlet(new de.prinonor.powerfolder.server.web.core.AvatarServlet(getController(),
            database.getMaintenanceFolderManager().getMaintenanceFolder()), "/avatars/*");
        // Federation partners call in without a login; the servlet answers 404 while federation is off.
        webServer.addServlet(new FederationServlet(getController()), FederationServlet.PATH + "/*");
        webServer.addPublicPath(FederationServlet.PATH);

        // Admin pages
        webServer.addPage(new de.prinonor.powerfolder.server.web.admin.DashboardPage(
                getController()), "/admin/dashboard");
         webServer.addPage(new de.prinonor.powerfolder.server.web.admin.AccountPage(
                getController()), "/admin/account");
        webServer.addPage(new de.prinonor.powerfolder.server.web.admin.AccountCsvPage(
                getController()), "/admin/account.csv");
        webServer.addPage(new de.prinonor.powerfolder.server.web.admin.PreferencesPage(
                getController()), "/admin/preferences");

        webServer.addPage(new NestedGroupsPage(getController()), "/groups");

        webServer.addPage(new OrganizationsPage(getController()),
            "/admin/organizations");
        webServer
            .addPage(new de.prinonor.powerfolder.server.web.admin.CmisMigrationDashboardPage(getController()),
                "/admin/cmis-migration-dashboard");
        webServer.addPage(new LogsPage(getController()),
                "/admin/logs");
        webServer.addPage(new de.prinonor.powerfolder.server.web.admin.EmailPreviewPage(getController()),
                "/admin/email-preview");
        // Starting may fail; the caller then sees isStarted false and logs it.
        webServer.start();
        return webServer;
    }

    /**
     * Registers all services first and starts them together at the end, so none starts before the
     * registry is complete.
     */
    private void initServices(ClusterManager clusterService) {
        services = new ServiceRegistry(getController());
        services.addService(new ServerSecurityService(getController()));
        services.addService(new ServerClusterService(getController(),
            clusterService));
        services.addService(new ServerAccountService(getController()));
        services.addService(new ServerFolderService(getController()));
        services.addService(new ServerPublicKeyService(getController()));
        services.addService(new ServerReferralService(getController()));
        services.addService(new ServerActivityService(getController()));
        services.addService(new ServerOrganizationService(getController()));
        services.addService(new ServerDeviceService(getController()));
        services.addService(new ServerGroupService(getController()));

        // Invoices depend on the shop library being present; without it a warning is logged and
        // the service is not registered.
        if (ShopAvailability.isAvailable()) {
            registerInvoiceService();
        } else {
            logWarning("libs/stripe-java-*.jar: not found, "
                    + "invoices are disabled");
        }

        services.start();
    }

    private void registerInvoiceService() {
        ServerInvoiceService invoiceService = new ServerInvoiceService(
                getController());
        services.addService(invoiceService);
        // Automatic invoice creation is scheduled as soon as the service is registered, before
        // services.start().
        invoiceService.scheduleAutoCreateAll();
    }

    @Override
    public void stop() {
        // Cancels auto-removal first so no new cleanup begins while stopping.
        if (autoRemoveTask != null) {
            getController().removeScheduled(autoRemoveTask);
        }

        // Wait for 1 minute for cleanup task to end properly
        Waiter w = new Waiter(60 * 1000L);
        // Waits up to 60 seconds for a running cleanup; after the timeout shutdown continues
        // regardless.
        while (cleanupRunning.get() && !w.isTimeout()) {
            w.waitABit();
        }
        // The security manager is stopped before the services and the database it uses are closed.
        stopSecurityManager();
        if (licenseCheckTask != null) {
            getController().removeScheduled(licenseCheckTask);
        }
        if (clusterService != null) {
            clusterService.stop();
        }
        if (storageGuard != null) {
            storageGuard.stopGuard();
        }
        if (smbServer != null) {
            smbServer.stop();
        }
        if (webServer != null) {
            webServer.stop();
        }
        if (services != null) {
            services.stop();
        }
        // The database closes after the web server and services that query it; the activity
        // controller is stopped after that.
        if (database != null) {
            database.shutdown();
        }
        if (activityController != null) {
            activityController.stop();
        }
        AmplitudeTracker.shutdown(getController());
    }

    /**
     * init, registration with the controller and start happen in that order, so the controller
     * hands out an initialized and running manager.
     */
    private void initSecurityManager() {
        logFine("Registering security manager");
        ServerSecurityManager ssm = new ServerSecurityManager(
                getController(), this);
        ssm.init();
        getController().setSecurityManager(ssm);
        ssm.start();

        // Without database logins no additional users can register.
        if (FederationSupport.isLdapEnabled(getController())
            && !AuthBackendSelector
                .isBackendEnabled(getController(),
                        AuthBackendSelector.AuthBackend.DATABASE)
            && ConfigurationEntry.SERVER_REGISTER_ENABLED
                .getValueBoolean(getController())
        ) {
                // Registration needs database accounts, so with federation active and the database
                // backend off it is turned off, in memory only, without saving.
                logWarning("Disabled new user registration. Running in "
                    + "LDAP/AD setup which does not allow additional user");
            ConfigurationEntry.SERVER_REGISTER_ENABLED.setValue(
                getController(), false);
        }
    }

    /**
     * Looks the manager up through the controller, so it also works when initSecurityManager was
     * never reached.
     */
    private void stopSecurityManager() {
        ServerSecurityManager ssm = ServerSecurityManager
            .instance(getController());
        if (ssm != null) {
            ssm.stop();
        }
    }

    /**
     * Always rebuilds serverInfo. The reachability probe runs only without a configured base URL,
     * since a configured URL may be reachable from outside but not from this host.
     */
    public void verifyWebUrl() {
        // Rebuilt here so the derived web URL reflects the ports of the web server that now
        // exists.
        serverInfo = buildServerInfo();
        // Verify web interface
        if (StringUtils.isBlank(ConfigurationServerEntry.WEB_BASE_URL
            .getValue(getController()))) {
            // Only do this when webURL is not configured. There might be
            // computers that are not reachable by self-heuristics.
            if (serverInfo.getWebUrl() != null
                && !webServer.isReachable(serverInfo.getWebUrl()))
            {
                // Falls back to plain HTTP on the connect address IP when the web server is bound
                // to that IP; otherwise the web URL is cleared. Either way the result is stored.
                logSevere("Web portal is not reachable at "
                    + serverInfo.getWebUrl()
                    + ". <a href='preferences'>Please check hostname/IP and web port "
                    + "settings under preferences</a>");
                //check for valid ip address in case of domains
                String ip = serverInfo.getNode().getConnectAddress() != null
                    && serverInfo.getNode().getConnectAddress().getAddress()
                    != null
                        ? serverInfo.getNode().getConnectAddress().getAddress()
                        .getHostAddress() : "";
                logSevere("Web portal NOT available on: "
                    + serverInfo.getWebUrl() + ". Using fallback. Port "
                    + webServer.getHttpPort() + " on "
                    + webServer.getBindAddresses());
                // An IP that is not among the bind addresses would not serve the portal, so no URL
                // is stored instead.
                if (StringUtils.isNotBlank(ip)
                    && webServer.getBindAddresses().contains(ip))
                {
                    serverInfo.setWebUrl("http://" + ip + ':'
                        + webServer.getHttpPort());
                } else {
                    serverInfo.setWebUrl(null);
                }
                getDatabase().getServerInfoDAO()
                    .store(serverInfo);
            } else {
                logInfo("Web portal available on "
                    + serverInfo.getWebUrl());
            }
        }
    }

    /**
     * Refreshes the record, for example after settings change; it also stores it and updates the
     * web server.
     */
    public void reloadServerInfo() {
        serverInfo = buildServerInfo();
    }

    /**
     * Loads or creates this node's ServerInfo, fills node, uptime and web and tunnel URLs from the
     * config or from hostname and ports, stores it and hands it to the web server.
     */
    private ServerInfo buildServerInfo() {
        ServerInfoDAO serverDAO = database.getServerInfoDAO();
        MemberInfo myInfo = getController().getMySelf().getInfo();
        // A reduced copy with only nick, id and network id, plus the dynamic DNS connect address,
        // is what gets stored and published.
        MemberInfo myReducedInfo = new MemberInfo(myInfo.nick, myInfo.id,
            myInfo.networkId);
        myReducedInfo.setConnectAddress(getController()
            .getNodeManager().getConnectionListener().getMyDynDns());
        // Prevent errors (later in the process), when it's not set
        // hostname:port
        if (myReducedInfo.getConnectAddress() == null) {
            // Without a connect address only a severe log is written; the node info is not
            // updated, but the record is still built.
            logSevere("Hostname not set. <a href='preferences'>Please set it "
                + "under preferences/network</a>.");
        } else {
            getMySelf().updateInfo(myReducedInfo, true);
        }
        // An existing record keeps its stored fields; only a node unknown to the database gets a
        // new cluster server record.
        ServerInfo si = serverDAO.findByID(myInfo.getId());

        if (si == null) {
            si = ServerInfo.newClusterServer(myReducedInfo, null, null);
        }
        si.setLastUpTime(new Date());
        si.setFederationVersion("30.0");
        si.setNode(myReducedInfo);

        String webUrl = ConfigurationServerEntry.WEB_BASE_URL
                .getValue(getController());
        if (webUrl != null) {
            webUrl = webUrl.trim();
        }
        String httpTunnelUrl = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                .getValue(getController());
        // A configured URL without an http prefix is only logged. Trailing slashes are warned
        // about and removed.
        if (StringUtils.isNotBlank(webUrl)) {
            if (!webUrl.toLowerCase().startsWith("http")) {
                logSevere("Illegal value in config file for '"
                        + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                        + "'. http prefix missing: '" + webUrl + "'");
            }
            if (webUrl.endsWith("/")) {
                logWarning("Illegal value in config file for '"
                        + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                        + "'. Must not end with '/' : '" + webUrl + "'");
                while (webUrl.endsWith("/")) {
                    webUrl = webUrl.substring(0, webUrl.length() - 1);
                }
            }
        }

        // When the tunnel URL is the default or blank it is derived from the web URL by replacing
        // "https" with "http" and adding "/rpc". With the reverse-proxy RPC option this is logged
        // as a warning.
        if (StringUtils.isNotBlank(webUrl)) {
            si.setWebUrl(webUrl);
            if (ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getDefaultValue()
                .equals(httpTunnelUrl) || StringUtils.isBlank(httpTunnelUrl))
            {
                // Populate http tunnel url
                httpTunnelUrl = webUrl.replace("https", "http") + "/rpc";
                String msg = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                        .getConfigKey()
                        + " is not set. Derived from "
                        + ConfigurationServerEntry.WEB_BASE_URL.getConfigKey()
                        + ": " + httpTunnelUrl;
                if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_USE_RPC_URL
                        .getValueBoolean(getController())) {
                    logWarning(msg + ". Set it explicitly, otherwise the "
                            + "cluster proxy will not use the HTTP tunnel.");
                } else {
                    logFine(msg);
                }
            }
        } else {
            // Without a base URL, the tunnel URL is always plain HTTP on the web port, while the
            // web URL switches to HTTPS when an HTTPS port is active.
            String protocol = "http";
            int port = ConfigurationServerEntry.WEBINTERFACE_PORT
                .getValueInt(getController());
            if (this.webServer != null && this.webServer.getHttpPort() > 0) {
                port = this.webServer.getHttpPort();
            }
            // Default ports are left out. Example: port 8080 gives ":8080", port 80 gives "".
            String portStr = port != 80 ? ":" + port : "";
            if (StringUtils.isNotBlank(ConfigurationEntry.HOSTNAME
                .getValue(getController())))
            {
                httpTunnelUrl = "http://"
                        + ConfigurationEntry.HOSTNAME.getValue(getController())
                        + portStr + "/rpc";
            } else {
                httpTunnelUrl = null;
            }

            // Example: HTTPS on 8443 gives ":8443", HTTPS on 443 gives no port suffix.
            if (this.webServer != null && this.webServer.getHttpsPort() > 0) {
                int httpsPort = this.webServer.getHttpsPort();
                protocol = "https";
                portStr = httpsPort != 443 ? ":" + httpsPort : "";
            }
            // The configured hostname wins over the connect address; with neither the web URL is
            // null.
            if (StringUtils.isNotBlank(ConfigurationEntry.HOSTNAME
                    .getValue(getController())))
            {
                si.setWebUrl(protocol + "://"
                    + ConfigurationEntry.HOSTNAME.getValue(getController())
                    + portStr);
            } else if (myReducedInfo.getConnectAddress() != null) {
                si.setWebUrl(protocol + "://"
                    + myReducedInfo.getConnectAddress().getHostName()
                    + portStr);
            } else {
                si.setWebUrl(null);
            }
        }
        // Normalized once more for every branch, so a hostname ending in a slash also loses it.
        si.setWebUrl(stripTrailingSlashes(si.getWebUrl()));

        // Without a tunnel URL but with a web URL, the tunnel defaults to the web URL plus "/rpc".
        if (StringUtils.isNotBlank(httpTunnelUrl)) {
            si.setHTTPTunnelUrl(httpTunnelUrl);
        } else {
            if (StringUtils.isNotBlank(si.getWebUrl())) {
                si.setHTTPTunnelUrl(si.getWebUrl() + "/rpc");
            } else {
                si.setHTTPTunnelUrl(null);
            }
        }

        // Stored on every build, so uptime and URLs in the database match the latest build.
        serverDAO.store(si);
        if (webServer != null) {
            webServer.setServerInfo(si);
        }
        logInfo("My own server info is " + si);
        return si;
    }

    /**
     * A second call while one runs returns at once without waiting. Only checkDecon selects work
     * here; the flag is cleared in finally even if removal throws.
     */
    public void maintainFoldersCleanup(boolean checkDecon, boolean checkUnused)
    {
        if (!cleanupRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            if (checkDecon) {
                removeDeconfiguredFolders();
            }
        } finally {
            logInfo("maintainFoldersCleanup completed");
            cleanupRunning.set(false);
        }
    }

    /**
     * Logs whether an external editing service is reachable, as severe when
     * it is not.
     */
    private void logServiceReachability(String name, String endpoint,
            boolean reachable)
    {
        // Unreachable services are logged as severe because document editing depends on them.
        if (reachable) {
            logInfo(name + " server reachable at " + endpoint);
        } else {
            logSevere(name + " server NOT reachable at " + endpoint
                    + ". Document editing will NOT work.");
        }
    }

    /**
     * This will remove folders that do NOT exist in DB.
     */
    private void removeDeconfiguredFolders() {
        // Folders are kept when configured in the server settings, when they are the migration
        // folder, or when an account still references them; all others are removed.
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            // Stops early when the controller is shutting down or not yet started, leaving the
            // rest for the next run.
            if (getController().isShuttingDown() || !getController().isStarted()) {
                // Drop out
                return;
            }
            boolean configured = database.getMaintenanceFolderManager().isMaintenanceFolder(folder);
            if (configured) {
                continue;
            }

            MigrationState migrationState = MigrationState.getInstance(
                    getController());
            if (migrationState != null && folder.equals(migrationState.getMigrationFolder())) {
                // Skip the migration folder
                continue;
            }

            // Leave folders alone that still have accounts
            if (!database.getAccountDAO().findAllWithFolder(folder.getInfo()).isEmpty()) {
                continue;
            }

            // NOW we really can remove this folder
            String logMessage = folder + ": Deconfigured "
                    + Format.formatBytesShort(folder.getStatistic()
                    .getLocalSize()) + ": " + folder.getLocalBase();
            // The false argument is passed through to removeFolder; the message is logged and
            // added to the removal report only after the removal.
            getController().getFolderRepository().removeFolder(folder, false);
            logInfo(logMessage);
            AccountRemovalReporter.appendReportLine(logMessage);

            // Short pause between removals
            try {
                // A short pause between removals; an interrupt ends the loop instead of
                // continuing.
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                logFiner(e);
                return;
            }

        } // end for
    }

    /**
     * Moves directories in the folders base dir that are not managed folders
     * into the deleted-folders backup dir.
     */
    private void cleanUnmanagedFolderDirs() {
        // Walks only the direct children of the folders base dir; files are ignored, and
        // directories not used by any folder are moved to the deleted-folders backup.
        Path basedir = getController().getFolderRepository().getFoldersBasedir();
        try (DirectoryStream<Path> childStream = Files.newDirectoryStream(basedir)) {
            // Used for the log line only; the stream below is what is checked.
            int totalCount = PathUtils.getNumberOfSiblings(basedir);
            logInfo("Checking unsused folders in " + basedir.toAbsolutePath()
                    + ". Got " + totalCount + " sub-dirs and "
                    + getController().getFolderRepository().getFoldersCount() + " managed folders.");

            Collection<Path> unusedDirs = new ArrayList<>();
            for (Path childPath : childStream) {
                if (!Files.isDirectory(childPath)) {
                    continue;
                }
                String name = childPath.getFileName().toString();
                // The backup dir under both its configured and its default name, the removal
                // backup, lost+found and the system subdir are never treated as unused.
                if (name.equals(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController()))) {
                    continue;
                }
                if (name.equals(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getDefaultValue())) {
                    continue;
                }
                if (name.equals("BACKUP_REMOVE")) {
                    continue;
                }
                if (childPath.getFileName().toString().equals("lost+found")) {
                    continue;
                }
                if (childPath.getFileName().toString().equals(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                    continue;
                }
                boolean isUnused = !isManagedFolderPath(childPath);
                if (isUnused) {
                    unusedDirs.add(childPath);
                }
            }

            if (unusedDirs.isEmpty()) {
                return;
            }

            logFine("Found " + unusedDirs.size() + " directories, that are not managed as PowerFolders:");
            AccountRemovalReporter.appendReportLine("Found " + unusedDirs.size() + " directories, that are not managed as PowerFolders");
            for (Path path : unusedDirs) {
                // Shutdown is checked before each move, so a stopping server leaves the remaining
                // directories in place.
                if (getController().isShuttingDown() || !getController().isStarted()) {
                    // Drop out
                    return;
                }
                Path backupDirPath = getController().getFolderRepository().getFoldersBasedir()
                        .resolve(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController()));
                // Each directory gets its own target inside the backup dir, named after the
                // directory.
                backupDirPath = PathUtils.createEmptyDirectory(backupDirPath, path.getFileName().toString());
                String log = "Removing directory '" + path.toAbsolutePath().toString()
                        + "'. Backup goes to '" + backupDirPath + "'";
                logFine(log);
                AccountRemovalReporter.appendReportLine(log);
                try {
                    // Files.move without options fails if the target exists, so the target
                    // directory created above is deleted first. A failed move is logged and
                    // reported, and the loop continues.
                    Files.deleteIfExists(backupDirPath);
                    Files.move(path, backupDirPath);
                } catch (Exception e) {
                    log = "Unable to move '" + path.toAbsolutePath().toString()
                            + "' to backup dir '" + backupDirPath
                            + "'. " + e.toString();
                    logSevere(log, e);
                    AccountRemovalReporter.appendReportLine(log);
                }
            }
        } catch (IOException e) {
            logWarning(e.getMessage());
        }
    }

    private boolean isManagedFolderPath(Path path) {
        // A path counts as managed if the database records it as a mount path, equals a folder's
        // base, or is contained in the text of a folder's absolute base, so a parent of a folder
        // counts too.
        if (getDatabase().getFolderSettingsDAO().findByBasePath(path.toAbsolutePath().toString()) != null) {
            return true;
        }
        // Check any folder mount points
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            if (folder.getLocalBase().equals(path)) {
                return true;
            }
            if (folder.getLocalBase().toAbsolutePath().toString().contains(path.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The files-actions map is filled right after creation, before getDiscoveryInfo exposes the
     * object.
     */
    private void initDiscovery() {
        discoveryInfo = new DiscoveryInfo(getController());
        discoveryInfo.initFilesActionsMap();
    }

    /**
     * Warns for each server admin with a valid subscription but without 2FA.
     */
    private void warnUnprotectedAdmins() {
        // Admins with a valid subscription but no two-factor token are logged as severe; no
        // setting is changed.
        database.getAccountDAO().findAllWithPermission(AdminPermission.INSTANCE)
                .forEach(account -> {
                    if (account.getTwoFactorAuthenticationToken() == null
                            && account.getOSSubscription().isValid()) {
                        logSevere(account.getUsername()
                                + " is server admin with MFA disabled.");
                    }
                });
    }

    // Inner classes ***********************************************

    private class AutoRemoveTask extends TimerTask {
        /**
         * Checks AUTO_REMOVE_FOLDERS on every run, so changing the setting takes effect without a
         * restart.
         */
        @Override
        public void run() {
            if (!ConfigurationServerEntry.AUTO_REMOVE_FOLDERS
                    .getValueBoolean(getController())) {
                return;
            }
            maintainFoldersCleanup(true, false);
        }
    }

    /**
     * Daily entry point into ServerMaintenance, scheduled in startServer.
     */
    private class MaintenanceTask implements Runnable {

        @Override
        public void run() {
            PowerFolderServerPlugin.this.maintenanceService.runDaily();
        }
    }

    /**
     * Periodic entry point into ServerMaintenance, run every 30 seconds.
     */
    private class CleanupTask implements Runnable {

        @Override
        public void run() {
            PowerFolderServerPlugin.this.maintenanceService.runPeriodic();
        }
    }

    /**
     * Computes the archive size of every folder.
     */
    public class ArchiveSizeTask implements Runnable {

        /**
         * The sizes returned by the archivers are discarded here; the task runs once, 10 seconds
         * after start.
         */
        @Override
        public void run() {
            for (Folder folder : getController().getFolderRepository()
                    .getFolders()) {
                folder.getFileArchiver().getSize();
            }
        }
    }

    /**
     * Enforces quotas and cluster rules when downloads are requested, and records completed
     * transfers for storage, usage checks and tracking.
     */
    private class TransferListener extends TransferManagerAdapter {
        @Override
        public void downloadRequested(TransferManagerEvent event) {
            try {
                // Meta folders and folders excluded in the server settings are never checked.
                if (event.getFile().getFolderInfo().isMetaFolder()) {
                    return;
                }
                if (database.getMaintenanceFolderManager().isMaintenanceFolderInfo(
                    event.getDownload().getFile().getFolderInfo()))
                {
                    return;
                }

                Member partner = event.getDownload().getPartner();

                // non-P2P enforcement
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController()))
                {
                    // With dynamic mounting, downloads from another server of this cluster are
                    // aborted, so data is not copied between nodes.
                    if (ClusterManager.isClusterServer(getController(), partner)) {
                        logWarning("Prevented transfer between servers: "
                            + event.getFile() + ", requested from "
                            + partner.getNick());
                        abortDownload(event, partner);
                        return;
                    }
                    // Parallel sharing of server enforcement
                    Folder folder = event.getFile()
                        .getFolder(getController().getFolderRepository());
                    if (folder != null) {
                        // First pass: is any other connected server of this cluster a member of
                        // the folder? Only then is the parallel-download rule applied.
                        AtomicBoolean ab = new AtomicBoolean(false);
                        folder.visitMembers(member -> {
                            if (!member.isMySelf()
                                    && ClusterManager.isClusterServer(getController(), member)
                                    && member.isConnected()) {
                                ab.set(true);
                            }
                            return true;
                        });
                        if (ab.get()) {

                            // This node and all connected server members are sorted by Member's
                            // natural order; only the node sorting first keeps the download and
                            // the others abort.
                            List<Member> connectedNodes = new ArrayList<>();
                            connectedNodes.add(getMySelf());
                            folder.visitMembers(member -> {
                                if (member.isServer() && member.isConnected()) {
                                    connectedNodes.add(member);
                                }
                                return true;
                            });
                            Collections.sort(connectedNodes);
                            if (!connectedNodes.get(0).equals(
                                getMySelf()))
                            {
                                logWarning("Prevented parallel transfer to multiple "
                                                + "servers: " + event.getFile()
                                                + ", blocked request from "
                                                + partner.getNick());
                                abortDownload(event, partner);
                                return;
                            } else {
                                logWarning("Detected parallel transfer to multiple "
                                                + "servers: " + event.getFile()
                                                + ", downloading here, blocking "
                                                + "other servers. requested from "
                                                + partner.getNick());
                            }
                        }
                    }
                }

                // Space check: example, 9 GB used plus a 2 GB file exceeds a 10 GB subscription,
                // so the partner gets QuotaExceeded and the download is aborted.
                long fileSize = event.getFile().getSize();

                // has space left on account?
                Account account = getDatabase().getAccountDAO()
                        .findOwnerOfFolder(event.getDownload().getFile().getFolderInfo());
                // A folder without an owner is only logged; the download continues unchecked.
                if (account == null) {
                    logWarning("Folder without owner "
                            + event.getDownload().getFile().getFolderInfo().getName()
                            + ". Upload from " + partner.getNick() + '/'
                            + partner.getAccountInfo() + " of "
                            + event.getDownload().getFile().toDetailString());
                    return;
                }

                // Setup web session, on which the account details are based
                try {
                    // Account details are collected within a web session for the owner, which the
                    // finally block always clears.
                    WebAuth.setSessionAccount(account);
                    AccountDetails details = AccountDetailsUtils.collectDetails(
                            getController(), account);
                    // Unknown details skip the quota check instead of aborting the download.
                    if (details.isUnknown()) {
                        // sth went wrong
                        return;
                    }

                    if (details.getSpaceUsed() + fileSize > account.getOSSubscription().getStorageSize()) {
                        // We have a storage problem
                        if (isFine()) {
                            logFine("Space limit storage exceeding for " + account.getUsername()
                                + " from " + partner.getNick() + ". About to use "
                                + Format.formatBytes(details.getSpaceUsed() + fileSize)
                                + " of " + Format.formatBytes(account.getOSSubscription().getStorageSize())
                                + ". Stopping download: " + event.getFile()
                                .getRelativeName());
                        }
                        // The partner is told why before the download is aborted.
                        partner.sendMessagesAsynchron(new QuotaExceeded(event
                            .getFile(), account.createInfo()));
                        abortDownload(event, partner);
                    }

                } finally {
                    // Clear web session
                    WebAuth.clearSessionAccount();
                }

            } catch (RuntimeException e) {
                // Runtime failures are logged and swallowed, so the download goes ahead rather
                // than the event failing.
                logWarning("downloadRequested of "
                    + event.getFile().toDetailString() + " from "
                    + event.getDownload().getPartner() + ". " + e, e);
            }
        }

        /**
         * Aborts and cleans up this download, then aborts every other download in the same folder
         * that uses the same partner as a source.
         */
        private void abortDownload(TransferManagerEvent event, Member partner) {
            final DownloadManager dlMan = event.getDownload()
                    .getDownloadManager();
            if (dlMan != null) {
                dlMan.abortAndCleanup();

                getController().getTransferManager().abortDownloads(
                        new Visitor<DownloadManager>() {
                            @Override
                            public boolean visit(DownloadManager manager) {
                                if (!manager.getFileInfo().getFolderInfo()
                                        .equals(event.getFile().getFolderInfo()))
                                {
                                    return false;
                                }
                                // True selects a manager for abortion; managers for other folders
                                // are left alone.
                                return manager.getSourceFor(partner) != null;
                            }
                        });
            }
        }

        /**
         * Marks the history for the next periodic store and schedules a usage check of the folder
         * owner 3 seconds later.
         */
        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            if (event.getFile().getFolderInfo().isMetaFolder()) {
                return;
            }
            if (database.getMaintenanceFolderManager().isMaintenanceFolderInfo(
                event.getDownload().getFile().getFolderInfo()))
            {
                return;
            }

            // Mark the download history for the periodic store.
            downloadsPending.set(true);

            // Re-check the owner's usage after the download.
            getController().schedule(new AccountContextRunnable(null, () -> {
                // Runs with the owner as session account; profiling is ended and the session
                // cleared even when no owner exists.
                ProfilingEntry profilingEntry = Profiling.start("downloadCompleted#UsageCheck");
                Account account = getDatabase().getAccountDAO()
                        .findOwnerOfFolder(event.getDownload().getFile().getFolderInfo());
                try {
                    if (account == null) {
                        return;
                    }
                    WebAuth.setSessionAccount(account);
                    OrganizationReindexer organizationReindexer = new OrganizationReindexer(getController());
                    organizationReindexer.reindex(account);
                } finally {
                    Profiling.end(profilingEntry);
                    WebAuth.clearSessionAccount();
                }
            }), 3000L);

            AmplitudeTracker.getInstance().trackTransfer(event.getDownload());
        }

        /**
         * Uploads are only tracked; excluded folders are skipped.
         */
        @Override
        public void uploadCompleted(TransferManagerEvent event) {
            if (database.getMaintenanceFolderManager().isMaintenanceFolderInfo(event.getUpload().getFile().getFolderInfo()))
            {
                return;
            }

            AmplitudeTracker.getInstance().trackTransfer(event.getUpload());
        }

        /**
         * Events are delivered on the thread that fires them, not on the event-dispatch thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
