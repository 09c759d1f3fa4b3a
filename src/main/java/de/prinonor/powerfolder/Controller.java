/*
 * The program's centre and start. main loads the config file named on the command line (or the
 * default), lets the server distribution set its defaults, builds and starts the plugins named in
 * the PLUGINS setting and stops them again on shutdown. The parts reach the config, the
 * preferences, the misc files location, the schedulers and the plugin manager through it.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.distribution.AbstractDistribution;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.distribution.Server;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.util.logging.Loggable;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class Controller extends Loggable {

    /** Config name used when the command line names none. */
    public static final String DEFAULT_CONFIG_NAME = "server";
    private static final String CONFIG_FILE_EXTENSION = ".config";

    private static Path miscFilesLocation = Paths.get("").toAbsolutePath();

    private final Properties config = new Properties();
    private final long startTime = System.currentTimeMillis();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private String configName;
    private Path configFile;
    private AbstractDistribution distribution;
    private ScheduledExecutorService threadPool;
    private IOProvider ioProvider;
    private NodeManager nodeManager;
    private ServerClient osClient;
    private FolderRepository folderRepository;
    private SecurityManager securityManager;
    private PluginManager pluginManager;
    private volatile boolean started;
    private volatile boolean shuttingDown;

    public static void main(String[] args) {
        Controller controller = new Controller();
        Runtime.getRuntime().addShutdownHook(new Thread(controller::shutdown, "Shutdown"));
        controller.startConfig(args.length > 0 ? args[0] : DEFAULT_CONFIG_NAME);
        // The program's threads are daemons: main waits here until shutdown.
        try {
            controller.stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the program with the config of the given name ("server" or "server.config"; a path
     * puts the config and the misc files in its directory).
     */
    public void startConfig(String configArg) {
        String fileName = configArg.endsWith(CONFIG_FILE_EXTENSION)
            ? configArg : configArg + CONFIG_FILE_EXTENSION;
        configFile = Paths.get(fileName).toAbsolutePath();
        String name = configFile.getFileName().toString();
        configName = name.substring(0, name.length() - CONFIG_FILE_EXTENSION.length());
        miscFilesLocation = configFile.getParent();
        loadConfigFile();
        LicenseService.configure(this);

        threadPool = Executors.newScheduledThreadPool(4, r -> {
            Thread thread = new Thread(r, "Scheduler");
            thread.setDaemon(true);
            return thread;
        });
        ioProvider = new IOProvider(this);

        distribution = new Server();
        distribution.init(this);
        LoggingManager.setFileLogging(configName, Level.parse(
            ConfigurationEntry.LOG_LEVEL_FILE.getValue(this)));
        logInfo("Starting " + distribution.getName() + " with " + configFile);

        nodeManager = new NodeManager(this);
        nodeManager.start();
        osClient = new ServerClient(this);
        osClient.start();
        folderRepository = new FolderRepository(this);
        folderRepository.start();

        pluginManager = new PluginManager(this);
        pluginManager.start();
        started = true;
        logInfo("Started");
    }

    private void loadConfigFile() {
        if (!Files.exists(configFile)) {
            logInfo("New config " + configFile);
            return;
        }
        try (InputStream in = Files.newInputStream(configFile)) {
            config.load(in);
        } catch (IOException e) {
            logSevere("Unable to read config " + configFile + ": " + e, e);
        }
    }

    public synchronized void saveConfig() {
        if (configFile == null) {
            return;
        }
        try {
            Path temp = configFile.resolveSibling(configFile.getFileName() + ".writing");
            try (OutputStream out = Files.newOutputStream(temp)) {
                config.store(out, "Config of " + configName);
            }
            Files.move(temp, configFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logSevere("Unable to save config " + configFile + ": " + e, e);
        }
    }

    /** Stops the plugins and the thread pools; the shutdown hook calls it on Ctrl-C. */
    public synchronized void shutdown() {
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        logInfo("Shutting down");
        if (pluginManager != null) {
            pluginManager.shutdown();
        }
        if (folderRepository != null) {
            folderRepository.shutdown();
        }
        if (nodeManager != null) {
            nodeManager.shutdown();
        }
        if (started) {
            saveConfig();
        }
        started = false;
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
        if (ioProvider != null) {
            ioProvider.shutdown();
        }
        logInfo("Stopped");
        stopped.countDown();
    }

    /** Shuts down and ends the process with the given exit code. */
    public void exit(int status) {
        exit(status, null);
    }

    public void exit(int status, Throwable reason) {
        if (reason != null) {
            logSevere("Exit " + status + ": " + reason, reason);
        }
        shutdown();
        System.exit(status);
    }

    public Properties getConfig() {
        return config;
    }

    public String getConfigName() {
        return configName;
    }

    public Path getConfigFile() {
        return configFile;
    }

    public Preferences getPreferences() {
        return Preferences.userNodeForPackage(Controller.class).node(configName);
    }

    /** @return the directory for the program's own files: the directory of the config file. */
    public static Path getMiscFilesLocation() {
        return miscFilesLocation;
    }

    public AbstractDistribution getDistribution() {
        return distribution;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    /** @return the connection to this node's own server (cloud or home server) */
    public ServerClient getOSClient() {
        return osClient;
    }

    /** @return this node. */
    public Member getMySelf() {
        return nodeManager != null ? nodeManager.getMySelf() : null;
    }

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    /** @return the security manager the server plugin installed, or null before. */
    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    public void setSecurityManager(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public IOProvider getIOProvider() {
        return ioProvider;
    }

    public ScheduledExecutorService getThreadPool() {
        return threadPool;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return threadPool.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long initialDelayMillis,
        long periodMillis) {
        return threadPool.scheduleWithFixedDelay(task, initialDelayMillis, periodMillis,
            TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAndRepeat(Runnable task, long periodMillis) {
        return scheduleAndRepeat(task, periodMillis, periodMillis);
    }

    public void removeScheduled(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /** @return milliseconds since the controller was built. */
    public long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isUIEnabled() {
        return false;
    }
}
