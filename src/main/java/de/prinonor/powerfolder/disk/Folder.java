/*
 * One folder of the repository: a directory (the local base, for encrypted folders a directory of
 * a vault's file system) with its FolderInfo and settings. The folder keeps a record (FileInfo) of
 * every file and directory below its base, brought up to date by full scans and by scans of single
 * files; each new version of a file gets the next version number, and deleted files keep a record
 * marked deleted. The system directory (Constants.POWERFOLDER_SYSTEM_SUBDIR) in the base holds the
 * records, the archive of older versions, the search index, the statistic and the locks; scans
 * never go into it, into excluded items or into the directories of interrupted sub folders (they
 * keep their own records). Listeners hear of scans, changes, deletions, settings, archive purges
 * and statistics; problems (file conflicts) are kept until removed.
 * A directory of a folder can be shared as a sub folder (a folder of its own in the same tree) and
 * unshared again; a sub folder can move within its tree and interrupt or restore the permission
 * inheritance, and a directory tree can be copied with the sub folders in it. Renames and
 * inheritance changes give the folder a new FolderInfo in place; a move mounts it anew.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.transfer.DownloadManager;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Visitor;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class Folder extends PFComponent {

    /** Delay before changed records are written to disk, so bursts of changes write once. */
    private static final long SAVE_DELAY_MILLIS = 2000;

    private final FolderRepository repository;
    /** Changes in place when the folder is renamed or its inheritance changes. */
    private volatile FolderInfo info;
    private volatile FolderSettings settings;
    private final Path localBase;
    private final Path physicalDir;
    private final Path systemSubDir;
    private final FileInfoDAO dao;
    private final FileArchiver archiver;
    private final DiskItemFilter diskItemFilter = new DiskItemFilter();
    private final FolderStatistic statistic;
    private final FolderWatcher watcher;
    private final LuceneIndexManager searchIndex;
    private final FolderListener folderListenerSupport =
        ListenerSupportFactory.createListenerSupport(FolderListener.class);
    private final FolderMembershipListener membershipListenerSupport =
        ListenerSupportFactory.createListenerSupport(FolderMembershipListener.class);
    private final ProblemListener problemListenerSupport =
        ListenerSupportFactory.createListenerSupport(ProblemListener.class);
    private final List<Problem> problems = new CopyOnWriteArrayList<>();
    /** Held while records are compared with the disk and changed. */
    private final Object scanLock = new Object();
    private final AtomicBoolean saveScheduled = new AtomicBoolean();
    private volatile boolean scanning;
    private volatile boolean scanRecommended;
    private volatile long lastScanTime;
    private volatile boolean shutDown;
    private volatile boolean beingUnshared;

    /**
     * @param localBase
     *            the base directory of the folder (in a vault's file system for encrypted
     *            folders)
     * @param physicalDir
     *            where the folder is stored on disk: the local base, or the vault directory
     */
    Folder(FolderRepository repository, FolderInfo info, FolderSettings settings, Path localBase,
        Path physicalDir)
    {
        super(repository.getController());
        Reject.ifNull(info, "Folder info");
        this.repository = repository;
        this.info = info;
        this.settings = settings;
        this.localBase = localBase;
        this.physicalDir = physicalDir;
        this.systemSubDir = localBase.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        this.dao = new FileInfoDAO(info, systemSubDir.resolve(FileInfoDAO.DB_FILENAME));
        this.archiver = new FileArchiver(this,
            systemSubDir.resolve(FileArchiver.ARCHIVE_DIR_NAME), settings.getVersions());
        this.statistic = new FolderStatistic(this, repository.getScheduler());
        this.watcher = new FolderWatcher(this, repository.getScheduler());
        this.searchIndex = Boolean.TRUE.equals(
            ConfigurationEntry.SEARCH_INDEX_ENABLED.getValueBoolean(getController()))
            ? new LuceneIndexManager(this, repository.getScheduler()) : null;
    }

    /**
     * Reads the records, opens the search index and starts watching the directory.
     *
     * @param excludes
     *            the stored exclude patterns, null for none
     */
    void start(String excludes) throws IOException {
        Files.createDirectories(localBase);
        Files.createDirectories(systemSubDir);
        diskItemFilter.addStoredForm(excludes);
        dao.load();
        if (searchIndex != null) {
            try {
                searchIndex.start();
            } catch (IOException e) {
                logWarning(this + ": Search index not available: " + e);
            }
        }
        watcher.start();
    }

    /** Stops watching, writes the records and closes the search index. */
    void shutdown() {
        shutDown = true;
        watcher.stop();
        saveRecords();
        if (searchIndex != null) {
            searchIndex.shutdown(false);
        }
    }

    // Basics ----------------------------------------------------------------

    public FolderInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public String getName() {
        return info.getName();
    }

    public String getLocalizedName() {
        return info.getLocalizedName();
    }

    /** @return the base directory of the folder (in the vault's file system if encrypted). */
    public Path getLocalBase() {
        return localBase;
    }

    /** @return where the folder is stored on disk: the base directory or the vault directory. */
    public Path getPhysicalDir() {
        return physicalDir;
    }

    /** @return the system directory of the folder. */
    public Path getSystemSubDir() {
        return systemSubDir;
    }

    FolderSettings getSettings() {
        return settings;
    }

    FolderRepository getRepository() {
        return repository;
    }

    /** @return the directory completed files are copied into, null for none. */
    public Path getCommitDir() {
        return settings.getCommitDir();
    }

    /** @return the script run after downloads into the folder, null for none. */
    public String getDownloadScript() {
        return settings.getDownloadScript();
    }

    /** @return true if the exclude patterns are shared with the other members. */
    public boolean isSyncPatterns() {
        return settings.isSyncPatterns();
    }

    /**
     * @return seconds without sync after which a warning is shown: the folder's own value, else
     *         the configured default.
     */
    public int getSyncWarnSeconds() {
        if (settings.getSyncWarnSeconds() != 0) {
            return settings.getSyncWarnSeconds();
        }
        Integer configured = ConfigurationEntry.FOLDER_SYNC_WARN_SECONDS
            .getValueInt(getController());
        return configured != null ? configured : 0;
    }

    public boolean isSubFolder() {
        return info.isSubFolder();
    }

    public boolean isTopFolder() {
        return info.isTopFolder();
    }

    /** @return the mounted top folder of a sub folder (null if not mounted), this for a top folder. */
    public Folder getTopFolder() {
        return info.isSubFolder() ? repository.getFolder(info.getTopFolder()) : this;
    }

    public SyncProfile getSyncProfile() {
        return settings.getSyncProfile();
    }

    /** Sets the sync profile, saves the config and tells the listeners. */
    public void setSyncProfile(SyncProfile syncProfile) {
        Reject.ifNull(syncProfile, "Sync profile");
        if (syncProfile.equals(settings.getSyncProfile())) {
            return;
        }
        settings = settings.changeSyncProfile(syncProfile);
        watcher.stop();
        watcher.start();
        repository.saveFolderConfig(this);
        folderListenerSupport.syncProfileChanged(new FolderEvent(this));
    }

    /** Sets the number of archived versions per file, saves the config and tells the listeners. */
    public void setArchiveVersions(int versions) {
        if (versions == archiver.getVersionsPerFile()) {
            return;
        }
        archiver.setVersionsPerFile(versions);
        settings = settings.changeVersions(versions);
        repository.saveFolderConfig(this);
        folderListenerSupport.archiveSettingsChanged(new FolderEvent(this));
    }

    public FileArchiver getFileArchiver() {
        return archiver;
    }

    /** @return the search index of the folder, null if search indexes are switched off. */
    public LuceneIndexManager getSearchIndexManager() {
        return searchIndex;
    }

    /** @return true while the search index of the folder is being rebuilt. */
    public boolean isIndexRebuilding() {
        return searchIndex != null && searchIndex.isRebuilding();
    }

    public FolderStatistic getStatistic() {
        return statistic;
    }

    /** @return the records of the folder. */
    public FileInfoDAO getDAO() {
        return dao;
    }

    public DiskItemFilter getDiskItemFilter() {
        return diskItemFilter;
    }

    /** Adds an exclude pattern and saves the config. */
    public void addPattern(String pattern) {
        if (diskItemFilter.addPattern(pattern)) {
            repository.saveFolderConfig(this);
        }
    }

    /** Adds the default exclude patterns (system and lock files) and saves the config. */
    public void addDefaultExcludes() {
        boolean added = false;
        for (String pattern : DiskItemFilter.DEFAULT_EXCLUDES) {
            added |= diskItemFilter.addPattern(pattern);
        }
        if (added) {
            repository.saveFolderConfig(this);
        }
    }

    public FolderWatcher getFolderWatcher() {
        return watcher;
    }

    // Listeners and problems ------------------------------------------------

    public void addFolderListener(FolderListener listener) {
        ListenerSupportFactory.addListener(folderListenerSupport, listener);
    }

    public void removeFolderListener(FolderListener listener) {
        ListenerSupportFactory.removeListener(folderListenerSupport, listener);
    }

    public void addMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.addListener(membershipListenerSupport, listener);
    }

    public void removeMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.removeListener(membershipListenerSupport, listener);
    }

    /** Tells the membership listeners that the node joined the folder. */
    public void fireMemberJoined(Member member) {
        membershipListenerSupport.memberJoined(new FolderMembershipEvent(this, member));
    }

    /** Tells the membership listeners that the node left the folder. */
    public void fireMemberLeft(Member member) {
        membershipListenerSupport.memberLeft(new FolderMembershipEvent(this, member));
    }

    // Members ---------------------------------------------------------------

    /** @return the nodes taking part in the folder: this node and every node that joined it. */
    public Collection<Member> getMembersAsCollection() {
        List<Member> members = new ArrayList<>();
        Member mySelf = getController().getMySelf();
        if (mySelf != null) {
            members.add(mySelf);
        }
        for (Member node : getController().getNodeManager().getNodesAsCollection()) {
            if (node.hasJoined(info)) {
                members.add(node);
            }
        }
        return members;
    }

    /** @return how many other nodes that joined the folder are connected. */
    public int getConnectedMembersCount() {
        int count = 0;
        for (Member member : getMembersAsCollection()) {
            if (!member.isMySelf() && member.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /** @return the other nodes that joined the folder and are connected. */
    public Member[] getConnectedMembers() {
        List<Member> connected = new ArrayList<>();
        for (Member member : getMembersAsCollection()) {
            if (!member.isMySelf() && member.isConnected()) {
                connected.add(member);
            }
        }
        return connected.toArray(new Member[0]);
    }

    /**
     * @return the records of the folder's files as the member reported them; this node's own
     *         records for mySelf.
     */
    public Collection<FileInfo> getFilesAsCollection(Member member) {
        Reject.ifNull(member, "Member is null");
        return dao.findAllFiles(member.isMySelf() ? null : member.getId());
    }

    /**
     * @return a new invitation to this folder with the permission, sent from this node and
     *         suggesting the folder's sync profile; sender and recipient are still to be set.
     */
    public Invitation createInvitation(FolderPermission permission) {
        Reject.ifNull(permission, "Permission is null");
        Reject.ifFalse(info.equals(permission.getFolder()),
            "Permission on another folder: " + permission);
        Invitation invitation = new Invitation(permission);
        invitation.setSuggestedSyncProfile(getSyncProfile());
        Member mySelf = getController().getMySelf();
        if (mySelf != null) {
            invitation.setSenderDevice(mySelf.getInfo());
        }
        return invitation;
    }

    /** Hands the members to the visitor, one by one, until it returns false. */
    public void visitMembers(Visitor<Member> visitor) {
        for (Member member : getMembersAsCollection()) {
            if (!visitor.visit(member)) {
                return;
            }
        }
    }

    void addProblemListener(ProblemListener listener) {
        ListenerSupportFactory.addListener(problemListenerSupport, listener);
    }

    void removeProblemListener(ProblemListener listener) {
        ListenerSupportFactory.removeListener(problemListenerSupport, listener);
    }

    /** @return the problems of the folder, oldest first. */
    public List<Problem> getProblems() {
        return Collections.unmodifiableList(new ArrayList<>(problems));
    }

    /** Adds a problem (unless an equal one is known) and tells the problem listeners. */
    void addProblem(Problem problem) {
        if (problems.contains(problem)) {
            return;
        }
        problems.add(problem);
        logWarning(this + ": " + problem.getDescription());
        problemListenerSupport.problemAdded(problem);
    }

    /** Removes a problem and tells the problem listeners. */
    public void removeProblem(Problem problem) {
        if (problems.remove(problem)) {
            problemListenerSupport.problemRemoved(problem);
        }
    }

    void fireArchivePurged(FolderEvent event) {
        statistic.scheduleCalculate();
        folderListenerSupport.archivePurged(event);
    }

    void fireStatisticsCalculated() {
        folderListenerSupport.statisticsCalculated(new FolderEvent(this));
    }

    // Records ---------------------------------------------------------------

    /** @return all records of the folder (this node's), deleted files too. */
    public Collection<FileInfo> getKnownFiles() {
        return dao.findAllFiles(null);
    }

    /** @return the number of records of the folder (this node's), deleted files too. */
    public int getKnownItemCount() {
        return dao.count(null);
    }

    /**
     * @param fileInfo
     *            names a file of this folder (or of another folder of the tree lying in it)
     * @return the record of the file, null if there is none.
     */
    public FileInfo getFile(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        String relativeName = mapRelativeName(fileInfo);
        return relativeName == null ? null
            : dao.find(FileInfoFactory.lookupInstance(info, relativeName), null);
    }

    /** @return the record of the file with the relative name, null if there is none. */
    public FileInfo getFileInfo(String relativeName) {
        return dao.find(FileInfoFactory.lookupInstance(info, relativeName), null);
    }

    /** @return the base directory of the folder as directory info (relative name ""). */
    public DirectoryInfo getBaseDirectoryInfo() {
        return FileInfoFactory.lookupDirectory(info, "");
    }

    /**
     * @return the place of the file on disk.
     * @throws IllegalArgumentException
     *             if the file does not lie in this folder or its name leaves the folder
     */
    public Path getDiskFile(FileInfo fileInfo) {
        String relativeName = mapRelativeName(fileInfo);
        if (relativeName == null || !FileInfo.isSafeRelativeName(relativeName)) {
            throw new IllegalArgumentException(fileInfo + " does not lie in " + this);
        }
        return relativeName.isEmpty() ? localBase : localBase.resolve(relativeName);
    }

    /** Stores a record with another modifying account (same version) of a known file. */
    public void changeModifiedAccountFor(FileInfo fileInfo) {
        synchronized (scanLock) {
            FileInfo known = getFile(fileInfo);
            if (known == null || known.getVersion() != fileInfo.getVersion()) {
                return;
            }
            dao.store(null, FileInfoFactory.changeModifiedAccount(known,
                fileInfo.getModifiedByAccount()));
        }
        scheduleSave();
    }

    /**
     * Gives the file other tags (separated by FileInfo.TAG_SEPARATOR, null for none): its record
     * becomes the next version with the tags, changed by this node and the account.
     *
     * @return the new record, null if the folder has no (undeleted) record of the file.
     */
    public FileInfo changeTags(FileInfo fileInfo, String tags, AccountInfo account) {
        FileInfo changed;
        synchronized (scanLock) {
            FileInfo known = getFile(fileInfo);
            if (known == null || known.isDeleted()) {
                return null;
            }
            if (Objects.equals(known.getTags(), tags)) {
                return known;
            }
            changed = FileInfoFactory.retagged(known, tags, repository.getMySelfInfo(), account);
            commit(List.of(changed));
        }
        return changed;
    }

    /**
     * @return the records matching the criteria (this node's), in the criteria's order and up to
     *         its maximum number. Key words are also looked up in the search index, so files
     *         whose content matches are found too.
     */
    public List<FileInfo> searchFiles(FileInfoCriteria criteria) {
        if (searchIndex == null || criteria.getKeyWords().isEmpty()) {
            return dao.findFiles(criteria);
        }
        Set<String> indexHits = new HashSet<>(searchIndex.search(criteria.getKeyWords(),
            Math.max(criteria.getMaxResults(), 10_000)));
        List<FileInfo> result = new ArrayList<>();
        for (FileInfo fileInfo : dao.findAllFiles(null)) {
            if (!criteria.matchesPlace(fileInfo)) {
                continue;
            }
            if (criteria.matchesQuery(fileInfo) || indexHits.contains(fileInfo.getRelativeName())
                && matchesWithoutKeyWords(criteria, fileInfo))
            {
                result.add(fileInfo);
            }
        }
        Comparator<FileInfo> order = criteria.getComparator();
        result.sort(order != null ? order : Comparator.comparing(FileInfo::getRelativeName));
        if (criteria.getMaxResults() > 0 && result.size() > criteria.getMaxResults()) {
            return new ArrayList<>(result.subList(0, criteria.getMaxResults()));
        }
        return result;
    }

    private static boolean matchesWithoutKeyWords(FileInfoCriteria criteria, FileInfo fileInfo) {
        FileInfoCriteria rest = new FileInfoCriteria();
        rest.setFileName(criteria.getFileName());
        rest.setTags(criteria.getTags());
        return rest.matchesQuery(fileInfo);
    }

    /**
     * @param includeDeleted
     *            true to include files other members deleted
     * @return the records of other members that are newer than this node's records of the same
     *         files (files to download), without excluded ones.
     */
    public Collection<FileInfo> getIncomingFiles(boolean includeDeleted) {
        Map<String, FileInfo> newest = new HashMap<>();
        for (String domain : dao.getDomains()) {
            if (FileInfoDAO.DOMAIN_MYSELF.equals(domain)) {
                continue;
            }
            for (FileInfo remote : dao.findAllFiles(domain)) {
                FileInfo best = newest.get(remote.getRelativeName());
                if (best == null || remote.getVersion() > best.getVersion()) {
                    newest.put(remote.getRelativeName(), remote);
                }
            }
        }
        List<FileInfo> incoming = new ArrayList<>();
        for (FileInfo remote : newest.values()) {
            if (remote.isDeleted() && !includeDeleted || diskItemFilter.isExcluded(remote)) {
                continue;
            }
            FileInfo local = dao.find(remote, null);
            if (local == null ? !remote.isDeleted() : remote.getVersion() > local.getVersion()) {
                incoming.add(remote);
            }
        }
        return incoming;
    }

    // Places ----------------------------------------------------------------

    /**
     * @return true if the location is a plain relative name of a place in a folder: not blank,
     *         not leaving the folder, no "." or empty elements, not in a system directory.
     */
    public static boolean isPlainLocation(String location) {
        if (location == null || location.isBlank() || !FileInfo.isSafeRelativeName(location)
            || location.startsWith("/") || location.endsWith("/") || location.contains("\\"))
        {
            return false;
        }
        for (String element : location.split("/")) {
            if (element.isEmpty() || element.equals(".") || element.equals("..")
                || element.equals(Constants.POWERFOLDER_SYSTEM_SUBDIR))
            {
                return false;
            }
        }
        return true;
    }

    /** @return true if the record lies in (or is) a system directory of a folder. */
    public static boolean namesSystemSubDir(FileInfo fileInfo) {
        return namesSystemSubDir(fileInfo.getRelativeName());
    }

    static boolean namesSystemSubDir(String relativeName) {
        for (String element : relativeName.split("/")) {
            if (element.equals(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param location
     *            a relative name in the folder, "" for the base
     * @return the place on disk, null if the location is not a place inside the folder (leaves
     *         it or lies in the system directory)
     */
    public Path resolveLocation(String location) {
        if (location == null) {
            return null;
        }
        if (location.isEmpty()) {
            return localBase;
        }
        if (!isPlainLocation(location)) {
            return null;
        }
        Path resolved = localBase.resolve(location).normalize();
        return resolved.startsWith(localBase.normalize()) ? resolved : null;
    }

    /**
     * @param location
     *            a relative name in the folder, "" for the whole folder
     * @return the interrupted sub folders of the tree at or below the location.
     */
    public Collection<FolderInfo> interruptedSubFoldersIn(String location) {
        FolderInfo top = info.isSubFolder() ? info.getTopFolder() : info;
        List<FolderInfo> result = new ArrayList<>();
        for (FolderInfo barrier : InterruptedSubFolderIndex.barriersOf(top)) {
            if (barrier.equals(info)) {
                continue;
            }
            String inHere = FolderInfo.relativeNameIn(info, top, barrier.locationPath());
            if (inHere != null && (location == null || location.isEmpty()
                || inHere.equals(location) || inHere.startsWith(location + "/")))
            {
                result.add(barrier);
            }
        }
        return result;
    }

    /**
     * Checks that a restore may write to the target.
     *
     * @throws SecurityException
     *             if the target lies outside the folder or in a system directory
     */
    public void checkRestoreTarget(Path target) {
        if (target == null) {
            throw new SecurityException("No restore target");
        }
        if (target.getFileSystem() != localBase.getFileSystem()) {
            throw new SecurityException(target + " is not on the file system of " + this);
        }
        Path normalized = target.toAbsolutePath().normalize();
        Path base = localBase.toAbsolutePath().normalize();
        if (normalized.equals(base) || !normalized.startsWith(base)) {
            throw new SecurityException(target + " does not lie in " + this);
        }
        String relativeName = relativeName(normalized, base);
        if (namesSystemSubDir(relativeName)) {
            throw new SecurityException(target + " lies in the system directory of " + this);
        }
        for (String barrier : InterruptedSubFolderIndex.barrierLocationsIn(info)) {
            if (relativeName.equals(barrier) || relativeName.startsWith(barrier + "/")) {
                throw new SecurityException(target + " lies in an interrupted sub folder of "
                    + this);
            }
        }
    }

    /**
     * Checks that the archived version may be restored from this folder's archive.
     *
     * @throws SecurityException
     *             if the file does not belong to this folder or the version is not archived
     */
    public void checkRestoreSource(FileInfo archived) {
        String relativeName = archived == null ? null : mapRelativeName(archived);
        if (relativeName == null || !FileInfo.isSafeRelativeName(relativeName)
            || namesSystemSubDir(relativeName))
        {
            throw new SecurityException(archived + " is not a file of " + this);
        }
        Path archivedFile = archiver.getArchivedFile(
            FileInfoFactory.unmarshallDeletedFile(info, relativeName, archived.getOID(),
                archived.getModifiedBy(), archived.getModifiedByAccount(),
                archived.getModifiedDate(), archived.getVersion(), archived.getHashes(),
                archived.isDiretory(), archived.getTags()));
        if (!Files.isRegularFile(archivedFile)) {
            throw new SecurityException("Version " + archived.getVersion() + " of "
                + relativeName + " is not in the archive of " + this);
        }
    }

    // Sub folders -----------------------------------------------------------

    /** @return true while this sub folder is being unshared (it then leaves the repository). */
    public boolean isBeingUnshared() {
        return beingUnshared;
    }

    void markBeingUnshared() {
        beingUnshared = true;
    }

    /** Gives the folder a changed description (same id); the records are rebased onto it. */
    void changeInfo(FolderInfo newInfo) {
        Reject.ifFalse(info.equals(newInfo), newInfo + " does not describe " + this);
        synchronized (scanLock) {
            info = newInfo;
            dao.changeFolderInfo(newInfo);
        }
    }

    /**
     * @return the base directory of the tree (of the top folder): this folder's base without its
     *         location path; null if the base does not end with the location path.
     */
    Path getTreeBase() {
        Path base = localBase.toAbsolutePath().normalize();
        String location = info.locationPath();
        if (location.isEmpty()) {
            return base;
        }
        Path tree = base;
        for (int i = location.split("/").length; i > 0 && tree != null; i--) {
            tree = tree.getParent();
        }
        return tree != null && tree.resolve(location).normalize().equals(base) ? tree : null;
    }

    /**
     * Shares a directory of this top folder as a sub folder that inherits the permissions.
     *
     * @param directory
     *            the directory, of this folder or of a sub folder of its tree
     * @return the new sub folder, the mounted one if the directory is shared already; null if the
     *         directory is no (existing) place in the folder or is an interrupted sub folder not
     *         mounted here
     */
    public Folder share(DirectoryInfo directory) {
        return repository.shareSubFolder(this, directory);
    }

    /**
     * Unshares the mounted sub folder at the directory of this folder's tree: it leaves the
     * repository, its directory stays with the folders above it (its own records and archive stay
     * in its system directory).
     *
     * @return true if a sub folder was unshared, false if none is mounted at the directory
     */
    public boolean unshare(DirectoryInfo location) {
        return repository.unshareSubFolder(this, location);
    }

    /**
     * Interrupts (false) or restores (true) the inheritance of permissions from the folders above
     * this sub folder. An interrupting sub folder keeps its own records: the folders above leave
     * its directory and scan again.
     */
    public void setInheritsPermissions(boolean inheritsPermissions) {
        Reject.ifFalse(info.isSubFolder(), this + ": Not a sub folder");
        if (info.inheritsPermissions() == inheritsPermissions) {
            return;
        }
        changeInfo(FolderInfoFactory.changedFolder(info, info.getName(), info.getTopPath(),
            inheritsPermissions));
        if (inheritsPermissions) {
            repository.forgetInterruptedSubFolder(info);
        } else {
            repository.seedInterruptedSubFolders(Collections.singletonMap(info, physicalDir));
        }
        logInfo(this + ": Permission inheritance " + (inheritsPermissions ? "restored"
            : "interrupted"));
    }

    /**
     * Moves this sub folder, with the mounted sub folders below it, to another place in its top
     * folder; the folders are mounted anew there with changed descriptions.
     *
     * @param newLocation
     *            the relative name of the new directory in the top folder
     * @return the folder at its new place, null if it could not be moved (nothing changed then)
     */
    public Folder move(String newLocation) {
        return repository.moveSubFolder(this, newLocation);
    }

    /**
     * Copies a directory tree of the folder to another place of it. Every sub folder in the tree
     * (mounted, or interrupted and known here) gets a copy: a new sub folder with the same
     * inheritance, mounted at the place of the copy. The folder scans afterwards.
     *
     * @param source
     *            the relative name of the tree to copy
     * @param target
     *            the relative name of the copy, not existing yet
     * @return the copied sub folders: the description of each original with its copy; null if
     *         nothing was copied
     */
    public Map<FolderInfo, Folder> copyTree(String source, String target) {
        Path from = resolveLocation(source);
        Path to = resolveLocation(target);
        if (from == null || to == null || source.isEmpty() || target.isEmpty()
            || target.equals(source) || target.startsWith(source + "/"))
        {
            logWarning(this + ": Not copying " + source + " to " + target
                + " - not two separate places in the folder");
            return null;
        }
        if (readAttributes(from) == null || Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
            logWarning(this + ": Not copying " + source + " to " + target
                + " - source missing or target existing");
            return null;
        }
        FolderInfo top = info.isSubFolder() ? info.getTopFolder() : info;
        TreeMap<String, FolderInfo> subFolders = new TreeMap<>();
        Map<String, Folder> mounted = new HashMap<>();
        for (Map.Entry<DirectoryInfo, Folder> entry : repository.getSubFolders(this).entrySet()) {
            String location = entry.getKey().getRelativeName();
            if (entry.getValue() != null
                && (location.equals(source) || location.startsWith(source + "/")))
            {
                subFolders.put(location, entry.getValue().getInfo());
                mounted.put(location, entry.getValue());
            }
        }
        for (FolderInfo barrier : interruptedSubFoldersIn(source)) {
            subFolders.putIfAbsent(FolderInfo.relativeNameIn(info, top, barrier.locationPath()),
                barrier);
        }
        try {
            Files.createDirectories(to.getParent());
            FolderRepository.copyTree(from, to, false);
        } catch (IOException e) {
            logWarning(this + ": Unable to copy " + source + " to " + target + ": " + e);
            try {
                FileArchiver.deleteTree(to);
            } catch (IOException e2) {
                logWarning(this + ": Unable to remove the partial copy " + to + ": " + e2);
            }
            return null;
        }
        String prefix = info.locationPath();
        Map<FolderInfo, Folder> copies = new LinkedHashMap<>();
        // Deepest first, so interrupted copies are registered before the copies above them scan.
        for (Map.Entry<String, FolderInfo> entry : subFolders.descendingMap().entrySet()) {
            String location = target + entry.getKey().substring(source.length());
            FolderInfo original = entry.getValue();
            Folder model = mounted.getOrDefault(entry.getKey(), this);
            FolderInfo copyInfo = FolderInfoFactory.newSubFolder(top,
                prefix.isEmpty() ? location : prefix + "/" + location,
                original.inheritsPermissions());
            try {
                copies.put(original, repository.createFolder(copyInfo, new FolderSettings(
                    localBase.resolve(location), model.getSyncProfile(),
                    model.getFileArchiver().getVersionsPerFile())));
            } catch (RuntimeException e) {
                logWarning(this + ": Unable to set up the copy of " + original + " at "
                    + location + ": " + e, e);
            }
        }
        repository.getFolderScanner().scanFolder(this);
        logInfo(this + ": Copied " + source + " to " + target + " with " + copies.size()
            + " sub folder(s)");
        return copies;
    }

    /**
     * @param topFolder
     *            the top folder of the sub folder
     * @param newLocation
     *            a relative name in the top folder
     * @return the changed description of the sub folder at the new location (the last element
     *         becomes its name), with the next version
     */
    public static FolderInfo atLocation(Folder topFolder, FolderInfo subFolder,
        String newLocation)
    {
        Reject.ifNull(topFolder, "Top folder");
        Reject.ifNull(subFolder, "Sub folder");
        Reject.ifFalse(subFolder.isSubFolder()
            && topFolder.getInfo().equals(subFolder.getTopFolder()),
            subFolder + " is not a sub folder of " + topFolder);
        Reject.ifFalse(isPlainLocation(newLocation), newLocation + " is no place in " + topFolder);
        return movedTo(subFolder, newLocation);
    }

    /** @return the changed description of the sub folder at the location in its top folder. */
    static FolderInfo movedTo(FolderInfo subFolder, String location) {
        return FolderInfoFactory.changedFolder(subFolder,
            location.substring(location.lastIndexOf('/') + 1),
            FileInfo.parentOfRelativeName(location), subFolder.inheritsPermissions());
    }

    // Scanning --------------------------------------------------------------

    /** @return true while a full scan of the folder runs. */
    public boolean isScanning() {
        return scanning;
    }

    /** @return true while a download of a file of the folder runs. */
    public boolean isDownloading() {
        if (getController().getTransferManager() == null) {
            return false;
        }
        for (DownloadManager manager : getController().getTransferManager()
            .getActiveDownloads())
        {
            if (!manager.isAborted()
                && getInfo().equals(manager.getFileInfo().getFolderInfo()))
            {
                return true;
            }
        }
        return false;
    }

    /** Asks for a full scan of the folder at the next maintenance of the repository. */
    public void recommendScanOnNextMaintenance(boolean recommend) {
        scanRecommended = recommend;
    }

    boolean isScanRecommended() {
        return scanRecommended;
    }

    long getLastScanTime() {
        return lastScanTime;
    }

    /**
     * Scans the whole folder now (waiting for a running scan of the repository's scanner).
     *
     * @return true if the scan ran to its end
     */
    public boolean scanLocalFiles() {
        return repository.getFolderScanner().scanFolder(this).getResultState()
            == ScanResult.ResultState.SCANNED;
    }

    /**
     * Scans the whole folder and commits the changes found, unless aborted.
     *
     * @param aborted
     *            asked while scanning; true ends the scan without committing
     */
    ScanResult scan(BooleanSupplier aborted) {
        if (!Files.isDirectory(localBase)) {
            logWarning(this + ": Base directory missing: " + localBase);
            return new ScanResult(ScanResult.ResultState.BASE_DIR_MISSING);
        }
        ScanResult result;
        List<FileInfo> dropped = new ArrayList<>();
        synchronized (scanLock) {
            scanning = true;
            try {
                result = scanUnderLock(aborted, dropped);
            } finally {
                scanning = false;
            }
        }
        if (result.getResultState() != ScanResult.ResultState.SCANNED) {
            return result;
        }
        scanRecommended = false;
        lastScanTime = System.currentTimeMillis();
        if (result.isChangeDetected() || !dropped.isEmpty()) {
            logFine(this + ": " + result);
        }
        folderListenerSupport.scanResultCommitted(new FolderEvent(this, result));
        return result;
    }

    private ScanResult scanUnderLock(BooleanSupplier aborted, List<FileInfo> dropped) {
        Map<String, FileInfo> known = new HashMap<>();
        for (FileInfo fileInfo : dao.findAllFiles(null)) {
            known.put(fileInfo.getRelativeName(), fileInfo);
        }
        Set<String> barriers = new HashSet<>(InterruptedSubFolderIndex.barrierLocationsIn(info));
        Map<String, BasicFileAttributes> onDisk = new LinkedHashMap<>();
        Set<String> unreadable = new HashSet<>();
        AtomicBoolean wasAborted = new AtomicBoolean();
        try {
            Files.walkFileTree(localBase, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (aborted.getAsBoolean()) {
                        wasAborted.set(true);
                        return FileVisitResult.TERMINATE;
                    }
                    if (dir.equals(localBase)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String relativeName = relativeName(dir, localBase);
                    if (isCovered(relativeName, barriers)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    onDisk.put(relativeName, attrs);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        String relativeName = relativeName(file, localBase);
                        if (!isCovered(relativeName, barriers)) {
                            onDisk.put(relativeName, attrs);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logWarning(Folder.this + ": Unable to scan " + file + ": " + exc);
                    unreadable.add(relativeName(file, localBase));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logWarning(this + ": Scan failed: " + e);
            return new ScanResult(ScanResult.ResultState.BASE_DIR_MISSING);
        }
        if (wasAborted.get() || aborted.getAsBoolean()) {
            logInfo(this + ": Scan aborted");
            return new ScanResult(ScanResult.ResultState.USER_ABORT);
        }

        ScanResult result = new ScanResult(ScanResult.ResultState.SCANNED);
        result.setTotalFilesCount(onDisk.size());
        List<FileInfo> newRecords = new ArrayList<>();
        for (Map.Entry<String, BasicFileAttributes> entry : onDisk.entrySet()) {
            FileInfo before = known.get(entry.getKey());
            FileInfo after = examine(entry.getKey(), entry.getValue(), before, null, null);
            if (after == null) {
                continue;
            }
            if (before == null) {
                newRecords.add(after);
            } else if (before.isDeleted()) {
                result.addRestored(after);
            } else {
                result.addChanged(after);
            }
        }
        List<FileInfo> deletedRecords = new ArrayList<>();
        for (FileInfo before : known.values()) {
            if (onDisk.containsKey(before.getRelativeName()) || before.isDeleted()) {
                continue;
            }
            if (isCovered(before.getRelativeName(), barriers)) {
                dropped.add(before);
            } else if (!liesIn(before.getRelativeName(), unreadable)) {
                deletedRecords.add(examine(before.getRelativeName(), null, before, null, null));
            }
        }
        detectMoves(newRecords, deletedRecords, result);
        for (FileInfo deleted : deletedRecords) {
            result.addDeleted(deleted);
        }
        List<FileInfo> changed = new ArrayList<>(result.getNewFiles());
        changed.addAll(result.getChangedFiles());
        changed.addAll(result.getRestoredFiles());
        changed.addAll(result.getDeletedFiles());
        changed.addAll(result.getMovedFiles().values());
        if (!dropped.isEmpty()) {
            dao.delete(null, dropped.toArray(new FileInfo[0]));
            if (searchIndex != null) {
                List<String> names = new ArrayList<>();
                for (FileInfo fileInfo : dropped) {
                    names.add(fileInfo.getRelativeName());
                }
                searchIndex.remove(names);
            }
        }
        commit(changed);
        return result;
    }

    /**
     * Pairs new files with deleted files of the same size and modification date (not empty ones;
     * among several, one of the same name first): they moved. The new record keeps the oid,
     * hashes and tags of the old one.
     */
    private void detectMoves(List<FileInfo> newRecords, List<FileInfo> deletedRecords,
        ScanResult result)
    {
        Map<String, List<FileInfo>> deletedByKey = new HashMap<>();
        Map<String, FileInfo> deletedVersions = new HashMap<>();
        for (FileInfo deleted : deletedRecords) {
            FileInfo before = dao.find(deleted, null);
            if (before != null && !before.isDiretory() && before.getSize() > 0
                && before.getModifiedDate() != null)
            {
                deletedByKey.computeIfAbsent(moveKey(before), k -> new ArrayList<>()).add(before);
                deletedVersions.put(before.getRelativeName(), deleted);
            }
        }
        for (FileInfo added : newRecords) {
            List<FileInfo> candidates = added.isDiretory() ? null
                : deletedByKey.get(moveKey(added));
            if (candidates == null || candidates.isEmpty()) {
                result.addNew(added);
                continue;
            }
            FileInfo movedFrom = candidates.get(0);
            for (FileInfo candidate : candidates) {
                if (candidate.getFilenameOnly().equals(added.getFilenameOnly())) {
                    movedFrom = candidate;
                    break;
                }
            }
            candidates.remove(movedFrom);
            FileInfo moved = FileInfoFactory.unmarshallExistingFile(info, added.getRelativeName(),
                movedFrom.getOID(), added.getSize(), added.getModifiedBy(),
                added.getModifiedByAccount(), added.getModifiedDate(), added.getVersion(),
                movedFrom.getHashes(), false, movedFrom.getTags());
            result.addMoved(deletedVersions.get(movedFrom.getRelativeName()), moved);
        }
    }

    /** @return true if the relative name is one of the places or lies below one ("" is the base). */
    private static boolean liesIn(String relativeName, Set<String> places) {
        for (String place : places) {
            if (place.isEmpty() || relativeName.equals(place)
                || relativeName.startsWith(place + "/"))
            {
                return true;
            }
        }
        return false;
    }

    private static String moveKey(FileInfo fileInfo) {
        return fileInfo.getSize() + "/" + fileInfo.getModifiedDate().getTime();
    }

    /** Scans one file or directory (after a change by this node). @see #scanChangedFile(AccountInfo, FileInfo) */
    public FileInfo scanChangedFile(FileInfo fileInfo) {
        return scanChangedFile(null, fileInfo);
    }

    /**
     * Brings the record of one file or directory up to date with the disk: a new, changed or
     * restored file gets a new version, a file gone from disk a deleted version, and a directory
     * gone from disk also deletes the records below it. The metadata of a full record (not a
     * lookup instance) is taken over: oid, tags, hashes, node and account.
     *
     * @param account
     *            the account that made the change, null to take it from the record (or none)
     * @param fileInfo
     *            the file or directory, of this folder or of another folder of the tree lying in
     *            it
     * @return the current record of the file, null if it has none or cannot have one (excluded,
     *         system directory, interrupted sub folder)
     */
    public FileInfo scanChangedFile(AccountInfo account, FileInfo fileInfo) {
        String relativeName = mapRelativeName(fileInfo);
        if (relativeName == null || relativeName.isEmpty()
            || !FileInfo.isSafeRelativeName(relativeName))
        {
            return null;
        }
        List<FileInfo> changed = new ArrayList<>();
        FileInfo current;
        synchronized (scanLock) {
            if (isCovered(relativeName,
                new HashSet<>(InterruptedSubFolderIndex.barrierLocationsIn(info))))
            {
                return null;
            }
            current = scanUnderLock(relativeName, account, fileInfo, changed);
            commit(changed);
        }
        if (!changed.isEmpty()) {
            detectConflict(account, changed);
            folderListenerSupport.fileChanged(new FolderEvent(this, changed));
        }
        return current;
    }

    private FileInfo scanUnderLock(String relativeName, AccountInfo account, FileInfo template,
        List<FileInfo> changed)
    {
        FileInfo known = dao.find(FileInfoFactory.lookupInstance(info, relativeName), null);
        Path diskFile = localBase.resolve(relativeName);
        BasicFileAttributes attrs = readAttributes(diskFile);
        FileInfo after = examine(relativeName, attrs, known,
            template != null && template.isLookupInstance() ? null : template, account);
        if (after == null) {
            return known;
        }
        changed.add(after);
        if (after.isDeleted() && after.isDiretory()) {
            String prefix = relativeName + "/";
            for (FileInfo below : dao.findAllFiles(null)) {
                if (below.getRelativeName().startsWith(prefix) && !below.isDeleted()) {
                    changed.add(examine(below.getRelativeName(), null, below, null, account));
                }
            }
        }
        return after;
    }

    /**
     * Records a directory created at the place with the metadata of the directory info.
     *
     * @param dirInfo
     *            the record to take oid, tags, node and account from
     * @param diskFile
     *            the directory on disk, in this folder
     */
    public void scanDirectory(FileInfo dirInfo, Path diskFile) {
        String relativeName = relativeName(diskFile.toAbsolutePath().normalize(),
            localBase.toAbsolutePath().normalize());
        FileInfo template = FileInfoFactory.unmarshallExistingFile(info, relativeName,
            dirInfo.getOID(), 0, dirInfo.getModifiedBy(), dirInfo.getModifiedByAccount(),
            dirInfo.getModifiedDate(), Math.max(0, dirInfo.getVersion()), dirInfo.getHashes(), true,
            dirInfo.getTags());
        scanChangedFile(dirInfo.getModifiedByAccount(), template);
    }

    /** Records the parent directories of the file, up to the base directory. */
    public void scanAllParentDirectories(AccountInfo account, FileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        String relativeName = mapRelativeName(fileInfo);
        if (relativeName == null) {
            return;
        }
        for (String parent = FileInfo.parentOfRelativeName(relativeName); !parent.isEmpty();
            parent = FileInfo.parentOfRelativeName(parent))
        {
            scanChangedFile(account, FileInfoFactory.lookupDirectory(info, parent));
        }
    }

    /** Records the parent directories of the place on disk, up to the base directory. */
    public void scanAllParentDirectories(AccountInfo account, Path diskFile) {
        Path base = localBase.toAbsolutePath().normalize();
        Path file = diskFile.toAbsolutePath().normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            return;
        }
        scanAllParentDirectories(account, FileInfoFactory.lookupInstance(info,
            relativeName(file, base)));
    }

    /**
     * Records that a directory moved: the records at its old place get deleted versions, the
     * files at the new place new records that keep the oid and tags of the old ones.
     *
     * @param oldDir
     *            the record of the directory at its old place
     * @param newDir
     *            the directory at its new place, in this folder
     */
    public void scanMovedDirectory(AccountInfo account, DirectoryInfo oldDir, Path newDir) {
        String oldName = mapRelativeName(oldDir);
        Path base = localBase.toAbsolutePath().normalize();
        Path target = newDir.toAbsolutePath().normalize();
        if (oldName == null || oldName.isEmpty() || !target.startsWith(base)) {
            return;
        }
        String newName = relativeName(target, base);
        ScanResult result = new ScanResult(ScanResult.ResultState.SCANNED);
        List<FileInfo> changed = new ArrayList<>();
        synchronized (scanLock) {
            Set<String> barriers = new HashSet<>(InterruptedSubFolderIndex.barrierLocationsIn(info));
            Map<String, BasicFileAttributes> onDisk = new LinkedHashMap<>();
            try {
                Files.walkFileTree(target, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        String relativeName = relativeName(dir, base);
                        if (isCovered(relativeName, barriers)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        onDisk.put(relativeName, attrs);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        String relativeName = relativeName(file, base);
                        if (attrs.isRegularFile() && !isCovered(relativeName, barriers)) {
                            onDisk.put(relativeName, attrs);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                logWarning(this + ": Unable to scan moved directory " + newDir + ": " + e);
            }
            for (Map.Entry<String, BasicFileAttributes> entry : onDisk.entrySet()) {
                String oldRelativeName = oldName + entry.getKey().substring(newName.length());
                FileInfo old = dao.find(FileInfoFactory.lookupInstance(info, oldRelativeName),
                    null);
                FileInfo before = dao.find(FileInfoFactory.lookupInstance(info, entry.getKey()),
                    null);
                FileInfo template = old == null ? null : FileInfoFactory.unmarshallExistingFile(
                    info, entry.getKey(), old.getOID(), old.getSize(), null, account, null, 0,
                    old.getHashes(), old.isDiretory(), old.getTags());
                FileInfo after = examine(entry.getKey(), entry.getValue(), before, template,
                    account);
                if (after == null) {
                    continue;
                }
                changed.add(after);
                if (old != null && !old.isDeleted()) {
                    FileInfo deleted = examine(oldRelativeName, null, old, null, account);
                    changed.add(deleted);
                    result.addMoved(deleted, after);
                } else {
                    result.addNew(after);
                }
            }
            String prefix = oldName + "/";
            for (FileInfo below : dao.findAllFiles(null)) {
                String name = below.getRelativeName();
                if ((name.equals(oldName) || name.startsWith(prefix)) && !below.isDeleted()
                    && readAttributes(localBase.resolve(name)) == null
                    && changed.stream().noneMatch(c -> c.getRelativeName().equals(name)))
                {
                    FileInfo deleted = examine(name, null, below, null, account);
                    changed.add(deleted);
                    result.addDeleted(deleted);
                }
            }
            commit(changed);
        }
        folderListenerSupport.scanResultCommitted(new FolderEvent(this, result));
    }

    /**
     * Deletes the files from disk by this node, with no account. @see #removeFilesLocal(AccountInfo,
     * FileInfo...)
     */
    public void removeFilesLocal(FileInfo... fileInfos) {
        removeFilesLocal(null, fileInfos);
    }

    /**
     * Deletes files and directories from disk: the current versions of files go to the archive,
     * directories are deleted with everything in them. Each removed record gets a deleted version;
     * the listeners hear of them.
     *
     * @param account
     *            the account deleting the files, null if none
     */
    public void removeFilesLocal(AccountInfo account, FileInfo... fileInfos) {
        List<FileInfo> changed = new ArrayList<>();
        synchronized (scanLock) {
            for (FileInfo fileInfo : fileInfos) {
                String relativeName = mapRelativeName(fileInfo);
                if (relativeName == null || relativeName.isEmpty()
                    || !FileInfo.isSafeRelativeName(relativeName)
                    || namesSystemSubDir(relativeName))
                {
                    logWarning(this + ": Not removing " + fileInfo + ": not a file of the folder");
                    continue;
                }
                Path diskFile = localBase.resolve(relativeName);
                try {
                    removeFromDisk(relativeName, diskFile);
                } catch (IOException e) {
                    logWarning(this + ": Unable to remove " + diskFile + ": " + e);
                }
                scanUnderLock(relativeName, account, null, changed);
            }
            commit(changed);
        }
        if (!changed.isEmpty()) {
            folderListenerSupport.filesDeleted(new FolderEvent(this, changed));
        }
    }

    private void removeFromDisk(String relativeName, Path diskFile) throws IOException {
        BasicFileAttributes attrs = readAttributes(diskFile);
        if (attrs == null) {
            return;
        }
        if (!attrs.isDirectory()) {
            archiveCurrent(relativeName, diskFile);
            Files.deleteIfExists(diskFile);
            return;
        }
        List<Path> dirs = new ArrayList<>();
        Files.walkFileTree(diskFile, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                dirs.add(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
                archiveCurrent(relativeName(file, localBase), file);
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
        });
        for (int i = dirs.size() - 1; i >= 0; i--) {
            Files.deleteIfExists(dirs.get(i));
        }
    }

    /** Moves the content of a file on disk into the archive as its current known version. */
    private void archiveCurrent(String relativeName, Path file) throws IOException {
        FileInfo known = dao.find(FileInfoFactory.lookupInstance(info, relativeName), null);
        if (known == null || known.isDeleted() || known.isDiretory()) {
            BasicFileAttributes attrs = readAttributes(file);
            if (attrs == null) {
                return;
            }
            known = examine(relativeName, attrs, known, null, null);
            if (known == null) {
                return;
            }
        }
        archiver.archive(known, file, true);
    }

    // Internals -------------------------------------------------------------

    /**
     * @return the new record of the file if the disk (attributes, null if gone) or the template's
     *         metadata differ from the known record, null if nothing changed.
     */
    private FileInfo examine(String relativeName, BasicFileAttributes attrs, FileInfo known,
        FileInfo template, AccountInfo account)
    {
        MemberInfo mySelf = repository.getMySelfInfo();
        AccountInfo changer = account != null ? account
            : template != null ? template.getModifiedByAccount() : null;
        MemberInfo changedBy = account == null && template != null
            && template.getModifiedBy() != null ? template.getModifiedBy() : mySelf;
        if (attrs == null) {
            if (known == null || known.isDeleted()) {
                return null;
            }
            return FileInfoFactory.unmarshallDeletedFile(info, relativeName, known.getOID(),
                changedBy, changer, new Date(), known.getVersion() + 1, known.getHashes(),
                known.isDiretory(), known.getTags());
        }
        boolean directory = attrs.isDirectory();
        long size = directory ? 0 : attrs.size();
        Date modified = new Date(attrs.lastModifiedTime().toMillis());
        boolean metadataChanged = template != null && known != null
            && (!Objects.equals(template.getTags(), known.getTags())
                || template.getOID() != null && !template.getOID().equals(known.getOID()));
        if (known != null && !known.isDeleted() && known.isDiretory() == directory
            && (directory || known.getSize() == size
                && Objects.equals(known.getModifiedDate(), modified))
            && !metadataChanged)
        {
            return null;
        }
        int version = known == null ? 0 : known.getVersion() + 1;
        String oid = template != null && template.getOID() != null ? template.getOID()
            : known != null && known.getOID() != null ? known.getOID() : IdGenerator.makeId();
        String tags = template != null ? template.getTags()
            : known != null ? known.getTags() : null;
        String hashes = template != null ? template.getHashes() : null;
        return FileInfoFactory.unmarshallExistingFile(info, relativeName, oid, size, changedBy,
            changer, modified, version, hashes, directory, tags);
    }

    /** A change by one account to a file another account holds a lock on is a file conflict. */
    private void detectConflict(AccountInfo account, List<FileInfo> changed) {
        if (account == null || !Boolean.TRUE.equals(
            ConfigurationEntry.CONFLICT_DETECTION.getValueBoolean(getController())))
        {
            return;
        }
        for (FileInfo fileInfo : changed) {
            Lock lock = repository.getLocking().getLock(fileInfo);
            if (lock != null && lock.getAccountInfo() != null && !fileInfo.isDiretory()
                && !lock.getAccountInfo().equals(account))
            {
                addProblem(new FileConflictProblem(fileInfo));
            }
        }
    }

    /** Stores changed records, updates the search index and schedules saving and statistics. */
    private void commit(Collection<FileInfo> changed) {
        if (changed.isEmpty()) {
            return;
        }
        dao.store(null, changed.toArray(new FileInfo[0]));
        if (searchIndex != null) {
            searchIndex.update(changed);
        }
        scheduleSave();
        statistic.scheduleCalculate();
    }

    private void scheduleSave() {
        if (shutDown || !saveScheduled.compareAndSet(false, true)) {
            return;
        }
        repository.getScheduler().schedule(() -> {
            saveScheduled.set(false);
            saveRecords();
        }, SAVE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Writes changed records to disk now. */
    void saveRecords() {
        try {
            dao.save();
        } catch (IOException e) {
            logWarning(this + ": Unable to write file records: " + e);
        }
    }

    /** @return true if the relative name is excluded, in a system directory or in a barrier. */
    private boolean isCovered(String relativeName, Set<String> barriers) {
        if (namesSystemSubDir(relativeName) || diskItemFilter.isExcluded(relativeName)) {
            return true;
        }
        for (String barrier : barriers) {
            if (relativeName.equals(barrier) || relativeName.startsWith(barrier + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the relative name of the file in this folder, null if it lies in another folder
     *         (or outside this folder's part of the tree).
     */
    private String mapRelativeName(FileInfo fileInfo) {
        FolderInfo fileFolder = fileInfo.getFolderInfo();
        if (fileFolder.equals(info)) {
            return fileInfo.getRelativeName();
        }
        if (fileFolder.isLookupInstance() || !fileFolder.isSubFolder() && !info.isSubFolder()) {
            return null;
        }
        return FolderInfo.relativeNameIn(info, fileFolder, fileInfo.getRelativeName());
    }

    static String relativeName(Path path, Path base) {
        StringBuilder name = new StringBuilder();
        for (Path element : base.relativize(path)) {
            if (name.length() > 0) {
                name.append('/');
            }
            name.append(element.toString());
        }
        return name.toString();
    }

    private static BasicFileAttributes readAttributes(Path file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
            return attrs.isRegularFile() || attrs.isDirectory() ? attrs : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Scans the named files, or the whole folder if one of them is a directory with content. */
    void scanChangedFiles(Collection<String> relativeNames) {
        for (String relativeName : relativeNames) {
            BasicFileAttributes attrs = readAttributes(localBase.resolve(relativeName));
            if (attrs != null && attrs.isDirectory() && getFileInfo(relativeName) == null) {
                repository.getFolderScanner().scanFolder(this);
                return;
            }
        }
        for (String relativeName : relativeNames) {
            scanChangedFile(FileInfoFactory.lookupInstance(info, relativeName));
        }
    }

    @Override
    public String toString() {
        return "Folder '" + info.getLocalizedName() + "'";
    }
}
