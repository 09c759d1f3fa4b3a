/*
 * Keeps the database FolderSettings rows for folders mounted on this server in step with their
 * live state: server assignment, base path, sync profile, archive versions, storage statistics and
 * owner organization. start() repairs stored lookups and registers a repository listener. A
 * scheduled task then refreshes every mounted folder in batches and attaches a per-folder
 * listener. After that, repository events keep single folders current, and folder events queue top
 * folders whose statistics changed. A repeating task drains that queue and refreshes the owner
 * accounts that still have member sessions. Every per-folder write runs under a reentrant lock
 * taken from a static map keyed by folder id, so helpers can call each other while the caller
 * already holds that folder's lock.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.AccountListener;
import de.prinonor.powerfolder.server.account.MemberSessionDAO;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Server side component managing {@link FolderSettings} and joining the current
 * status with database records. Mounts folders when needed to update
 * {@link FolderSettings}.
 */
public class ServerFolderSettingsManager extends PFComponent {

    /**
     * Warn if retrieving the file archiver size takes longer than this.
     */
    private static final long ARCHIVE_SIZE_WARN_MILLIS = 10000L;

    /**
     * Plugin instance that supplies the database, its DAOs, the transaction manager and this
     * server's own ServerInfo.
     */
    private final PowerFolderServerPlugin server;
    /**
     * Created in start(). stop() treats a non-null value as the sign that start() ran and the
     * listener is registered.
     */
    private FolderRepositoryListener repositoryListener;
    /**
     * One shared instance that is attached to every mounted folder and detached again when a
     * folder is removed or moved.
     */
    private FolderListener folderListener;

    /**
     * Per-folder locks
     */
    private static final Map<String, ReentrantLock> folderLocks =
            new ConcurrentHashMap<>();
    /**
     * Top folders whose statistics changed recently. Processed periodically.
     */
    private final Set<FolderInfo> pendingTopFolders;
    /**
     * Used to resolve folder owners, both for the pending-folder refresh and for the "has no
     * owner" check in refreshFolder.
     */
    private final AccountDAO accountProvider;
    /**
     * Member sessions decide whether an owner account is worth refreshing in
     * processPendingFolders.
     */
    private final MemberSessionDAO folderAccess;
    private final FolderInfoDAO folderInfoDao;
    /**
     * Set to true by the scheduled task in start(), only after the first full refresh of all
     * mounted folders has finished.
     */
    private boolean started;
    /**
     * The folder whose settings and statistics are being written right now, null if none.
     */
    private volatile Folder folderInUse;

    /**
     * Number of folders updated per transaction.
     */
    private static final int BATCH_SIZE = 200;

    /**
     * Fails through Reject if no server plugin exists for the controller. The pending-folder task
     * is scheduled here, so it runs whether or not start() is ever called.
     */
    public ServerFolderSettingsManager(Controller controller) {
        super(controller);
        server = PowerFolderServerPlugin.getInstance(controller);
        Reject.ifNull(server, "Server");
        pendingTopFolders = ConcurrentHashMap.newKeySet();
        accountProvider = server.getDatabase().getAccountDAO();
        folderAccess = server.getDatabase().getSessionDAO();
        folderInfoDao = server.getDatabase().getFolderInfoDAO();
        // Drains pendingTopFolders every 10000 ms, with the first run 10000 ms after construction.
        getController().scheduleAndRepeat(this::processPendingFolders,
                10000L, 10000L);
    }

    /**
     * Sets the server assignment of a folder directly, without a folder lock or an explicit
     * transaction here.
     */
    public void setFolderServer(@NotNull FolderInfo folderInfo,
                                @NotNull ServerInfo server) {
        // When no settings row exists, builds new settings and also stores the FolderInfo before
        // the settings are stored.
        FolderSettings settings = getSettingsDao().getById(folderInfo.getId());
        if (settings == null) {
            settings = new FolderSettings(folderInfo);
            folderInfoDao.store(folderInfo);
        }
        settings.setServer(server);
        getSettingsDao().store(settings);
    }

    /**
     * Process the pending backlog of folders.
     * <p>
     * Determines what owner accounts have at least one member session and
     * refreshes them.
     */
    private void processPendingFolders() {

        // Cheap exit on the common idle tick, before any database query.
        if (this.pendingTopFolders.isEmpty()) {
            // Nothing to do for us.
            return;
        }

        // Works on a snapshot. removeAll takes out only entries equal to ones copied, so folders
        // queued after the copy stay for the next run.
        Collection<FolderInfo> pendingFolderInfos = new ArrayList<>(this.pendingTopFolders);
        this.pendingTopFolders.removeAll(pendingFolderInfos);

        // With no member sessions at all, nobody can be refreshed. The snapshot has already been
        // removed from the queue, so those folders are dropped rather than retried.
        int countMembers = folderAccess.countMembers();
        if (countMembers == 0) {
            return;
        }

        // Collect the owners of the pending folders.
        Set<AccountInfo> accountInfos = new HashSet<>();
        // Several pending folders with the same owner collapse into one AccountInfo, because the
        // set removes duplicates.
        for (FolderInfo folderInfo : pendingFolderInfos) {
            AccountInfo owner = accountProvider.findOwnerInfoOfFolder(folderInfo);
            if (owner != null) {
                accountInfos.add(owner);
            }
        }
        Set<Account> accounts = new HashSet<>();
        for (AccountInfo accountInfo : accountInfos) {
            // Owners without any member session are skipped, so only accounts that have a session
            // get refreshed.
            if (folderAccess.findMembersByAccount(accountInfo).isEmpty()) {
                continue;
            }
            // Turns the lightweight AccountInfo into the full Account. Owners whose account no
            // longer exists are left out.
            Account accountFound = accountProvider.findByOid(accountInfo.getOID());
            if (accountFound != null) {
                accounts.add(accountFound);
            }
        }

        if (accounts.isEmpty()) {
            return;
        }

        // The array fixes the account set handed to the lambda. The refresh itself runs on the IO
        // provider rather than on the scheduler thread.
        Account[] accountArray = accounts.toArray(new Account[0]);
        AccountRefresher refresher = new AccountRefresher(getController());
        getController().getIOProvider().startIO(
                () -> refresher.refreshAccounts(accountArray));
    }

    /**
     * Becomes true only once the scheduled full refresh in start() has completed.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @return true while the statistics of the folder in the database may lag behind the folder:
     *         before the first full refresh has run, or while they are being written.
     */
    public boolean needsStatsRefresh(Folder folder) {
        return !started || folder == folderInUse;
    }

    /**
     * @return the folder whose settings and statistics are being written right now, null if none.
     */
    public Folder getFolderInUse() {
        return folderInUse;
    }

    /**
     * Starts listening to folder changes and updates all folder settings.
     */
    public void start() {

        // The count returned for this server and the configured current server id is used only for
        // the fine-level log line below.
        int cleaned = getSettingsDao().clearServerExcept(
                server.getServerInfo(), server.getServerInfo().getId());

        if (isFine()) {
            logFine("Deconfigured " + cleaned + " FolderSettings");
        }

        // Runs before any listener is registered or any folder is refreshed.
        repairStoredLookups();

        // Both listeners exist before any registration, so folderCreated can attach folderListener
        // as soon as events start to arrive.
        this.repositoryListener = new RepositoryListener();
        this.folderListener = new FolderSettingsListener();

        // Registered immediately, so folders created while the scheduled refresh is still pending
        // are already handled through folderCreated.
        getController().getFolderRepository().addFolderRepositoryListener(
                this.repositoryListener);
        // Delay 0: the full refresh, listener attachment and optional statistics pass run on the
        // scheduler, not on the caller's thread.
        getController().schedule(() -> {
            updateAllFolderSettings();
            // Marked as started before listeners are attached to the currently mounted folders.
            started = true;

            // Add folderListener to currently mounted folders
            for (Folder folder : getController().getFolderRepository().getFolders(false)) {
                folder.addFolderListener(folderListener);
            }

            try {
                // The statistics pass runs only when folders mount dynamically and clustering is
                // enabled. It starts after a wait of 600000 ms, which is ten minutes.
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                        .getValueBoolean(getController())
                        && PowerFolderServerPlugin.getInstance(getController())
                        .getClusterService().isClusterEnabled()) {
                    Thread.sleep(600000L);
                    // only then start to recalculate all folder statistics
                    this.updateFolderStatistics();
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the task without running the statistics pass.
                return;
            }
        }, 0L);
    }

    /**
     * repairLookupInstances returns how many lookup instances it corrected. A log line is written
     * only when that number is positive.
     */
    private void repairStoredLookups() {
        int repaired = folderInfoDao.repairLookupInstances();
        if (repaired > 0) {
            logInfo("Corrected " + repaired + " stored lookup instance(s)");
        }
    }

    /**
     * Stop listening to folder changes
     */
    public void stop() {
        // A null listener means start() never ran, so nothing was registered and no assignment
        // needs clearing.
        if (repositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(
                    repositoryListener);
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                folder.removeFolderListener(folderListener);
                // Read once per folder. When folders mount dynamically, each folder's server is
                // set to null, so the settings no longer point at this server.
                boolean clear = ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                        .getValueBoolean(getController());
                if (clear) {
                    // Clear the server assignment
                    updateFolderServer(folder, null);
                }
            }
        }
    }

    /**
     * Update all folder settings. Includes joining database records with actual
     * mounted folders.
     */
    private void updateAllFolderSettings() {
        // This server's identity, written into every refreshed settings row.
        ServerInfo me = server.getServerInfo();
        long started = System.currentTimeMillis();
        ProfilingEntry p = Profiling.start();

        // A stable copy of the mounted folders, so subList batching is not affected by folders
        // mounted or removed during the run.
        List<Folder> allFolders = new ArrayList<>(
                getController().getFolderRepository().getFolders(false));
        int updated = 0;

        // Example with 450 folders: batches cover indexes 0–199, 200–399 and 400–449, each
        // committed in its own transaction.
        for (int offset = 0; offset < allFolders.size(); offset += BATCH_SIZE) {
            int toIndex = Math.min(offset + BATCH_SIZE, allFolders.size());
            List<Folder> batch = allFolders.subList(offset, toIndex);
            // One transaction covers the whole batch. updated grows only after the commit
            // succeeds.
            Session hibernateSession = beginSession();
            try {
                for (Folder folder : batch) {
                    refreshFolder(folder, me);
                }
                commitSession(hibernateSession);
                updated += batch.size();
            } catch (RuntimeException e) {
                rollbackSession(hibernateSession);
                logWarning("Batch failed at " + offset + "/" + allFolders.size()
                    + ". Retrying " + batch.size() + " folders individually. Got: " + e, e);
                // If the batch failed, process the folders individually.
                for (Folder folder : batch) {
                    hibernateSession = beginSession();
                    try {
                        refreshFolder(folder, me);
                        commitSession(hibernateSession);
                        updated++;
                    } catch (RuntimeException re) {
                        rollbackSession(hibernateSession);
                        logWarning(folder + ": Problem while updating folder settings. " + re);
                    }
                }
            }
        }

        // Integer division of milliseconds: 2500 ms is logged as 2 seconds.
        logInfo("Updated " + updated + " FolderSettings. Took "
                + (System.currentTimeMillis() - started) / 1000 + " seconds");
        Profiling.end(p);
    }

    /**
     * Refresh a single folder: calculate stats, store FolderInfo, update
     * FolderSettings.
     */
    private void refreshFolder(Folder folder, ServerInfo me) {
        folderInUse = folder;
        try {
            refreshFolder0(folder, me);
        } finally {
            folderInUse = null;
        }
    }

    private void refreshFolder0(Folder folder, ServerInfo me) {
        // Calculate statistics if they are not available yet.
        if (folder.getStatistic().getTotalFilesCount() == 0
            || folder.getStatistic().getLocalFilesCount() == 0
            || folder.getStatistic().getLocalSize() == 0L) {
            // If any of the three counters is zero, statistics are recalculated synchronously. An
            // empty folder is therefore recalculated on every refresh.
            folder.getStatistic().calculate0(false);
        }
        // The interned instance is the one compared with, and stored in place of, the row in the
        // database.
        FolderInfo foi = folder.getInfo().intern();
        FolderInfo storedFoi = folderInfoDao.findByID(folder.getId());
        // The stored FolderInfo is stale when it is missing, has a blank name or has a lower
        // version. For example, DB version 3 against live version 4 is stale and gets stored.
        boolean foiStale = storedFoi == null || StringUtils.isBlank(storedFoi.getName()) || storedFoi.getVersion() < foi.getVersion();
        if (foiStale) {
            logFine("Updating stale FolderInfo in DB. Current: " + foi + ", DB: " + storedFoi);
            folderInfoDao.store(foi);
        }
        // The result is not needed here. It is null when the folder is being unshared, and then
        // nothing was stored.
        updateFolderSettings(folder, me);
        FolderInfo foInfo = folder.getInfo();
        boolean exemptFromOwner = server.getDatabase().getMaintenanceFolderManager().isMaintenanceFolder(folder);
        // Precedence groups this as (subfolder AND inherits permissions) OR exempt from owner.
        // Either case skips the owner check.
        boolean inheritsPermissions = foInfo.isSubFolder()
            && foInfo.inheritsPermissions()
            || exemptFromOwner;
        // This only logs the folder's members. No owner is assigned and nothing is stored.
        if (!inheritsPermissions && accountProvider.findOwnerOfFolder(foInfo) == null) {
            var members = accountProvider.findAllWithFolder(foInfo);
            logInfo(folder + " has no owner. Members: " + members);
        }
    }

    /**
     * Updates the statistics of all folders which are neither mounted nor
     * hosted on a server by mounting them. Sleeps in between if many folders
     * got mounted.
     */
    private void updateFolderStatistics() {
        // The rows of folders no server hosts whose statistics are missing or zero.
        Collection<FolderSettings> foundSettings = getSettingsDao().findUnhostedWithoutStatistics();
        if (isFine()) {
            logFine("Updating " + foundSettings.size() + " FolderSettings Statistics");
        }

        // The baseline for the throttle below. It is taken once, before any mounting.
        int countBefore = getController().getFolderRepository().getFoldersCount();
        // Counts folders whose usage was stored. It is never reset and appears only in the sleep
        // log line.
        int folderNumberNotSleptFor = 0;
        for (FolderSettings fos : foundSettings) {
            int countAfter = getController().getFolderRepository().getFoldersCount();
            // The throttle is checked on every row. Example: with 100 folders before and 201 now,
            // it sleeps FOLDERS_MOUNT_KEEP_SECONDS seconds, and it keeps sleeping each row while
            // both conditions hold. From 500 mounted folders up, it never sleeps.
            if (countAfter > 2 * countBefore && countAfter < 500) {
                long sleepTime = 1000L * ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS
                        .getValueInt(getController());

                logFine("Sleeping " + sleepTime / 1000 + " seconds after processed "
                        + folderNumberNotSleptFor + " folders.");
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // leave
                    return;
                }
            }

            FolderInfo fInfo = fos.getFolder();
            // Only folders that are neither mounted here nor recorded with a host server are
            // mounted for counting.
            if (fInfo.getFolder(getController()) == null
                    && getSettingsDao().findHostServer(fInfo) == null) {
                // Not hosted and not mounted, mount
                PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(fInfo);
                // The mount may not produce a folder. Such rows are skipped without a log line.
                Folder folder = fInfo.getFolder(getController());
                if (folder == null) {
                    continue;
                }
                folderInUse = folder;
                try {
                    if (folder.getStatistic().getTotalFilesCount() == 0
                            || folder.getStatistic().getLocalFilesCount() == 0
                            || folder.getStatistic().getLocalSize() == 0L) {
                        folder.getStatistic().calculate0(false);
                    }
                    // Usage is written through the DAO directly, without a folder lock or a
                    // transaction opened in this method. A failure is logged and the loop
                    // continues.
                    getSettingsDao().updateUsage(fInfo,
                            folder.getStatistic().getLocalSize(),
                            folder.getFileArchiver().getSize(),
                            folder.getStatistic().getLocalFilesCount());
                    folderNumberNotSleptFor++;
                } catch (RuntimeException e) {
                    logWarning(folder + ": Unable to store the statistics. " + e);
                } finally {
                    folderInUse = null;
                }
            }
        }
        if (isFine()) {
            logFine("Updated " + foundSettings.size() + " FolderSettings Statistics");
        }
    }

    /**
     * Holds the folder lock across both attempts. Because the lock is reentrant, the helpers
     * called inside can lock the same folder id again. A duplicate-entry failure, such as two
     * threads inserting the same new row, is retried once after 100 ms. If the retry fails or is
     * interrupted, the original exception is thrown.
     */
    private FolderSettings storeFolderSettingsWithRetry(Folder folder, ServerInfo me) {
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        try {
            hibernateSession = beginSession();
            FolderSettings fos = updateFolderSettings(folder, me);
            commitSession(hibernateSession);
            return fos;
        } catch (RuntimeException e) {
            // A null session means begin() itself threw, so there is nothing to roll back.
            if (hibernateSession == null) {
                throw e; // failed to start transaction, abort
            }
            rollbackSession(hibernateSession);
            // Retry once on duplicate entry
            if (Util.isDuplicateEntryException(e)) {
                try {
                    Thread.sleep(100);
                    hibernateSession = beginSession();
                    FolderSettings fos = updateFolderSettings(folder, me);
                    commitSession(hibernateSession);
                    return fos;
                } catch (InterruptedException e1) {
                    rollbackSession(hibernateSession);
                    // throw original exception
                    throw e;
                } catch (RuntimeException e1) {
                    rollbackSession(hibernateSession);
                    // throw original exception
                    throw e;
                }
            }
            throw e;
        } finally {
            // The finally block releases the lock on every path, including the retry and rethrow
            // paths.
            unlockFor(folderId, lock);
        }
    }

    /**
     * Updates the {@link FolderSettings} for the given folder with the provided
     * server and updates statistics. Stores the settings if anything changed.
     *
     * @param folder
     * @param me
     * @return the settings or null if the folder is being unshared
     */
    private FolderSettings updateFolderSettings(Folder folder, ServerInfo me) {
        // A folder being unshared is left untouched, so its rows can be removed without being
        // written again.
        if (folder.isBeingUnshared()) {
            logFine(folder + ": Not updating server and settings, the subfolder is being unshared");
            return null;
        }

        boolean dirty = false;
        // Either the stored row or new settings that are not yet saved. Every step below changes
        // this object in memory only.
        FolderSettings fos = loadOrCreateSettings(folder);

        // Runs before the FolderInfo comparison below, and may rename the folder in the
        // repository.
        correctBlankFolderName(folder);

        if (!Objects.equals(fos.getFolder(), folder.getInfo())) {
            dirty = true;
            fos.setFolder(folder.getInfo());
        }

        // applyServer returns the same settings object when the server changed, and null when it
        // already matched.
        if (applyServer(folder, me, fos) != null) {
            dirty = true;
        }

        // Given non-null settings, applyFolderSettings mutates them and returns them only when
        // path, sync profile or archive versions changed.
        if (applyFolderSettings(folder, fos) != null) {
            dirty = true;
        }

        if (updateArchiveStatistics(folder, fos)) {
            dirty = true;
        }

        if (updateOrganizationId(folder, fos)) {
            dirty = true;
        }
        if (clearModerationForSubFolder(folder, fos)) {
            dirty = true;
        }

        // One store per call, and only when at least one step reported a change.
        if (dirty) {
            getSettingsDao().store(fos);
        }

        return fos;
    }

    /**
     * Returns true when moderation was cleared, so the caller stores the settings.
     */
    private boolean clearModerationForSubFolder(Folder folder, FolderSettings fos) {
        boolean removedModeration = false;
        // Moderation is kept only for top folders. Once a folder is a subfolder, a set flag is
        // cleared.
        if (folder.isSubFolder() && fos.isModerated()) {
            // Only top folders are moderated
            fos.setModerated(false);
            removedModeration = true;
            logInfo(folder + ": No longer a top folder - moderation removed");
        }
        return removedModeration;
    }

    /**
     * Correct blank folder names by using the directory name.
     *
     * @param folder
     */
    private void correctBlankFolderName(Folder folder) {
        // Only blank names are corrected. The replacement is the last path element of the folder's
        // local base directory.
        if (StringUtils.isNotBlank(folder.getInfo().getName())) {
            return;
        }
        String dirName = folder.getLocalBase().getFileName().toString();
        // If the directory name is blank as well, nothing is renamed and a warning is logged.
        if (StringUtils.isBlank(dirName)) {
            logWarning(folder + ": Name is blank on disk @ " + folder.getLocalBase());
            return;
        }
        getController().getFolderRepository().renameFolder(folder.getInfo(), dirName);
        logInfo(folder + ": Corrected blank folder name to " + dirName);
    }

    /**
     * Refresh the settings of a folder, usually after sync profile or archive
     * settings changed.
     *
     * @param folder
     */
    private void refreshSettings(Folder folder) {
        // Called from the folder listener when the sync profile or archive settings change. It
        // holds the folder lock and one transaction around load, compare and store.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        try {
            hibernateSession = beginSession();
            FolderSettings fos = loadOrCreateSettings(folder);

            // A null result means path, sync profile and archive versions already matched, so the
            // transaction is committed without a store.
            fos = applyFolderSettings(folder, fos);
            if (fos == null) {
                // Already up to date
                commitSession(hibernateSession);
                return;
            }
            // The store happens inside the transaction opened above, before the commit.
            getSettingsDao().store(fos);
            if (isFine()) {
                logFine("Update " + fos.getFolder().getName() + " @ "
                        + fos.getStoragePathAsString());
            }
            commitSession(hibernateSession);
        } catch (RuntimeException e) {
            if (hibernateSession != null) {
                rollbackSession(hibernateSession);
            }
            throw e;
        } finally {
            unlockFor(folderId, lock);
        }
    }

    /**
     * The short transaction covers only loading the settings when none were passed in. The
     * comparisons run after the commit, on the object in memory.
     */
    private FolderSettings applyFolderSettings(Folder folder, FolderSettings fos) {
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        try {
            hibernateSession = beginSession();
            if (fos == null) {
                fos = loadOrCreateSettings(folder);
            }
            commitSession(hibernateSession);

            boolean dirty = false;
            // Each setter's boolean result counts as a change. The "|| dirty" terms only keep an
            // earlier change from being lost.
            if (fos.setBasePath(folder.getPhysicalDir().toString())) {
                dirty = true;
            }

            if (fos
                    .setSyncProfile(folder.getSyncProfile().getFieldList()
                    ) || dirty) {
                dirty = true;
            }
            if (fos.setArchiveVersions(
                    folder.getFileArchiver().getVersionsPerFile()) || dirty) {
                dirty = true;
            }
            // Returns null when nothing changed, which callers read as "already up to date".
            return dirty ? fos : null;
        } catch (RuntimeException e) {
            if (hibernateSession != null) {
                rollbackSession(hibernateSession);
            }
            throw e;
        } finally {
            unlockFor(folderId, lock);
        }
    }

    /**
     * Updates archived storage, used storage and item count.
     *
     * @param folder
     * @param fos
     * @return true if any value changed
     */
    private boolean updateArchiveStatistics(@NotNull Folder folder,
                                               FolderSettings fos) {
        // Times the archive size lookup in milliseconds. More than 10000 ms gives a warning but
        // still uses the value.
        long fileArchiverSizeNs = System.currentTimeMillis();
        long archived = folder.getFileArchiver().getSize();
        fileArchiverSizeNs = System.currentTimeMillis() - fileArchiverSizeNs;
        if (fileArchiverSizeNs > ARCHIVE_SIZE_WARN_MILLIS) {
            logWarning(folder
                    + ": 1 Retrieval of file archiver size took longer than expected: "
                    + fileArchiverSizeNs + " ms");
        }
        long itemsCount = folder.getStatistic().getLocalFilesCount();
        long usedStorage = folder.getStatistic().getLocalSize();
        // If any of the three values differs, all three are written together, so the settings
        // always hold one consistent snapshot.
        boolean changed = fos.getArchivedStorage() != archived
                || !Objects.equals(fos.getItemsCount(), itemsCount)
                || fos.getUsedStorage() != usedStorage;
        if (changed) {
            fos.setArchivedStorage(archived);
            fos.setItemsCount(itemsCount);
            fos.setUsedStorage(usedStorage);
        }
        if (isFine()) {
            logFine(folder.getName() + "/" + folder.getId()
                    + ": updateStatistics "
                    + fos.getArchivedStorage() + "/" + fos.getItemsCount()
                    + "/" + fos.getUsedStorage());
        }
        return changed;
    }

    /**
     * Updates only the current server assignment
     *
     * @param folder
     * @param me
     */
    private void updateFolderServer(Folder folder, ServerInfo me) {
        // Writes only the server assignment, under the folder lock and one transaction. A null me
        // clears the assignment, as stop() does.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        FolderSettings fos;
        try {
            hibernateSession = beginSession();
            fos = loadOrCreateSettings(folder);
            // Null means the stored server already equals me, so the commit happens without a
            // store.
            fos = applyServer(folder, me, fos);
            if (fos == null) {
                // Already up to date
                commitSession(hibernateSession);
                return;
            }
            getSettingsDao().store(fos);
            commitSession(hibernateSession);
        } catch (RuntimeException e) {
            if (hibernateSession != null) {
                rollbackSession(hibernateSession);
            }
            throw e;
        } finally {
            unlockFor(folderId, lock);
        }
    }

    /**
     * A blank new value never counts as a change, so a stored value is never cleared. Examples:
     * "a"→"b" is true, null→"x" is true, "a"→"" is false, "a"→"a" is false.
     */
    static boolean isChanged(String oldValue, String newValue) {
        return StringUtils.isNotBlank(newValue) && !Util.equals(oldValue, newValue);
    }

    /**
     * Updates organization Id of {@link FolderSettings} to match the owner of
     * the folder.
     *
     * @param folder
     * @param fos
     * @return true if the organization Id changed
     */
    private boolean updateOrganizationId(Folder folder, FolderSettings fos) {
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        try {
            hibernateSession = beginSession();
            // The organization id of the folder's owner. When there is none, the id comes from the
            // account currently set in ServerSecurityManager, if any.
            String newOrgId = server.getDatabase().getAccountDAO()
                    .getFolderOwnerOrganizationOID(folder.getInfo());
            if (newOrgId == null) {
                // Fall back to current account
                if (ServerSecurityManager.currentAccount(getController()) != null) {
                    newOrgId = ServerSecurityManager.currentAccount(getController()).getOrganizationOID();
                }
            }
            // If both sources give null, isChanged returns false and the stored id stays as it is.
            boolean changed = isChanged(fos.getOrganizationOID(), newOrgId);
            if (changed) {
                fos.setOrganizationOID(newOrgId);
            }
            commitSession(hibernateSession);
            return changed;
        } catch (RuntimeException e) {
            if (hibernateSession != null) {
                rollbackSession(hibernateSession);
            }
            throw e;
        } finally {
            unlockFor(folderId, lock);
        }
    }

    /**
     * Returns the settings with me set when the stored server differs, or null when it already
     * matches. It loads the settings itself when given null.
     */
    private FolderSettings applyServer(Folder folder, ServerInfo me, FolderSettings fos) {
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session hibernateSession = null;
        try {
            hibernateSession = beginSession();
            if (fos == null) {
                fos = loadOrCreateSettings(folder);
            }
            commitSession(hibernateSession);
            if (!Objects.equals(fos.getServer(), me)) {
                if (isFine()) {
                    // The " @ path" suffix is left out only when both the new server and the
                    // stored path are null.
                    String previousLocation = me == null && fos.getStoragePathAsString() == null
                            ? "" : " @ " + fos.getStoragePathAsString();
                    logFine(folder + " was mounted "
                            + describeServer(fos.getServer())
                            + ". Now mounted " + describeServer(me)
                            + previousLocation);
                }
                fos.setServer(me);
                return fos;
            }
            // Otherwise: already stored, do nothing
            return null;
        } catch (RuntimeException e) {
            if (hibernateSession != null) {
                rollbackSession(hibernateSession);
            }
            throw e;
        } finally {
            unlockFor(folderId, lock);
        }
    }

    /**
     * A subfolder is queued as its top folder, so owner lookups always work on top folders. The
     * set removes repeated events for the same folder.
     */
    private void addPendingFolder(Folder folder) {
        FolderInfo folderInfo = folder.getInfo();
        FolderInfo topFolderInfo = folderInfo.getTopFolder();
        this.pendingTopFolders.add(topFolderInfo != null ? topFolderInfo : folderInfo);
    }

    /**
     * @param folder
     * @return the settings from the DB or new, not yet stored settings
     */
    private FolderSettings loadOrCreateSettings(Folder folder) {
        // Runs in its own transaction. New settings returned from here are not stored; callers
        // store them when they report a change.
        Session hibernateSession = beginSession();
        try {
            FolderSettings fos = getSettingsDao().getById(folder.getId());
            if (fos == null) {
                fos = new FolderSettings(folder.getInfo());
            }
            commitSession(hibernateSession);
            return fos;
        } catch (RuntimeException e) {
            rollbackSession(hibernateSession);
            throw e;
        }
    }
    /**
     * Returns a locked {@link ReentrantLock} which is the same instance for the given folder id
     * <p>
     * Note: Remember to call unlockFor for unlock.
     *
     *
     * @param folderId
     *         The folder to lock for.
     */
    private static ReentrantLock lockFor(String folderId) {
        // The get-or-create step is synchronized on the map, so it cannot interleave with the
        // removal in unlockFor. lock() is called outside that block, so waiting for a busy folder
        // does not block the map for other folders.
        ReentrantLock lock;
        while (true) {
            synchronized (folderLocks) {
                lock = folderLocks.get(folderId);
                if (lock == null) {
                    lock = new ReentrantLock();
                    folderLocks.put(folderId, lock);
                }
            }
            // The lock is reentrant: a thread that already holds this folder's lock gets it again at
            // once and must unlock once per call.
            lock.lock();
            // If unlockFor dropped this instance from the map before it was locked, a newer lock
            // may exist for the same id, so try again with the current one.
            if (folderLocks.get(folderId) == lock) {
                return lock;
            }
            lock.unlock();
        }
    }

    /**
     * Unlocks the lock reference for given folder id.
     *
     * @param folderId
     * @param lock
     */
    private static void unlockFor(String folderId, ReentrantLock lock) {
        // An IllegalMonitorStateException, thrown when the current thread does not hold the lock,
        // is ignored.
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException ex) {
            // Ignore
        }
        // If unlocked for folder id, clear.
        synchronized (folderLocks) {
            // The entry is removed only when nobody holds or waits for the lock. remove(key,
            // value) removes only this exact instance, never a newer lock stored for the same id.
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                folderLocks.remove(folderId, lock);
            }
        }
    }

    /**
     * Used only for log text. A null server, meaning no assignment, is shown as "nowhere".
     */
    private String describeServer(ServerInfo server) {
        return server != null ? "on " + server.getName() + "/"
                + server.getId() : "nowhere";
    }

    /**
     * Looked up on every call, not cached, so it always uses the database's current DAO.
     */
    private FolderSettingsDAO getSettingsDao() {
        return server.getDatabase().getFolderSettingsDAO();
    }

    /**
     * The transaction helpers are shared by every method of the manager.
     */
    private Session beginSession() {
        return server.getDatabase().getDatabaseManager().beginSession();
    }

    private void commitSession(Session session) {
        server.getDatabase().getDatabaseManager().commit(session);
    }

    private void rollbackSession(Session session) {
        server.getDatabase().getDatabaseManager().rollback(session);
    }

    /**
     * Installed for each mounted {@link Folder} on the server.
     */
    private class FolderSettingsListener extends FolderAdapter {

        /**
         * Returns false so that these handlers, which read and write the database, are not marked
         * for the event dispatch thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void syncProfileChanged(FolderEvent folderEvent) {
            // Both configuration events go through refreshSettings, which takes the folder lock
            // and its own transaction.
            refreshSettings(folderEvent.getFolder());
        }

        @Override
        public void archiveSettingsChanged(FolderEvent folderEvent) {
            refreshSettings(folderEvent.getFolder());
        }

        @Override
        public void archivePurged(FolderEvent folderEvent) {
            // Only when recordStatistic returns true is the folder queued for the periodic owner
            // refresh.
            if (getSettingsDao().recordStatistic(
                    folderEvent.getFolder().getStatistic())) {
                addPendingFolder(folderEvent.getFolder());
            }
        }

        @Override
        public void statisticsCalculated(FolderEvent folderEvent) {
            // Handled in the same way as an archive purge.
            if (getSettingsDao().recordStatistic(
                    folderEvent.getFolder().getStatistic())) {
                addPendingFolder(folderEvent.getFolder());
            }
        }
    }

    /**
     * Install on the repository. Updates the current server assignment of the
     * {@link FolderSettings}.
     */
    private class RepositoryListener extends FolderRepositoryAdapter {

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // The listener is attached first, so later events on this folder reach refreshSettings
            // and the statistics handlers.
            e.getFolder().addFolderListener(folderListener);

            try {
                // A failure while removing earlier rows is only logged, so the server assignment
                // below still runs.
                removeStaleRows(e.getFolder());
            } catch (RuntimeException ex) {
                logWarning(e.getFolder() + ": unable to look for rows of an earlier incarnation. " + ex, ex);
            }

            try {
                Folder folder = e.getFolder();
                // A non-null old location path means the folder came from another location. Its
                // FolderInfo is stored, and public links are moved from the old to the new
                // location path under the top folder.
                if (e.getOldLocationPath() != null) {
                    folderInfoDao.store(folder.getInfo());
                    ServerFolderService.movePublicLinks(server.getDatabase(),
                            folder.getInfo().getTopFolder(),
                            e.getOldLocationPath(), folder.getInfo().locationPath());
                }

                // Schedule the calculation of statistics if they are not
                // available yet.
                if (folder.getStatistic().getTotalFilesCount() == 0
                        || folder.getStatistic().getLocalFilesCount() == 0
                        || folder.getStatistic().getLocalSize() == 0L) {
                    // Here the calculation is only scheduled, unlike refreshFolder, which
                    // calculates synchronously.
                    folder.getStatistic().scheduleCalculate();
                }

                // Stores the assignment to this server with one retry on a duplicate entry.
                storeFolderSettingsWithRetry(e.getFolder(),
                        server.getServerInfo());
            } catch (RuntimeException e1) {
                logWarning(e.getFolder()
                        + ": Problem while updating server assignment and settings to "
                        + server.getServerInfo() + ". " + e1, e1);
            }
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            // Nothing to do if another server is assigned
            FolderSettings existing = getSettingsDao().getById(e.getFolder().getId());
            // If the settings name another server, that server owns the assignment and nothing
            // here is changed.
            if (existing != null && existing.getServer() != null && !existing.getServer().equals(server.getServerInfo())) {
                return;
            }
            ServerInfo serverInfo = null;
            // Scans for a fully connected server member other than this one. If there are several,
            // the last one found wins. Its ServerInfo comes from the server DAO.
            for (Member member : e.getFolder().getMembersAsCollection()) {
                if (!member.isMySelf() && member.isServer() && member.isCompletelyConnected()) {
                    serverInfo = server.getDatabase().getServerInfoDAO().findByID(member.getId());
                }
            }
            try {
                if (serverInfo == null) {
                    // Without another connected server, only releaseFolder is called for this folder
                    // and this server.
                    getSettingsDao().releaseFolder(e.getFolder().getId(), server.getServerInfo());
                } else {
                    // Hands the assignment to the connected server so the settings point at a
                    // server that still has the folder.
                    updateFolderServer(e.getFolder(), serverInfo);
                }
            } catch (RuntimeException e1) {
                logWarning(e.getFolder() + ": Unable to set/unset server to "
                        + serverInfo + ". " + e1, e1);
            } finally {
                // Once the try block is entered, the listener is removed in finally, whatever the
                // outcome of the update.
                e.getFolder().removeFolderListener(folderListener);
            }
        }

        @Override
        public void subFolderUnshared(FolderRepositoryEvent e) {
            FolderInfo fi = e.getFolder().getInfo();
            // Row removal runs through the transaction manager's execute with a description,
            // rather than through the manager's own begin and commit helpers.
            server.getDatabase().getDatabaseManager().runIsolated(fi + ": removing the unshared subfolder", () -> removeFolderRows(fi));
        }

        /**
         * If this folder is a subfolder, removes the rows of earlier
         * incarnations of the same directory which are not mounted.
         * @param folder
         */
        private void removeStaleRows(Folder folder) {
            FolderInfo fi = folder.getInfo();
            // Only subfolders are checked for earlier rows at the same location.
            if (!fi.isSubFolder()) {
                return;
            }
            for (FolderInfo fi2 : folderInfoDao.findSameLocation(fi)) {
                // A row whose folder is mounted right now is kept, even though it shares the
                // directory.
                if (getController().getFolderRepository().getFolder(fi2) != null) {
                    logWarning(fi + ": another folder is mounted for the same directory (" + fi2.getId() + ") - leaving both rows alone");
                } else {
                    logWarning(fi + ": removing the row of an earlier incarnation of the same directory (" + fi2.getId() + ")");
                    server.getDatabase().getDatabaseManager().runIsolated(fi2 + ": removing the row of an earlier incarnation", () -> removeFolderRows(fi2));
                }
            }
        }

        /**
         * Removes permissions first, then statistics and settings, and deletes the FolderInfo
         * last. Every failure is caught and logged, so the caller never sees an exception.
         */
        private void removeFolderRows(FolderInfo fi) {
            try {
                ServerSecurityService.revokeAllFolderPermissions(server.getDatabase(), fi);
                server.getDatabase().getInvitationDAO().deleteByFolder(fi);
                // Statistics
                getSettingsDao().updateUsage(fi, 0, 0, 0);
                // Folder settings
                FolderSettings fse = getSettingsDao().getById(fi.getId());
                if (fse != null) {
                    getSettingsDao().delete(fse);
                }
                FolderInfo fi2 = folderInfoDao.findByID(fi.getId());
                if (fi2 != null) {
                    folderInfoDao.delete(fi2);
                }
                logInfo(fi + ": Unshared, removed from the database");
            } catch (RuntimeException ex) {
                logWarning(fi + ": Unable to remove the unshared subfolder from the database. " + ex, ex);
            }
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // The listener leaves the old instance and folderCreated is called only when the
            // event carries a different folder object.
            if (e.getFolder() != e.getOldFolder()) {
                e.getOldFolder().removeFolderListener(folderListener);
                folderCreated(e);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Updates the organization ID of {@link FolderSettings} of owned folders
     * when accounts are updated.
     *
     */
    public static class AccountOrgIdUpdater extends PFComponent
        implements AccountListener
    {
        /**
         * Supplies the settings DAO and the transaction manager, independent of any manager
         * instance.
         */
        private final DAOProvider daoProvider;

        /**
         * Fails through Reject when no DAOProvider is given.
         */
        public AccountOrgIdUpdater(Controller controller,
                                   DAOProvider daoProvider) {
            super(controller);
            Reject.ifNull(daoProvider, "DAOProvider");
            this.daoProvider = daoProvider;
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void accountsUpdated(Account... accounts) {
            // Every update event runs through the org id sync. Login and removal events are
            // ignored.
            updateOrganizationIds(Arrays.asList(accounts));
        }

        @Override
        public void accountLoggedIn(Account account) {
            // Do not care
        }

        @Override
        public void accountsRemoved(Account... accounts) {
            // Do not care
        }

        /**
         * Only owned, non-meta folders that already have a settings row are updated. Each one runs
         * in its own transaction under the same static folder lock the manager uses. A failure is
         * rethrown and stops the remaining folders and accounts.
         */
        private void updateOrganizationIds(List<Account> accounts) {
            FolderSettingsDAO folderSettingsDAO = daoProvider.getFolderSettingsDAO();
            for (Account account : accounts) {
                for (FolderInfo folder : account.getFolders()) {
                    if (folder.isMetaFolder()) {
                        logWarning("User " + account.getUsername()
                                + " has meta folder is his folder list: "
                                + folder);
                        continue;
                    }
                    // Folders the account can use but does not own keep the owner's organization.
                    if (!account.hasOwnerPermission(folder)) {
                        continue;
                    }
                    String folderId = folder.id;
                    ReentrantLock lock = lockFor(folderId);
                    Session hibernateSession = null;
                    try {
                        hibernateSession = daoProvider.getDatabaseManager()
                                .beginSession();
                        FolderSettings fos = folderSettingsDAO
                                .getById(folder.id);
                        // isChanged keeps a blank account organization from clearing a stored id.
                        if (fos != null
                                && isChanged(fos.getOrganizationOID(),
                                        account.getOrganizationOID())) {
                            fos.setOrganizationOID(account.getOrganizationOID());
                            if (isFine()) {
                                logFine("Changed org ID of folder settings: "
                                        + fos + ". Account: " + account);
                            }
                            folderSettingsDAO.store(fos);
                        }

                        daoProvider.getDatabaseManager()
                                .commit(hibernateSession);
                    } catch (RuntimeException e) {
                        // rollback
                        if (hibernateSession != null) {
                            daoProvider.getDatabaseManager().rollback(
                                    hibernateSession);
                        }
                        throw e;
                    } finally {
                        unlockFor(folderId, lock);
                    }
                }
            }
        }
    }
}
