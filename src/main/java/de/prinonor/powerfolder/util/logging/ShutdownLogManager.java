/*
 * The JDK log manager, except that the reset it runs from its own shutdown hook is held back:
 * the program's shutdown (a hook running at the same time) still logs how the plugins stop, and
 * ends the logging itself with finishLogging once it is done.
 */
package de.prinonor.powerfolder.util.logging;

import java.util.logging.LogManager;

public class ShutdownLogManager extends LogManager {

    private volatile boolean finished;

    /** Makes this the JVM's log manager; call before anything logs. */
    public static void install() {
        System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
    }

    @Override
    public void reset() {
        if (finished || !isShuttingDown()) {
            super.reset();
        }
    }

    /**
     * Flushes and closes all handlers when the JVM is shutting down: the last step of the
     * program's shutdown. Outside of that (a shutdown in a running JVM) logging goes on.
     */
    public static void finishLogging() {
        if (!isShuttingDown()) {
            return;
        }
        LogManager manager = LogManager.getLogManager();
        if (manager instanceof ShutdownLogManager) {
            ((ShutdownLogManager) manager).finished = true;
        }
        manager.reset();
    }

    /** True while the JVM runs its shutdown hooks (a hook can no longer be added then). */
    private static boolean isShuttingDown() {
        try {
            Thread probe = new Thread(() -> { });
            Runtime.getRuntime().addShutdownHook(probe);
            Runtime.getRuntime().removeShutdownHook(probe);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
