/*
 * The folders of this node, by folder id. Folders are created (mounted) at a base directory given
 * by their settings, removed, moved to another base directory; each one is kept as an entry of the
 * config (FolderSettings, "f.<entryId>.*") and mounted again at start. New folders go into the
 * folders base dir (ConfigurationEntry.FOLDER_BASEDIR, by default the directory "folders" next to
 * the config). The repository knows the sub folders of each tree, the interrupted sub folders
 * (InterruptedSubFolderIndex), the locks on files, and runs the scans: at mount, when a folder's
 * sync profile asks again, when recommended; and once a day a cleanup of old archived versions
 * (DEFAULT_ARCHIVE_CLEANUP_DAYS). Folders are renamed here (a sub folder's directory follows its
 * name), directories of top folders are shared as sub folders and unshared, and sub folders move
 * within their tree. Listeners hear of folders created, removed, moved, sub folders unshared and of
 * the cleanup.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

public class FolderRepository extends PFComponent {

    /** How often the repository looks for folders due for a scan. */
    private static final long SCAN_CHECK_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /** Delay of the first daily cleanup after the start. */
    private static final long CLEANUP_DELAY_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long CLEANUP_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);

    /** The mounted folders by folder id. */
    private final Map<String, Folder> folders = new ConcurrentHashMap<>();
    private final FolderRepositoryListener listenerSupport =
        ListenerSupportFactory.createListenerSupport(FolderRepositoryListener.class);
    private final List<ProblemListener> problemListeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler;
    private final FolderScanner folderScanner = new FolderScanner();
    private final Locking locking = new Locking(this);
    private volatile BiPredicate<FolderInfo, Path> basePathGuard;
    private volatile boolean suspendConfigSave;
    private volatile boolean configSavePending;
    private volatile MemberInfo mySelfInfo;
    private volatile boolean started;

    public FolderRepository(Controller controller) {
        super(controller);
        AtomicInteger count = new AtomicInteger();
        scheduler = Executors.newScheduledThreadPool(4, r -> {
            Thread thread = new Thread(r, "FolderRepository-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Mounts the folders kept in the config and starts the periodic scans and the daily cleanup.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        EncryptedFileSystemUtils.rememberPassphrase(getController());
        try {
            Files.createDirectories(getFoldersBasedir());
        } catch (IOException e) {
            logWarning("Unable to create folders base dir " + getFoldersBasedir() + ": " + e);
        }
        mountFoldersOfConfig();
        scheduler.scheduleWithFixedDelay(this::scanDueFolders, SCAN_CHECK_MILLIS,
            SCAN_CHECK_MILLIS, TimeUnit.MILLISECONDS);
        scheduler.scheduleAtFixedRate(this::cleanup, CLEANUP_DELAY_MILLIS,
            CLEANUP_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        logInfo("Started with " + folders.size() + " folders in " + getFoldersBasedir());
    }

    /** Stops the scans and shuts all folders down (writing their records). */
    public void shutdown() {
        folderScanner.abortScan();
        scheduler.shutdownNow();
        for (Folder folder : folders.values()) {
            folder.shutdown();
        }
        started = false;
    }

    ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    private void mountFoldersOfConfig() {
        Properties config = getController().getConfig();
        int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        String syncProfile = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(getController());
        for (String entryId : FolderSettings.loadEntryIds(config)) {
            String id = FolderSettings.loadFolderID(config, entryId);
            String name = FolderSettings.loadFolderName(config, entryId);
            FolderSettings settings = FolderSettings.load(config, entryId, versions, syncProfile,
                false, false);
            if (StringUtils.isBlank(id) || StringUtils.isBlank(name) || settings == null) {
                logWarning("Not mounting incomplete folder entry " + entryId + " of the config");
                continue;
            }
            FolderInfo folderInfo = FolderInfoFactory.lookupInstance(id, name);
            if (folderInfo.isLookupInstance()) {
                if (StringUtils.isNotBlank(FolderSettings.loadTopFolderID(config, entryId))) {
                    logInfo("Sub folder " + name + " of the config is mounted when its "
                        + "description is known");
                    continue;
                }
                folderInfo = FolderInfoFactory.newTopFolder(id, name);
            }
            try {
                mount(folderInfo, settings, FolderSettings.loadExcludes(config, entryId));
            } catch (RuntimeException e) {
                logWarning("Unable to mount " + folderInfo + " at " + settings.getLocalBaseDir()
                    + ": " + e, e);
            }
        }
    }

    // Base directory --------------------------------------------------------

    /** @return the directory new folders are created in. */
    public Path getFoldersBasedir() {
        String configured = ConfigurationEntry.FOLDER_BASEDIR.getValue(getController());
        if (StringUtils.isNotBlank(configured)) {
            return Paths.get(configured.trim()).toAbsolutePath();
        }
        return Controller.getMiscFilesLocation()
            .resolve(Constants.FOLDERS_BASE_DIR_SUBDIR_NAME).toAbsolutePath();
    }

    /** @return the folders base dir as text. */
    public String getFoldersBasedirString() {
        return getFoldersBasedir().toString();
    }

    /** Sets the folders base dir (creating it) and saves the config. */
    public void setFoldersBasedir(String path) {
        Reject.ifBlank(path, "Folders base dir");
        ConfigurationEntry.FOLDER_BASEDIR.setValue(getController(), path);
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            logWarning("Unable to create folders base dir " + path + ": " + e);
        }
        saveConfig();
    }

    /**
     * Sets the check of base directories of folders: a folder is only created or moved to a base
     * its guard allows. Null allows every base.
     */
    public void setBasePathGuard(BiPredicate<FolderInfo, Path> guard) {
        this.basePathGuard = guard;
    }

    /** @return true if the folder may have its base directory there. */
    public boolean allowsBase(FolderInfo folderInfo, Path base) {
        BiPredicate<FolderInfo, Path> guard = basePathGuard;
        return guard == null || guard.test(folderInfo, base);
    }

    /**
     * @return true if a folder whose base is stored as oldBase should keep it although newBase was
     *         computed for it: both name the same directory, or oldBase is the encrypted vault
     *         ("<newBase>.crypto") the folder was moved into.
     */
    public static boolean keepsBase(FolderInfo folderInfo, Path oldBase, Path newBase) {
        if (oldBase == null || newBase == null) {
            return false;
        }
        Path oldNormalized = oldBase.toAbsolutePath().normalize();
        Path newNormalized = newBase.toAbsolutePath().normalize();
        if (oldNormalized.equals(newNormalized)) {
            return true;
        }
        return EncryptedFileSystemUtils.endsWithEncryptionSuffix(oldNormalized)
            && oldNormalized.toString().equals(newNormalized
                + EncryptedFileSystemUtils.ENCRYPTION_SUFFIX);
    }

    // Folders ---------------------------------------------------------------

    /** @return the mounted folder, null if it is not mounted here. */
    public Folder getFolder(FolderInfo folderInfo) {
        return folderInfo == null ? null : folders.get(folderInfo.getId());
    }

    /** @return the mounted folder with the id, null if it is not mounted here. */
    public Folder getFolder(String folderId) {
        return folderId == null ? null : folders.get(folderId);
    }

    /** @return true if the folder is mounted here. */
    public boolean hasJoinedFolder(FolderInfo folderInfo) {
        return getFolder(folderInfo) != null;
    }

    /** @return the mounted folders, without meta folders. */
    public List<Folder> getFolders() {
        return getFolders(false);
    }

    /** @return the mounted folders; meta folders only if asked for. */
    public List<Folder> getFolders(boolean includeMetaFolders) {
        List<Folder> result = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (includeMetaFolders || !folder.getInfo().isMetaFolder()) {
                result.add(folder);
            }
        }
        return result;
    }

    /** @return the number of mounted folders (meta folders too). */
    public int getFoldersCount() {
        return folders.size();
    }

    /** @return the folder stored at the directory (as base or vault directory), null if none. */
    public Folder findExistingFolder(Path directory) {
        if (directory == null) {
            return null;
        }
        for (Folder folder : folders.values()) {
            if (sameDirectory(folder.getPhysicalDir(), directory)
                || sameDirectory(folder.getLocalBase(), directory))
            {
                return folder;
            }
        }
        return null;
    }

    /** @return the folder with the name (ignoring case), null if none. */
    public Folder findExistingFolder(String name) {
        if (name == null) {
            return null;
        }
        for (Folder folder : folders.values()) {
            if (name.equalsIgnoreCase(folder.getName())) {
                return folder;
            }
        }
        return null;
    }

    /** @return the innermost folder whose directory holds (or is) the path, null if none. */
    public Folder findContainingFolder(Path path) {
        if (path == null) {
            return null;
        }
        Folder best = null;
        int bestDepth = -1;
        for (Folder folder : folders.values()) {
            for (Path base : new Path[]{folder.getPhysicalDir(), folder.getLocalBase()}) {
                if (base.getFileSystem() != path.getFileSystem()) {
                    continue;
                }
                Path normalizedBase = base.toAbsolutePath().normalize();
                if (path.toAbsolutePath().normalize().startsWith(normalizedBase)
                    && normalizedBase.getNameCount() > bestDepth)
                {
                    best = folder;
                    bestDepth = normalizedBase.getNameCount();
                }
            }
        }
        return best;
    }

    private static boolean sameDirectory(Path a, Path b) {
        return a.getFileSystem() == b.getFileSystem()
            && a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * Creates (mounts) the folder with the settings and keeps it in the config; answers the
     * mounted folder if it is mounted already.
     */
    public Folder createFolder(FolderInfo folderInfo, FolderSettings folderSettings) {
        return createFolder(folderInfo, folderSettings, true);
    }

    /**
     * Creates (mounts) the folder with the settings; answers the mounted folder if it is mounted
     * already. The base directory is created; a base ending in ".crypto" holds an encrypted vault.
     *
     * @param saveConfig
     *            true to keep the folder in the config (and save it)
     * @throws SecurityException
     *             if the base path guard refuses the base directory
     * @throws IllegalStateException
     *             if the folder cannot be set up at its base
     */
    public Folder createFolder(FolderInfo folderInfo, FolderSettings folderSettings,
        boolean saveConfig)
    {
        Reject.ifNull(folderInfo, "Folder info");
        Reject.ifNull(folderSettings, "Folder settings");
        Folder existing = getFolder(folderInfo);
        if (existing != null) {
            logFine(folderInfo + ": Already mounted at " + existing.getLocalBase());
            return existing;
        }
        if (!allowsBase(folderInfo, folderSettings.getLocalBaseDir())) {
            throw new SecurityException(folderInfo + ": base directory not allowed: "
                + folderSettings.getLocalBaseDir());
        }
        Folder folder = mount(folderInfo, folderSettings, null);
        if (saveConfig) {
            saveFolderConfig(folder);
        }
        logInfo("Created " + folderInfo + " at " + folder.getLocalBase());
        listenerSupport.folderCreated(new FolderRepositoryEvent(this, folder));
        return folder;
    }

    /** Sets the folder up at its base and starts it, without events and config. */
    private synchronized Folder mount(FolderInfo folderInfo, FolderSettings settings,
        String excludes)
    {
        Folder mounted = getFolder(folderInfo);
        if (mounted != null) {
            return mounted;
        }
        Path base = settings.getLocalBaseDir();
        Path localBase;
        Path physicalDir;
        try {
            if (EncryptedFileSystemUtils.isCryptoInstance(base)) {
                localBase = base;
                physicalDir = EncryptedFileSystemUtils.getVaultDirectory(base);
            } else if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(base)) {
                physicalDir = base.toAbsolutePath();
                localBase = EncryptedFileSystemUtils.getEncryptedFileSystem(getController(),
                    physicalDir);
            } else {
                localBase = base.toAbsolutePath();
                physicalDir = localBase;
            }
            Folder folder = new Folder(this, folderInfo, settings, localBase, physicalDir);
            folder.start(excludes);
            folders.put(folderInfo.getId(), folder);
            if (folderInfo.isSubFolder() && !folderInfo.inheritsPermissions()) {
                InterruptedSubFolderIndex.register(folderInfo, physicalDir);
                recommendScanOfTop(folderInfo);
            }
            for (ProblemListener listener : problemListeners) {
                folder.addProblemListener(listener);
            }
            scheduler.execute(() -> folderScanner.scanFolder(folder));
            return folder;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException(folderInfo + ": Unable to set up folder at " + base
                + ": " + e, e);
        }
    }

    /** Removes the folder and its config entry. @see #removeFolder(Folder, boolean, boolean) */
    public void removeFolder(Folder folder, boolean deleteSystemSubDir) {
        removeFolder(folder, deleteSystemSubDir, true);
    }

    /**
     * Removes (unmounts) the folder. Its files stay on disk.
     *
     * @param deleteSystemSubDir
     *            true to delete the system directory (records, archive, index) as well
     * @param saveConfig
     *            true to remove the folder from the config (and save it)
     */
    public void removeFolder(Folder folder, boolean deleteSystemSubDir, boolean saveConfig) {
        Reject.ifNull(folder, "Folder");
        if (!unmount(folder)) {
            logFine(folder + ": Not mounted, not removed");
            return;
        }
        if (deleteSystemSubDir && Files.exists(folder.getSystemSubDir())) {
            try {
                FileArchiver.deleteTree(folder.getSystemSubDir());
            } catch (IOException e) {
                logWarning(folder + ": Unable to delete system directory: " + e);
            }
        }
        if (saveConfig) {
            FolderSettings.removeEntries(getController().getConfig(),
                folder.getSettings().getConfigEntryId());
            saveConfig();
        }
        logInfo("Removed " + folder.getInfo() + " from " + folder.getLocalBase());
        listenerSupport.folderRemoved(new FolderRepositoryEvent(this, folder));
    }

    private synchronized boolean unmount(Folder folder) {
        if (folders.get(folder.getId()) != folder) {
            return false;
        }
        folders.remove(folder.getId());
        folder.shutdown();
        locking.forget(folder.getInfo());
        return true;
    }

    /**
     * Moves the folder's directory (with its system directory) to a new base and mounts the folder
     * there. A new base ending in ".crypto" is an encrypted vault: the files are copied into it and
     * the old directory removed. Listeners hear folderMoved with the old and new folder objects.
     *
     * @return the folder at its new base
     * @throws IllegalStateException
     *             if the move fails (the folder is mounted at its old base again, or kept in the
     *             config at the new base if its files were moved there already)
     */
    public Folder moveLocalFolder(Folder folder, Path newBase) {
        Reject.ifNull(folder, "Folder");
        Reject.ifNull(newBase, "New base");
        if (!allowsBase(folder.getInfo(), newBase)) {
            throw new SecurityException(folder + ": base directory not allowed: " + newBase);
        }
        FolderSettings oldSettings = folder.getSettings();
        String excludes = folder.getDiskItemFilter().toStoredForm();
        if (!unmount(folder)) {
            throw new IllegalStateException(folder + " is not mounted");
        }
        FolderSettings newSettings = oldSettings.changeBaseDir(newBase);
        Folder moved;
        boolean contentMoved = false;
        try {
            moveContent(folder, newBase);
            contentMoved = true;
            moved = mount(folder.getInfo(), newSettings, excludes);
        } catch (IOException | RuntimeException e) {
            logWarning(folder + ": Unable to move to " + newBase + ": " + e, e);
            if (contentMoved) {
                newSettings.save(getController().getConfig(), folder.getInfo(), excludes);
                saveConfig();
            } else {
                mount(folder.getInfo(), oldSettings, excludes);
            }
            throw new IllegalStateException(folder + ": Unable to move to " + newBase, e);
        }
        saveFolderConfig(moved);
        logInfo("Moved " + folder.getInfo() + " from " + folder.getPhysicalDir() + " to "
            + moved.getPhysicalDir());
        listenerSupport.folderMoved(new FolderRepositoryEvent(this, moved, folder, null));
        return moved;
    }

    private void moveContent(Folder folder, Path newBase) throws IOException {
        Path oldPhysical = folder.getPhysicalDir();
        boolean plainToPlain = !EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())
            && !EncryptedFileSystemUtils.endsWithEncryptionSuffix(newBase);
        if (plainToPlain) {
            if (Files.isDirectory(newBase) && isEmptyDirectory(newBase)) {
                Files.delete(newBase);
            }
            Files.createDirectories(newBase.toAbsolutePath().getParent());
            try {
                Files.move(oldPhysical, newBase, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                logFine(folder + ": No atomic move to " + newBase + ", copying: " + e);
            }
            copyTree(folder.getLocalBase(), newBase, true);
        } else {
            Path target = EncryptedFileSystemUtils.endsWithEncryptionSuffix(newBase)
                ? EncryptedFileSystemUtils.getEncryptedFileSystem(getController(), newBase)
                : newBase;
            copyTree(folder.getLocalBase(), target, true);
        }
        FileArchiver.deleteTree(oldPhysical);
        if (EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())) {
            EncryptedFileSystemUtils.closeVault(oldPhysical);
        }
    }

    private static boolean isEmptyDirectory(Path dir) throws IOException {
        try (java.util.stream.Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        }
    }

    /**
     * Copies a directory tree (or a single file), also between file systems (e.g. into a vault).
     * Only directories and regular files are copied.
     *
     * @param withSystemSubDirs
     *            false to leave out the system directories of folders in the tree
     */
    static void copyTree(Path source, Path target, boolean withSystemSubDirs) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                if (!withSystemSubDirs && dir.getFileName() != null
                    && Constants.POWERFOLDER_SYSTEM_SUBDIR.equals(dir.getFileName().toString()))
                {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(resolveIn(target, source, dir));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                if (!attrs.isRegularFile()) {
                    return FileVisitResult.CONTINUE;
                }
                Path copy = resolveIn(target, source, file);
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                Files.setLastModifiedTime(copy, attrs.lastModifiedTime());
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static Path resolveIn(Path target, Path source, Path path) {
        Path result = target;
        for (Path element : source.relativize(path)) {
            if (!element.toString().isEmpty()) {
                result = result.resolve(element.toString());
            }
        }
        return result;
    }

    /**
     * Renames the folder: its description gets the new name and the next version. A mounted
     * folder takes the new description; a mounted sub folder moves to the directory of the new
     * name beside its current one. For a folder not mounted here only the description changes.
     *
     * @return the renamed description (the current one if the name is the same)
     * @throws IllegalStateException
     *             if a mounted sub folder cannot be moved to the directory of the new name
     */
    public FolderInfo renameFolder(FolderInfo folderInfo, String newName) {
        Reject.ifNull(folderInfo, "Folder info");
        Reject.ifBlank(newName, "New name");
        String name = newName.trim();
        Folder folder = getFolder(folderInfo);
        FolderInfo current = folder != null ? folder.getInfo() : folderInfo.latest();
        if (name.equals(current.getName())) {
            return current;
        }
        if (current.isSubFolder() && folder != null) {
            Reject.ifTrue(name.contains("/") || name.contains("\\"),
                "Name of a sub folder with a separator: " + name);
            String topPath = current.getTopPath();
            Folder moved = moveSubFolder(folder,
                StringUtils.isBlank(topPath) ? name : topPath + "/" + name);
            if (moved == null) {
                throw new IllegalStateException(current + ": Unable to rename to " + name);
            }
            return moved.getInfo();
        }
        FolderInfo renamed = FolderInfoFactory.changedFolder(current, name, current.getTopPath(),
            current.inheritsPermissions());
        if (folder != null) {
            folder.changeInfo(renamed);
            saveFolderConfig(folder);
        }
        logInfo(current + ": Renamed to " + renamed.getName());
        return renamed;
    }

    /**
     * Gives the folder other tags (separated by FileInfo.TAG_SEPARATOR, null for none). For a
     * folder not mounted here only the description changes.
     *
     * @return the changed description (the current one if the tags are the same)
     */
    public FolderInfo changeFolderTags(FolderInfo folderInfo, String tags) {
        Reject.ifNull(folderInfo, "Folder info");
        Folder folder = getFolder(folderInfo);
        FolderInfo current = folder != null ? folder.getInfo() : folderInfo.latest();
        if (java.util.Objects.equals(current.getTags(), tags)) {
            return current;
        }
        FolderInfo retagged = FolderInfoFactory.retaggedFolder(current, tags);
        if (folder != null) {
            folder.changeInfo(retagged);
            saveFolderConfig(folder);
        }
        logInfo(current + ": Tags changed to " + tags);
        return retagged;
    }

    // Sub folders -----------------------------------------------------------

    /**
     * @return the sub folders of the folder's tree below the folder, by their directory in the
     *         folder: mounted ones with their folder, interrupted ones not mounted here with null.
     */
    public Map<DirectoryInfo, Folder> getSubFolders(Folder folder) {
        FolderInfo info = folder.getInfo();
        FolderInfo top = info.isSubFolder() ? info.getTopFolder() : info;
        Map<String, FolderInfo> subInfos = new LinkedHashMap<>();
        for (Folder candidate : folders.values()) {
            FolderInfo candidateInfo = candidate.getInfo();
            if (candidateInfo.isSubFolder() && top.equals(candidateInfo.getTopFolder())) {
                subInfos.put(candidateInfo.getId(), candidateInfo);
            }
        }
        for (FolderInfo barrier : InterruptedSubFolderIndex.barriersOf(top)) {
            subInfos.putIfAbsent(barrier.getId(), barrier);
        }
        List<FolderInfo> sorted = new ArrayList<>(subInfos.values());
        sorted.sort(Comparator.comparing(FolderInfo::locationPath));
        Map<DirectoryInfo, Folder> result = new LinkedHashMap<>();
        for (FolderInfo subInfo : sorted) {
            if (subInfo.equals(info)) {
                continue;
            }
            String location = FolderInfo.relativeNameIn(info, top, subInfo.locationPath());
            if (location != null && !location.isEmpty()) {
                result.put(FileInfoFactory.lookupDirectory(info, location), getFolder(subInfo));
            }
        }
        return result;
    }

    /**
     * @param directory
     *            a directory of a folder
     * @return the mounted sub folder that lies exactly at the directory, null if none.
     */
    public Folder findSubFolder(DirectoryInfo directory) {
        if (directory == null) {
            return null;
        }
        DirectoryInfo inTop = FileInfoFactory.mapToTopFolder(directory);
        FolderInfo top = inTop.getFolderInfo();
        for (Folder candidate : folders.values()) {
            FolderInfo info = candidate.getInfo();
            if (info.isSubFolder() && top.equals(info.getTopFolder())
                && info.locationPath().equals(inTop.getRelativeName()))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @param topFolder
     *            a top folder
     * @param relativeName
     *            a path in the top folder
     * @return the innermost mounted sub folder whose directory holds the path, null if none.
     */
    public Folder findEnclosingSubFolder(FolderInfo topFolder, String relativeName) {
        List<FolderInfo> mounted = new ArrayList<>();
        for (Folder candidate : folders.values()) {
            FolderInfo info = candidate.getInfo();
            if (info.isSubFolder() && topFolder.equals(info.getTopFolder())) {
                mounted.add(info);
            }
        }
        if (mounted.isEmpty()) {
            return null;
        }
        return getFolder(FolderInfo.findEnclosingSubFolder(mounted, topFolder, relativeName));
    }

    /**
     * Shares a directory of the top folder as a new sub folder that inherits the permissions, with
     * the sync profile and archive versions of the top folder. @see Folder#share(DirectoryInfo)
     */
    Folder shareSubFolder(Folder topFolder, DirectoryInfo directory) {
        Reject.ifNull(directory, "Directory");
        Reject.ifFalse(topFolder.isTopFolder(), topFolder + ": Not a top folder");
        DirectoryInfo inTop = FileInfoFactory.mapToTopFolder(directory);
        Reject.ifFalse(topFolder.getInfo().equals(inTop.getFolderInfo()),
            directory + " is not a directory of " + topFolder);
        String location = inTop.getRelativeName();
        Path dir = topFolder.resolveLocation(location);
        if (location.isEmpty() || dir == null
            || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS))
        {
            logWarning(topFolder + ": Not sharing " + location + " - no directory of the folder");
            return null;
        }
        Folder existing = findSubFolder(inTop);
        if (existing != null) {
            return existing;
        }
        for (FolderInfo barrier : InterruptedSubFolderIndex.barriersOf(topFolder.getInfo())) {
            if (barrier.locationPath().equals(location)) {
                logWarning(topFolder + ": Not sharing " + location + " - it is " + barrier
                    + ", not mounted here");
                return null;
            }
        }
        FolderInfo subInfo = FolderInfoFactory.newSubFolder(topFolder.getInfo(), location, true);
        Folder subFolder = createFolder(subInfo, new FolderSettings(dir,
            topFolder.getSyncProfile(), topFolder.getFileArchiver().getVersionsPerFile()));
        logInfo(topFolder + ": Shared " + location + " as " + subInfo.getId());
        return subFolder;
    }

    /**
     * Unshares the mounted sub folder at the directory of the folder's tree: removes it (and its
     * config entry) and tells the listeners. Its system directory stays on disk.
     *
     * @return true if a sub folder was unshared
     */
    boolean unshareSubFolder(Folder folder, DirectoryInfo location) {
        Folder subFolder = findSubFolder(location);
        FolderInfo top = folder.isSubFolder() ? folder.getInfo().getTopFolder() : folder.getInfo();
        if (subFolder == null || !top.equals(subFolder.getInfo().getTopFolder())) {
            logWarning(folder + ": No sub folder mounted at " + location + " to unshare");
            return false;
        }
        subFolder.markBeingUnshared();
        removeFolder(subFolder, false, true);
        if (!subFolder.getInfo().inheritsPermissions()) {
            forgetInterruptedSubFolder(subFolder.getInfo());
        }
        logInfo(subFolder.getInfo() + ": Unshared, " + subFolder.getInfo().locationPath()
            + " is a directory of " + top + " again");
        listenerSupport.subFolderUnshared(new FolderRepositoryEvent(this, subFolder));
        return true;
    }

    /**
     * Moves the sub folder and the mounted sub folders below it to another place in their top
     * folder: they are unmounted, the directory is moved and they are mounted anew with changed
     * descriptions and settings. The other folders of the tree record the move. Listeners hear
     * folderMoved for each with the old folder object and the old location. If anything fails,
     * the directory moves back and the folders are mounted at their old place.
     *
     * @return the folder at its new place, null if not moved
     */
    Folder moveSubFolder(Folder folder, String newLocation) {
        FolderInfo oldInfo = folder.getInfo();
        String oldLocation = oldInfo.locationPath();
        if (!oldInfo.isSubFolder() || !Folder.isPlainLocation(newLocation)
            || newLocation.startsWith(oldLocation + "/"))
        {
            logWarning(folder + ": Not moving to " + newLocation
                + " - not a sub folder or not another place in its top folder");
            return null;
        }
        if (newLocation.equals(oldLocation)) {
            return folder;
        }
        Path treeBase = folder.getTreeBase();
        if (treeBase == null) {
            logWarning(folder + ": Not moving - " + folder.getLocalBase()
                + " is not at its location " + oldLocation);
            return null;
        }
        Path oldDir = folder.getLocalBase();
        Path newDir = treeBase.resolve(newLocation);
        if (Files.exists(newDir, LinkOption.NOFOLLOW_LINKS)) {
            logWarning(folder + ": Not moving to " + newLocation + " - it exists already");
            return null;
        }
        FolderInfo top = oldInfo.getTopFolder();
        List<Folder> moving = new ArrayList<>();
        moving.add(folder);
        for (Folder candidate : folders.values()) {
            FolderInfo info = candidate.getInfo();
            if (candidate != folder && info.isSubFolder() && top.equals(info.getTopFolder())
                && info.locationPath().startsWith(oldLocation + "/"))
            {
                moving.add(candidate);
            }
        }
        // Deepest first: interrupted sub folders are registered at their new place before the
        // folders above them are mounted and scan.
        moving.sort(Comparator.comparing((Folder f) -> f.getInfo().locationPath().length())
            .reversed());
        folderScanner.abortScan();
        Map<Folder, String> excludes = new LinkedHashMap<>();
        for (Folder old : moving) {
            excludes.put(old, old.getDiskItemFilter().toStoredForm());
            unmount(old);
        }
        Map<Folder, Folder> moved = new LinkedHashMap<>();
        boolean dirMoved = false;
        try {
            Files.createDirectories(newDir.getParent());
            Files.move(oldDir, newDir);
            dirMoved = true;
            for (Folder old : moving) {
                String location = newLocation
                    + old.getInfo().locationPath().substring(oldLocation.length());
                moved.put(old, mount(Folder.movedTo(old.getInfo(), location),
                    old.getSettings().changeBaseDir(treeBase.resolve(location)),
                    excludes.get(old)));
            }
        } catch (IOException | RuntimeException e) {
            logWarning(folder + ": Unable to move to " + newLocation + ": " + e, e);
            for (Folder mounted : moved.values()) {
                unmount(mounted);
            }
            try {
                if (dirMoved) {
                    Files.move(newDir, oldDir);
                }
            } catch (IOException e2) {
                logWarning(folder + ": Unable to move " + newDir + " back: " + e2, e2);
            }
            for (Folder old : moving) {
                old.getInfo().intern(true);
                try {
                    mount(old.getInfo(), old.getSettings(), excludes.get(old));
                } catch (RuntimeException e3) {
                    logWarning(old + ": Unable to mount again: " + e3, e3);
                }
            }
            return null;
        }
        Set<String> movedIds = new HashSet<>();
        for (Folder now : moved.values()) {
            saveFolderConfig(now);
            movedIds.add(now.getId());
        }
        recordMoveInTree(top, oldLocation, newLocation, movedIds);
        for (Map.Entry<Folder, Folder> entry : moved.entrySet()) {
            logInfo(entry.getKey().getInfo() + ": Moved to " + entry.getValue().getInfo()
                .locationPath());
            listenerSupport.folderMoved(new FolderRepositoryEvent(this, entry.getValue(),
                entry.getKey(), entry.getKey().getInfo().locationPath()));
        }
        return moved.get(folder);
    }

    /**
     * The mounted folders of the tree that hold the old or new place of a moved directory record
     * the move: those holding both at once, the others at their next scan.
     */
    private void recordMoveInTree(FolderInfo top, String oldLocation, String newLocation,
        Set<String> movedIds)
    {
        for (Folder other : folders.values()) {
            FolderInfo info = other.getInfo();
            if (movedIds.contains(info.getId())
                || !info.equals(top) && !(info.isSubFolder() && top.equals(info.getTopFolder())))
            {
                continue;
            }
            String oldName = FolderInfo.relativeNameIn(info, top, oldLocation);
            String newName = FolderInfo.relativeNameIn(info, top, newLocation);
            if (oldName != null && newName != null && !oldName.isEmpty()) {
                Path newDir = other.getLocalBase().resolve(newName);
                other.scanMovedDirectory(null, FileInfoFactory.lookupDirectory(info, oldName),
                    newDir);
                other.scanAllParentDirectories(null, newDir);
            } else if (oldName != null || newName != null) {
                other.recommendScanOnNextMaintenance(true);
            }
        }
    }

    /**
     * Registers sub folders that interrupt the permission inheritance with their directories,
     * also when they are not mounted here, so the folders above them leave their directories to
     * them. Sub folders that inherit permissions are forgotten instead.
     */
    public void seedInterruptedSubFolders(Map<FolderInfo, Path> subFolders) {
        for (Map.Entry<FolderInfo, Path> entry : subFolders.entrySet()) {
            InterruptedSubFolderIndex.register(entry.getKey(), entry.getValue());
            recommendScanOfTop(entry.getKey());
        }
    }

    /** Forgets an interrupted sub folder: the folders above it scan its directory again. */
    public void forgetInterruptedSubFolder(FolderInfo subFolder) {
        InterruptedSubFolderIndex.forget(subFolder);
        recommendScanOfTop(subFolder);
    }

    private void recommendScanOfTop(FolderInfo subFolder) {
        if (subFolder == null || !subFolder.isSubFolder()) {
            return;
        }
        Folder top = getFolder(subFolder.getTopFolder());
        if (top != null) {
            top.recommendScanOnNextMaintenance(true);
        }
    }

    // Searching, locks, scans -----------------------------------------------

    /**
     * @return the records of the folders matching the criteria, folder after folder, up to the
     *         criteria's maximum number.
     */
    public List<FileInfo> searchFiles(List<Folder> searched, FileInfoCriteria criteria) {
        List<FileInfo> result = new ArrayList<>();
        for (Folder folder : searched) {
            for (FileInfo fileInfo : folder.searchFiles(criteria)) {
                result.add(fileInfo);
                if (criteria.getMaxResults() > 0 && result.size() >= criteria.getMaxResults()) {
                    return result;
                }
            }
        }
        return result;
    }

    public Locking getLocking() {
        return locking;
    }

    public FolderScanner getFolderScanner() {
        return folderScanner;
    }

    /** Scans the folders whose sync profile asks for a scan again, or recommended ones. */
    private void scanDueFolders() {
        long now = System.currentTimeMillis();
        for (Folder folder : getFolders(true)) {
            if (getFolder(folder.getInfo()) != folder) {
                continue;
            }
            long interval = TimeUnit.SECONDS.toMillis(folder.getSyncProfile()
                .getScanIntervalSeconds());
            if (folder.isScanRecommended() || now - folder.getLastScanTime() >= interval) {
                try {
                    folderScanner.scanFolder(folder);
                } catch (RuntimeException e) {
                    logWarning(folder + ": Scan failed: " + e, e);
                }
            }
        }
    }

    /** Tells the listeners, then removes archived versions older than the configured days. */
    private void cleanup() {
        listenerSupport.cleanupStarted(new FolderRepositoryEvent(this));
        try {
            Integer days = ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS
                .getValueInt(getController());
            if (days != null && days > 0) {
                for (Folder folder : getFolders(true)) {
                    folder.getFileArchiver().cleanup(days);
                }
            }
        } catch (RuntimeException e) {
            logWarning("Cleanup failed: " + e, e);
        } finally {
            listenerSupport.cleanupFinished(new FolderRepositoryEvent(this));
        }
    }

    // Listeners -------------------------------------------------------------

    public void addFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    public void removeFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    /** Adds the problem listener to all folders, also to those mounted later. */
    public void addProblemListenerToAllFolders(ProblemListener listener) {
        problemListeners.add(listener);
        for (Folder folder : folders.values()) {
            folder.addProblemListener(listener);
        }
    }

    public void removeProblemListenerFromAllFolders(ProblemListener listener) {
        problemListeners.remove(listener);
        for (Folder folder : folders.values()) {
            folder.removeProblemListener(listener);
        }
    }

    // Config ----------------------------------------------------------------

    /**
     * Suspends (true) saving the config after folder changes, e.g. while many folders change;
     * resuming (false) saves once if a save was suspended.
     */
    public void setSuspendConfigSave(boolean suspend) {
        this.suspendConfigSave = suspend;
        if (!suspend && configSavePending) {
            saveConfig();
        }
    }

    /** Writes the folder's entry to the config and saves it. */
    void saveFolderConfig(Folder folder) {
        if (getFolder(folder.getInfo()) != folder) {
            return;
        }
        folder.getSettings().save(getController().getConfig(), folder.getInfo(),
            folder.getDiskItemFilter().toStoredForm());
        saveConfig();
    }

    private void saveConfig() {
        if (suspendConfigSave) {
            configSavePending = true;
            return;
        }
        configSavePending = false;
        getController().saveConfig();
    }

    /**
     * @return this node as member: nick, node id and network id of the config (a node id is made
     *         and put into the config when there is none).
     */
    public MemberInfo getMySelfInfo() {
        MemberInfo info = mySelfInfo;
        if (info != null) {
            return info;
        }
        synchronized (this) {
            if (mySelfInfo == null) {
                String nodeId = ConfigurationEntry.NODE_ID.getValue(getController());
                if (StringUtils.isBlank(nodeId)) {
                    nodeId = IdGenerator.makeId();
                    ConfigurationEntry.NODE_ID.setValue(getController(), nodeId);
                }
                String nick = ConfigurationEntry.NICK.getValue(getController());
                mySelfInfo = new MemberInfo(StringUtils.isBlank(nick) ? nodeId : nick, nodeId,
                    ConfigurationEntry.NETWORK_ID.getValue(getController()));
            }
            return mySelfInfo;
        }
    }

    @Override
    public String toString() {
        return "FolderRepository[" + folders.size() + " folders]";
    }
}
