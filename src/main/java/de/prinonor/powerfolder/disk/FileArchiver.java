/*
 * The archive of a folder: older versions of changed, replaced and deleted files, kept in the
 * directory "archive" of the folder's system directory. Version v of "dir/a.txt" is the file
 * "archive/dir/a.txt_K_v" next to "archive/dir/a.txt_K_v.info", the JSON record of that version.
 * At most versionsPerFile versions are kept per file (the oldest go first; 0 keeps none, a
 * negative number keeps all). Archived versions can be restored to a place in the folder and
 * purged, per file or all at once, and versions older than a number of days cleaned up.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.logging.Loggable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class FileArchiver extends Loggable {

    /** The name of the archive directory in the folder's system directory. */
    public static final String ARCHIVE_DIR_NAME = "archive";

    private static final String VERSION_SEPARATOR = "_K_";
    private static final String INFO_SUFFIX = ".info";

    private final Folder folder;
    private final Path archiveDir;
    private volatile int versionsPerFile;

    FileArchiver(Folder folder, Path archiveDir, int versionsPerFile) {
        this.folder = folder;
        this.archiveDir = archiveDir;
        this.versionsPerFile = versionsPerFile;
    }

    /** @return the number of versions kept per file: 0 none, negative all. */
    public int getVersionsPerFile() {
        return versionsPerFile;
    }

    /** Sets the number of versions kept per file and drops the versions above it. */
    void setVersionsPerFile(int versionsPerFile) {
        this.versionsPerFile = versionsPerFile;
        if (versionsPerFile < 0 || Files.notExists(archiveDir)) {
            return;
        }
        Set<Path> archivedFiles = new HashSet<>();
        try (Stream<Path> files = Files.walk(archiveDir)) {
            files.filter(this::isVersionFile)
                .forEach(p -> archivedFiles.add(p.resolveSibling(baseName(p))));
            for (Path archivedFile : archivedFiles) {
                enforceLimit(archivedFile.getParent(), archivedFile.getFileName().toString());
            }
        } catch (IOException | UncheckedIOException e) {
            logWarning(folder + ": Unable to apply the archive limit of " + versionsPerFile
                + " versions: " + e);
        }
    }

    public Path getArchiveDir() {
        return archiveDir;
    }

    /**
     * Keeps the content of a file version in the archive.
     *
     * @param fileInfo
     *            the record of the version the source holds
     * @param source
     *            the file holding that version
     * @param move
     *            true to move the source into the archive, false to copy it
     * @return true if archived; false if the folder keeps no versions (a moved source is then
     *         deleted) or the record names a directory
     * @throws IOException
     *             if the source cannot be copied or moved
     */
    public boolean archive(FileInfo fileInfo, Path source, boolean move) throws IOException {
        if (fileInfo.isDiretory()) {
            return false;
        }
        if (versionsPerFile == 0) {
            if (move) {
                Files.deleteIfExists(source);
            }
            return false;
        }
        Path target = versionFile(fileInfo.getRelativeName(), fileInfo.getVersion());
        Files.createDirectories(target.getParent());
        if (move) {
            try {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                Files.delete(source);
            }
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        if (fileInfo.getModifiedDate() != null) {
            Files.setLastModifiedTime(target,
                FileTime.fromMillis(fileInfo.getModifiedDate().getTime()));
        }
        Files.writeString(infoFile(target), FileInfoDAO.toJSON(fileInfo).toString(),
            StandardCharsets.UTF_8);
        if (isFine()) {
            logFine(folder + ": Archived " + fileInfo.toDetailString());
        }
        enforceLimit(target.getParent(), fileInfo.getFilenameOnly());
        return true;
    }

    /** @return the archived versions of the file, oldest first. */
    public List<FileInfo> getArchivedFilesInfos(FileInfo fileInfo) {
        List<FileInfo> result = new ArrayList<>();
        for (Path versionFile : versionFiles(fileInfo.getRelativeName())) {
            FileInfo archived = readInfo(versionFile);
            if (archived != null) {
                result.add(archived);
            }
        }
        result.sort(Comparator.comparingInt(FileInfo::getVersion));
        return result;
    }

    /**
     * @return where the version of the file (by its relative name and version) is archived; the
     *         path may not exist if that version is not in the archive.
     */
    public Path getArchivedFile(FileInfo fileInfo) {
        return versionFile(fileInfo.getRelativeName(), fileInfo.getVersion());
    }

    /** @return true if any version of the file is in the archive. */
    public boolean hasArchivedFileInfo(FileInfo fileInfo) {
        return !versionFiles(fileInfo.getRelativeName()).isEmpty();
    }

    /**
     * @param path
     *            a directory of the folder, "" for the whole folder
     * @return true if a version of a file in or below the directory is archived.
     */
    public boolean hasArchivedFilesBelow(String path) {
        Path dir = path == null || path.isEmpty() ? archiveDir : archiveDir.resolve(path);
        if (!Files.isDirectory(dir) || !dir.normalize().startsWith(archiveDir.normalize())) {
            return false;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(this::isVersionFile);
        } catch (IOException | UncheckedIOException e) {
            logWarning(folder + ": Unable to read archive at " + dir + ": " + e);
            return false;
        }
    }

    /**
     * Restores an archived version to the target. The current version at the target, if any, is
     * archived first.
     *
     * @param archived
     *            the archived version to restore
     * @param current
     *            the current record of the file at the target, null if there is none
     * @param target
     *            where to put the restored content
     * @return true if restored, false if the version is not in the archive or cannot be copied
     */
    public boolean restore(FileInfo archived, FileInfo current, Path target) {
        Path source = getArchivedFile(archived);
        if (Files.notExists(source)) {
            logWarning(folder + ": Unable to restore " + archived.toDetailString()
                + ": not in the archive");
            return false;
        }
        try {
            if (current != null && !current.isDeleted() && !current.isDiretory()
                && Files.isRegularFile(target) && current.getVersion() != archived.getVersion())
            {
                archive(current, target, false);
            }
            Files.createDirectories(target.getParent());
            Path temp = target.resolveSibling(target.getFileName() + ".restoring");
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.setLastModifiedTime(temp, FileTime.fromMillis(System.currentTimeMillis()));
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            logInfo(folder + ": Restored version " + archived.getVersion() + " of "
                + archived.getRelativeName() + " to " + target);
            return true;
        } catch (IOException e) {
            logWarning(folder + ": Unable to restore " + archived.toDetailString() + " to "
                + target + ": " + e);
            return false;
        }
    }

    /**
     * Purges all archived versions of the folder.
     *
     * @param purgeFolder
     *            the folder of this archive
     * @param account
     *            who purges, for the log
     */
    public void purge(Folder purgeFolder, Account account) throws IOException {
        checkFolder(purgeFolder);
        if (Files.exists(archiveDir)) {
            deleteTree(archiveDir);
        }
        logInfo(folder + ": Archive purged by " + account);
        folder.fireArchivePurged(new FolderEvent(folder));
    }

    /** Purges all archived versions of one file of the folder. */
    public void purge(FileInfo fileInfo, Folder purgeFolder, Account account) throws IOException {
        checkFolder(purgeFolder);
        for (Path versionFile : versionFiles(fileInfo.getRelativeName())) {
            Files.deleteIfExists(versionFile);
            Files.deleteIfExists(infoFile(versionFile));
        }
        logInfo(folder + ": Archived versions of " + fileInfo.getRelativeName() + " purged by "
            + account);
        folder.fireArchivePurged(new FolderEvent(folder));
    }

    /**
     * Removes the archived versions that were archived more than the given number of days ago.
     *
     * @return the number of versions removed
     */
    public int cleanup(int days) {
        if (days <= 0 || Files.notExists(archiveDir)) {
            return 0;
        }
        long cutoff = System.currentTimeMillis() - days * 24L * 3600_000L;
        List<Path> old = new ArrayList<>();
        try (Stream<Path> files = Files.walk(archiveDir)) {
            files.filter(this::isVersionFile).forEach(p -> {
                try {
                    if (Files.getLastModifiedTime(infoFile(p)).toMillis() < cutoff) {
                        old.add(p);
                    }
                } catch (IOException e) {
                    old.add(p);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            logWarning(folder + ": Unable to clean up archive: " + e);
            return 0;
        }
        for (Path p : old) {
            try {
                Files.deleteIfExists(p);
                Files.deleteIfExists(infoFile(p));
            } catch (IOException e) {
                logWarning(folder + ": Unable to remove archived " + p + ": " + e);
            }
        }
        if (!old.isEmpty()) {
            logInfo(folder + ": Cleaned up " + old.size() + " archived versions older than "
                + days + " days");
            folder.fireArchivePurged(new FolderEvent(folder));
        }
        return old.size();
    }

    /** @return the bytes of all archived versions. */
    public long getSize() {
        if (Files.notExists(archiveDir)) {
            return 0;
        }
        AtomicLong size = new AtomicLong();
        try (Stream<Path> files = Files.walk(archiveDir)) {
            files.filter(this::isVersionFile).forEach(p -> {
                try {
                    size.addAndGet(Files.size(p));
                } catch (IOException e) {
                    logFine("Unable to read size of " + p + ": " + e);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            logWarning(folder + ": Unable to read archive size: " + e);
        }
        return size.get();
    }

    private void checkFolder(Folder purgeFolder) {
        if (purgeFolder != folder) {
            throw new IllegalArgumentException(purgeFolder + " is not the folder of the archive of "
                + folder);
        }
    }

    private Path versionFile(String relativeName, int version) {
        Path file = archiveDir.resolve(relativeName + VERSION_SEPARATOR + version).normalize();
        if (!file.startsWith(archiveDir.normalize())) {
            throw new IllegalArgumentException("Not a name in the folder: " + relativeName);
        }
        return file;
    }

    private static Path infoFile(Path versionFile) {
        return versionFile.resolveSibling(versionFile.getFileName() + INFO_SUFFIX);
    }

    private boolean isVersionFile(Path p) {
        return parseVersion(p) >= 0;
    }

    /** @return the version a file of the archive holds, -1 if it holds none. */
    private static int parseVersion(Path p) {
        if (p.getFileName() == null) {
            return -1;
        }
        String name = p.getFileName().toString();
        int separator = name.lastIndexOf(VERSION_SEPARATOR);
        if (separator <= 0 || name.endsWith(INFO_SUFFIX)) {
            return -1;
        }
        String digits = name.substring(separator + VERSION_SEPARATOR.length());
        if (digits.isEmpty() || digits.length() > 9 || !digits.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        return Integer.parseInt(digits);
    }

    private static String baseName(Path versionFile) {
        String name = versionFile.getFileName().toString();
        return name.substring(0, name.lastIndexOf(VERSION_SEPARATOR));
    }

    private List<Path> versionFiles(String relativeName) {
        List<Path> result = new ArrayList<>();
        Path probe = versionFile(relativeName, 0);
        Path dir = probe.getParent();
        if (dir == null || !Files.isDirectory(dir)) {
            return result;
        }
        String fileName = relativeName.substring(relativeName.lastIndexOf('/') + 1);
        collectVersions(dir, fileName, result);
        return result;
    }

    private void collectVersions(Path dir, String fileName, List<Path> result) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir,
            fileName.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?")
                .replace("[", "\\[").replace("{", "\\{") + VERSION_SEPARATOR + "*"))
        {
            for (Path p : stream) {
                if (isVersionFile(p) && baseName(p).equals(fileName)) {
                    result.add(p);
                }
            }
        } catch (NoSuchFileException e) {
            // Nothing archived in the directory.
        } catch (IOException e) {
            logWarning(folder + ": Unable to read archive at " + dir + ": " + e);
        }
    }

    private void enforceLimit(Path dir, String fileName) {
        if (versionsPerFile < 0) {
            return;
        }
        List<Path> versions = new ArrayList<>();
        collectVersions(dir, fileName, versions);
        if (versions.size() <= versionsPerFile) {
            return;
        }
        versions.sort(Comparator.comparingInt(FileArchiver::parseVersion));
        for (Path p : versions.subList(0, versions.size() - versionsPerFile)) {
            try {
                Files.deleteIfExists(p);
                Files.deleteIfExists(infoFile(p));
            } catch (IOException e) {
                logWarning(folder + ": Unable to remove old archived version " + p + ": " + e);
            }
        }
    }

    private FileInfo readInfo(Path versionFile) {
        try {
            JSONObject json = new JSONObject(Files.readString(infoFile(versionFile),
                StandardCharsets.UTF_8));
            return FileInfoDAO.fromJSON(folder.getInfo(), json);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            logWarning(folder + ": Unreadable record of archived " + versionFile + ": " + e);
            return null;
        }
    }

    static void deleteTree(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                throws IOException
            {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
