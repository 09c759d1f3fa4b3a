/*
 * File and path helpers: cleaning and checking names (characters not allowed in file names on
 * common systems, the system sub directory of a folder, "name (2)" duplicates), normalizing
 * relative request paths, finding free names, walking directory trees (size, emptiness, copy,
 * move, delete), and opening a file with the desktop.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PathUtils {

    private static final Logger LOG = Logger.getLogger(PathUtils.class.getName());
    /** Characters not allowed in file names on Windows, and the path separators. */
    private static final String INVALID_FILENAME_CHARS = "/\\:*?\"<>|";
    /** The counter a duplicate name gets: "Docs (2)". */
    private static final Pattern COUNTER_SUFFIX = Pattern.compile("^(.*?) \\((\\d+)\\)$");
    /** How many numbered names are tried before giving up. */
    private static final int MAX_NUMBERED_NAMES = 10_000;

    private PathUtils() {
    }

    // Names ////////////////////////////////////////////////////////////////

    /** @return the name without the characters / \ : * ? " < > |; null stays null. */
    public static String removeInvalidFilenameChars(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (INVALID_FILENAME_CHARS.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the path with the invalid characters removed from each of its names; the root
     *         ("/", "C:\") is kept, names that become empty are dropped.
     */
    public static Path removeInvalidFilenameChars(Path path) {
        if (path == null) {
            return null;
        }
        Path result = path.getRoot();
        for (Path element : path) {
            String clean = removeInvalidFilenameChars(element.toString());
            if (clean.isEmpty()) {
                continue;
            }
            result = result == null ? path.getFileSystem().getPath(clean) : result.resolve(clean);
        }
        return result != null ? result : path.getFileSystem().getPath("");
    }

    /** True when the name contains one of the characters / \ : * ? " < > |. */
    public static boolean containsInvalidChar(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_FILENAME_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a path element of the relative name ('/' or '\' separated) names the system sub
     * directory of a folder. Case is ignored, and so are trailing dots and spaces, which Windows
     * drops from names.
     */
    public static boolean isInSystemSubDir(String relativeName) {
        if (relativeName == null) {
            return false;
        }
        for (String element : relativeName.split("[/\\\\]")) {
            String name = element;
            while (name.endsWith(".") || name.endsWith(" ")) {
                name = name.substring(0, name.length() - 1);
            }
            if (!name.isEmpty() && name.equalsIgnoreCase(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when both names are the same apart from case and a duplicate counter: "Docs",
     * "docs" and "Docs (2)" are the same name. Null is the same as null only.
     */
    public static boolean isSameName(String name, String otherName) {
        if (name == null || otherName == null) {
            return name == null && otherName == null;
        }
        return withoutCounter(name.trim()).equalsIgnoreCase(withoutCounter(otherName.trim()));
    }

    private static String withoutCounter(String name) {
        Matcher m = COUNTER_SUFFIX.matcher(name);
        return m.matches() ? m.group(1) : name;
    }

    /**
     * Normalizes a relative path as it comes with a request: '\' counts as '/', empty and "."
     * elements are dropped, ".." removes the element before it. "a//b/./c/../d/" gives "a/b/d".
     *
     * @return the normalized path without leading or trailing '/', "" for the top, or null when
     *         ".." would leave the top (an escape attempt) or the path contains a NUL character.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.indexOf('\0') >= 0) {
            return null;
        }
        Deque<String> elements = new ArrayDeque<>();
        for (String element : path.replace('\\', '/').split("/")) {
            if (element.isEmpty() || element.equals(".")) {
                continue;
            }
            if (element.equals("..")) {
                if (elements.isEmpty()) {
                    return null;
                }
                elements.removeLast();
            } else {
                elements.addLast(element);
            }
        }
        return String.join("/", elements);
    }

    /**
     * @return null when target lies inside base (both taken absolute and normalized), otherwise
     *         the reason it does not. With resolveLinks, the real paths count: the nearest existing
     *         ancestor of target must, with its links resolved, lie inside the real path of base.
     */
    public static String reasonOutside(Path base, Path target, boolean resolveLinks) {
        Reject.ifNull(base, "Base");
        Reject.ifNull(target, "Target");
        Path b = base.toAbsolutePath().normalize();
        Path t = target.toAbsolutePath().normalize();
        if (!t.startsWith(b)) {
            return "is outside of " + b;
        }
        if (!resolveLinks) {
            return null;
        }
        try {
            Path realBase = b.toRealPath();
            Path existing = t;
            while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
                existing = existing.getParent();
            }
            if (existing == null) {
                return "has no existing parent";
            }
            Path realExisting = existing.toRealPath();
            if (!realExisting.startsWith(realBase)) {
                return "leaves " + b + " through a link at " + existing;
            }
            return null;
        } catch (IOException e) {
            return "cannot be resolved: " + e;
        }
    }

    // Directories //////////////////////////////////////////////////////////

    /**
     * Makes an empty directory named name in parent: the directory itself when it does not exist
     * or is empty, otherwise the first free or empty "name (2)", "name (3)", ...
     *
     * @return the directory, which exists and is empty.
     * @throws UncheckedIOException when no directory can be created.
     */
    public static Path createEmptyDirectory(Path parent, String name) {
        Reject.ifNull(parent, "Parent directory");
        Reject.ifBlank(name, "Directory name");
        for (int i = 1; i <= MAX_NUMBERED_NAMES; i++) {
            Path candidate = parent.resolve(i == 1 ? name : name + " (" + i + ")");
            if (Files.isDirectory(candidate) && isEmptyDir(candidate)) {
                return candidate;
            }
            if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try {
                Files.createDirectories(parent);
                Files.createDirectory(candidate);
                return candidate;
            } catch (FileAlreadyExistsException e) {
                // Made by someone else meanwhile; try the next name.
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to create directory " + candidate, e);
            }
        }
        throw new UncheckedIOException(new IOException("No free directory name for " + name
            + " in " + parent));
    }

    /** As createEmptyDirectory(parent, name) for the parent and name of the directory. */
    public static Path createEmptyDirectory(Path directory) {
        Reject.ifNull(directory, "Directory");
        Path abs = directory.toAbsolutePath();
        return createEmptyDirectory(abs.getParent(), abs.getFileName().toString());
    }

    /**
     * @return the path when nothing exists there, otherwise the first free sibling "name (2)",
     *         "name (3)", ...; for a file the counter goes before the extension: "a (2).txt".
     */
    public static Path findNonExistingPath(Path path) {
        Reject.ifNull(path, "Path");
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return path;
        }
        String name = path.getFileName().toString();
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (!Files.isDirectory(path) && dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        for (int i = 2; i <= MAX_NUMBERED_NAMES; i++) {
            Path candidate = path.resolveSibling(base + " (" + i + ")" + extension);
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
        throw new IllegalStateException("No free name for " + path);
    }

    /** True when the path is a directory without any entry; false otherwise or when unreadable. */
    public static boolean isEmptyDir(Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return false;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            return !entries.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the directory tree holds at least one file (anything but a directory). An
     * unreadable tree counts as holding files, so it is not taken for empty.
     */
    public static boolean hasFiles(Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            return paths.anyMatch(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS));
        } catch (IOException | UncheckedIOException e) {
            return true;
        }
    }

    /** @return the number of entries directly in the directory; 0 when it cannot be read. */
    public static int getNumberOfSiblings(Path directory) {
        int count = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path ignored : entries) {
                count++;
            }
        } catch (IOException e) {
            LOG.fine("Unable to list " + directory + ". " + e);
        }
        return count;
    }

    /**
     * @return {total bytes, number of files} of the files in the directory tree (links not
     *         followed); {0, 0} for a missing directory. Unreadable parts are skipped.
     */
    public static long[] calculateDirectorySizeAndCount(Path directory) {
        long[] sizeAndCount = new long[2];
        if (directory == null || !Files.isDirectory(directory)) {
            return sizeAndCount;
        }
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        sizeAndCount[0] += attrs.size();
                        sizeAndCount[1]++;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.fine("Unable to walk " + directory + ". " + e);
        }
        return sizeAndCount;
    }

    // Copy, move, delete ///////////////////////////////////////////////////

    /**
     * Writes the stream to the file, replacing it; the stream is read to its end and closed.
     * Missing parent directories are created.
     */
    public static void copyFromStreamToFile(InputStream in, Path file) throws IOException {
        Reject.ifNull(in, "Input stream");
        try (InputStream src = in) {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(src, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. Links are deleted, not followed.
     * A missing path is no error.
     */
    public static void recursiveDelete(Path path) throws IOException {
        if (path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies the file or directory tree to target, keeping modification dates. Existing files in
     * the target are replaced; links are copied as links.
     */
    public static void recursiveCopy(Path source, Path target) throws IOException {
        Reject.ifNull(source, "Source");
        Reject.ifNull(target, "Target");
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.setLastModifiedTime(target.resolve(source.relativize(dir).toString()),
                    Files.getLastModifiedTime(dir));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves the file or directory tree to target one file at a time (for moves across file
     * systems, where one move of the whole tree fails): directories are made in the target, each
     * file is moved, and the emptied source directories are removed.
     */
    public static void recursiveMoveVisitor(Path source, Path target) throws IOException {
        Reject.ifNull(source, "Source");
        Reject.ifNull(target, "Target");
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                Files.move(file, target.resolve(source.relativize(file).toString()),
                    StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Path moved = target.resolve(source.relativize(dir).toString());
                Files.setLastModifiedTime(moved, Files.getLastModifiedTime(dir));
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // Platform /////////////////////////////////////////////////////////////

    /**
     * On Windows, sets the hidden and system attributes of the file or directory; does nothing on
     * other systems or when the path does not exist.
     */
    public static void setAttributesOnWindows(Path path, boolean hidden, boolean system) {
        if (path == null || !OSUtil.isWindowsSystem() || !Files.exists(path)) {
            return;
        }
        DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class);
        if (view == null) {
            return;
        }
        try {
            view.setHidden(hidden);
            view.setSystem(system);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unable to set attributes of " + path + ". " + e);
        }
    }

    /**
     * Opens the file (or app bundle) with the program the desktop has for it.
     *
     * @return true when it was handed to the desktop, false without a desktop or on failure.
     */
    public static boolean openFile(Path file) {
        if (file == null || !Files.exists(file)) {
            return false;
        }
        try {
            if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            {
                Desktop.getDesktop().open(file.toFile());
                return true;
            }
            List<String> command = new ArrayList<>();
            if (OSUtil.isMacOS()) {
                command.add("open");
            } else if (OSUtil.isWindowsSystem()) {
                command.addAll(List.of("cmd", "/c", "start", "\"\""));
            } else {
                command.add("xdg-open");
            }
            command.add(file.toAbsolutePath().toString());
            new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.fine("Unable to open " + file + ". " + e);
            return false;
        }
    }
}
