/*
 * Where recorded thread dumps are kept: the directory "threaddumps" inside the debug (log)
 * directory. The support package zips it separately and leaves it out of the copy of the logs.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.nio.file.Path;

public final class ThreadDumpRecorder {

    /** Name of the dump directory inside the debug directory. */
    public static final String DUMP_DIR_NAME = "threaddumps";

    private ThreadDumpRecorder() {
    }

    /** @return the dump directory (it may not exist yet), or null without a debug directory. */
    public static Path getDumpDir() {
        Path debugDir = LoggingManager.getDebugDir();
        return debugDir != null ? debugDir.resolve(DUMP_DIR_NAME) : null;
    }
}
