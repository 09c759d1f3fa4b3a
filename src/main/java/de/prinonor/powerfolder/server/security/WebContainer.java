/*
 * Facts about the servlet container the web interface runs in that other parts must respect:
 * the directories it writes temporary files to (request bodies, uploads, editor downloads), which
 * must never become a folder or storage base.
 */
package de.prinonor.powerfolder.server.security;

import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class WebContainer {

    private WebContainer() {
    }

    /**
     * @return the temporary directories of the container: the JVM's temp directory (used by
     *         Jetty, the upload parser and temp files) and the one TMPDIR names, if different;
     *         absolute and normalized.
     */
    public static List<Path> getTempDirectories() {
        List<Path> dirs = new ArrayList<>();
        add(dirs, System.getProperty("java.io.tmpdir"));
        add(dirs, System.getenv("TMPDIR"));
        return dirs;
    }

    private static void add(List<Path> dirs, String dir) {
        if (StringUtils.isBlank(dir)) {
            return;
        }
        Path path = Paths.get(dir.trim()).toAbsolutePath().normalize();
        if (!dirs.contains(path)) {
            dirs.add(path);
        }
    }
}
