/*
 * Program-wide logging setup: the log file under the misc files location, the debug directory,
 * and an in-memory buffer of recent records at a chosen level.
 */
package de.prinonor.powerfolder.util.logging;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingManager {

    private static final int BUFFER_SIZE = 1000;
    private static final Deque<LogRecord> BUFFER = new ArrayDeque<>();
    private static Handler bufferHandler;
    private static FileHandler fileHandler;
    private static String loggingFileName;

    private LoggingManager() {
    }

    /** Writes the log at the given level to logs/[configName].log in the misc files location. */
    public static synchronized void setFileLogging(String configName, Level level) {
        try {
            Path dir = Controller.getMiscFilesLocation().resolve("logs");
            Files.createDirectories(dir);
            Path file = dir.resolve(configName + ".log");
            if (fileHandler != null) {
                Logger.getLogger("").removeHandler(fileHandler);
                fileHandler.close();
            }
            fileHandler = new FileHandler(file.toString(), true);
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(level);
            Logger.getLogger("").addHandler(fileHandler);
            loggingFileName = file.toString();
        } catch (IOException e) {
            Logger.getLogger(LoggingManager.class.getName()).warning(
                "Unable to log to file: " + e);
        }
    }

    /** @return the path of the current log file, or null when logging goes to no file. */
    public static String getLoggingFileName() {
        return loggingFileName;
    }

    /** @return the directory for debug output (reports, scripts), created on demand. */
    public static Path getDebugDir() {
        Path dir = Controller.getMiscFilesLocation().resolve("debug");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            return null;
        }
        return dir;
    }

    /** Keeps the last records of at least the given level in memory. */
    public static synchronized void setBufferedLogging(Level level) {
        if (bufferHandler == null) {
            bufferHandler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (!isLoggable(record)) {
                        return;
                    }
                    synchronized (BUFFER) {
                        if (BUFFER.size() >= BUFFER_SIZE) {
                            BUFFER.removeFirst();
                        }
                        BUFFER.addLast(record);
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            Logger.getLogger("").addHandler(bufferHandler);
        }
        bufferHandler.setLevel(level);
    }

    /** @return the buffered records, oldest first. */
    public static List<LogRecord> getBufferedRecords() {
        synchronized (BUFFER) {
            return new ArrayList<>(BUFFER);
        }
    }
}
