/*
 * Runs an SMB file server over TCP/IP that exposes one disk share backed by SmbDiskDriver and
 * checks clients through PowerFolderAuthenticator. Calls must come in order: initSmbComponents
 * creates the lookup, the driver and the authenticator. Then start picks a port and hands it to
 * configureAndStart, which builds the ServerConfiguration sections and launches SMBServer, and
 * stop shuts it down again. Each entry point first checks the SMB enabled setting, so with SMB
 * disabled nothing is created or started. The started flag stops a second start and lets stop
 * return early when nothing runs.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.net.NetworkUtil;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.net.InetAddress;
import java.util.EnumSet;

import org.filesys.server.config.CoreServerConfigSection;
import org.filesys.server.config.GlobalConfigSection;
import org.filesys.server.config.SecurityConfigSection;
import org.filesys.server.config.ServerConfiguration;
import org.filesys.server.filesys.DefaultShareMapper;
import org.filesys.server.filesys.DiskSharedDevice;
import org.filesys.server.filesys.FilesystemsConfigSection;
import org.filesys.smb.DialectSelector;
import org.filesys.smb.server.SMBConfigSection;
import org.filesys.smb.server.SMBServer;
import org.filesys.smb.server.SMBSrvSession;
import org.springframework.extensions.config.element.GenericConfigElement;

/**
 *  The SMB server.
 *  The SMB server provides access to PowerFolder shares to authenticated clients using the SMB protocol.
 *
 */
public class SmbServerManager extends PFComponent {

    /**
     * Null until configureAndStart succeeds, and set back to null by stop; getSessionCount reports
     * 0 while it is null.
     */
    private SMBServer smbServer;
    /**
     * Built anew on each configureAndStart call; nothing from an earlier start is reused.
     */
    private ServerConfiguration serverConfig;
    /**
     * These three are created by initSmbComponents and stay null while SMB is disabled.
     * configureAndStart reads the driver and the authenticator, so a start without a prior
     * initSmbComponents call fails inside configureAndStart and is only logged.
     */
    private AccountFolderLookup sessionHandler;
    private SmbDiskDriver fileSystemDriver;
    private PowerFolderAuthenticator authenticator;

    /**
     * Volatile, so isStarted called from another thread sees the value that start or stop wrote.
     */
    private volatile boolean started = false;

    private static final int FALLBACK_PORT = 8445;

    public SmbServerManager(Controller controller) {
        super(controller);
    }

    /**
     * Initialize SMB components without starting the listener.
     */
    public void initSmbComponents() {
        if (!isEnabled()) {
            logInfo("SMB server is disabled. Enable via Preferences > Network > SMB " +
                    "or set smb.enabled=true in configuration");
            return;
        }

        logFine("Initializing SMB server...");

        sessionHandler = new AccountFolderLookup(getController());

        fileSystemDriver = new SmbDiskDriver(getController());

        authenticator = new PowerFolderAuthenticator(getController());
    }

    /**
     * Start the SMB listener.
     */
    public void start() {
        if (!isEnabled()) {
            return;
        }

        if (started) {
            logWarning("SMB server already started");
            return;
        }

        int port = ConfigurationServerEntry.SMB_PORT.getValueInt(getController());

        // The fallback only applies when the configured port equals the entry's default; a port
        // the admin chose is never replaced.
        boolean isDefaultPort = (port == Integer.parseInt(
                ConfigurationServerEntry.SMB_PORT.getDefaultValue()));

        if (!NetworkUtil.isPortAvailable(port)) {
            // Example: with the default port busy, start switches to FALLBACK_PORT; with a custom
            // port busy it logs and returns without starting. The fallback port itself is not
            // probed here, so if it is busy too, the bind error surfaces in the catch below.
            if (isDefaultPort && port != FALLBACK_PORT) {
                // Default port is occupied — try fallback
                logWarning("SMB port " + port + " unavailable, falling back to " + FALLBACK_PORT);
                port = FALLBACK_PORT;
            } else {
                logSevere("SMB port " + port + " is already in use. Cannot start SMB server.");
                return;
            }
        }

        try {
            configureAndStart(port);
            // Set only after configureAndStart returns, so a failed start leaves started false and
            // a later start may try again.
            started = true;

            if (port == FALLBACK_PORT && OSUtil.isWindowsSystem()) {
                logInfo("To access SMB on fallback port, set up port forwarding (run as Administrator): " +
                        "netsh interface portproxy add v4tov4 listenport=445 listenaddress=127.0.0.1 " +
                        "connectport=8445 connectaddress=127.0.0.1");
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the caller only learns that the server is not
            // running through isStarted.
            logSevere("Failed to start SMB server on port " + port + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stop the SMB listener.
     */
    public void stop() {
        if (!started) {
            return;
        }

        logInfo("Stopping SMB server...");

        try {
            if (smbServer != null) {
                smbServer.shutdownServer(false);
                // If shutdownServer throws, the catch leaves smbServer set and started true.
                smbServer = null;
            }
            started = false;
            logInfo("SMB server stopped");
        } catch (Exception e) {
            logSevere("Error stopping SMB server: " + e.getMessage(), e);
        }
    }

    public int getSessionCount() {
        if (smbServer != null) {
            return smbServer.getCurrentSessionCount();
        }
        return 0;
    }

    public boolean isEnabled() {
        return ConfigurationServerEntry.SMB_ENABLED.getValueBoolean(getController());
    }

    public boolean isStarted() {
        return started;
    }

    public AccountFolderLookup getSessionHandler() {
        return sessionHandler;
    }

    public SmbDiskDriver getFileSystemDriver() {
        return fileSystemDriver;
    }

    /**
     * Reads the bind address, server name and domain, adds the SMB, global, core, filesystems and
     * security sections to a new ServerConfiguration, then creates and starts SMBServer. Any
     * exception goes up to start.
     */
    private void configureAndStart(int port) throws Exception {
        String bindAddress = ConfigurationEntry.NET_BIND_ADDRESS
                .getValue(getController());

        // The web title becomes the server name after toNetbiosName cleans and shortens it.
        String serverName = toNetbiosName(ConfigurationServerEntry.WEB_TITLE.getValue(getController()));

        String domain = ConfigurationServerEntry.SMB_DOMAIN.getValue(getController());

        // --- Build ServerConfiguration ---
        serverConfig = new ServerConfiguration("PowerFolder-SMB");

        // SMB section
        SMBConfigSection smbConfig = new SMBConfigSection(serverConfig);
        smbConfig.setServerName(serverName);
        smbConfig.setDomainName(domain);

        // Enable SMB dialect
        DialectSelector dialects = new DialectSelector();
        dialects.AddDialect(7);
        smbConfig.setEnabledDialects(dialects);

        smbConfig.setSessionDebugFlags(EnumSet.noneOf(
                SMBSrvSession.Dbg.class));

        // TCP/IP only, no NetBIOS
        smbConfig.setNetBIOSSMB(false);
        smbConfig.setTcpipSMB(true);
        smbConfig.setTcpipSMBPort(port);

        if (bindAddress != null && !bindAddress.isEmpty()
                && !"0.0.0.0".equals(bindAddress)) {
            smbConfig.setSMBBindAddress(InetAddress.getByName(bindAddress));
        }

        // Authenticator
        smbConfig.setAuthenticator(authenticator);
        // The authenticator is initialized with serverConfig before the SMB section is added to it
        // in the next step.
        authenticator.initialize(serverConfig, new GenericConfigElement("authenticator"));

        serverConfig.addConfigSection(smbConfig);

        // Global config section
        GlobalConfigSection globalConfig = new GlobalConfigSection(serverConfig);
        serverConfig.addConfigSection(globalConfig);

        // Core section with thread pool
        CoreServerConfigSection coreConfig = new CoreServerConfigSection(serverConfig);
        coreConfig.setMemoryPool(new int[] { 256, 4096, 16384, 66000 },
                                 new int[] {   20,   20,     5,     5 },
                                 new int[] {  100,   50,    50,    50 });
        coreConfig.setThreadPool(25, 50);
        serverConfig.addConfigSection(coreConfig);

        // Filesystem section — register single share
        FilesystemsConfigSection fsysConfig = new FilesystemsConfigSection(serverConfig);
        // All content is served under the single share name PowerFolder, and the same name goes to
        // NtfsDeviceContext.
        DiskSharedDevice share = new DiskSharedDevice("PowerFolder",
                fileSystemDriver, new NtfsDeviceContext("PowerFolder"));
        share.setComment("PowerFolder Shares");
        fsysConfig.addShare(share);
        serverConfig.addConfigSection(fsysConfig);

        // Security section with share mapper
        SecurityConfigSection secConfig = new SecurityConfigSection(serverConfig);
        DefaultShareMapper shareMapper = new DefaultShareMapper();
        // The share mapper is initialized after the filesystems section is added, so the
        // configuration it gets already holds the PowerFolder share.
        shareMapper.initializeMapper(serverConfig, new GenericConfigElement("shareMapper"));
        secConfig.setShareMapper(shareMapper);
        serverConfig.addConfigSection(secConfig);

        // Install the packet parser factory before the server is created
        ParserFactoryWrapper.installParserFactory();

        // Create and start the server
        smbServer = new SMBServer(serverConfig);
        smbServer.startServer();

        String modeDesc = "SMB server started on port " + port;
        if (bindAddress != null && !bindAddress.isEmpty()) {
            modeDesc += " (bind: " + bindAddress + ")";
        }
        logInfo(modeDesc + " server: " + serverName);
    }

    /**
     * NetBIOS name is limited to 15 chars, uppercase alphanumeric + hyphen.
     */
    static String toNetbiosName(String title) {
        // Null or empty titles fall back to POWERFOLDER, and so do titles with no letter, digit or
        // hyphen left after cleaning.
        if (title == null || title.isEmpty()) {
            return "POWERFOLDER";
        }
        // Example: "My Cloud-Server #1 Main" loses its spaces and the hash and becomes
        // MYCLOUD-SERVER1MAIN, 19 characters, which the cut below shortens to MYCLOUD-SERVER1.
        String clean = title.replaceAll("[^A-Za-z0-9\\-]", "").toUpperCase();
        if (clean.isEmpty()) {
            return "POWERFOLDER";
        }
        return clean.length() > 15 ? clean.substring(0, 15) : clean;
    }
}
