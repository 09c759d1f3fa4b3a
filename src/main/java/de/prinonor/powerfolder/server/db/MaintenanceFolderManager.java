/*
 * Keeps track of the server's maintenance folder and fills it with the directories, templates,
 * sample files and client downloads the server expects to find there. The folder is resolved
 * lazily from the configured folder ID, or created and registered by createMaintenanceFolder, and
 * every other method reaches it through getMaintenanceFolder. It also writes shared settings to
 * files inside the folder: updateClientConfigs rebuilds the client profiles, and
 * updateClusterConfig writes the cluster file that other nodes read back through
 * updateConfigFromCluster. A daily background task deletes old support packages and their file
 * links.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DiscoveryInfo;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.account.auth.SamlLoginSource;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.WOPIUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Manages the special maintenance folder. Containing support files, support
 * packages, client deployment etc.
 */
public class MaintenanceFolderManager extends PFComponent {

    /**
     * Subdir in maintenance folder, which contains the license keys.
     */
    public static final String LICENSE_KEYS_DIR = "license_keys";

    /**
     * Subdir in maintenance folder for OnlyOffice.
     */
    public static final String ONLYOFFICE_DIR = "onlyoffice";

    /**
     * Subdir in maintenance folder, which contains the client deployment files.
     */
    public static final String CLIENT_DEPLOYMENT_DIR = "client_deployment";

    /**
     * Subdir in maintenance folder of cluster related files. When config api is
     * activated contains cluster.config.
     */
    public static final String CLUSTER_DIR = "cluster";

    /**
     * Contains support packages.
     */
    public static final String SUPPORT_DIR = "support";

    /**
     * Relative to the maintenance folder root, like the other directory constants; the reports
     * directory below is nested inside it.
     */
    public static final String CMIS_MIGRATION_DIR = "cmis-migration";

    /**
     * Resolves to "cmis-migration/reports" because it is built from the parent constant.
     */
    public static final String CMIS_MIGRATION_REPORTS_DIR = CMIS_MIGRATION_DIR + "/reports";

    public static final String D2D_DIR = "d2d";

    public static final String SSL_DIR = "ssl";

    /**
     * Also used as the local download target for the client version file in
     * downloadClientInstallers, so changing it moves where that file is stored.
     */
    private static final String LATEST_VERSION_FILE = CLIENT_DEPLOYMENT_DIR + "/PowerFolderPro_LatestVersion.txt";

    public static final String RESOURCES_DIR = "resources";

    public static final String WEB_RESOURCES_DIR = "web-resources";

    /**
     * Composed paths such as this one resolve to "resources/web-resources/skins";
     * createDefaultContents creates this directory, TRANSLATIONS_DIR and BRANDING_DIR on every
     * setup.
     */
    public static final String SKINS_DIR = RESOURCES_DIR + '/' + WEB_RESOURCES_DIR + "/skins";

    public static final String AVATARS_DIR = RESOURCES_DIR + '/' + WEB_RESOURCES_DIR + "/avatars";

    public static final String TRANSLATIONS_DIR = RESOURCES_DIR + '/' + WEB_RESOURCES_DIR + "/translations";

    public static final String BRANDING_DIR = RESOURCES_DIR + "/branding";

    /**
     * The HTML message files here all live in the client deployment directory, next to the client
     * configs and installers.
     */
    public static final String TOS_FILE = CLIENT_DEPLOYMENT_DIR + "/tos.html";

    public static final String REGISTER_MESSAGE_FILE = CLIENT_DEPLOYMENT_DIR + "/register_message.html";

    public static final String LOGIN_MESSAGE_FILE = CLIENT_DEPLOYMENT_DIR + "/login_message.html";

    public static final String LOGIN_POPUP_MESSAGE_FILE = CLIENT_DEPLOYMENT_DIR + "/login_popup_message.html";

    public static final String LOGIN_POPUP_RESELLER_MESSAGE_FILE = CLIENT_DEPLOYMENT_DIR + "/login_popup_reseller_message.html";

    /**
     * Client config file name in maintenance folder.
     */
    public static final String CLIENT_CONFIG_FILE = "Client.config";

    /**
     * The profile rebuilt by updateClientConfigs; its base name "Default" is also how that profile
     * is skipped when the config store entries are updated.
     */
    public static final String DEFAULT_CONFIG_FILE = "Default.config";

    /**
     * Stored under CLUSTER_DIR, so the full relative path is "cluster/Cluster.config"; both
     * cluster methods build that same path.
     */
    public static final String CLUSTER_CONFIG_FILE = "Cluster.config";

    /**
     * Monitor for the lazy lookup in getMaintenanceFolder, so that two threads never resolve the
     * folder and create its default contents at the same time.
     */
    private final Object lock = new Object();

    /**
     * Volatile so that the unlocked fast path in getMaintenanceFolder sees a folder published by
     * another thread or by setMaintenanceFolder.
     */
    private volatile Folder maintenanceFolder;

    /**
     * Stays null until setConfigStore is called; updateClientConfigs then only writes the default
     * profile file and logs that the stored configs could not be updated.
     */
    private ConfigurationProvider configStore;

    private FolderListener folderListener;

    /**
     * Only schedules the cleanup, with a first run one day after construction and then one run per
     * day; cleanupSupportPackages runs it at once on demand.
     */
    public MaintenanceFolderManager(Controller controller) {
        super(controller);

        // Run support package cleanup daily
        getController().getThreadPool().scheduleAtFixedRate(
            new SupportPackageCleanupTask(),
            1L,
            1L,
            TimeUnit.DAYS);
    }

    /**
     * @return the maintenance folder or null if not found.
     */
    public Folder getMaintenanceFolder() {
        // Keep responsive, so no strict locking here
        Folder f = maintenanceFolder;
        // Fast path without locking: once a folder has been found it is returned without any
        // synchronization cost.
        if (f != null) {
            return f;
        }
        // Double-checked under the lock. If no folder matches the configured ID the field stays
        // null, and every later call takes the lock and tries the lookup again.
        synchronized (lock) {
            if (maintenanceFolder == null) {
                // The ID comes from the server configuration, which setMaintenanceFolder writes,
                // so a restart finds the same folder again.
                String id = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(getController());
                maintenanceFolder = getController().getFolderRepository()
                    .getFolder(id);

                // create contents
                if (maintenanceFolder != null) {
                    // Skin changes in the folder's resources refresh the skin's Default.config.
                    folderListener = new SkinConfigUpdater(getController());
                    maintenanceFolder.addFolderListener(folderListener);
                    // Default contents are created only when the folder is first resolved here,
                    // not on later calls. A failure is only logged, so the folder is still
                    // returned.
                    try {
                        createDefaultContents(maintenanceFolder.getLocalBase());
                    } catch (IOException e) {
                        logWarning("Unable to create default contents in "
                            + maintenanceFolder.getLocalBase().toAbsolutePath()
                            + ". " + e);
                    }
                }
            }
            // Can be null when no folder with the configured ID is mounted; callers such as
            // isMaintenanceFolder and the cleanup task check for that.
            return maintenanceFolder;
        }
    }

    /**
     * Switches the currently active maintenance folder.
     *
     * @param newMaintenanceFolder
     *            the new maintenance folder.
     */
    public void setMaintenanceFolder(Folder newMaintenanceFolder) {
        // Null is rejected before any state changes, so the field and the stored ID always stay
        // consistent.
        Reject.ifNull(newMaintenanceFolder, "Folder is null");
        // The skin listener moves with the folder.
        Folder oldMaintenanceFolder = this.maintenanceFolder;
        if (oldMaintenanceFolder != null && folderListener != null) {
            oldMaintenanceFolder.removeFolderListener(folderListener);
        }
        if (folderListener == null) {
            folderListener = new SkinConfigUpdater(getController());
        }
        newMaintenanceFolder.addFolderListener(folderListener);
        // Written without the lock; the volatile field makes the new folder visible to the fast
        // path at once, and no default contents are created here.
        this.maintenanceFolder = newMaintenanceFolder;
        ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.setValue(getController(),
            newMaintenanceFolder.getId());
        // Saving at once persists the new ID, so the same folder is resolved after a restart.
        getController().saveConfig();
    }

    /**
     * @param folder
     * @return if the folder is the maintenance folder.
     */
    public boolean isMaintenanceFolder(Folder folder) {
        // Compares folder infos, not Folder instances, so two objects for the same folder count as
        // equal. A null argument yields false rather than failing.
        return getMaintenanceFolder() != null && folder != null
            && getMaintenanceFolder().getInfo().equals(folder.getInfo());
    }

    /**
     * @param folderInfo
     * @return if the folderInfo is the maintenance folder.
     */
    public boolean isMaintenanceFolderInfo(FolderInfo folderInfo) {
        // A null folderInfo simply fails the equals check and gives false.
        return getMaintenanceFolder() != null
            && getMaintenanceFolder().getInfo().equals(folderInfo);
    }

    /**
     * @param fileLink
     *            the {@link FileLink} to check.
     * @return true if the {@link FileLink} shares a file from the support
     *         folder, false otherwise.
     */
    public boolean isSupportLink(FileLink fileLink) {
        // Links into other folders, or a null link, are never support links, whatever their path.
        if (fileLink == null
                || !isMaintenanceFolderInfo(fileLink.getFolderInfo())) {
            return false;
        }
        String relativeName = fileLink.getRelativeName();
        // The trailing slash matters: "support/pkg.zip" matches, but the directory "support"
        // itself or a name like "supportX/a" does not.
        return StringUtils.isNotBlank(relativeName) && relativeName.startsWith(SUPPORT_DIR + "/");
    }

    /**
     * Creates the maintenance folder if not present.
     */
    public Folder createMaintenanceFolder() {
        // A blank ID means the maintenance folder has never been set up, so a new top-level folder
        // with a fresh ID is created; otherwise the existing ID is reused under the fixed name.
        String folderId = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(getController());

        FolderInfo folderInfo;
        if (StringUtils.isNotBlank(folderId)) {
            folderInfo = FolderInfoFactory.lookupInstance(folderId,
                "server_maintenance");
        } else {
            folderInfo = FolderInfoFactory.newTopFolder("server_maintenance");
        }

        Path basedir = getController().getFolderRepository().getFoldersBasedir();
        String dirname = folderInfo.getName();
        // When folders are mounted dynamically, each node gets its own directory by appending the
        // sanitized nick. A nick "node1" gives "server_maintenance_node1" below the folders base
        // dir.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            dirname += "_";
            dirname += PathUtils.removeInvalidFilenameChars(getController()
                    .getMySelf().getNick());
        }
        // The folder is always placed directly below the repository's folders base directory,
        // never at a configured custom path.
        Path localBase = basedir.resolve(dirname);

        // If the directory cannot be created, the method gives up and returns null, and neither
        // the folder nor the configuration is touched.
        if (Files.notExists(localBase)) {
            try {
                Files.createDirectories(localBase);
            } catch (IOException e) {
                logInfo("Could not create driectory. " + e);
                return null;
            }
        }

        // The archive version count is the global default, used only when a new folder has to be
        // created below.
        int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        FolderSettings folderSettings = new FolderSettings(localBase,
            SyncProfile.AUTOMATIC_SYNCHRONIZATION, versions);
        // Joining an existing folder at the same path avoids creating a second folder for a
        // directory that is already mounted.
        Folder f = getController().getFolderRepository().findExistingFolder(
            localBase);
        if (f == null) {
            f = getController().getFolderRepository().createFolder(folderInfo,
                folderSettings);
        }
        // Applies the default excludes on every call, whether the folder was just created or
        // already existed.
        f.addDefaultExcludes();
        // Registers the folder and persists its ID before the contents are created, so
        // getMaintenanceFolder already returns it while those files are being written.
        setMaintenanceFolder(f);

        // Needed here because setMaintenanceFolder fills the field directly, so the lazy lookup
        // that would create the contents never runs for this folder.
        try {
            createDefaultContents(localBase);
        } catch (IOException e) {
            logWarning("Unable to create default contents in "
                + localBase.toAbsolutePath() + ". " + e);
        }

        logInfo("Created/Joined server_maintenance folder at "
            + localBase.toAbsolutePath());
        return f;
    }

    /**
     * @return the Thread-Context classloader and the resources dir of the
     *         Maintenance folder
     */
    public ClassLoader getResourcesClassLoader() {
        // Every call builds a new classloader; callers get the thread context classloader back
        // whenever the maintenance folder or its URL is not available.
        ClassLoader classLoader;
        // Without a maintenance folder, resources are looked up only through the context
        // classloader.
        if (getMaintenanceFolder() == null) {
            logSevere("Unable to add webinterface of maintenance folder to classloader: Not found");
            classLoader = Thread.currentThread().getContextClassLoader();
        } else {
            try {
                // Make sure, resources dir is visible from ClassLoader
                Path resources = getMaintenanceFolder().getLocalBase()
                    .resolve(RESOURCES_DIR);
                // Creating the directory first keeps the classloader's search path valid on a
                // fresh folder; a failure is only logged and the loader is still built.
                try {
                    Files.createDirectories(resources);
                } catch (IOException e) {
                    logWarning("Unable to create resources directory %s. %s",
                        resources, e);
                }
                if (resources.toUri() == null) {
                    logWarning("Unable to add webinterface of maintenance folder to classloader: Not found");
                    classLoader = Thread.currentThread().getContextClassLoader();
                } else {
                    // The resources directory is searched first and the context classloader is the
                    // parent, so classpath resources stay reachable too.
                    classLoader = URLClassLoader.newInstance(
                        new URL[]{resources.toUri().toURL()},
                        Thread.currentThread().getContextClassLoader());
                }
            } catch (MalformedURLException e) {
                // Falls back to the context classloader, so callers always receive a usable
                // loader.
                logSevere(
                    "Unable to add resources directory of maintenance folder to classloader: "
                        + e, e);
                classLoader = Thread.currentThread().getContextClassLoader();
            }
        }
        return classLoader;
    }

    // config store

    public ConfigurationProvider getConfigStore() {
        // Null until setConfigStore has been called.
        return configStore;
    }

    public void setConfigStore(ConfigurationProvider store) {
        // Replaces any earlier store; updateClientConfigs reads this field when it runs.
        this.configStore = store;
    }

    public void cleanupSupportPackages() {
        // Runs the cleanup on the caller's thread, on top of the daily scheduled run.
        new SupportPackageCleanupTask().run();
    }

    /**
     * Updates the client configs in the configstore.
     */
    public void updateClientConfigs() {
        // Fails at once when there is no maintenance folder, because every file written below
        // lives inside it.
        Reject.ifNull(getMaintenanceFolder(),
            "Unable to update Client.config. Maintenance folder not found");

        // Check if we need to refresh client config
        Path oldClientConfig = getMaintenanceFolder().getLocalBase()
            .resolve(CLIENT_DEPLOYMENT_DIR + '/' + CLIENT_CONFIG_FILE);
        // The current default profile; the old Client.config path above is removed as a migration
        // before this file is read.
        Path clientConfig = getMaintenanceFolder().getLocalBase()
            .resolve(CLIENT_DEPLOYMENT_DIR + '/' + DEFAULT_CONFIG_FILE);

        // Migrate old configs
        try {
            // Deleting the legacy file first means only Default.config is ever offered to clients
            // from this directory.
            Files.deleteIfExists(oldClientConfig);
        } catch (IOException e) {
            logWarning("Unable to delete " + oldClientConfig.toAbsolutePath()
                + ". " + e);
        }

        // "properties" keeps what is on disk and "oldProps" receives the updated values, so
        // comparing the two shows whether a write is needed.
        Properties properties = new Properties();
        // A read failure is only logged, so a damaged file is replaced by one built from an empty
        // property set.
        Properties oldProps = new Properties();
        if (Files.exists(clientConfig)) {
            try (
                    InputStream in = new BufferedInputStream(Files.newInputStream(clientConfig))) {
                properties.load(in);
            } catch (Exception e) {
                logWarning("Unable to read " + clientConfig, e);
            }
        }

        // The overwrite marker is added only when missing, so an administrator's explicit value in
        // the file is preserved.
        if (!properties
            .containsKey(ConfigurationEntry.CONFIG_OVERWRITE_VALUES
                .getConfigKey())) {
            ConfigurationEntry.CONFIG_OVERWRITE_VALUES.setValue(properties,
                Boolean.TRUE.toString());
        }

        // The default profile gets this server's own info, so its cluster-specific settings such
        // as host and node ID describe the local node.
        ClusterService clusterService = ServiceRegistry.getService(
            getController(), ClusterService.class);
        ServerInfo serverInfo = clusterService.getServerInfo();

        // Settings are applied to a copy; if they produce exactly what was loaded, the file is not
        // rewritten and not rescanned.
        oldProps.putAll(properties);
        applyServerSettings(oldProps, serverInfo);

        // Writing only on a real change keeps the file's modification time and version stable, so
        // a restart with the same settings causes no sync traffic.
        if (!oldProps.equals(properties)) {
            try {
                Files.createDirectories(clientConfig.getParent());
                // The header comment warns that provider URLs and server settings are regenerated,
                // because this method rewrites them every time it runs.
                PropertiesUtil.saveConfig(
                    clientConfig,
                    oldProps,
                    "Client configuration file. Provider URLs and server settings will be overwritten on every server start.");
                logInfo("Client config file updated: " + clientConfig);
                // The field is used directly here; it was filled by the getMaintenanceFolder call
                // in the null check at the top.
                FileInfo fInfo = FileInfoFactory.lookupInstance(
                    maintenanceFolder, clientConfig);
                // Scanning the changed file makes the folder register the new version, so it syncs
                // without waiting for a full scan.
                maintenanceFolder.scanChangedFile(fInfo);
            } catch (IOException e) {
                logSevere("Unable to create/update client configuration file "
                    + clientConfig, e);
            }
        }

        // The stored configs are updated only when a store was set; otherwise only the default
        // profile file was handled above.
        if (configStore != null) {
            ServerInfoDAO serverInfoDAO = DAOProvider
                .getInstance(getController()).getServerInfoDAO();

            List<Config> configs = configStore.getConfigs();
            for (Config config : configs) {
                try {
                    // Skips the config named "Default" (DEFAULT_CONFIG_FILE without ".config"),
                    // because that profile is maintained as a file above.
                    if (config.getName().equals(
                        DEFAULT_CONFIG_FILE.replace(".config", ""))) {
                        continue;
                    }
                    // Each stored config may be bound to a node through SERVER_NODEID; without one
                    // the server info stays null and only the global settings are applied.
                    ServerInfo myServerWebInsstance = null;
                    String nodeID = config
                        .get(ConfigurationEntry.SERVER_NODEID);
                    // A blank node ID skips the lookup; if the ID names no stored server, the same
                    // null path is taken.
                    if (StringUtils.isNotBlank(nodeID)) {
                        myServerWebInsstance = serverInfoDAO
                            .findByID(nodeID);
                    }
                    // Settings are applied in place on the config's properties, so the store call
                    // below saves the changed object.
                    applyServerSettings(config.getProperties(),
                        myServerWebInsstance);
                    // Every config in the store is stored again whether or not anything changed. A
                    // failure only affects that one config, and the loop continues.
                    configStore.store(config);
                    logFine("Updated client config: " + config.getName());
                } catch (Exception e) {
                    logWarning("Unable to update config " + config.getName()
                        + ". " + e);
                }
            }
        } else {
            logSevere("Client configurations could not be updated");
        }
    }

    /**
     * Adds the 'global' server settings values to the loaded client profile.
     *
     * @param properties
     * @param myServerWebInstance
     *            the server instance. Maybe NULL maintenance server.
     */
    private void applyServerSettings(Properties properties,
                                     ServerInfo myServerWebInstance) {
        // Only a warning with a stack dump; federated server infos are processed like any other.
        if (myServerWebInstance != null && myServerWebInstance.isFederatedService()) {
            logWarning("??? updateConfig: Why federation service: " + myServerWebInstance,
                    new StackDump());
        }

        // Everything below writes into the given properties; node-specific values are set only for
        // a cluster server, and the global settings always are.
        Controller controller = getController();
        // Make sure Server HOST/HOSTNAME is always available on client profiles
        if (myServerWebInstance != null && myServerWebInstance.isClusterServer()) {
            // These three node values are dereferenced without a null check; the hostname lookup
            // below checks getNode() for null.
            ConfigurationEntry.SERVER_NODEID.setValue(properties,
                myServerWebInstance.getNode().id);
            ConfigurationEntry.SERVER_NAME.setValue(properties,
                myServerWebInstance.getNode().nick);
            ConfigurationEntry.NETWORK_ID.setValue(properties,
                myServerWebInstance.getNode().networkId);
            // A configured HOSTNAME wins; otherwise the node's connect address is used in numeric
            // form, without DNS resolution.
            String hostname = ConfigurationEntry.HOSTNAME.getValue(getController());
            if (StringUtils.isBlank(hostname)) {
                if (myServerWebInstance.getNode() != null
                    && myServerWebInstance.getNode().getConnectAddress() != null
                    && myServerWebInstance.getNode()
                    .getConnectAddress().getAddress() != null) {
                    // getHostAddressNoResolve avoids a DNS lookup, so a node that is only known by
                    // IP address still gets a host value.
                    hostname = NetworkUtil
                        .getHostAddressNoResolve(
                            myServerWebInstance.getNode()
                                .getConnectAddress().getAddress());
                }
            }
            // With no hostname at all, SERVER_HOST is left as it was in the profile and only a
            // warning is logged.
            if (StringUtils.isNotBlank(hostname)) {
                // The local listener port is preferred; a value of zero or less means no listener
                // port is known, so the node's advertised port is used.
                int port = controller.getNodeManager().getConnectionListener().getPort();
                if (port <= 0) {
                    port = myServerWebInstance.getNode().getConnectAddress().getPort();
                }
                // Port 1337 is treated as the default and left off, so "files.local" with port
                // 1337 stays "files.local", while port 8080 gives "files.local:8080".
                if (port != 1337) {
                    // Not a default port, so add to address.
                    hostname += ":" + port;
                }
                ConfigurationEntry.SERVER_HOST.setValue(properties,
                        hostname);
            } else {
                logWarning("Unable set server hostname in client-profile. Server hostname is empty. "
                        + "Clients might not be able to connect. Please set it under preferences.");
            }

            // Without a web URL the key is removed, so a stale URL from an earlier run cannot
            // remain in the profile.
            if (myServerWebInstance.getWebUrl() != null) {
                ConfigurationEntry.SERVER_WEB_URL.setValue(properties,
                    myServerWebInstance.getWebUrl());
            } else {
                logWarning("Unable to set server web URL in client-profiles. New clients might not be able to activate.");
                ConfigurationEntry.SERVER_WEB_URL.removeValue(properties);
            }

            logFine("HTTP tunnel URL for client: "
                + myServerWebInstance.getHTTPTunnelUrl());
            // A tunnel URL from the server info wins; otherwise the controller's own setting is
            // copied into the profile.
            if (myServerWebInstance.getHTTPTunnelUrl() != null) {
                ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.setValue(
                    properties, myServerWebInstance.getHTTPTunnelUrl());
                logFine("Client HTTP client connection tunnel URL: "
                    + myServerWebInstance.getHTTPTunnelUrl());
                if (myServerWebInstance.getHTTPTunnelUrl().toLowerCase().startsWith("https://")) {
                    logWarning("Using HTTPS for client tunnel URL: "
                            + myServerWebInstance.getHTTPTunnelUrl() + ". This is not recommended. "
                            + "Please provide a non-SSL encrypted HTTP tunnel address in server configuration file.");
                }
            } else {
                logWarning("Failed to set HTTP tunnel URL for clients. Probably server hostname empty.");
                ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.copy(controller, properties);
                logFine("Client HTTP client connection tunnel URL: "
                    + ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                    .getValue(controller));
            }
        }

        // ServerConfig entries
        ConfigurationEntry.SERVER_REGISTER_ENABLED
            .copy(controller, properties);
        // These entries are copied from the controller's configuration into the profile, so
        // clients follow the server's current settings.
        ConfigurationEntry.SERVER_INVITE_ENABLED
            .copy(controller, properties);
        ConfigurationEntry.SERVER_SYNC_MANDATORY
            .copy(controller, properties);
        ConfigurationEntry.WEB_DAV_ENABLED.copy(controller, properties);
        ConfigurationEntry.WEB_LOGIN_ALLOWED.copy(controller, properties);
        ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
            .copy(controller, properties);

        // A new SamlLoginSource is built on each call, so the enabled state and feed URL reflect
        // the current configuration.
        SamlLoginSource samlLoginSource = new SamlLoginSource(controller);
        if (samlLoginSource.isEnabled()) {
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.setValue(properties,
                samlLoginSource.getDiscoFeedUrl());
            ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.copyIfNotDefault(
                controller, properties);
        } else {
            // When SAML is off, both keys are set to empty instead of being removed, so clients
            // clear any values they had stored.
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.setValue(properties,
                "");
            ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.setValue(properties,
                "");
        }

        // Both SAML keys are marked for overwrite in either branch, so clients always take these
        // values, including the empty ones.
        ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.setOverwrite(properties,
            true);
        ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.setOverwrite(properties,
            true);

        ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.copy(controller,
            properties);
        ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.copy(
            controller, properties);
        ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.copy(controller,
            properties);
        ConfigurationServerEntry.SECURITY_FOLDER_CHANGE_ARCHIVE_PERMISSION.copy(controller,
            properties);
        ConfigurationEntry.SERVER_DISCONNECT_SYNC_ANYWAYS
            .copy(controller, properties);
        ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
            .copy(controller, properties);
        ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED
            .copy(controller, properties);
        // When the controller has no explicit value, the profile gets a default: password recovery
        // is on unless federation is enabled.
        if (!ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED
            .hasValue(getController())) {
            // Choose a default value based on enabled federation.
            boolean recoverPasswordEnabled = !FederationSupport.isLdapEnabled(getController());
            // This overrides whatever the copy above wrote for the unset entry.
            ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.setValue(
                properties, String.valueOf(recoverPasswordEnabled));
        }
        ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.copy(controller,
            properties);

        // Provider entries
        ConfigurationEntry.PROVIDER_ABOUT_URL.copyIfNotDefault(
            controller, properties);
        // Provider URLs go through copyIfNotDefault, unlike the server settings above, which use
        // copy.
        ConfigurationEntry.PROVIDER_BUY_URL.copyIfNotDefault(
            controller, properties);
        ConfigurationEntry.PROVIDER_CONTACT_URL.copyIfNotDefault(
            controller, properties);
        ConfigurationEntry.PROVIDER_QUICKSTART_URL.copyIfNotDefault(
            controller, properties);
        ConfigurationEntry.PROVIDER_SUPPORT_FILE_TICKET_URL
            .copyIfNotDefault(controller, properties);
        ConfigurationEntry.PROVIDER_SUPPORT_URL.copyIfNotDefault(
            controller, properties);
        ConfigurationEntry.PROVIDER_URL
            .copyIfNotDefault(controller, properties);
        ConfigurationEntry.PROVIDER_WIKI_URL
            .copyIfNotDefault(controller, properties);

        // Adapt URLs according to ServerConfig
        if (ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL
            .hasNonBlankValue(getController())) {
            // A value starting with "http" (which includes "https") is used as-is; anything else
            // is treated as relative to the client's server URL.
            String c = ConfigurationServerEntry.WEB_CHECKVERSION_CLIENT_URL
                .getValue(getController());
            // For example "client_deployment/v.txt" becomes "$server_url/client_deployment/v.txt",
            // and the client replaces the placeholder itself.
            if (c.toLowerCase().startsWith("http")) {
                ConfigurationEntry.UPDATE_VERSION_URL.setValue(properties, c);
            } else {
                ConfigurationEntry.UPDATE_VERSION_URL.setValue(properties,
                    "$server_url/" + c);
            }
        } else {
            // The fallback points to the version file that downloadClientInstallers stores under
            // LATEST_VERSION_FILE.
            ConfigurationEntry.UPDATE_VERSION_URL.setValue(properties,
                "$server_url/client_deployment/PowerFolderPro_LatestVersion.txt");
        }
        // The overwrite flag makes clients take this URL even if they have a local value.
        ConfigurationEntry.UPDATE_VERSION_URL.setOverwrite(properties, true);

        // Always empty, so clients get no separate download-info URL from this profile.
        ConfigurationEntry.UPDATE_DOWNLOADLINK_INFO_URL.setValue(
            properties, "");

        // Same absolute-or-relative rule as the version URL above, applied to the Windows
        // installer.
        if (ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
            .hasNonBlankValue(getController())) {
            String l = ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
                .getValue(getController());
            // A value such as "client_deployment/setup.exe" becomes
            // "$server_url/client_deployment/setup.exe".
            if (l.toLowerCase().startsWith("http")) {
                ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setValue(properties,
                    l);
            } else {
                ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setValue(properties,
                    "$server_url/" + l);
            }
        } else {
            // The default relative path is inside the client deployment directory of the
            // maintenance folder.
            ConfigurationEntry.UPDATE_WINDOWS_EXE_URL
                .setValue(
                    properties,
                    "$server_url/client_deployment/PowerFolder_Latest_Installer.exe");
        }
        // Overwrite is forced here too, so clients always use the server's installer location.
        ConfigurationEntry.UPDATE_WINDOWS_EXE_URL.setOverwrite(properties,
            true);

        ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
            .copy(controller, properties);
        ConfigurationEntry.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED
            .copy(controller, properties);
        ConfigurationEntry.LOCKING_CHANGES_FILE_PERMISSIONS.copy(controller, properties);

        ConfigurationEntry.FILES_ENABLED.copy(controller, properties);
        ConfigurationEntry.MEMBERS_ENABLED.copy(controller, properties);
        ConfigurationEntry.SETTINGS_ENABLED.copy(controller, properties);
        ConfigurationEntry.PROBLEMS_ENABLED.copy(controller, properties);

        ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE.copy(controller,
            properties);

        // Kerberos enabled?
        ConfigurationEntry.KERBEROS_SSO_ENABLED.copy(controller, properties);
        // The KDC, realm and service name are passed on only when Kerberos SSO is enabled on the
        // server.
        if (ConfigurationEntry.KERBEROS_SSO_ENABLED
            .getValueBoolean(getController())) {
            ConfigurationEntry.KERBEROS_SSO_KDC.copy(controller, properties);
            ConfigurationEntry.KERBEROS_SSO_REALM.copy(controller, properties);
            ConfigurationEntry.KERBEROS_SSO_SERVICE_NAME.copy(controller,
                properties);
        }

        // The federation entries are copied every time, so clients see them being switched off as
        // well.
        ConfigurationEntry.SERVER_FEDERATED_LOGIN.copy(controller,
            properties);
        ConfigurationEntry.SERVER_FEDERATION_ENABLED.copy(controller,
            properties);
        ConfigurationEntry.SERVER_FEDERATED_SHARING.copy(controller,
                properties);

        // Uses copyIfNotDefault, unlike the neighbouring entries, which use copy.
        ConfigurationEntry.SHOW_CREATE_FOLDER.copyIfNotDefault(controller,
            properties);

        ConfigurationServerEntry.ACTIVITY_STREAM_ENABLED.copy(controller,
            properties);

        ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT.copy(controller,
            properties);
        ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.copy(controller,
            properties);
        ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT.copy(controller,
            properties);
        ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM.copy(controller,
            properties);
        ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.copy(controller,
                properties);
        ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.copy(controller,
                properties);
        ConfigurationServerEntry.SERVER_TOS_VERSION.copy(controller,
                properties);
        // The WOPI extension list wins when WOPI is enabled and the list is not blank; the
        // OnlyOfficeUtils check is used only after that.
        if (WOPIUtils.isEnabled(getController())
            && ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_EXTENSIONS
            .hasNonBlankValue(getController())) {
            // The server-side extension list is copied under the client key
            // WEB_INLINE_VIEW_EXTENSIONS.
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS
                .setValue(
                    properties,
                    ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_EXTENSIONS
                        .getValue(getController()));
        } else if (OnlyOfficeUtils.isEnabled(getController())
            && ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS
            .hasNonBlankValue(getController())) {
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS
                .setValue(
                    properties,
                    ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS
                        .getValue(getController()));
        } else {
            // With neither editor active, the list is emptied so clients stop offering inline
            // viewing.
            ConfigurationEntry.WEB_INLINE_VIEW_EXTENSIONS
                .setValue(properties, "");
        }


    }

    /**
     * Synchronized so that two change events for the cluster file cannot merge it at the same
     * time. fInfo is used only for logging its version here.
     */
    public synchronized void updateConfigFromCluster(FileInfo fInfo) {
        // skip when not in cluster mode
        if (!ConfigurationServerEntry.CONFIG_CLUSTER
            .getValueBoolean(getController())) {
            // Each of the three checks below ends the method silently, so on a standalone server
            // or one with the default database this does nothing.
            return;
        }

        // A node counts as clustered only when the Hibernate URL or the database URL differs from
        // its default, meaning the nodes share an external database.
        boolean externalDbURLConfigured = !ConfigurationServerEntry.HIBERNATE_URL
            .getDefaultValue().equals(
                ConfigurationServerEntry.HIBERNATE_URL
                    .getValue(getController()))
            || !ConfigurationServerEntry.DATABASE_URL
            .getDefaultValue().equals(
                ConfigurationServerEntry.DATABASE_URL
                    .getValue(getController()));
        // With the default database nothing is merged, even with the cluster flag on.
        if (!externalDbURLConfigured) {
            return;
        }

        // The cluster service must also report clustering as enabled.
        if (!PowerFolderServerPlugin.getInstance(getController())
            .getClusterService().isClusterEnabled()) {
            return;
        }
        // The same "cluster/Cluster.config" path that updateClusterConfig writes.
        Path cc = getMaintenanceFolder().getLocalBase()
            .resolve(CLUSTER_DIR).resolve(CLUSTER_CONFIG_FILE);

        logInfo("Updating config from cluster (Version "
            + fInfo.getVersion() + "). Reading: " + cc);
        // If the cluster file does not exist, nothing is loaded and the local configuration stays
        // as it is.
        Properties props = new Properties();
        // Timestamps decide the direction: a local config file newer than the cluster file wins,
        // and only the config-api switch-off entries are taken from the cluster file.
        if (Files.exists(cc)) {
            try {
                // Check if cluster config is newer
                long myConfigModDate = Files.getLastModifiedTime(cc)
                    .toMillis();
                // For example, a local config saved after the cluster file was last written
                // returns early here, after the switch-off merge.
                if (Files.getLastModifiedTime(getController().getConfigFile())
                    .toMillis() > myConfigModDate) {
                    // Not loading of cluster config, because mine is newer.
                    logInfo("Not loading cluster config: My config is newer");
                    // Even when the local file is newer, switch-off entries from the cluster file
                    // are still merged in, so a switch-off made on another node is not lost.
                    mergeLocalConfigFile(cc);
                    return;
                }
            } catch (IOException e) {
                // When the times cannot be read, the cluster file is loaded anyway.
                logWarning("Unable to determine of my config or cluster config is newer. Loading cluster config. "
                    + e);
            }

            // The steps inside keep an order: file-only keys are removed before anything is
            // applied, LDAP is rebuilt, and then the rest is merged into the running
            // configuration.
            try (InputStream in = new BufferedInputStream(Files.newInputStream(cc))) {
                props.load(in);

                // Make sure we don't do configapi changes on cluster config.
                ConfigurationLoader.removeFileOnly(props);

                // Load LDAP config from cluster config
                applyLdapConfig(props);

                // Reinit the how to sync map
                DiscoveryInfo discoveryInfo = PowerFolderServerPlugin
                    .getInstance(getController()).getDiscoveryInfo();
                // If discovery is not initialized yet, rebuilding the files-action map is skipped
                // with a warning; the rest of the merge still runs.
                if (discoveryInfo != null) {
                    discoveryInfo.initFilesActionsMap();
                } else {
                    logWarning(
                        "DiscoveryInfo not yet initialized. Skipping initFilesActionsMap()");
                }

                // A cluster file that enables LOOK_FOR_FOLDER_CANDIDATES is corrected in memory to
                // "false" before the merge, so this node never takes it up.
                if (Boolean
                    .parseBoolean(props
                        .getProperty(ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES
                            .getConfigKey()))) {
                    logWarning(
                        "The setting '" + ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES.getConfigKey()
                            + "' is enabled. When starting a server this is not recommended and will be disabled now!");
                    props.setProperty(ConfigurationEntry.LOOK_FOR_FOLDER_CANDIDATES.getConfigKey(), "false");
                }


                // SEARCH_INDEX_REBUILD_BEFORE is compared as a number: only a positive cluster
                // value larger than the local one starts a rebuild check, so a cluster value of 0
                // never does.
                long clusterTimeStamp = ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE.getValueLong(props);
                long myTimeStamp = ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE.getValueLong(getController());
                // For example, cluster 200 against local 100 rebuilds, and the merge below then
                // raises the local value to 200, so the same request is not handled twice.
                if (clusterTimeStamp > 0 && clusterTimeStamp > myTimeStamp) {
                    rebuildSearchIndexes();
                }

                // Apply config to server runtime.
                int update = ConfigurationLoader.merge(props, getController());
                // The returned count is the number of entries changed; the configuration is saved
                // only when at least one changed.
                if (update > 0) {
                    logFine("Updated cluster configuration. Update " + update + " entries from " + cc);
                    // Saving here changes the local file's modification time, which the newer-file
                    // check above compares on the next update.
                    getController().saveConfig();
                }

                // Re-apply the rounds setting.
                ServerSecurityManager.reloadArgon2Setting(getController());

            } catch (Exception e) {
                // Any failure during loading or merging is only logged; entries applied before the
                // failure stay in effect.
                logWarning("Unable to read " + cc, e);
            }
        }
    }

    /**
     * Runs over all mounted folders; folders without a search index manager are skipped and not
     * counted.
     */
    private void rebuildSearchIndexes() {
        int counter = 0;
        Collection<Folder> mountedFolders = getController().getFolderRepository().getFolders();
        // rebuildIndexIfRequired decides for each folder whether a rebuild is really needed, so
        // the logged count is of folders checked, not of folders rebuilt.
        for (Folder mountedFolder : mountedFolders) {
            LuceneIndexManager searchIndexManager = mountedFolder.getSearchIndexManager();
            if (searchIndexManager != null) {
                searchIndexManager.rebuildIndexIfRequired();
                counter++;
            }
        }
        logInfo("Cluster config triggered search index rebuild check on " + counter + " mounted folders");
    }

    /**
     * All LDAP configurations are cleared first, so LDAP entries removed from the cluster file
     * also disappear on this node.
     */
    private void applyLdapConfig(Properties props) {
        logFine("Updating LDAP configuration from Cluster config");
        PowerFolderServerPlugin.getInstance(getController())
            .clearLdapConfigurations();
        // The "ldap" prefix check is case-sensitive; each matching key and value is handed over
        // one at a time.
        for (String name : props.stringPropertyNames()) {
            if (!name.startsWith("ldap")) {
                continue;
            }
            String value = props.getProperty(name);
            PowerFolderServerPlugin
                .getInstance(getController()).applyLdapEntry(name, value);
        }
    }

    /**
     * The Argon2 setting is reloaded first, before any of the cluster checks, so it is re-applied
     * on every call, even on a standalone server.
     */
    public void updateClusterConfig() {
        // Re-apply the rounds setting.
        ServerSecurityManager.reloadArgon2Setting(getController());

        // skip when not in cluster mode
        if (!ConfigurationServerEntry.CONFIG_CLUSTER
            .getValueBoolean(getController())) {
            return;
        }

        // Check if: external DB URL set - when not do not update "global"
        // cluster.config (remain default)
        boolean externalDbURLConfigured = !ConfigurationServerEntry.HIBERNATE_URL
            .getDefaultValue().equals(
                ConfigurationServerEntry.HIBERNATE_URL
                    .getValue(getController()));
        // Unlike updateConfigFromCluster, only the Hibernate URL is compared with its default
        // here.
        if (!externalDbURLConfigured) {
            return;
        }
        // A disabled cluster service also means the shared file is left unchanged.
        if (!PowerFolderServerPlugin.getInstance(getController())
            .getClusterService().isClusterEnabled()) {
            return;
        }

        // Fails at once without a maintenance folder, because the cluster file lives inside it.
        Reject.ifNull(getMaintenanceFolder(),
            "Unable to update Cluster.config. Maintenance folder not found");

        // The same relative file that updateConfigFromCluster reads on the other nodes.
        Path cc = getMaintenanceFolder().getLocalBase()
            .resolve(CLUSTER_DIR + '/' + CLUSTER_CONFIG_FILE);

        // currentConfig holds the file as it is and newConfig is rebuilt from scratch, so entries
        // no longer produced are dropped from the shared file.
        Properties currentConfig = new Properties();
        Properties newConfig = new Properties();

        // A missing or unreadable file leaves currentConfig empty, so any non-empty new config
        // gets written.
        if (Files.exists(cc)) {
            try (
                    InputStream in = new BufferedInputStream(Files.newInputStream(cc))) {
                currentConfig.load(in);
            } catch (Exception e) {
                logWarning("Unable to read " + cc, e);
            }
        }

        // Every core entry is shared except per-node ones: identity, host, base dir, config URL,
        // bind address, ports, bandwidth limits, account folder setup and plugin lists.
        for (ConfigurationEntry configEntry : ConfigurationEntry.values()) {
            // Skip non-cluster settings
            if (configEntry == ConfigurationEntry.NICK
                || configEntry == ConfigurationEntry.NODE_ID) {
                // Node identity must stay per node; sharing it would make nodes report the same
                // nick or ID.
                continue;
            }
            if (configEntry == ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL) {
                // This should be calculated by server instance itself.
                continue;
            }
            if (configEntry == ConfigurationEntry.HOSTNAME) {
                // This should be server instance itself.
                continue;
            }
            if (configEntry == ConfigurationEntry.FOLDER_BASEDIR) {
                // This should be server instance itself.
                continue;
            }
            if (configEntry == ConfigurationEntry.CONFIG_URL) {
                // This should be server instance itself.
                continue;
            }
            if (configEntry == ConfigurationEntry.NET_BIND_ADDRESS) {
                continue;
            }
            if (configEntry == ConfigurationEntry.NET_PORT) {
                continue;
            }
            if (configEntry == ConfigurationEntry.NET_PORT_D2D) {
                continue;
            }
            if (configEntry == ConfigurationEntry.NET_PORT_RCON) {
                continue;
            }
            // Bandwidth limits for WAN and LAN stay local to each node.
            if (configEntry == ConfigurationEntry.UPLOAD_LIMIT_WAN) {
                continue;
            }
            if (configEntry == ConfigurationEntry.DOWNLOAD_LIMIT_WAN) {
                continue;
            }
            if (configEntry == ConfigurationEntry.UPLOAD_LIMIT_LAN) {
                continue;
            }
            if (configEntry == ConfigurationEntry.DOWNLOAD_LIMIT_LAN) {
                continue;
            }
            // These three entries are also kept out of the shared file.
            if (configEntry == ConfigurationEntry.AUTO_SETUP_ACCOUNT_FOLDERS) {
                continue;
            }
            // Plugin lists stay per node, so nodes can run different plugin sets.
            if (configEntry == ConfigurationEntry.PLUGINS) {
                continue;
            }
            if (configEntry == ConfigurationEntry.PLUGINS_DISABLED) {
                continue;
            }
            // Skip file-only settings
            if (ConfigurationLoader.isFileOnly(configEntry.getConfigKey())) {
                // File-only keys never enter the shared file; updateConfigFromCluster also removes
                // them when reading.
                continue;
            }

            // The overwrite marker is copied only when set locally; it is set to true
            // unconditionally right after the loop anyway.
            if (configEntry == ConfigurationEntry.CONFIG_OVERWRITE_VALUES
                && !ConfigurationEntry.CONFIG_OVERWRITE_VALUES
                .hasValue(getController())) {
                // Only copied when set locally; the config api marker is
                // always set below.
                continue;
            }
            // copy writes the controller's current value into the new shared properties.
            configEntry.copy(getController(), newConfig);
        }
        // The shared file always carries CONFIG_OVERWRITE_VALUES=true, regardless of the local
        // setting.
        ConfigurationEntry.CONFIG_OVERWRITE_VALUES.setValue(newConfig,
            Boolean.TRUE.toString());

        // Pro entries have no per-node exclusions; only file-only keys are skipped.
        for (ConfigurationProEntry configEntry : ConfigurationProEntry.values()) {
            // Skip file-only settings
            if (ConfigurationLoader.isFileOnly(configEntry.getConfigKey())) {
                continue;
            }
            configEntry.copy(getController(), newConfig);
        }

        // Server entries skip the web ports, database connection details, the virus scanner
        // settings, the LDAP switches and everything marked local-only.
        for (ConfigurationServerEntry configEntry : ConfigurationServerEntry
            .values()) {
            // Skip non-cluster settings
            if (configEntry == ConfigurationServerEntry.WEBINTERFACE_PORT) {
                // Web interface ports stay per node, like the network ports above.
                continue;
            }
            if (configEntry == ConfigurationServerEntry.SSL_WEBINTERFACE_PORT) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.HIBERNATE_SERVER_PORT) {
                continue;
            }
            // Database connection settings are skipped, so each node keeps its own database URL
            // and credentials.
            if (configEntry == ConfigurationServerEntry.DATABASE_URL) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.HIBERNATE_USERNAME) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.HIBERNATE_PASSWORD) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.HIBERNATE_DIALECT) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.HIBERNATE_SHOW_SQL) {
                continue;
            }
            // All AVIRA_SAVAPI entries stay per node.
            if (configEntry == ConfigurationServerEntry.AVIRA_SAVAPI_PRODUCT) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.AVIRA_SAVAPI_REMOVE_MALWARE) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.AVIRA_SAVAPI_UPDATE_PERDIOD_SECONDS) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.AVIRA_SAVAPI_PORT) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.AVIRA_SAVAPI_SDK_PATH) {
                continue;
            }
            // The LDAP switches stay per node; the LDAP server entries themselves are added below
            // by addLdapConfigsToProperties.
            if (configEntry == ConfigurationServerEntry.LDAP_ENABLED) {
                continue;
            }
            if (configEntry == ConfigurationServerEntry.LDAP_ALLOW_DB_USERS) {
                continue;
            }
            // isLocalOnly covers the remaining server entries that must not leave this node.
            if (configEntry.isLocalOnly()) {
                continue;
            }
            // Skip file-only settings
            if (ConfigurationLoader.isFileOnly(configEntry.getConfigKey())) {
                continue;
            }
            // Every server entry that passed all the checks above is written into the shared file.
            configEntry.copy(getController(), newConfig);
        }

        // With dynamic mounting, the folder base dir is shared after all, through
        // copyIfNotDefault, although the core loop skipped it.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            // Uses copyIfNotDefault rather than copy.
            ConfigurationEntry.FOLDER_BASEDIR.copyIfNotDefault(
                getController(), newConfig);
        }

        // Add dynamic ldap entries to cluster
        addLdapConfigsToProperties(newConfig);

        // Apply config api switch-off entries from the current cluster config
        ConfigurationLoader.mergeConfigApiSwitchOff(currentConfig, newConfig);

        // Writing only on change keeps the file version stable, so other nodes are not told to
        // reload identical settings.
        if (!newConfig.equals(currentConfig)) {
            // The FileInfo is looked up before the write so that the same file can be rescanned
            // after saving.
            FileInfo fInfo = FileInfoFactory.lookupInstance(
                getMaintenanceFolder(), cc);
            try {
                // Creates the cluster directory when the file is first written.
                Files.createDirectories(cc.getParent());
                PropertiesUtil
                    .saveConfig(
                        cc,
                        newConfig,
                        "Cluster configuration file. Contains shared settings for cluster.");
                logFine("Cluster config file updated: " + cc);
                // The rescan registers the new version in the folder, which is how the file
                // reaches other nodes and triggers their updateConfigFromCluster.
                getMaintenanceFolder().scanChangedFile(fInfo);
            } catch (IOException e) {
                logWarning(
                    "Unable to create/update cluster configuration file " + cc
                        + ". " + e);
            }
        }
    }

    /**
     * Called only when the local config file is newer than the cluster file; an unreadable cluster
     * file means nothing is merged.
     */
    private void mergeLocalConfigFile(Path cc) {
        Properties props = new Properties();
        try (InputStream in = new BufferedInputStream(Files.newInputStream(cc))) {
            props.load(in);
        } catch (IOException e) {
            logWarning(cc + ": Unable to read. " + e);
            return;
        }
        // Only the switch-off entries go into the running configuration; the file is saved only
        // when the merge reports that it changed something.
        if (ConfigurationLoader.mergeConfigApiSwitchOff(props, getController().getConfig())) {
            getController().saveConfig();
        }
    }

    /**
     * Each LDAP configuration writes its own keys, which updateConfigFromCluster finds on other
     * nodes through the "ldap" prefix.
     */
    private void addLdapConfigsToProperties(Properties config) {
        for (LDAPConfiguration ldapConfiguration : PowerFolderServerPlugin
            .getInstance(getController()).getLdapConfigurations()) {
            // Adds entries to the passed properties, on top of those already copied in
            // updateClusterConfig.
            ldapConfiguration.addConfigToProperties(config);
        }
    }

    /**
     * Runs when the maintenance folder is first resolved or created. Each step keeps files already
     * present, except translations, which are replaced when their content differs.
     */
    private void createDefaultContents(Path localBase) throws IOException {
        // resources dir
        Path resourcesDir = localBase.resolve(RESOURCES_DIR);
        // Creating the directories is not optional: an IOException here goes to the caller and the
        // later steps are skipped.
        Files.createDirectories(resourcesDir);

        // Also ensure default dirs are created
        Files.createDirectories(localBase
            .resolve(SKINS_DIR));
        // The translation directory must exist before copyTranslationFile writes files into it,
        // because that method does not create it.
        Files.createDirectories(localBase
            .resolve(TRANSLATIONS_DIR));
        Files.createDirectories(localBase
            .resolve(BRANDING_DIR));

        // Copy mail templates if not already existing
        if (ConfigurationServerEntry.MAIL_TEMPLATES_COPY
            .getValueBoolean(getController())) {
            // The shared include templates are copied before the per-message templates, and only
            // those not already present.
            copyMailTemplate(localBase, "include_macros.vm");
            copyMailTemplate(localBase, "include_header.vm");
            copyMailTemplate(localBase, "include_footer.vm");

            // Only templates whose shouldCopy returns true are copied.
            for (EmailTemplate template : EmailTemplate.values()) {
                // Copy if must be copied and not already existing
                if (template.shouldCopy()) {
                    // Existing files are kept, so edits to templates in the maintenance folder
                    // survive a restart.
                    copyEmailTemplate(localBase, template);
                }
            }
        }

        // The base file "#Translator.properties" is copied first; language files follow the
        // pattern "#Translator_de.properties" for the locale "de".
        if (ConfigurationServerEntry.TRANSLATION_FILES_COPY
            .getValueBoolean(getController())) {
            // Copies the base translation file.
            copyTranslationFile(localBase, "#Translator.properties");
            // Copy from internal database
            for (Locale bundledLanguage : Translator.getLanguages()) {
                // The loop skips "en" in any case; only the base file is copied for it.
                if (!bundledLanguage.toString().equalsIgnoreCase("en")) {
                    copyTranslationFile(localBase,
                        "#Translator_" + bundledLanguage.toString()
                            + ".properties");
                }
            }
        }

        // The sample product files go into "database/product" inside the maintenance folder, and
        // only when that flag is set.
        if (ConfigurationServerEntry.ECOMMERCE_CREATE_SAMPLE_PRODUCTS
            .getValueBoolean(getController())) {
            copyProductFile(localBase, "MjU5OTRDNTVDN0FDNDhEMThFRTg0NzY2NURCRDlBODI=.xml");
            copyProductFile(localBase, "NEEzNjUxREJFRTA3NDU3ODgyNjEwNjUzRDJCMkJGREQ=.xml");
            copyProductFile(localBase, "NUE2NTAzMkY1OTEyNEJDMEE4MUZBNTlERkQwNzZCMTA=.xml");
            copyProductFile(localBase, "REY4NDI3NzU3MTI1NDNBRjg1RjdDNTlFQUY3MUQzMTc=.xml");
        }

        // Sample client config for backing up all user data
        Path demoClientConfig = localBase
                .resolve(MaintenanceFolderManager.CLIENT_DEPLOYMENT_DIR + "/Backup all user data.config");

        // The sample is read from the classpath under the same relative path it has in the
        // maintenance folder.
        try (
                InputStream in = Thread.currentThread()
                        .getContextClassLoader()
                        .getResourceAsStream(
                                MaintenanceFolderManager.CLIENT_DEPLOYMENT_DIR
                                        + '/'
                                        + demoClientConfig.getFileName()
                                        .toString())) {
            // Do not overwrite potentially modified configuration.
            if (Files.notExists(demoClientConfig)) {
                // An existing file is never replaced, so edits made by an administrator stay.
                PathUtils.copyFromStreamToFile(in, demoClientConfig);
            }
        } catch (IOException e) {
            logWarning(e.toString(), e);
        }

        // Download of client is intended
        if (ConfigurationServerEntry.CLIENTS_AUTO_UPDATE
            .getValueBoolean(getController()))
        {
            // The installer downloads run on an IO thread, so folder setup does not wait for
            // network transfers.
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    // localBase is captured by the task, so the downloads go to the folder being
                    // set up even if another maintenance folder is set later.
                    downloadClientInstallers(localBase);
                }


            });
        }
    }

    /**
     * Renames an existing template to a backup name once; for example "mail.vm" with suffix "v2"
     * becomes "mail.vm.backup_before_v2".
     */
    private void backupEmailTemplate(Path localBase, EmailTemplate emailTemplate, String suffix)
        throws IOException
    {
        Path templateTargetDir = localBase.resolve(RESOURCES_DIR)
            .resolve(EmailTemplate.TARGET_DIR);
        Path mailTemplate = templateTargetDir.resolve(emailTemplate.getFileName());
        // When the template is missing, there is nothing to back up and nothing is moved.
        if (Files.exists(mailTemplate)) {
            Path oldTemplate = templateTargetDir
                .resolve(emailTemplate.getFileName() + ".backup_before_" + suffix);
            // An existing backup is never overwritten, so the first saved version is kept; in that
            // case the current template is also left in place.
            if (Files.notExists(oldTemplate)) {
                // After the move the template path is free, so a later copyMailTemplate call
                // writes the bundled version there.
                Files.move(mailTemplate, oldTemplate);
            }
        }
    }

    /**
     * Only maps the template to its file name; copying follows the rules of copyMailTemplate.
     */
    private void copyEmailTemplate(Path localBase, EmailTemplate emailTemplate) {
        copyMailTemplate(localBase, emailTemplate.getFileName());
    }

    /**
     * Never overwrites: an existing target file returns at once, even if the bundled version is
     * newer.
     */
    private void copyMailTemplate(Path localBase, String templateName) {
        Path templateTargetDir = localBase.resolve(RESOURCES_DIR)
            .resolve(EmailTemplate.TARGET_DIR);
        Path mailTemplate = templateTargetDir.resolve(templateName);
        // The existence check comes first, so no classpath lookup happens for files already
        // present.
        if (Files.exists(mailTemplate)) {
            // Keep existing file!
            return;
        }
        try {
            String source = EmailTemplate.RESOURCE_DIR + "/"
                + templateName;
            InputStream in = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(source);
            // A missing bundled resource becomes an IOException, which the catch below turns into
            // a warning.
            if (in == null) {
                throw new IOException("Source not found: " + source);
            }
            // The target directory is not created here; createDefaultContents creates the
            // resources directory before calling this.
            PathUtils.copyFromStreamToFile(in, mailTemplate);
        } catch (IOException e) {
            logWarning("Unable to copy email template '" + templateName
                + "' to " + mailTemplate, e);
        }
    }

    /**
     * Like the mail templates, existing product files are kept; unlike them, the target directory
     * is created here.
     */
    private void copyProductFile(Path localBase, String productFileName) {
        // Product files are placed under "database/product" inside the maintenance folder.
        Path targetDir = localBase.resolve("database/product");
        Path targetFile = targetDir.resolve(productFileName);
        // An existing file returns at once, before any directory or classpath work.
        if (Files.exists(targetFile)) {
            // Keep existing file!
            return;
        }
        try {
            Files.createDirectories(targetDir);
            String source = "product/" + productFileName;
            InputStream in = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(source);
            // A missing resource is reported through the same warning path as a failed copy.
            if (in == null) {
                throw new IOException("Source not found: " + source);
            }
            PathUtils.copyFromStreamToFile(in, targetFile);
        } catch (IOException e) {
            logWarning("Unable to copy email product file '" + productFileName
                + "' to " + targetFile, e);
        }
    }

    /**
     * Unlike the other copy helpers, this one replaces an existing target whose content differs
     * from the bundled file, so updated translations reach the folder.
     */
    private void copyTranslationFile(Path localBase,
                                     String translationFileName) {
        Path targetDir = localBase.resolve(TRANSLATIONS_DIR);
        Path targetFile = targetDir.resolve(translationFileName);

        // On the classpath the files sit under "web-resources/translations", while in the folder
        // they go to TRANSLATIONS_DIR below "resources".
        final String translationsDirectory = WEB_RESOURCES_DIR + "/translations";
        try {
            String source = translationsDirectory + '/' + translationFileName;
            InputStream in = Thread.currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream(source);
            // A missing bundled language is normal here and is logged only at fine level.
            if (in == null) {
                logFine("Translation file not found: " + translationFileName);
                return;
            }

            // Check if source and target have same content
            if (Files.exists(targetFile)) {
                // Both files are read fully into memory for a byte-by-byte comparison.
                byte[] targetContent = Files.readAllBytes(targetFile);
                byte[] source1;
                try (InputStream first = in) {
                    source1 = first.readAllBytes();
                }
                // Equal content means no write, so the file's time and version stay unchanged and
                // nothing needs to sync.
                if (Arrays.equals(targetContent, source1)) {
                    logFine("The content of the translation file '" + translationFileName
                            + "' is identical to the target file. No copy needed.");
                    return;
                }

                in = Thread.currentThread()
                        .getContextClassLoader()
                        .getResourceAsStream(source);
            }

            // Here the stream is either the first one, untouched when no target existed, or the
            // fresh one opened after the comparison, because readAllBytes had consumed the first.
            PathUtils.copyFromStreamToFile(in, targetFile);
        } catch (IOException e) {
            logWarning("Unable to copy translator file '"
                + translationFileName + "' to " + targetFile, e);
        }
    }

    /**
     * Downloads the client installers if needed.
     */
    private void downloadClientInstallers(Path localBase) {

        // Each call below pairs a configured client path with a fallback download address;
        // overwrite is always false, so files already present are never downloaded again.
        String winDownURb = "https://download.vendor.example/pro/win/Client_Generic_Latest_Installer.exe";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_DOWNLOAD_CLIENT_URL
                        .getValue(getController()),
                winDownURb, false);

        String winDownX64URl = "https://download.vendor.example/pro/win/Client_Generic_Latest_Installer_x64.msi";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_DOWNLOAD_X64_MSI_CLIENT_URL
                        .getValue(getController()),
                winDownX64URl, false);

        String macDownURb = "https://download.vendor.example/pro/mac/Client_Generic_Latest_Mac.dmg";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_MAC_CLIENT_URL
                        .getValue(getController()),
                macDownURb, false);

        String linuxURl = "https://download.vendor.example/pro/linux/Client_Generic_Latest_Linux.tar.gz";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_LINUX_CLIENT_URL
                        .getValue(getController()),
                linuxURl, false);

        String linuxURl32Deb = "https://download.vendor.example/pro/linux/Client_Generic_Latest_i386.deb";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_32_URL
                        .getValue(getController()),
                linuxURl32Deb, false);

        String linuxURl64Deb = "https://download.vendor.example/pro/linux/Client_Generic_Latest_amd64.deb";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_LINUX_CLIENT_DEB_64_URL
                        .getValue(getController()),
                linuxURl64Deb, false);

        String linuxURl32Rpm = "https://download.vendor.example/pro/linux/Client_Generic_Latest.i386.rpm";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_32_URL
                        .getValue(getController()),
                linuxURl32Rpm, false);

        String linuxURl64Rpm = "https://download.vendor.example/pro/linux/Client_Generic_Latest.x86_64.rpm";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_LINUX_CLIENT_RPM_64_URL
                        .getValue(getController()),
                linuxURl64Rpm, false);

        String webstartUrl = "https://download.vendor.example/pro/webstart_generic/Client.jnlp";
        downloadClientIfNeeded(localBase,
                ConfigurationServerEntry.WEB_START_CLIENT_URL
                        .getValue(getController()),
                webstartUrl, false);

        // Download version file of client

        String updateURL = "https://checkversion.vendor.example/ClientGeneric_LatestVersion.txt";
        // The version file goes to LATEST_VERSION_FILE, the same place the default update URL in
        // applyServerSettings points to.
        downloadClientIfNeeded(localBase,
                LATEST_VERSION_FILE,
                updateURL, false);
    }

    /**
     * file is relative to the maintenance folder; the download happens only when that file is
     * missing or overwrite is true.
     */
    private void downloadClientIfNeeded(Path localBase, String file,
            String downloadURL, boolean overwrite)
    {
        // A blank configured path means this client is not offered locally.
        if (StringUtils.isBlank(file)) {
            return;
        }
        // A configured value starting with "http" is an absolute address, matching the rule in
        // applyServerSettings, so there is no local copy to fetch.
        if (file.startsWith("http")) {
            return;
        }

        // Replace with client resource naming
        file = file.replace("webstart.jnlp", "PowerFolder.jar");
        // The "webstart.jnlp" name in the local path and ".jnlp" in the address are both changed
        // to their jar names, so the jar is fetched instead of the JNLP file.
        downloadURL = downloadURL.replace(".jnlp", ".jar");

        // The path is resolved against the maintenance folder, so a value like
        // "client_deployment/x.exe" lands in the client deployment directory.
        Path desiredLocalClient = localBase.resolve(file);
        // Existing files are kept unless overwrite is set; every caller here passes false.
        if (Files.notExists(desiredLocalClient) || overwrite)
        {
            downloadClient(downloadURL, desiredLocalClient);
        } else {
            logFine("Not downloading client from " + file + " to "
                + desiredLocalClient);
        }
    }

    /**
     * Only logs its failures and never throws, so one failed download does not stop the others in
     * downloadClientInstallers.
     */
    private void downloadClient(String downloadURL, Path desiredLocalClient) {
        logInfo("Downloading new client app to " + desiredLocalClient + " from "
            + downloadURL);

        // The stream is closed by try-with-resources, even when the copy fails.
        try (
                InputStream in = NetworkUtil.openHttpsDownload(downloadURL).getInputStream()) {

            // Create temp file
            Path tmpFile = Files.createTempFile(desiredLocalClient.getFileName().toString(), ".temp");
            try {
                PathUtils.copyFromStreamToFile(in, tmpFile);
                // The target name appears only after the download is complete; if a file with that
                // name already exists, Files.move throws FileAlreadyExistsException, which is ignored
                // below.
                Files.move(tmpFile, desiredLocalClient);

                logInfo("Downloaded new client app to " + desiredLocalClient + " from "
                        + downloadURL);
            } finally {
                Files.deleteIfExists(tmpFile);
            }
        } catch (FileAlreadyExistsException e) {
            // Ignored.
        } catch (IOException e) {
            logWarning(downloadURL + ": Client not downloaded to "
                    + desiredLocalClient + ". " + e);
        } catch (Exception e) {
            logWarning(downloadURL + ": Client not downloaded to "
                    + desiredLocalClient + ". " + e);
        }
    }

    /**
     * Cleans up the support package downloads that exceed a certain age limit.
     */
    private class SupportPackageCleanupTask implements Runnable {
        /**
         * Runs once a day from the constructor's schedule and on demand from
         * cleanupSupportPackages; every stop condition returns after a log message.
         */
        @Override
        public void run() {
            // The lifetime is read on each run, so configuration changes take effect on the next
            // run.
            long periodInDays = ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.getValueInt(getController());
            // Computed in long arithmetic, because periodInDays is a long: 7 days gives 7 ×
            // 86,400,000 = 604,800,000 ms.
            long periodInMs = periodInDays * 24 * 60 * 60 * 1000;
            // Zero or a negative lifetime turns the cleanup off.
            if (periodInDays <= 0) {
                logFine("Not cleaning up support packages. Feature is disabled.");
                return;
            }
            // Without a maintenance folder there is no support directory to clean, so only a
            // warning is logged.
            if (getMaintenanceFolder() == null) {
                logWarning("Cannot run Support Package cleanup process. The Folder is null.");
                return;
            }
            // Only direct entries of the support directory are examined; recursiveDelete removes
            // the contents of any that are directories.
            final Path supportDir = getMaintenanceFolder().getLocalBase().resolve(SUPPORT_DIR);
            if (Files.notExists(supportDir)) {
                logFine(supportDir.toString() + " does not exist. Nothing to clean up.");
                return;
            }

            // File age filter
            DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path path) {
                    // An entry whose attributes cannot be read is kept rather than deleted.
                    BasicFileAttributeView attributes = Files.getFileAttributeView(path, BasicFileAttributeView.class);
                    BasicFileAttributes basicFileAttributes = null;
                    try {
                        basicFileAttributes = attributes.readAttributes();
                    } catch (IOException e) {
                        logFine("Could not read basic file attributes of file " + path.toString() + ". " + e);
                        return false;
                    }
                    // Creation time is compared, not modification time; with a 7-day lifetime, an
                    // entry created 8 days ago is older than now minus 604,800,000 ms and is
                    // deleted.
                    return basicFileAttributes.creationTime().toMillis() < System.currentTimeMillis() - periodInMs;
                }
            };

            // The filter is applied while the directory is listed, so only expired entries reach
            // the loop.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(supportDir, filter)) {
                for (Path path : directoryStream) {
                    // Any file link to the package is deleted first, so no link is left pointing
                    // at a removed file.
                    FileInfo fileInfo = FileInfoFactory.lookupInstance(getMaintenanceFolder(), path);
                    FileLink fileLink = DAOProvider.getInstance(getController()).getFileLinkDAO().findByFileInfo(fileInfo);
                    // Entries without a link are simply deleted from disk.
                    if (fileLink != null) {
                        DAOProvider.getInstance(getController()).getFileLinkDAO().delete(fileLink);
                    }
                    // Deletes the file or the whole directory tree of the package.
                    PathUtils.recursiveDelete(path);
                }
            } catch (IOException e) {
                // An IOException stops the loop; entries already processed stay deleted, and the
                // rest are tried again on the next run.
                logInfo("Could not clean up support packages. " + e);
            }
        }
    }

}
