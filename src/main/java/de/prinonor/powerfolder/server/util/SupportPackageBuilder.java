/*
 * Assembles a support package as a directory support/<name> in the support folder and returns
 * before its contents are ready. doBuildPackage checks the name, optionally sends a
 * ClusterCreateSupportPackage request to every other known server, prepares this node's directory
 * and hands five collectors to the IO provider. Each collector copies or writes its files and
 * reports every new file and directory to the folder through scanChangedFile. The static
 * pendingCollections map counts unfinished collectors per "support/<name>" key, and
 * isSupportPackageIdle reads it together with the folder's incoming files. Files that cannot be
 * listed or read are skipped and named in a Not-collected report rather than failing the package.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCreateSupportPackage;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.ThreadDumpRecorder;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects a support package into the support folder: debug report, logs,
 * recorded thread dumps, client profiles and CMIS migration data. Other
 * cluster nodes can be asked to fill their own subfolder of the package.
 */
public class SupportPackageBuilder extends PFComponent {

    /**
     * The timestamp has minute resolution and uses hyphens instead of colons so it can sit in a
     * file name. Two names created within the same minute are equal.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH-mm";

    /**
     * Collection requests still in progress. Counts the running collectors
     * per requested package path.
     */
    private static final Map<String, AtomicInteger> pendingCollections =
        new ConcurrentHashMap<>();

    public SupportPackageBuilder(Controller controller) {
        super(controller);
    }

    /**
     * @return true if the file link points at a directory under the support
     *         directory of the support folder.
     */
    public static boolean isSupportPackage(Controller controller, FileLink fileLink) {
        // True exactly when getSupportPackageName resolves the link to a directory name.
        return getSupportPackageName(controller, fileLink) != null;
    }

    /**
     * @return the path of the linked directory relative to the support
     *         folder's base if it lies under support/, else null.
     */
    private static String getSupportPackageName(Controller controller, FileLink fileLink) {
        if (fileLink == null) {
            return null;
        }
        String relativeName = fileLink.getRelativeName();
        // This cheap check on the link's own name runs before the folder is looked up and the disk
        // is touched.
        if (relativeName == null || !relativeName.startsWith("support/")) {
            return null;
        }
        Folder supportFolder = lookupSupportFolder(controller);
        // The link must belong to the support folder itself, not merely carry a support/ name in
        // some other folder.
        if (supportFolder == null || !supportFolder.getInfo().equals(fileLink.getFolderInfo())) {
            return null;
        }
        Path dir = fileLink.getDiskFile(controller);
        Path localBase = supportFolder.getLocalBase();
        // The directory must exist and lie under the folder's local base; otherwise relativize
        // below would produce a path with "..".
        if (dir == null || localBase == null || !dir.startsWith(localBase)
            || !Files.isDirectory(dir)) {
            return null;
        }
        // Separators are normalised to '/' so the result matches the pendingCollections keys and
        // the prefix test on incoming files. On Windows, base\support\pkg gives "support/pkg".
        String relative = localBase.relativize(dir).toString().replace(File.separatorChar, '/');
        // The resolved disk path is checked again, because the link's name and its disk location
        // are separate inputs.
        return relative.startsWith("support/") ? relative : null;
    }

    /**
     * @return false while the linked support package is still being
     *         collected or has incoming files, else true.
     */
    public static boolean isSupportPackageIdle(Controller controller, FileLink fileLink) {
        String name = getSupportPackageName(controller, fileLink);
        if (name == null) {
            // Links that are not support packages never block.
            return true;
        }

        // Keys are "support/<name>" as written by doBuildPackage. Only a link to the package
        // directory itself can hit a running collection; a link to a node subfolder such as
        // "support/pkg/node1" is judged by its incoming files alone.
        AtomicInteger pending = pendingCollections.get(name);
        if (pending != null && pending.get() > 0) {
            return false;
        }

        Folder supportFolder = lookupSupportFolder(controller);
        if (supportFolder == null) {
            return true;
        }
        // The trailing slash keeps "support/pkg" from matching files of "support/pkg2".
        String prefix = name + '/';
        // Any incoming file under the package keeps it busy.
        for (FileInfo fileInfo : supportFolder.getIncomingFiles(false)) {
            if (fileInfo.getRelativeName().startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a fresh package name: "[WEB_TITLE or node nick] SP
     *         [yyyy-MM-dd HH-mm]".
     */
    public String createPackageName() {
        // Uses the web title when it is set and not blank, otherwise this node's nick.
        String clusterName = ConfigurationServerEntry.WEB_TITLE.hasNonBlankValue(getController())
            ? ConfigurationServerEntry.WEB_TITLE.getValue(getController())
            : getController().getMySelf().getNick();
        // '+' becomes '_' and other invalid file name characters are removed: a title "My Cloud+"
        // gives "My Cloud_ SP " followed by the timestamp. A new SimpleDateFormat is created per
        // call, so no formatter instance is shared between threads.
        return PathUtils.removeInvalidFilenameChars(clusterName.trim().replace("+", "_") +
            " SP " + new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date()));
    }

    /**
     * @param name
     * @return if the name is not blank, has no control characters and no
     *         characters that are invalid in file names.
     */
    public static boolean isValidPackageName(String name) {
        // Refuses control characters 0x00–0x1F and DEL. The name must also come out of
        // removeInvalidFilenameChars unchanged, so a name containing any character that method
        // strips is rejected rather than altered.
        return StringUtils.isNotBlank(name) && name.chars().noneMatch(c -> c < 0x20 || c == 0x7F)
            && name.equals(PathUtils.removeInvalidFilenameChars(name));
    }

    /**
     * Builds the support package for download: this node is filled locally,
     * all other cluster nodes get a request. The collection runs in the
     * background: the method returns as soon as the package folder exists,
     * the files appear while the node works on them.
     *
     * @param packageName
     *            must match isValidPackageName
     * @return the package folder on this node
     * @throws IOException
     *             if the name is invalid or the package folder cannot be
     *             created.
     */
    public Path buildPackage(String packageName) throws IOException {
        return doBuildPackage(packageName, true);
    }

    /**
     * Builds the support package on this node only - no request goes to the
     * other cluster nodes.
     *
     * @param packageName
     *            must match isValidPackageName
     * @return the package folder on this node - if the package is already
     *         being collected, no new collection is started.
     * @throws IOException
     *             if the name is invalid or the package folder cannot be
     *             created.
     */
    public Path buildLocalPackage(String packageName) throws IOException {
        return doBuildPackage(packageName, false);
    }

    private Path doBuildPackage(String packageName, boolean cluster) throws IOException {
        // The name is checked before it is used as a path segment below.
        if (!isValidPackageName(packageName)) {
            throw new IOException("Invalid support package name");
        }

        Folder folder = getSupportFolder();
        String packagePath = "support/" + packageName;
        // The key matches what getSupportPackageName returns. If a build of the same package is
        // still running it is left alone, because a second build would delete nodeDir under its
        // running collectors and send the node requests again. The returned path equals the
        // running build's zipRoot. Checking and claiming the key happen in one atomic step, and
        // the claim holds one count until the collectors are registered.
        AtomicInteger claim = new AtomicInteger(1);
        AtomicInteger pending = pendingCollections.compute(packagePath,
            (path, running) -> running != null && running.get() > 0 ? running : claim);
        if (pending != claim) {
            logInfo("Support package " + packageName + " is already being collected - "
                + "ignoring the request to build it again");
            return folder.getLocalBase()
                .resolve("support")
                .resolve(packageName);
        }
        try {
            if (folder.isScanning()) {
                getController().getFolderRepository().getFolderScanner().abortScan();
            }
            // Lists every registered server except this node, compared by node id. The list also
            // decides the directory layout below, even when no request is sent.
            List<ServerInfo> otherNodes = DAOProvider.getInstance(getController())
                .getServerInfoDAO().findAllServers().stream()
                .filter(node -> !getController().getMySelf().getId().equals(node.getNode().getId()))
                .collect(Collectors.toList());
            // One SendMessageTask per remote node carries only the package name.
            if (cluster && !otherNodes.isEmpty()) {
                ClusterCreateSupportPackage request = new ClusterCreateSupportPackage(packageName);
                for (ServerInfo server : otherNodes) {
                    getController().getTaskManager().scheduleTask(
                        new SendMessageTask(request, server.getNode().getId()));
                }
            }

            Path root = folder.getLocalBase().resolve("support");
            // A failure here is only logged. If the directory still cannot be made,
            // createDirectories on nodeDir below throws.
            try {
                Files.createDirectories(root);
                // Each new directory and file is reported to the folder through scanChangedFile
                // right after it is created.
                folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, root));
            } catch (IOException e) {
                logWarning("Unable to create support directory at " + root + ". " + e);
            }
            Path zipRoot = root.resolve(packageName);
            // Only a cluster-wide build without other nodes writes directly into
            // the package folder; otherwise this node gets its own subfolder.
            Path nodeDir = otherNodes.isEmpty() && cluster
                ? zipRoot
                : zipRoot.resolve(PathUtils.removeInvalidFilenameChars(
                    getController().getMySelf().getNick()));

            logInfo("Creating support package " + packageName + " at " + nodeDir);
            // The node's previous contents are deleted first so files from an earlier build under
            // the same name cannot mix into the new one. In a cluster-wide build with no other
            // nodes, nodeDir is the whole package folder.
            if (Files.exists(nodeDir)) {
                logInfo("Replacing existing support package at " + nodeDir);
                PathUtils.recursiveDelete(nodeDir);
            }
            Files.createDirectories(nodeDir);
            // Both directories are reported. When nodeDir equals zipRoot, the second call repeats
            // the first.
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, zipRoot));
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, nodeDir));

            // The five collectors run concurrently on IO threads and the method returns before
            // they finish. Each catches its own IOException, so one failing collector does not
            // stop the others.
            runCollectors(packagePath, List.of(
                () -> writeDebugReport(folder, nodeDir),
                () -> copyLogs(folder, nodeDir),
                () -> zipThreadDumps(folder, nodeDir),
                () -> copyClientProfiles(folder, nodeDir),
                () -> copyCmisMigration(folder, nodeDir)));
            // Asks for a scan at the next maintenance; each collector asks again when it ends.
            folder.recommendScanOnNextMaintenance(true);
            // Returns the package folder, not this node's subfolder.
            return zipRoot;
        } finally {
            // Releases the claim's own count; the entry goes once nothing is left running.
            if (claim.decrementAndGet() <= 0) {
                pendingCollections.remove(packagePath, claim);
            }
        }
    }

    private void runCollectors(String packagePath, List<Runnable> collectors) {
        // The counter is raised by the full number of collectors before any of them starts.
        // Otherwise the first to finish could drop it to zero and remove the entry while the
        // others still run. With five collectors it counts down to 0 once the caller has also
        // released its claim.
        AtomicInteger pending = pendingCollections.computeIfAbsent(packagePath,
            path -> new AtomicInteger());
        pending.addAndGet(collectors.size());
        for (Runnable collector : collectors) {
            getController().getIOProvider().startIO(() -> {
                // The folder is looked up inside the task, on the IO thread.
                Folder folder = getSupportFolder();
                try {
                    collector.run();
                } finally {
                    // This runs in finally, so a collector that ends with an exception still
                    // counts down. Whoever brings the count to zero removes this entry, after
                    // which doBuildPackage and isSupportPackageIdle no longer see the package as
                    // being collected.
                    if (pending.decrementAndGet() <= 0) {
                        pendingCollections.remove(packagePath, pending);
                        logInfo(packagePath + ": all data collected");
                    }
                    // If no support folder is found, the scan recommendation is skipped.
                    if (folder != null) {
                        folder.recommendScanOnNextMaintenance(true);
                    }
                }
            });
        }
    }

    private void writeDebugReport(Folder folder, Path nodeDir) {
        // Only IOException is caught here. Other exceptions reach the finally in runCollectors.
        try {
            writeDebugReportFile(folder, nodeDir);
        } catch (IOException e) {
            logWarning(nodeDir.getFileName() + ": unable to write the debug report. " + e);
        }
    }

    private void writeDebugReportFile(Folder folder, Path nodeDir) throws IOException {
        // Profiling.csv is written only while profiling is enabled.
        if (Profiling.isEnabled()) {
            Path profiling = nodeDir.resolve("Profiling.csv");
            PathUtils.copyFromStreamToFile(
                new ByteArrayInputStream(Profiling.dumpStats().getBytes("UTF-8")), profiling);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, profiling));
        }

        Path report = nodeDir.resolve("Debug-report.txt");
        // The report text is encoded as UTF-8, and each written file is reported to the folder
        // immediately.
        PathUtils.copyFromStreamToFile(
            new ByteArrayInputStream(getController().getDebugReport().getBytes("UTF-8")), report);
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, report));
    }

    private void copyLogs(Folder folder, Path nodeDir) {
        try {
            copyLogFiles(folder, nodeDir);
        } catch (IOException e) {
            logWarning(nodeDir.getFileName() + ": unable to copy the logs from "
                + LoggingManager.getDebugDir() + ". " + e);
        }
    }

    private void copyLogFiles(Folder folder, Path nodeDir) throws IOException {
        // The recorded thread dumps are zipped separately by zipThreadDumps;
        // lock files are skipped.
        Path dumpDir = ThreadDumpRecorder.getDumpDir();
        // The filter also applies to directories: lock files are skipped, and the dump directory
        // and everything under it are left out. A null dump directory excludes nothing. Relative
        // paths of the log tree are kept directly inside nodeDir.
        copyTree(folder, LoggingManager.getDebugDir(), nodeDir,
            source -> !source.toString().endsWith(".lck")
                && (dumpDir == null || !source.startsWith(dumpDir)));
    }

    private void zipThreadDumps(Folder folder, Path nodeDir) {
        Path dumpDir = ThreadDumpRecorder.getDumpDir();
        // Missing dumps only produce a warning; no Not-collected report is written for them.
        if (dumpDir == null || !Files.exists(dumpDir)) {
            logWarning(nodeDir.getFileName() + ": no recorded thread dumps at " + dumpDir +
                " - the package goes out without them");
            return;
        }

        // The zip is named after the dump directory, so a directory "dumps" gives "dumps.zip" in
        // nodeDir.
        Path zipFile = nodeDir.resolve(dumpDir.getFileName() + ".zip");
        List<String> issues = new ArrayList<>();
        Path partFile = null;
        try {
            // The zip is written to a temporary file first and moved into the
            // package only when complete.
            Path zipDir = Files.createDirectories(folder.getSystemSubDir());
            // The temporary file is created in the folder's system subdirectory rather than in
            // nodeDir.
            partFile = Files.createTempFile(zipDir, "Threaddumps", ".zip.part");
            int zipped = zipDirectory(dumpDir, partFile, issues);
            try {
                // An atomic move is tried first. A file system that refuses it gets a plain
                // replacing move.
                Files.move(partFile, zipFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(partFile, zipFile, StandardCopyOption.REPLACE_EXISTING);
            }
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, zipFile));
            logInfo(nodeDir.getFileName() + ": " + zipped + " recorded thread dumps "
                + "in " + zipFile.getFileName());
        } catch (IOException | RuntimeException e) {
            logWarning(nodeDir.getFileName() + ": unable to zip the recorded thread dumps from "
                + dumpDir + ". " + e);
            issues.add(dumpDir + " - " + zipFile.getFileName() + " not written: " + e);
        } finally {
            if (partFile != null) {
                try {
                    // Removes the temporary file if it was not moved.
                    Files.deleteIfExists(partFile);
                } catch (IOException e) {
                    // Failing to delete the temporary file is only logged at fine level.
                    logFine(partFile + ": unable to delete. " + e);
                }
            }
        }
        // The report also lists the files zipDirectory could not read, written as
        // "Not-collected-<dump dir name>.txt" inside nodeDir.
        writeNotCollectedReport(folder, dumpDir, nodeDir, issues);
    }

    /**
     * Zips the regular files of a folder into the given file, newest first.
     * Files that cannot be listed or read are added to the issues.
     *
     * @param sourceRoot
     * @param zipFile
     * @param issues
     * @return the number of zipped files
     * @throws IOException
     *             if the zip file cannot be written.
     */
    static int zipDirectory(Path sourceRoot, Path zipFile, List<String> issues)
        throws IOException
    {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> tree = Files.walk(sourceRoot)) {
            for (Iterator<Path> it = tree.iterator(); it.hasNext();) {
                Path path = it.next();
                // Lock files are skipped, as in the log copy.
                if (Files.isRegularFile(path) && !path.toString().endsWith(".lck")) {
                    files.add(path);
                }
            }
        } catch (UncheckedIOException | IOException e) {
            issues.add(sourceRoot + " - listing stopped here: " + e);
        }
        sortByNewestFirst(files);

        int zipped = 0;
        // The target file is created or truncated. An IOException here or while writing leaves the
        // method and is handled by the caller.
        try (ZipOutputStream zos = new ZipOutputStream(
            new BufferedOutputStream(Files.newOutputStream(zipFile))))
        {
            for (Path file : files) {
                // Unreadable files are skipped and reported.
                byte[] content;
                try {
                    // Each file is read whole into memory because a stored entry needs its size
                    // and CRC before its data is written.
                    content = Files.readAllBytes(file);
                } catch (IOException | RuntimeException e) {
                    issues.add(sourceRoot.relativize(file) + " - " + e);
                    continue;
                }
                CRC32 crc = new CRC32();
                crc.update(content);
                // Zip entry names use forward slashes on every platform
                String entryName = sourceRoot.relativize(file).toString()
                    .replace(File.separatorChar, '/');
                // Entries are stored without compression
                ZipEntry entry = new ZipEntry(entryName);
                // For STORED entries, ZipOutputStream requires size, compressed size and CRC to be
                // set before putNextEntry, or it throws a ZipException. Without compression, both
                // sizes equal the content length.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCompressedSize(content.length);
                entry.setCrc(crc.getValue());
                // A file whose modification time cannot be read gets time 0.
                entry.setTime(lastModifiedMillis(file));
                zos.putNextEntry(entry);
                zos.write(content);
                zos.closeEntry();
                zipped++;
            }
        }
        // Skipped files are not counted.
        return zipped;
    }

    private void copyClientProfiles(Folder folder, Path nodeDir) {
        try {
            copyClientDeploymentFiles(folder, nodeDir);
        } catch (IOException e) {
            logWarning(nodeDir.getFileName() + ": unable to copy the client profiles. " + e);
        }
    }

    private void copyClientDeploymentFiles(Folder folder, Path nodeDir) throws IOException {
        // Only .config and .txt files from client_deployment under the folder's base are copied.
        // Every directory passes the filter, so the layout is kept and empty directories are
        // created too.
        copyTree(folder,
            folder.getLocalBase().resolve("client_deployment"),
            nodeDir,
            source -> Files.isDirectory(source)
                || source.toString().endsWith(".config")
                || source.toString().endsWith(".txt"));
    }

    /**
     * Copies the CMIS migration data into the support package.
     *
     * @param folder
     *            the support folder
     * @param nodeDir
     *            this node's folder of the support package
     */
    private void copyCmisMigration(Folder folder, Path nodeDir) {
        Path source = folder.getLocalBase().resolve("cmis-migration");
        try {
            // Everything under cmis-migration is copied into a subfolder of the same name in
            // nodeDir. A missing source directory is skipped without a report.
            copyTree(folder, source, nodeDir.resolve("cmis-migration"), path -> true);
        } catch (IOException e) {
            logWarning(nodeDir.getFileName() + ": unable to copy the CMIS migration data from "
                + source + ". " + e);
        }
    }

    /**
     * Copies the directories and files under source that pass the filter to
     * target, keeping their relative paths. Files that cannot be listed or
     * copied are reported in a not-collected report.
     *
     * @param folder
     *            the support folder - created directories and copied files
     *            are scanned individually.
     * @param source
     * @param target
     * @param filter
     *            decides which directories and files are copied.
     */
    private void copyTree(Folder folder, Path source, Path target, Predicate<Path> filter)
        throws IOException
    {
        // A missing or null source is not an error and produces no report.
        if (source == null || !Files.exists(source)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        List<String> issues = new ArrayList<>();
        try (Stream<Path> tree = Files.walk(source)) {
            // Listing errors end the walk; they are reported with the other
            // issues.
            for (Iterator<Path> it = tree.iterator(); it.hasNext();) {
                Path file = it.next();
                // Directories are filtered too. A file below a refused directory is still tested
                // on its own, and createDirectories on its parent below creates the directory if
                // needed.
                if (!filter.test(file)) {
                    continue;
                }
                if (Files.isDirectory(file)) {
                    // The source itself relativizes to "", so target is created as well. Resolving
                    // the relative path as a string also works when source and target use
                    // different file system providers.
                    Path newDir = target.resolve(source.relativize(file).toString());
                    // Directories are created during the walk so even empty ones appear. An
                    // IOException here ends the walk and is reported as a listing stop.
                    Files.createDirectories(newDir);
                    folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, newDir));
                } else {
                    files.add(file);
                }
            }
        } catch (UncheckedIOException | IOException e) {
            issues.add(source + " - listing stopped here: " + e);
        }
        // Files are copied newest first.
        sortByNewestFirst(files);

        for (Path file : files) {
            Path newFile = target.resolve(source.relativize(file).toString());
            try {
                Files.createDirectories(newFile.getParent());
                // Existing copies are overwritten.
                Files.copy(file, newFile, StandardCopyOption.REPLACE_EXISTING);
                folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, newFile));
            } catch (IOException | RuntimeException e) {
                // Skip the file and report it.
                issues.add(source.relativize(file) + " - " + e);
            }
        }
        writeNotCollectedReport(folder, source, target, issues);
    }

    /**
     * Writes a report into the target folder if anything under source could
     * not be collected.
     */
    private void writeNotCollectedReport(Folder folder, Path source, Path target, List<String> issues)
    {
        // Nothing is written when everything was collected.
        if (issues.isEmpty()) {
            return;
        }
        logWarning(target.getFileName() + ": " + issues.size() + " file(s) of " + source
            + " could not be collected - the package goes out without them: " + issues);

        // The report is named after the source directory: issues from a directory "logs" go to
        // "Not-collected-logs.txt" inside target.
        Path report = target.resolve("Not-collected-" + source.getFileName() + ".txt");
        String body = "These files of " + source + " could not be copied into the package:"
            + System.lineSeparator() + System.lineSeparator()
            + String.join(System.lineSeparator(), issues)
            + System.lineSeparator();
        try {
            PathUtils.copyFromStreamToFile(
                new ByteArrayInputStream(body.getBytes("UTF-8")), report);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, report));
        } catch (IOException e) {
            // A report that cannot be written is only logged.
            logWarning(target.getFileName() + ": unable to write " + report + ". " + e);
        }
    }

    /**
     * Sorts the files by last modification time, newest first.
     */
    private static void sortByNewestFirst(List<Path> files) {
        // Modification times are read into a map once before sorting, so each file is queried only
        // once. The comparator also stays consistent if a file changes during the sort; otherwise
        // List.sort may reject it.
        Map<Path, Long> mtimes = new HashMap<>();
        // Files whose time cannot be read count as 0 and end up last.
        files.forEach(file -> mtimes.put(file, lastModifiedMillis(file)));
        files.sort(Comparator.comparing(mtimes::get, Comparator.reverseOrder()));
    }

    private static long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // Unreadable times are reported as 0 instead of failing.
            return 0L;
        }
    }

    private Folder getSupportFolder() {
        return lookupSupportFolder(getController());
    }

    private static Folder lookupSupportFolder(Controller controller) {
        return DAOProvider.getInstance(controller).getMaintenanceFolderManager().getMaintenanceFolder();
    }

}
