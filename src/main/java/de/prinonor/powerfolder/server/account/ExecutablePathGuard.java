/*
 * Rejects configured commands whose executable or file parameters could be swapped by someone
 * else. tokenize splits the configured command line, and findExecutableInTempDir gathers the
 * platform facts and calls checkExecutables. That method turns each token into candidate files,
 * resolves the first token via PATH too, and passes each candidate to checkRealPath. checkRealPath
 * tests both the normalized path and the real path with checkLocation, and the first problem text
 * ends the search. On systems without POSIX attributes only the temp directories from
 * getTempDirectories are tested.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Makes sure that configured executables do not lie in temp folders or in places writable by others.
 */
public final class ExecutablePathGuard {

    private final static Logger log = Logger.getLogger(ExecutablePathGuard.class.getName());
    /**
     * Fixed Unix temp locations, added only on non-Windows systems; java.io.tmpdir is added on
     * every system.
     */
    private final static List<String> TEMP_DIRS = List.of("/tmp", "/var/tmp", "/dev/shm");

    private ExecutablePathGuard() {
    }

    /**
     * Splits the parameter list of the configuration at whitespace.
     * @param parameters the parameters as they would appear on the command line
     * @return the single parameters
     */
    static List<String> tokenize(String parameters) {
        List<String> tokens = new ArrayList<>();
        // StringTokenizer splits at space, tab, newline, carriage return and form feed and ignores
        // quotes, so a quoted path with spaces becomes several tokens. Example: "convert -resize
        // 50% /data/in.png" gives four tokens.
        StringTokenizer tokenizer = new StringTokenizer(parameters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    /**
     * Executables are configured by their path, or by their name that resolves via PATH.
     * First token is the configured command, the following are its parameters, which are files in rare cases.
     * @param tokens tokens of the configured commands
     * @return the first problem found for an executable or a parameter, otherwise null
     */
    public static String findExecutableInTempDir(List<String> tokens) {
        boolean posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        // Root is detected through the user.name system property, and only on POSIX systems.
        boolean serviceRunsAsRoot = posix && "root".equals(System.getProperty("user.name"));
        return checkExecutables(tokens, getTempDirectories(), System.getenv("PATH"), posix, serviceRunsAsRoot);
    }

    static String checkExecutables(List<String> tokens, Collection<Path> tempDirectories, String pathEnv, boolean posix, boolean serviceRunsAsRoot) {
        for (int i = 0; i < tokens.size(); i++) {
            // First token is the configured command: a path, or the name that resolves via PATH. Tokens following are its parameters: files in rare cases
            List<Path> candidates = new ArrayList<>(2);
            // Any token that names an existing regular file is checked, not just the command, so a
            // script passed as a parameter is covered too.
            Path existing = toExistingFile(tokens.get(i));
            if (existing != null) {
                candidates.add(existing);
            }
            if (i == 0) {
                // For the command, the PATH match is checked as well as a file of the same name
                // relative to the working directory, when both exist.
                Path resolved = resolveOnPath(tokens.get(0), pathEnv);
                if (resolved != null) {
                    candidates.add(resolved);
                }
            }
            for (Path candidate : candidates) {
                String problem = checkRealPath(candidate, tempDirectories, posix, serviceRunsAsRoot);
                if (problem != null) {
                    return problem;
                }
            }
        }
        return null;
    }

    /**
     * A path that exists as a regular file.
     * URLs and invalid paths do not match.
     */
    private static Path toExistingFile(String token) {
        // Tokens that contain :// are taken as URLs and are never checked as files.
        if (token.contains("://")) {
            return null; // URL as a parameter
        }
        try {
            Path path = Paths.get(token);
            // Missing files, directories and option tokens such as -resize give null and are
            // skipped without a problem.
            return Files.isRegularFile(path) ? path : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Where the name of an executable would resolve to via PATH: the first existing file.
     */
    static Path resolveOnPath(String command, String path) {
        // Names with a slash or backslash are paths and are only resolved relative to the working
        // directory, by toExistingFile.
        if (StringUtils.isBlank(path) || command.contains("/") || command.contains("\\")) {
            return null; // No PATH to resolve by, or a path by itself
        }
        List<String> names = new ArrayList<>();
        names.add(command);
        if (OSUtil.isWindowsSystem()) {
            // Windows resolves names without suffix by its own suffix list
            String extensions = System.getenv("PATHEXT");
            // Example: with PATHEXT unset, "tool" is tried as tool, tool.EXE, tool.BAT and
            // tool.CMD in each PATH folder.
            String[] suffixes = (StringUtils.isBlank(extensions) ? ".EXE;.BAT;.CMD" : extensions).split(";");
            for (String suffix : suffixes) {
                names.add(command + suffix);
            }
        }
        // PATH folders are tried in order, with the bare name before any suffixed one in each
        // folder, and the first existing file wins.
        for (String folder : path.split(File.pathSeparator)) {
            if (StringUtils.isBlank(folder)) {
                continue;
            }
            for (String name : names) {
                Path candidate = toExistingFile(Paths.get(folder, name).toString());
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** Checks a path by the name behind it and by where it points. */
    private static String checkRealPath(Path file, Collection<Path> tempDirectories, boolean posix, boolean serviceRunsAsRoot) {
        Set<Path> locations = new LinkedHashSet<>();
        // The set keeps the normalized path and the real path once each, so a file without links
        // is checked only once.
        locations.add(file.toAbsolutePath().normalize());
        try {
            // Even when the name looks good, a symbolic link to an executable beneath a temp directory counts
            locations.add(file.toRealPath()); // Resolves the links, fails when the file is not reachable
        } catch (IOException e) {
            // A file whose real path cannot be resolved counts as a problem rather than being
            // skipped.
            return file + ": Cannot resolve the real path. " + e;
        }
        for (Path location : locations) {
            String problem = checkLocation(location, tempDirectories, posix, serviceRunsAsRoot);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }

    private static String checkLocation(Path file, Collection<Path> tempDirectories, boolean posix, boolean serviceRunsAsRoot) {
        // Known temp folders count on every system
        for (Path tempDir : tempDirectories) {
            // Path.startsWith compares whole name elements, so /tmpdata does not match /tmp, while
            // /tmp/x/tool does.
            if (file.startsWith(tempDir)) {
                return file + ": Lies in the temp directory " + tempDir;
            }
        }
        if (!posix) {
            return null; // Without POSIX permissions only the temp directories are checked
        }
        try {
            // A world-writable parent lets others replace the file
            for (Path dir = file.getParent(); dir != null; dir = dir.getParent()) {
                if (Files.getPosixFilePermissions(dir).contains(PosixFilePermission.OTHERS_WRITE)) {
                    return file + ": Lies in the world-writable directory " + dir;
                }
            }
            if (Files.getPosixFilePermissions(file).contains(PosixFilePermission.OTHERS_WRITE)) {
                return file + ": World-writable";
            }
            // Other than root must be able to neither plant the file nor touch the folder that holds it
            String owner = Files.getOwner(file).getName();
            // The root owner rule applies on every POSIX system, even when the service does not
            // run as root.
            if (!"root".equals(owner)) {
                return file + ": Owned by " + owner + ", not by root";
            }
            // Files.isWritable tests access for the user that runs the service.
            if (!serviceRunsAsRoot && Files.isWritable(file)) {
                return file + ": Writable by the service user";
            }
            // Unless the service runs as root, a parent writable by the service user also counts
            for (Path dir = file.getParent(); !serviceRunsAsRoot && dir != null; dir = dir.getParent()) {
                if (Files.isWritable(dir)) {
                    return file + ": Lies in the directory " + dir + ", writable by the service user";
                }
            }
            return null;
        } catch (IOException | UnsupportedOperationException e) {
            // An owner or permission set that cannot be read counts as a problem, so a file that
            // cannot be inspected is rejected.
            return file + ": Cannot read owner or permissions. " + e;
        }
    }

    /** The temp folders, as names as well as the paths behind possible symbolic links. */
    public static Collection<Path> getTempDirectories() {
        // A set, so TEMP and TMP with the same value are kept once.
        Set<String> names = new LinkedHashSet<>();
        if (OSUtil.isWindowsSystem()) {
            names.add(System.getenv("TEMP"));
            names.add(System.getenv("TMP"));
            String systemRoot = System.getenv("WINDIR");
            if (StringUtils.isNotBlank(systemRoot)) {
                names.add(Paths.get(systemRoot, "Temp").toString());
            }
        } else {
            names.addAll(TEMP_DIRS);
        }
        names.add(System.getProperty("java.io.tmpdir"));
        Collection<Path> directories = new LinkedHashSet<>();
        for (String name : names) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            try {
                Path dir = Paths.get(name).toAbsolutePath().normalize();
                directories.add(dir);
                // The real path is added only for directories that exist; for missing ones only
                // the normalized name is compared.
                if (Files.exists(dir)) {
                    directories.add(dir.toRealPath()); // The temp directory may be a link
                }
            } catch (InvalidPathException | IOException e) {
                // Names that cannot be resolved are only logged at fine level and left out of the
                // result.
                log.fine(name + ": Cannot resolve temp directory. " + e);
            }
        }
        return directories;
    }
}
