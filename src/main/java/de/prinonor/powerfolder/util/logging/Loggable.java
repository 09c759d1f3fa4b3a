/*
 * Base class for anything that logs: one java.util.logging Logger per concrete class, with short
 * level checks and log methods that take a message, a throwable or both.
 */
package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Loggable {

    private transient Logger log;

    protected Logger getLogger() {
        if (log == null) {
            log = Logger.getLogger(getClass().getName());
        }
        return log;
    }

    protected String getLoggerName() {
        return getClass().getSimpleName();
    }

    protected boolean isFiner() {
        return getLogger().isLoggable(Level.FINER);
    }

    protected boolean isFine() {
        return getLogger().isLoggable(Level.FINE);
    }

    protected boolean isInfo() {
        return getLogger().isLoggable(Level.INFO);
    }

    protected boolean isWarning() {
        return getLogger().isLoggable(Level.WARNING);
    }

    protected boolean isSevere() {
        return getLogger().isLoggable(Level.SEVERE);
    }

    protected void logFiner(String message) {
        log(Level.FINER, message, null);
    }

    protected void logFiner(String message, Throwable t) {
        log(Level.FINER, message, t);
    }

    protected void logFiner(Throwable t) {
        log(Level.FINER, String.valueOf(t), t);
    }

    protected void logFine(String message) {
        log(Level.FINE, message, null);
    }

    protected void logFine(Throwable t) {
        log(Level.FINE, String.valueOf(t), t);
    }

    protected void logFine(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    protected void logInfo(String message) {
        log(Level.INFO, message, null);
    }

    protected void logInfo(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    protected void logWarning(String message) {
        log(Level.WARNING, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    protected void logWarning(Throwable t) {
        log(Level.WARNING, String.valueOf(t), t);
    }

    protected void logSevere(String message) {
        log(Level.SEVERE, message, null);
    }

    protected void logSevere(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    protected void logSevere(Throwable t) {
        log(Level.SEVERE, String.valueOf(t), t);
    }

    private void log(Level level, String message, Throwable t) {
        Logger logger = getLogger();
        if (logger.isLoggable(level)) {
            logger.log(level, "[" + getLoggerName() + "] " + message, t);
        }
    }
}
