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
        logIt(Level.FINER, message, null);
    }

    protected void logFiner(String message, Throwable t) {
        logIt(Level.FINER, message, t);
    }

    protected void logFiner(Throwable t) {
        logIt(Level.FINER, String.valueOf(t), t);
    }

    protected void logFine(String message) {
        logIt(Level.FINE, message, null);
    }

    protected void logFine(Throwable t) {
        logIt(Level.FINE, String.valueOf(t), t);
    }

    protected void logFine(String message, Throwable t) {
        logIt(Level.FINE, message, t);
    }

    protected void logInfo(String message) {
        logIt(Level.INFO, message, null);
    }

    protected void logInfo(String message, Throwable t) {
        logIt(Level.INFO, message, t);
    }

    protected void logWarning(String message) {
        logIt(Level.WARNING, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        logIt(Level.WARNING, message, t);
    }

    protected void logWarning(Throwable t) {
        logIt(Level.WARNING, String.valueOf(t), t);
    }

    protected void logSevere(String message) {
        logIt(Level.SEVERE, message, null);
    }

    protected void logSevere(String message, Throwable t) {
        logIt(Level.SEVERE, message, t);
    }

    protected void logSevere(Throwable t) {
        logIt(Level.SEVERE, String.valueOf(t), t);
    }

    /** @return true when messages of the level are logged. */
    protected boolean isLog(Level level) {
        return getLogger().isLoggable(level);
    }

    /** Logs a message built with String.format from the pattern and the arguments. */
    protected void logFine(String format, Object... args) {
        if (isFine()) {
            logIt(Level.FINE, String.format(format, args), null);
        }
    }

    /** Logs a message built with String.format from the pattern and the arguments. */
    protected void logInfo(String format, Object... args) {
        if (isInfo()) {
            logIt(Level.INFO, String.format(format, args), null);
        }
    }

    /** Logs a message built with String.format from the pattern and the arguments. */
    protected void logWarning(String format, Object... args) {
        if (isWarning()) {
            logIt(Level.WARNING, String.format(format, args), null);
        }
    }

    protected void logIt(Level level, String message, Throwable t) {
        Logger logger = getLogger();
        if (logger.isLoggable(level)) {
            logger.log(level, "[" + getLoggerName() + "] " + message, t);
        }
    }
}
