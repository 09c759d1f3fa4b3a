/*
 * The program's centre and start. main loads the config file named on the command line (or the
 * default), lets the distribution it is started for (the server unless the config or the
 * classpath preconfig names another) set its defaults, builds and starts the plugins named in
 * the PLUGINS setting and stops them again on shutdown. The parts reach the config, the
 * preferences, the misc files location, the schedulers and the plugin manager through it.
 * Invitations that arrive from other nodes go to the registered InvitationHandlers. A restart
 * shuts down and runs the command line of this process again.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.distribution.AbstractDistribution;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.distribution.Server;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.task.TaskManager;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.ui.UIController;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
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
    private UIController uiController;
    private TaskManager taskManager;
    private TransferManager transferManager;
    private final List<InvitationHandler> invitationHandlers = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile boolean shuttingDown;
    private volatile boolean restartRequested;
    /** The exit code of the process once main's wait ends. */
    private volatile int exitStatus;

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
        System.exit(controller.exitStatus);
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

        distribution = newDistribution();
        distribution.init(this);
        LoggingManager.setFileLogging(configName, Level.parse(
            ConfigurationEntry.LOG_LEVEL_FILE.getValue(this)));
        logInfo("Starting " + distribution.getName() + " with " + configFile);

        nodeManager = new NodeManager(this);
        nodeManager.addMessageListenerToAllNodes(Invitation.class, new InvitationListener());
        nodeManager.start();
        taskManager = new TaskManager(this);
        transferManager = new TransferManager(this);
        transferManager.start();
        osClient = new ServerClient(this);
        osClient.start();
        folderRepository = new FolderRepository(this);
        folderRepository.start();

        pluginManager = new PluginManager(this);
        pluginManager.start();
        started = true;
        logInfo("Started");
    }

    /**
     * @return the distribution the program is started for: the class DIST_CLASSNAME names in the
     *         config or, when the config names none, in the preconfig on the classpath (the
     *         desktop client ships its own); the server when neither names one.
     */
    private AbstractDistribution newDistribution() {
        String className = ConfigurationEntry.DIST_CLASSNAME.getValue(this);
        if (StringUtils.isBlank(className)) {
            className = ConfigurationEntry.DIST_CLASSNAME.getValue(
                AbstractDistribution.readPreConfig());
        }
        if (StringUtils.isBlank(className)) {
            return new Server();
        }
        try {
            return Class.forName(className).asSubclass(AbstractDistribution.class)
                .getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Unknown distribution " + className, e);
        }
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
            throw new IllegalStateException("Unable to read config " + configFile, e);
        }
    }

    public synchronized void saveConfig() {
        // Once stopped, the config is saved: a task still running then writes no more (its
        // directory may be gone, or a restarted process reading it).
        if (configFile == null || stopped.getCount() == 0) {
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
        if (transferManager != null) {
            transferManager.shutdown();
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
        if (restartRequested) {
            startAgain();
        }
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
        exitStatus = status;
        shutdown();
        System.exit(status);
    }

    /**
     * Shuts down, starts the program again with the command line of this process and ends this
     * process. When the command line is unknown or does not start, the process ends with exit
     * code 1 and nothing is started.
     */
    public void shutdownAndRequestRestart() {
        logInfo("Restart requested");
        restartRequested = true;
        shutdown();
        System.exit(exitStatus);
    }

    /** Runs the command line of this process again, in its working directory, with its output. */
    private void startAgain() {
        List<String> commandLine = getCommandLine();
        if (commandLine == null) {
            exitStatus = 1;
            logSevere("Unable to restart: the command line of this process is unknown");
            return;
        }
        try {
            new ProcessBuilder(commandLine).inheritIO().start();
            logInfo("Restarting: " + String.join(" ", commandLine));
        } catch (IOException | RuntimeException e) {
            exitStatus = 1;
            logSevere("Unable to restart with " + commandLine + ": " + e, e);
        }
    }

    /**
     * @return command and arguments of this process, null if unknown. The JVM leaves out the
     *         arguments of a long command line; they are then read from /proc where it exists.
     */
    private static List<String> getCommandLine() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        Optional<String> command = info.command();
        if (command.isEmpty()) {
            return null;
        }
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command.get());
        if (info.arguments().isPresent()) {
            commandLine.addAll(List.of(info.arguments().get()));
            return commandLine;
        }
        Path procCommandLine = Paths.get("/proc/self/cmdline");
        if (!Files.isReadable(procCommandLine)) {
            return null;
        }
        try {
            String[] parts = new String(Files.readAllBytes(procCommandLine),
                StandardCharsets.UTF_8).split("\0");
            commandLine.addAll(List.of(parts).subList(1, parts.length));
            return commandLine;
        } catch (IOException e) {
            return null;
        }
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

    /** @return the delivery of messages to nodes that may be offline. */
    public TaskManager getTaskManager() {
        return taskManager;
    }

    /** @return the bookkeeping of file transfers and traffic. */
    public TransferManager getTransferManager() {
        return transferManager;
    }

    /** Adds a handler that gets every folder invitation arriving from another node. */
    public void addInvitationHandler(InvitationHandler handler) {
        if (handler != null) {
            invitationHandlers.add(handler);
        }
    }

    public void removeInvitationHandler(InvitationHandler handler) {
        invitationHandlers.remove(handler);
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

    /** @return true when the program has a display to show its dialogs on (a desktop). */
    public boolean isUIEnabled() {
        return !GraphicsEnvironment.isHeadless();
    }

    /** @return the desktop user interface (dialogs and notices), built on the first call. */
    public synchronized UIController getUIController() {
        if (uiController == null) {
            uiController = new UIController(this);
        }
        return uiController;
    }

    /**
     * @return a text report of the running program for support: program, runtime, this node and
     *         the connected nodes, folders, transfers, plugins, the config (secret values hidden)
     *         and the stacks of the running threads.
     */
    public String getDebugReport() {
        StringBuilder b = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        b.append(distribution != null ? distribution.getName() : "Program").append(" debug report, ")
            .append(Format.formatDateWithTimeCanonical(new Date())).append('\n');
        b.append("Config: ").append(configFile).append('\n');
        b.append("Started: ").append(Format.formatDateWithTimeCanonical(new Date(startTime)))
            .append(", uptime ").append(getUptime() / 1000).append(" s, ")
            .append(started ? "running" : shuttingDown ? "shutting down" : "starting").append('\n');
        b.append("Java: ").append(System.getProperty("java.version")).append(' ')
            .append(System.getProperty("java.vendor")).append(", OS: ")
            .append(System.getProperty("os.name")).append(' ')
            .append(System.getProperty("os.version")).append(' ')
            .append(System.getProperty("os.arch")).append(", ")
            .append(rt.availableProcessors()).append(" processors\n");
        b.append("Memory: ").append(Format.formatBytes(rt.totalMemory() - rt.freeMemory()))
            .append(" used, ").append(Format.formatBytes(rt.maxMemory())).append(" max\n");
        if (nodeManager != null) {
            b.append("\nNode: ").append(nodeManager.getMySelf()).append(", ")
                .append(nodeManager.isStarted() ? "listening" : "not listening").append('\n');
            b.append("Connected nodes: ").append(nodeManager.getConnectedNodes().size())
                .append(" of ").append(nodeManager.getNodesAsCollection().size()).append('\n');
            for (Member node : nodeManager.getConnectedNodes()) {
                b.append("  ").append(node).append(" at ").append(node.getIP())
                    .append(node.isServer() ? ", server" : "").append('\n');
            }
        }
        if (folderRepository != null) {
            List<Folder> folders = folderRepository.getFolders(true);
            b.append("\nFolders: ").append(folders.size()).append('\n');
            for (Folder folder : folders) {
                b.append("  ").append(folder.getInfo().getName()).append(" (")
                    .append(folder.getInfo().getId()).append(") at ")
                    .append(folder.getLocalBase()).append(", ")
                    .append(folder.getConnectedMembersCount()).append(" members connected\n");
            }
        }
        if (transferManager != null) {
            b.append("\n").append(transferManager).append('\n');
        }
        if (pluginManager != null) {
            b.append("\nPlugins:\n");
            for (Plugin plugin : pluginManager.getPlugins()) {
                b.append("  ").append(plugin.getName()).append(" (")
                    .append(plugin.getClass().getName()).append(")")
                    .append(pluginManager.isEnabled(plugin) ? "" : ", stopped").append('\n');
            }
        }
        b.append("\nConfig:\n");
        for (String key : new TreeSet<>(config.stringPropertyNames())) {
            b.append("  ").append(key).append('=')
                .append(Debug.isSecretKey(key) ? "(hidden)" : config.getProperty(key))
                .append('\n');
        }
        b.append("\nRunning threads:\n").append(Debug.dumpCurrentStacktraces(true));
        return b.toString();
    }

    /**
     * Hands each invitation from another node to the invitation handlers, on an I/O thread. The
     * node it came from counts as the inviting device when the invitation names none.
     */
    private class InvitationListener implements MessageListener {
        @Override
        public void handleMessage(Member source, Message message) {
            Invitation invitation = (Invitation) message;
            if (invitation.getSenderDevice() == null && source != null) {
                invitation.setSenderDevice(source.getInfo());
            }
            if (invitationHandlers.isEmpty()) {
                logFine("No handler for " + invitation + " from " + source);
                return;
            }
            ioProvider.startIO(() -> {
                for (InvitationHandler handler : invitationHandlers) {
                    try {
                        handler.gotInvitation(invitation);
                    } catch (RuntimeException e) {
                        logSevere("Invitation handler " + handler + " failed on " + invitation
                            + " from " + source + ": " + e, e);
                    }
                }
            });
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
