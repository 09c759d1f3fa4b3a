/*
 * Decides, on one server of a cluster, when folder trees are mounted into the local
 * FolderRepository and when they are dropped again. Every mount request ends in mountTree:
 * requests from connecting devices, FolderList messages, accounts, the repository cleanup and the
 * periodic check. mountTree claims the tree's top folder through the folder settings store, mounts
 * the top, then mounts the sub folders in parallel under per-folder locks and a shared permit
 * semaphore. Each use stamps the tree top in lastUsed, and UnmountSweep drops top folders that
 * have no connected members and an older stamp than keepMountedMillis, unless the stamp is
 * NEVER_EXPIRES. A MountLatches entry per top lets awaitMounted block callers until a tree mount
 * ends, and start must run first to register the listeners and scheduled tasks.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.server.migration.MigrationState;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Cluster policy on top of the {@link FolderRepository}: A folder is
 * mounted when a device syncing it connects or the account/folder management
 * requests it, it is unmounted when it was not used for some time and has no
 * connected members.
 */
public class FolderMounter extends PFComponent implements FolderMountPolicy {

    /**
     * Top folder info -> last used date. {@link #NEVER_EXPIRES} keeps the tree mounted.
     */
    private final Map<FolderInfo, Date> lastUsed;
    /**
     * One lock per folder, held while the folder is mounted or unmounted.
     */
    private final Map<FolderInfo, Lock> mountLocks;
    /**
     * When set, the next UnmountSweep run saves the controller configuration once and clears the
     * flag again.
     */
    private volatile boolean configDirty;
    /**
     * Last used date of trees that are kept mounted
     */
    private static final Date NEVER_EXPIRES = new Date(Long.MAX_VALUE);
    /**
     * This node's identity, compared with the host server stored for trees and with the server of
     * accounts to decide whether a mount belongs here.
     */
    private final ServerInfo localServer;
    /**
     * Folder settings store: its host server entry per top folder decides which node may mount a
     * tree, and its block state and storage path decide whether and where it is mounted.
     */
    private final FolderSettingsDAO claims;
    private final FolderInfoDAO folderInfoDAO;
    /**
     * Folders it reports as maintenance folders are never unmounted by this class, neither by the
     * sweep nor by membership events.
     */
    private final MaintenanceFolderManager folderGuard;
    /**
     * Tells whether another server is alive, dead or the master, and whether this node is
     * isolated; a tree hosted on a dead server may be taken over here.
     */
    private final ClusterManager clusterStatus;
    /**
     * Created in start and added to each folder as it is created or moved, removed again when the
     * folder is removed.
     */
    private FolderMembershipListener membershipListener;
    private NodeManagerListener nodeListener;
    private MessageListener folderListListener;
    private ScheduledFuture<?> sweepTask;
    /**
     * How many folders may mount at once on the I/O provider.
     */
    private static final int MOUNT_THREADS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
    /**
     * Limits the parallel mounts on the I/O provider.
     */
    private final Semaphore mountPermits = new Semaphore(MOUNT_THREADS);
    /**
     * Trees currently being mounted, so callers can wait for them.
     */
    final MountLatches mountLatches = new MountLatches();
    /**
     * Read once from the configuration in seconds and stored in milliseconds, e.g. 600 s gives
     * 600000 ms; changing the configuration later has no effect on a running instance.
     */
    public long keepMountedMillis;
    private static final long ONE_SECOND = 1000L;
    private static final long ONE_MINUTE = 60 * ONE_SECOND;
    /**
     * Below this keep time a folder may be unmounted before its search index caught up.
     */
    private static final int MIN_KEEP_SECONDS = 5 * 60;
    /**
     * Set for the duration of one PeriodicMountCheck run, so an overlapping scheduled run skips
     * instead of checking the same devices twice.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);


    /** Per-folder time of the last info message, so repeated denied mounts stay quiet */
    private final Map<FolderInfo, Long> lastLogged = new ConcurrentHashMap<>();
    /**
     * Minimum gap between two INFO messages of logHourly for the same folder; messages in between
     * go to FINE.
     */
    private static final long logInterval = TimeUnit.HOURS.toMillis(1);

    /**
     * Constructor
     *
     * @param controller
     * @param localServer our server
     * @param daoProvider
     * @param clusterManager
     */
    FolderMounter(
            Controller controller, ServerInfo localServer, DAOProvider daoProvider,
            ClusterManager clusterManager) {
        // All DAOs are taken from the provider once; the maps are concurrent because mounts run on
        // I/O threads, the sweep and listener threads at once.
        super(controller);
        this.localServer = localServer;
        this.claims = daoProvider.getFolderSettingsDAO();
        this.folderInfoDAO = daoProvider.getFolderInfoDAO();
        this.folderGuard = daoProvider.getMaintenanceFolderManager();
        this.clusterStatus = clusterManager;
        this.lastUsed = Util.createConcurrentHashMap();
        this.mountLocks = Util.createConcurrentHashMap();
        this.configDirty = false;
        // A value below MIN_KEEP_SECONDS is only warned about and still used, e.g. 60 s yields
        // keepMountedMillis 60000.
        int keepSeconds = ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getValueInt(controller);
        // The 1000L literal makes the product long, so large second counts cannot overflow int
        // arithmetic.
        keepMountedMillis = 1000L * keepSeconds;
        if (keepSeconds < MIN_KEEP_SECONDS) {
            logWarning(ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getConfigKey() + '='
                    + keepSeconds + " is below " + MIN_KEEP_SECONDS + " seconds: a folder is unmounted before its"
                    + " search index worker caught up, which throws the index away and rebuilds it in full at"
                    + " the next mount - content extraction included, for every folder of the tree, every cycle."
                    + " Meant for tests only.");
        }
    }

    @Override
    public void start() {
        // Each device connect leads to checkMemberMounts for that node two seconds later.
        nodeListener = new NodeConnectListener();
        getController().getNodeManager().addNodeManagerListener(nodeListener);

        // Respond to msg folderlist
        if (ConfigurationServerEntry.FOLDERS_MOUNT_ON_FOLDERLIST.getValueBoolean(getController())) {
            // Only with the configuration flag set are FolderList messages of all nodes turned
            // into mounts; otherwise devices get mounts through connects and the periodic check
            // only.
            folderListListener = new FolderListHandler();
            getController().getNodeManager().addMessageListenerToAllNodes(FolderList.class, folderListListener);
        }

        // Auto unmount folders
        membershipListener = new MembershipListener();
        // membershipListener is assigned on the line before, so folderCreated events of this
        // listener never add a null listener to a folder.
        getController().getFolderRepository().addFolderRepositoryListener(new FolderRepoListener());
        // The sweep's timing values are keepMountedMillis and a fifth of it, e.g. 300000 and 60000
        // ms for a 300 s keep time.
        getController().scheduleAndRepeat(new UnmountSweep(), keepMountedMillis, keepMountedMillis / 5);

        // Periodically mount the folders of connected devices
        sweepTask = getController().scheduleAndRepeat(new PeriodicMountCheck(), ClusterManager.CHECK_INTERVAL,
                ClusterManager.CHECK_INTERVAL / 3);

        // Use existing folder directories on create
        ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.setValue(getController(), true);
    }

    @Override
    public boolean mount(FolderInfo folderInfo) {
        // Config saves are suspended while the tree mounts so that every folder created in it ends
        // up in one save when the suspension is lifted.
        FolderRepository folderRepository = getController().getFolderRepository();
        // All mounts bundled in one config.save
        folderRepository.setSuspendConfigSave(true);
        boolean mounted;
        try {
            // mountTree may mount the top folder and several sub folders, each of which would
            // otherwise trigger its own save.
            mounted = mountTree(folderInfo);
        } finally {
            // In a finally block so that an exception during the mount does not leave saves
            // suspended for the whole repository.
            folderRepository.setSuspendConfigSave(false);
        }
        // The folder is looked up again after the mount, so a folder that was not mounted has no
        // tree to wait for.
        Folder folder = folderRepository.getFolder(folderInfo);
        if (folder != null) {
            // Waits until the tree's latch is released, i.e. until the sub folders mounted by
            // whichever call opened the latch are in, or 60 s passed.
            awaitMounted(folder.getInfo());
        }
        // True only when this call mounted the asked folder; an already mounted folder or one
        // hosted elsewhere gives false.
        return mounted;
    }

    @Override
    public boolean isMounting(FolderInfo folderInfo) {
        // True while some mountTree call holds the latch of the folder's top, for the top itself
        // and for any of its sub folders; null gives false.
        return folderInfo != null && mountLatches.isPending(folderInfo);
    }

    @Override
    public void awaitMounted(FolderInfo folderInfo) {
        // Returns at once when no mount of the tree is pending; otherwise blocks up to 60000 ms
        // and only logs when that runs out.
        if (folderInfo != null && !mountLatches.awaitLatch(folderInfo, 60 * ONE_SECOND)) {
            logWarning(folderInfo + ": its tree is still mounting after 60 s - answering with what is mounted");
        }
    }

    /**
     * Brings a folder and its entire tree into this node. Top folders are
     * claimed first so no other node mounts the tree concurrently, sub folders
     * follow once their top folder is here. The answer is true when the asked
     * folder was mounted by this call.
     */
    private boolean mountTree(FolderInfo candidate) {
        // The order of steps matters: stamp, seed the sub folders, claim the top, open the latch,
        // mount top then the asked folder, then the rest of the tree.
        FolderRepository folderRepository = getController().getFolderRepository();
        // already mounted?

        Folder folder = folderRepository.getFolder(candidate);
        // Already mounted: only the tree's last used stamp is renewed, so the sweep keeps it, and
        // the call reports that it mounted nothing.
        if (folder != null) {
            touch(folder.getInfo());
            return false;
        }

        // the stored info may know that this is a sub folder
        if (candidate.isTopFolder()) {
            // An info that looks like a top folder may be a sub folder according to the store; the
            // stored info replaces it so that its top is known and mounted first.
            FolderInfo storedFolderInfo = folderInfoDAO.findByID(candidate.getId());
            if (storedFolderInfo != null && storedFolderInfo.isSubFolder()) {
                candidate = storedFolderInfo;
            }
        }

        // The stamp goes on the tree top before anything is mounted, so a tree mounted by this
        // call is not swept right away.
        touch(candidate);
        FolderInfo top = candidate.isSubFolder() ? candidate.getTopFolder() : candidate;
        // Sub folder infos are read once and reused for seeding and for mounting the rest of the
        // tree.
        Collection<FolderInfo> subfolderInfos = folderInfoDAO.getSubFolders(top);
        // Seeding happens even when the tree ends up hosted elsewhere, so the repository learns
        // the interrupted sub folders in every case.
        seedSubFolders(top, subfolderInfos); // before any early return

        boolean topWeClaimed = false;
        // Claiming is only needed while the top is not joined here; a mounted top means this node
        // already holds the tree.
        if (!folderRepository.hasJoinedFolder(top)) {
            try {
                // claimTree throws on store failures; such a failure aborts the whole tree instead
                // of risking a mount on two nodes.
                topWeClaimed = claimTree(top);
            } catch (RuntimeException e) {
                logWarning(top + ": not mounting the tree, its host could not be claimed. " + e);
                return false;
            }
            // Not claimed by this call covers three cases: hosted here already, hosted on a live
            // server, or the store refused the move; only a host other than this server stops the
            // mount.
            if (!topWeClaimed) {
                ServerInfo host = claims.findHostServer(top);
                // A null host or this server as host lets the mount go on, so a tree hosted here
                // is remounted after e.g. a restart.
                if (host != null && !localServer.equals(host)) {
                    // For a requested sub folder the reason is logged at INFO level or higher
                    // through logSubfolderMissing, for a top only at FINE.
                    if (candidate.isSubFolder()) {
                        logSubfolderMissing(candidate, top);
                    } else if (isFine()) {
                        logFine(top + ": not mounting the tree, hosted by " + host.getName());
                    }
                    return false;
                }
            }
        }

        // Marks the tree as mounting, so callers can wait for it
        boolean latchOpened = mountLatches.tryOpen(top);
        // From here the latch, if opened, is always released in the finally block, including on
        // the early returns.
        try {
            // A sub folder lives below its top's base, so the top is mounted first and a missing
            // top ends the request.
            if (candidate.isSubFolder()) {
                mountFolder(top);
                if (!folderRepository.hasJoinedFolder(top)) {
                    logSubfolderMissing(candidate, top);
                    return false;
                }

            }
            // For a requested top this is the top's own mount; for a sub folder it is the sub
            // folder, its top being mounted above.
            boolean mounted = mountFolder(candidate);
            // Without the top no sub folder of the tree can be mounted, so the result of the
            // single mount is returned.
            if (!folderRepository.hasJoinedFolder(top) /* top not mounted */) {
                return mounted;
            }
            // When another call opened the latch, that call mounts the remaining sub folders, so
            // this one returns after the asked folder.
            if (!latchOpened) {
                return mounted; // another mount of this tree is in progress
            }

            // the remaining sub folders of the tree
            mountSubFolders(top, subfolderInfos);
            // The result only reflects the asked folder; sub folders mounted by mountSubFolders
            // are not counted here.
            return mounted;
        } finally {
            // A claim made by this call whose top did not get mounted is handed to releaseClaim.
            if (topWeClaimed && !folderRepository.hasJoinedFolder(top) /* top not mounted */) {
                releaseClaim(top);
            }
            // Only the call that opened the latch releases it, since release expects the latch to
            // be present and wakes every waiter of the tree.
            if (latchOpened) {
                mountLatches.release(top);
            }
        }
    }

    /**
     * Mounts the not yet mounted sub folders of a tree that is here: first
     * those with permissions of their own, then those inheriting permissions,
     * each group in parallel as far as mount permits are free.
     */
    private void mountSubFolders(FolderInfo top, Collection<FolderInfo> subfolderInfos) {
        // Called with the sub folders read before the top was mounted; those joined in the
        // meantime are filtered out first.
        FolderRepository folderRepository = getController().getFolderRepository();
        List<FolderInfo> missing = new ArrayList<>(subfolderInfos.size());
        for (FolderInfo subInfo : subfolderInfos) {
            // Sub folders mounted by an earlier or concurrent call are skipped, so the count below
            // is of new mounts only.
            if (!folderRepository.hasJoinedFolder(subInfo)) {
                missing.add(subInfo);
            }
        }
        // An empty remainder returns before any timing or logging.
        if (missing.isEmpty()) {
            return;
        }

        // Sub folders with permissions of their own are mounted first; mountAll waits for the
        // whole group before the inheriting ones start.
        List<FolderInfo> direct = new ArrayList<>();
        List<FolderInfo> deeper = new ArrayList<>();
        for (FolderInfo subInfo : missing) {
            (subInfo.inheritsPermissions() ? deeper : direct).add(subInfo);
        }
        // Timing covers both groups together.
        long started = System.currentTimeMillis();
        // Each group returns its own count of successful mounts; the sum is the count for the
        // tree.
        int mounted = mountAll(direct, this::mountFolder) //
                + mountAll(deeper, this::mountFolder);
        long took = System.currentTimeMillis() - started;
        // Logged only when something was mounted and it took a second or more, e.g. 3 of 10 in
        // 1500 ms, to keep quick trees quiet.
        if (mounted > 0 && took >= ONE_SECOND && isInfo()) {
            logInfo(top + ": Mounted " + mounted + " of " + missing.size() + " subfolders of the tree in " + took
                    + " ms");
        }
    }

    /**
     * Mounts the given folders on the I/O provider as far as mount permits are
     * free, else on the calling thread, and waits for all of them.
     *
     * @return count of mounted folders
     */
    private int mountAll(Collection<FolderInfo> infos, Predicate<FolderInfo> method) {
        // Shared by all jobs of this batch, which may run on several I/O threads at once.
        final AtomicInteger mounted = new AtomicInteger();
        // Futures of the jobs that went to the I/O provider; jobs run on the calling thread need
        // no waiting.
        List<Future<?>> pending = new ArrayList<>();
        for (final FolderInfo info : infos) {
            // Each job counts itself only when the mount method returned true; exceptions are
            // absorbed in tryMount.
            Runnable job = () -> {
                if (tryMount(info, method)) {
                    mounted.incrementAndGet();
                }
            };
            // Runs on the calling thread if there are no free mount permits.
            if (mountPermits.tryAcquire()) {
                // The wrapper gives the permit back when the job ends, whether it mounted, failed
                // or threw.
                Future<?> future = getController().getIOProvider().startIO(() -> {
                    try {
                        job.run();
                    } finally {
                        mountPermits.release();
                    }
                });
                // A null future means the provider did not start the job, so its permit is handed
                // back at once.
                if (future != null) {
                    pending.add(future);
                } else {
                    mountPermits.release(); // not started
                }
            } else {
                // No free permit: the caller mounts this folder itself, which blocks the loop
                // until it ends while I/O threads may free permits meanwhile; at most
                // MOUNT_THREADS jobs run on the provider.
                job.run();
            }
        }
        // Waits for every started job so the count is final and the caller's config save
        // suspension covers all mounts.
        for (Future<?> job : pending) {
            try {
                job.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Jobs absorb their own exceptions in tryMount, so only failures of the wrapper
                // itself reach here, with the cause from the ExecutionException.
                logWarning("A mount of the bulk failed. " + e.getCause());
            }
        }
        // Count of mounts that reported true, e.g. 4 for 5 folders of which one already was
        // mounted.
        return mounted.get();
    }

    /**
     * @return true if mounted.
     */
    private boolean tryMount(FolderInfo info, Predicate<FolderInfo> method) {
        // Catches Throwable so that one failing folder neither stops a sequential batch nor
        // surfaces in a future as a failed bulk mount.
        try {
            return method.test(info); // true when mounted
        } catch (Throwable e) {
            logWarning(info + ": Unable to mount. " + e);
        }
        return false;
    }

    /**
     * Hands the sub folders of the top folder that have permissions of their
     * own and are not mounted here to the repository as interrupted sub
     * folders, each with its directory below the base of the top folder.
     */
    private void seedSubFolders(FolderInfo top, Collection<FolderInfo> subfolderInfos) {
        // Sub folders with their own permissions are handed to the repository with their computed
        // paths even when they are not mounted now.
        FolderRepository folderRepository = getController().getFolderRepository();
        // Determined lazily on the first sub folder that needs it, so a tree without such sub
        // folders never builds the top's settings.
        Path topBase = null;
        Map<FolderInfo, Path> seeds = new LinkedHashMap<>();
        for (FolderInfo subInfo : subfolderInfos) {
            // Inheriting sub folders and those already joined are not seeded.
            if (subInfo.inheritsPermissions() || folderRepository.hasJoinedFolder(subInfo)) {
                continue;
            }
            DirectoryInfo location = subInfo.getLocation();
            // Without a location no path below the top can be computed.
            if (location == null) {
                continue;
            }
            // The base comes from the mounted top folder, else from the settings the top would be
            // mounted with.
            if (topBase == null) {
                Folder topFolder = folderRepository.getFolder(top);
                if (topFolder != null) {
                    topBase = topFolder.getLocalBase();
                } else {
                    FolderSettings topSettings = buildSettings(top);
                    // The top may not be mounted here (blocked, hosted elsewhere, no settings), so
                    // nothing of the tree is seeded, including the entries collected so far.
                    if (topSettings == null) {
                        return; // top not mountable
                    }
                    topBase = topSettings.getLocalBaseDir();
                }
            }
            // Example: a top base of /data/A and a relative name docs/x give /data/A/docs/x.
            seeds.put(subInfo, topBase.resolve(location.getRelativeName()));
        }
        // Called even with an empty map when no sub folder qualified.
        folderRepository.seedInterruptedSubFolders(seeds);
    }

    /**
     * Tries to claim the tree of the top folder for this server. Nothing is
     * claimed when the tree is already hosted here or on a live server.
     *
     * @return true when claimed by this call
     */
    private boolean claimTree(FolderInfo folderInfo) {
        // The current host comes from the folder settings store; it may be null, this server, a
        // live server or a dead one.
        ServerInfo currentOwner = claims.findHostServer(folderInfo);
        // Hosted here also returns false; mountTree then sees this server as host and goes on
        // mounting.
        if (currentOwner != null
                && (currentOwner.equals(localServer) || clusterStatus.isAlive(currentOwner))) {
            return false; // hosted here or on a live server
        }
        // With no host or a dead one, the store's claimFolder answer for this server and that owner
        // decides whether the claim succeeded.
        return claims.claimFolder(folderInfo.getId(), localServer, currentOwner);
    }

    private void releaseClaim(FolderInfo info) {
        // Logs when the store lists this server as host of the tree after its mount failed.
        if (claims.releaseFolder(info.getId(), localServer)) {
            logInfo(info + ": claimed but not mounted here, the tree is free for another node again");
        }
    }

    /**
     * Logs why the requested sub folder is not mounted here: its top is on a
     * live server, or it is missing.
     */
    private void logSubfolderMissing(FolderInfo requested, FolderInfo top) {
        // A live other host means the request belongs to that node and is only logged at FINE; any
        // other case is a warning naming the host's state.
        ServerInfo owner = claims.findHostServer(top);
        if (owner != null && !owner.equals(localServer) && clusterStatus.isAlive(owner)) {
            if (isFine()) {
                logFine(requested + ": top " + top + " is mounted on " + owner.getName()
                        + ", not mounting it here - the request is served by that node.");
            }
            return;
        }

        // The host state distinguishes none, dead and neither dead nor alive, written as not
        // answering.
        logWarning(requested + ": top " + top + " missing after mount attempt, skipping subfolder mount. Host: "
                + (owner == null ? "none" : (owner.getName() + (clusterStatus.isDead(owner) ? " (dead)" : " (not answering)"))));
    }

    /**
     * Mount (join) the folder.
     *
     * @param minfo Folder info for folder to be mounted.
     * @return true if mounted by this call.
     */
    private boolean mountFolder(FolderInfo minfo) {
        // Serializes mount and unmount of the same folder; interruption while waiting means no
        // mount.
        Lock lock = lockFor(minfo);
        if (lock == null) {
            return false;
        }
        try {
            FolderRepository folderRepository = getController().getFolderRepository();
            // Checked again under the lock, as another thread may have mounted it while this one
            // waited.
            if (folderRepository.getFolder(minfo) != null) {
                return false; // already mounted
            }
            // Null covers a missing settings entry, blocked folders or tops, federated folders, an
            // empty path and a live host elsewhere.
            FolderSettings folderSettings = buildSettings(minfo);
            if (folderSettings == null) {
                return false; // not mountable
            }
            // Another folder already mounted at the same base directory blocks this mount; the
            // same info there means it is already mounted.
            Folder duplicate = folderRepository.findExistingFolder(folderSettings.getLocalBaseDir());
            if (duplicate != null) {
                if (!duplicate.getInfo().equals(minfo)) { // Else already mounted
                    logWarning("Found duplicate " + minfo + ". Wanted to mount ID:" + minfo.getId()
                            + ", is already mounted ID:" + duplicate.getId() + " at " + duplicate.getLocalBase());
                }
                return false;
            }
            try {
                // A folder info without a name is replaced by the stored one, so the repository
                // creates the folder with its full info.
                if (StringUtils.isEmpty(minfo.getName())) {
                    // Load true folder infos from database
                    FolderInfo foInfo = folderInfoDAO.findByID(minfo.getId());
                    if (foInfo != null) {
                        minfo = foInfo;
                    }
                }
                if (isFine()) {
                    logFine("Mounting folder " + minfo + " @ " + folderSettings.getLocalBaseDir());
                }
                // Mounted means the repository returned a folder; exceptions from createFolder are
                // logged and give false.
                return folderRepository.createFolder(minfo, folderSettings) != null;
            } catch (RuntimeException e) {
                logWarning("Unable to mount folder " + minfo.getName() + "/" + minfo.getId() + ". " + e);
                return false;
            }
        } finally {
            // Runs on every path after the lock was taken, including the early returns.
            unlockFolder(lock, minfo);
        }
    }

    @Override
    public int mountFolderList(FolderList foList, Member member) {
        // Requests from outside use the parallel path of mountCollection and INFO summaries.
        return mountListFolders(foList, member, true);
    }

    /**
     * The answer is the count of newly mounted folders.
     */
    private int mountListFolders(FolderList foList, Member member, boolean logIsInfo) {
        // A null list is rejected; its folders array is used as it is.
        Reject.ifNull(foList, "FolderList");
        return mountCollection(Arrays.asList(foList.folders), member.toString(), logIsInfo);
    }

    @Override
    public int mountAccount(Account account) {
        // Hosted elsewhere or migration owner yields -1; the result otherwise counts new mounts.
        return mountAccountFolders(account, true);
    }

    /**
     * The answer is the count of newly mounted folders, -1 when the account is
     * hosted on another server and not federated, or is the migration owner.
     */
    private int mountAccountFolders(Account account, boolean logIsInfo) {
        Reject.ifNull(account, "Account");
        // An account without a server is mounted here; one on another server only when federated.
        if (account.getServer() != null
                && !localServer.equals(account.getServer()) && !account.isFederatedAccount()) {
            return -1;
        }
        // The account named by the configured migration owner OID is never mounted as a set,
        // whatever its folder count.
        if (isMigrationOwner(account)) {
            // Its folders are not mounted as a set.
            if (isFine()) {
                logFine(account + ": migration owner, not mounting its " + account.getFolders().size()
                        + " folders as a set");
            }
            return -1;
        }
        return mountCollection(account.getFolders(), account.toString(), logIsInfo);
    }

    private boolean isMigrationOwner(Account account) {
        // A blank configuration value disables the check, so no account matches then.
        String migrationOwner = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(getController());
        return StringUtils.isNotBlank(migrationOwner) && migrationOwner.equals(account.getOID());
    }

    /**
     * The answer is the count of newly mounted folders.
     */
    private int mountCollection(Collection<FolderInfo> folders, String accountOrMemberSummary, boolean logIsInfo) {
        // Null or empty yields 0 without touching the repository's config save state.
        if (folders == null || folders.isEmpty()) {
            return 0;
        }
        long started = System.currentTimeMillis();
        FolderRepository folderRepository = getController().getFolderRepository();
        // All mounts bundled in one config.save
        folderRepository.setSuspendConfigSave(true);
        int mounted;
        try {
            // logIsInfo also selects the mode: outside requests mount in parallel via mountAll,
            // the periodic check one by one on its own thread.
            if (logIsInfo) { // in parallel
                mounted = mountAll(folders, this::mountTree);
            } else {
                mounted = 0;
                for (FolderInfo folderInfo : folders) {
                    if (tryMount(folderInfo, this::mountTree)) {
                        mounted++;
                    }
                }
            }
        } finally {
            // Lifting the suspension in finally lets all folders mounted by the batch be saved
            // together, even after an exception.
            getController().getFolderRepository().setSuspendConfigSave(false);
        }
        if (mounted > 0 && isInfo()) {
            logInfo(accountOrMemberSummary + ": Mounted " + mounted
                    + " folders, took " + (System.currentTimeMillis() - started) + " ms");
        }
        return mounted;
    }

    @Override
    public void keepMounted(FolderInfo folderInfo) {
        // Null is rejected; a lookup instance is still stored, but under its own id rather than
        // its tree's top.
        Reject.ifNull(folderInfo, "FolderInfo");
        warnLookup("keepMounted", folderInfo);
        // NEVER_EXPIRES makes the sweep's age check negative, since now minus Long.MAX_VALUE is
        // below zero, so the tree stays until released or unmounted.
        lastUsed.put(topKey(folderInfo), NEVER_EXPIRES);
        if (isFine()) {
            logFine("Keep mounted: " + folderInfo);
        }
    }

    @Override
    public void releaseForUnmount(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        warnLookup("releaseForUnmount", folderInfo);
        // Stamping now instead of removing means the tree stays at least keepMountedMillis longer,
        // and only then goes if no member is connected.
        lastUsed.put(topKey(folderInfo), new Date());
        if (isFine()) {
            logFine("Released: " + folderInfo);
        }
    }

    @Override
    public boolean unmount(Folder folder) {
        Reject.ifNull(folder, "Folder");
        FolderRepository folderRepository = getController().getFolderRepository();

        // A null top means the given folder is itself a top folder.
        FolderInfo topInfo = folder.getInfo().getTopFolder();
        Folder topFolder;
        if (topInfo == null) {
            topFolder = folder;
        } else {
            // For a sub folder the whole tree is unmounted through its top, if the top is mounted.
            topFolder = folderRepository.getFolder(topInfo);
        }
        // A sub folder whose top is not mounted is unmounted alone.
        if (topFolder == null) {
            return unmountFolder(folder);
        }

        // Unmount whole tree at once
        folderRepository.setSuspendConfigSave(true);
        try {
            // Sub folders go before their top; maintenance folders and the migration folder are
            // refused in unmountFolder.
            for (FolderInfo subInfo : folderInfoDAO.getSubFolders(topFolder.getInfo())) {
                Folder subFolder = folderRepository.getFolder(subInfo);
                if (subFolder != null) {
                    unmountFolder(subFolder);
                }
            }
            // The tree's result is the top's result only; sub folder results are ignored.
            boolean x = unmountFolder(topFolder);
            // The stamp is removed even when the top could not be unmounted.
            this.lastUsed.remove(topFolder.getInfo());
            return x;
        } finally {
            folderRepository.setSuspendConfigSave(false);
        }
    }

    @Override
    public boolean refreshFolder(Folder folder) {
        Reject.ifNull(folder, "Folder");
        // Null settings: blocked (or its top), federated, without a path or hosted on another
        // live server now.
        if (buildSettings(folder.getInfo()) != null) {
            touch(folder.getInfo());
            return false;
        }
        logInfo(folder + ": May no longer be mounted here, unmounting it");
        return folder.getInfo().isSubFolder() ? unmountFolder(folder) : unmount(folder);
    }

    /**
     * Returns false when interrupted while waiting for the folder's lock, for maintenance folders
     * and for the active migration folder.
     */
    private boolean unmountFolder(Folder folder) {
        // The same per-folder lock as mountFolder, so a mount and an unmount of one folder never
        // overlap.
        Lock lock = lockFor(folder.getInfo());
        if (lock == null) {
            return false;
        }
        try {
            if (folderGuard.isMaintenanceFolder(folder)) {
                return false; // never unmounted here
            }
            MigrationState migrationState = MigrationState.getInstance(getController());
            // Compared by identity with the folder of the migration state; no migration state
            // means no folder is exempt here.
            if (folder == (migrationState != null ? migrationState.getMigrationFolder() : null)) {
                return false; // the folder of the active migration
            }
            getController().getFolderRepository().removeFolder(folder, false, true);
            if (isFine()) {
                logFine("Unmounted " + folder);
            }
            return true;
        } finally {
            unlockFolder(lock, folder.getInfo());
        }
    }

    /**
     * A lookup instance does not know its top folder, so its tree cannot be held.
     */
    private void warnLookup(String op, FolderInfo info) {
        // Only warns; the callers go on and store the entry under the lookup info itself.
        if (info.isLookupInstance()) {
            logWarning(op + ": " + info.getId() + " arrived as a lookup instance - it does not know its top folder,"
                    + " so its tree is not held. Pass the stored FolderInfo.");
        }
    }

    /**
     * Marks the tree of the folder as used now, unless it is kept mounted.
     *
     * @param info
     */
    private void touch(FolderInfo info) {
        // Null is rejected; the merge keeps NEVER_EXPIRES if present and otherwise replaces the
        // old stamp with now.
        Reject.ifNull(info, "FolderInfo");
        // Add timestamp now, only if not keep mounted
        this.lastUsed.merge(topKey(info), new Date(), (keep, now) -> NEVER_EXPIRES.equals(keep) ? keep : now);
        if (isFiner()) {
            logFiner("Touched: " + info + " / " + info.id);
        }
    }

    /**
     * Last used dates are kept on the tree top.
     */
    private static FolderInfo topKey(FolderInfo info) {
        // Sub folders map to their top, so every use of any folder renews the stamp of the whole
        // tree.
        FolderInfo top = info.getTopFolder();
        return top != null ? top : info;
    }

    /**
     * @return null when interrupted.
     */
    private Lock lockFor(FolderInfo folder) {
        Reject.ifNull(folder, "FolderInfo");
        Lock lock;
        while (true) {
            // Get-or-create under the map's monitor, so two threads asking for the same folder always
            // get the same lock object.
            synchronized (mountLocks) {
                lock = mountLocks.get(folder);
                if (lock == null) {
                    lock = new ReentrantLock();
                    mountLocks.put(folder, lock);
                }
            }
            try {
                // Waiting happens outside the monitor, so threads blocked on one folder do not block
                // lock lookups for others.
                lock.lockInterruptibly();
            } catch (InterruptedException e1) {
                return null;
            }
            // The entry may have been dropped by cleanupLocks before the lock was taken; then a
            // fresh lookup is made.
            synchronized (mountLocks) {
                if (mountLocks.get(folder) == lock) {
                    return lock;
                }
            }
            lock.unlock();
        }
    }

    /**
     * Expects the lock returned by lockFor(info).
     */
    private void unlockFolder(Lock lock, FolderInfo info) {
        Reject.ifNull(info, "FolderInfo");
        Reject.ifNull(lock, "Lock");

        // Checks under the same monitor whether the map still holds this lock; a mismatch is only
        // logged.
        synchronized (mountLocks) {
            Lock l = mountLocks.get(info);
            if (l == null || l != lock) {
                logWarning("Unlock: Lock already cleaned up for " + info + ". Expected: " + lock + " Actual: " + l);
            }
        }
        // The given lock is always unlocked, also after the warning, since the caller holds it.
        lock.unlock();
    }

    /** Removes unused locks */
    private void cleanupLocks() {
        // Uses the monitor of lockFor, so no lock can be handed out for a folder while its entry
        // is checked and removed.
        synchronized (mountLocks) {
            for (FolderInfo info : mountLocks.keySet()) {
                Lock l = mountLocks.get(info);
                // A successful tryLock means no other thread holds the lock; it is released and
                // the entry dropped, to be recreated on the next lockFor.
                if (l != null && l.tryLock()) {
                    l.unlock();
                    mountLocks.remove(info);
                }
            }
        }
    }

    /** Logs INFO at most once an hour per folder, else FINE. */
    private void logHourly(FolderInfo info, String message) {
        // Example: an INFO at time t, then within the following hour only FINE, then the next
        // message after t plus one hour goes to INFO again.
        long now = System.currentTimeMillis();
        Long lastLog = lastLogged.get(info);
        if (lastLog == null || now - lastLog >= logInterval) {
            // The time is recorded before logging, and a successful buildSettings removes the
            // entry so the next block is reported at INFO at once.
            lastLogged.put(info, now);
            logInfo(message + " Logged at most hourly.");
        } else if (isFine()) {
            logFine(message);
        }
    }

    /**
     * Builds the settings to mount the folder with, null when it may not be
     * mounted here. For sub folders the block state and the host of the top
     * folder's settings count.
     */
    private FolderSettings buildSettings(FolderInfo info) {

        // No settings in the store means the folder is not known to the cluster and cannot be
        // mounted.
        de.prinonor.powerfolder.domain.FolderSettings settings = claims.getById(info.id);
        if (settings == null) {
            return null;
        }
        // The stored folder info, when present, is used for messages and the top lookup because it
        // knows the folder's top.
        FolderInfo logInfo = settings.getFolder() != null ? settings.getFolder() : info;

        // For a sub folder with stored top settings, the block state, host and path base of the
        // top count instead of its own.
        de.prinonor.powerfolder.domain.FolderSettings mountSettings = settings;
        FolderInfo top = logInfo.getTopFolder();
        if (top != null) {
            de.prinonor.powerfolder.domain.FolderSettings topSettings = claims.getById(top.getId());
            if (topSettings != null) {
                mountSettings = topSettings;
            }
        }
        // A blocked top stops all of its sub folders; the message tells whether the folder or its
        // top is blocked.
        if (mountSettings.isBlocked()) {
            logHourly(logInfo, logInfo + (mountSettings == settings ? ": Not mounting folder, currently blocked (" //
                    : ": Not mounting subfolder, its top folder is blocked (") + mountSettings.getBlocks() + ").");
            return null;
        }
        // Federated folders are hosted in the federation, never here.
        if (settings.isStoredInFederation()) {
            if (isFine()) {
                logFine("Not mounting federated folder " + info.getLocalizedName() + ". Hosted on " + settings.getServer());
            }
            return null;
        }

        // A sub folder may also be blocked on its own while its top is not.
        if (settings.isBlocked()) {
            logHourly(logInfo, logInfo + ": Not mounting folder, currently blocked (" + settings.getBlocks() + ").");
            return null;
        }
        // A folder that passed the block checks gets its hourly log slot back.
        lastLogged.remove(logInfo);

        String foldername = logInfo.getName();

        // An empty storage path means the folder has no place in the cluster, so its tree's stamp
        // is dropped too.
        if (StringUtils.isBlank(settings.getStoragePathAsString())) {
            if (isFine()) {
                logFine("Not mounting folder " + foldername + ". Not hosted in cluster. (Physical path empty)");
            }
            this.lastUsed.remove(topKey(info));
            return null;
        }

        // Another live host wins; a dead host's tree is taken over here and logged at INFO.
        if (mountSettings.getServer() != null //
                && !mountSettings.getServer().equals(localServer)) {
            if (clusterStatus.isAlive(mountSettings.getServer())) {
                if (isFine()) {
                    logFine("Not mounting folder " + foldername
                            + ". Is currently hosted on server " + mountSettings.getServer().getName());
                }
                return null;
            }
            if (isInfo()) {
                logInfo("Mounting folder " + foldername + " of dead server " + mountSettings.getServer().getName());
            }
        } else if (mountSettings.getServer() == null && clusterStatus.isOutOfContact()) {
            logInfo("Mounting folder " + foldername
                    + ": no node hosts its tree, and this node is out of contact with the cluster"
                    + " - another node may be claiming it at the same time");
        }

        // For a sub folder the path below the top's path may be stored on its settings before the
        // local directory is read from them.
        if (mountSettings != settings) {
            storePath(settings, mountSettings, logInfo);
        }

        // Folder is allowed to be mounted.
        Path localdir = PathUtils.removeInvalidFilenameChars(Paths.get(settings.getStoragePathAsString()));
        // Defaults first, so a sync profile or archive count that cannot be read falls back to the
        // configured value.
        SyncProfile profile = SyncProfile.getDefault(getController());
        try {
            profile = SyncProfile.getSyncProfileByFieldList(settings.getSyncProfile());
        } catch (Exception e) {
            logWarning("Unable to retrieve transfer mode for folder " + foldername + ". Using default: " + profile);
        }
        // Same fallback as above for the number of archived versions.
        int archive = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        try {
            archive = settings.getArchiveVersions();
        } catch (Exception e) {
            logWarning("Unable to retrieve archiv settings for folder " + foldername + ". Using default: " + archive);
        }
        // The storage path read here already reflects a path stored by storePath above.
        return new FolderSettings(localdir, profile, null, archive, true, null, 0);
    }

    /**
     * Stores the path resolved below the top folder's path on the sub folder's
     * settings, when it should replace the stored one.
     */
    private void storePath(de.prinonor.powerfolder.domain.FolderSettings settings,
            de.prinonor.powerfolder.domain.FolderSettings parentSettings, FolderInfo info) {
        // No resolved path, an unchanged path or one kept by the repository leaves the store
        // untouched.
        String newPath = resolvePath(parentSettings.getStoragePathAsString(), info);
        if (!pathChanged(info, newPath, settings.getStoragePathAsString())) {
            return;
        }
        logInfo(info + ": Storing path " + newPath + " instead of " + settings.getStoragePathAsString());
        // The changed settings are written back to the store, so the next buildSettings reads the
        // new path.
        settings.setBasePath(newPath);
        claims.store(settings);
    }

    /** true when the new path should replace the old one */
    static boolean pathChanged(FolderInfo info, String newPath, String oldPath) {
        // Null or equal paths never replace; example: old /a/x and new /a/x gives false.
        if (newPath == null || newPath.equals(oldPath)) {
            return false;
        }
        // A blank old path is always replaced; otherwise FolderRepository.keepsBase decides
        // whether the old base stays.
        return StringUtils.isBlank(oldPath) || !FolderRepository.keepsBase(info, Paths.get(oldPath), Paths.get(newPath));
    }

    /**
     * Resolves the path of the sub folder below the given parent path.
     * <p>
     * No result when there is no parent path, no location, or the parent path
     * ends with the encryption suffix.
     */
    static String resolvePath(String parentPath, FolderInfo info) {
        // Blank parent or no location gives null, which pathChanged treats as no change.
        if (StringUtils.isBlank(parentPath) || info.getLocation() == null) {
            return null;
        }
        // A parent ending with the encryption suffix gives no sub path.
        if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(Paths.get(parentPath))) {
            return null;
        }
        // Example: parent /data/Top and relative name sub/B give /data/Top/sub/B.
        return Paths.get(parentPath).resolve(info.getLocation().getRelativeName()).toString();
    }

    /**
     * Mounts the folders of a connected device whose account is hosted on this
     * server - part of the periodic check. Uses the last folder list of the
     * device, else the folders of the account.
     *
     * @return -1 when not checked, otherwise count of newly mounted folders.
     */
    private int checkMemberMounts(Member member) {
        // -1 tells PeriodicMountCheck the device was not checked, so it is left out of the checked
        // count.
        if (!member.isConnected()) {
            return -1;
        }
        Account owner = ServerSecurityManager.instance(getController()).accountOf(member);
        // Devices without an account or with an invalid one are not checked.
        if (owner == null || !owner.isValid()) {
            return -1;
        }
        // Only accounts hosted on this server and not on a federated service are mounted here.
        if (owner.getServer() == null || owner.getServer().isFederatedService()
                || !owner.getServer().equals(localServer)) {
            return -1;
        }

        // The device's last folder list is preferred over the account, as it names what the device
        // actually syncs.
        FolderList list = member.getLastFolderList();
        int mountCount;
        int totalCount;
        // Both paths run sequentially, with logIsInfo false, on the check's own thread.
        if (list != null && list.folders != null) {
            totalCount = list.folders.length;
            mountCount = mountListFolders(list, member, false);
        } else {
            totalCount = owner.getFolders().size();
            // mountAccountFolders may still give -1 for the migration owner, which is returned and
            // counted as not checked.
            mountCount = mountAccountFolders(owner, false);
        }
        // The account fallback is always logged at INFO, even with zero mounts, since the device
        // sent no folder list.
        if (mountCount > 0 || list == null) {
            logInfo("Periodic mount check for " + owner.getUsername() + " / " + member
                    + ": mounted " + mountCount + " of " + totalCount + " synced folders"
                    + (list == null ? " (account fallback)" : ""));
        } else if (isFine()) {
            logFine("Periodic mount check for " + owner.getUsername() + " / " + member
                    + ": mounted " + mountCount + " of " + totalCount + " synced folders");
        }
        return mountCount;
    }

    /**
     * When another connected server joins a mounted top folder, checks on the
     * I/O provider whether the tree is hosted there and unmounts it here.
     */
    private class MembershipListener implements FolderMembershipListener {

        /**
         * Runs on the event's thread, which is not the UI dispatch thread as
         * fireInEventDispatchThread returns false.
         */
        @Override
        public void memberJoined(final FolderMembershipEvent e) {
            if (isFine()) {
                logFine("memberJoined(" + e.getFolder() + ", " + e.getMember() + //
                        " server? " + e.getMember().isServer() + ", connected? " + e.getMember().isConnected() + ")");
            }
            final Folder folder = e.getFolder();
            final Member m = e.getMember();
            // Sub folders are ignored; the tree is handled through its top.
            if (folder == null || m == null || folder.getInfo().getTopFolder() != null) {
                return;
            }
            // Only other connected servers count, and maintenance folders are left alone.
            if (!m.isServer() || m.isMySelf() || !m.isConnected() || folderGuard.isMaintenanceFolder(folder /* Keep maintenance folder untouched */)) {
                return;
            }
            // The store lookup and a possible unmount run on the I/O provider so the event thread
            // is not blocked.
            getController().getIOProvider().startIO(() -> unmountIfServedElsewhere(folder, m));
        }

        @Override
        public void memberLeft(FolderMembershipEvent folderEvent) {
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Unmounts the tree of the folder when the given connected server member
     * is another server and the tree is hosted on another server.
     */
    private void unmountIfServedElsewhere(Folder folder, Member owner) {
        // Maintenance folders stay mounted
        if (folderGuard.isMaintenanceFolder(folder)) {
            // Checked again, since this also runs from the sweep for every member of every mounted
            // top.
            return;
        }
        // Conditions are rechecked because the member may have disconnected before the I/O job
        // ran.
        if (!owner.isServer() || owner.isMySelf() || !owner.isConnected()) {
            return;
        }
        FolderInfo info = folder.getInfo();
        FolderInfo top = info.getTopFolder();
        // The host is read from the top's settings, as hosting is decided per tree.
        de.prinonor.powerfolder.domain.FolderSettings settings = claims.getById(top != null ? top.getId() : info.getId());
        // Unknown settings or no host lead to no unmount.
        if (settings == null || settings.getServer() == null) {
            return; // Unknown
        }
        if (settings.isStoredInFederation()) {
            return; // federated
        }
        if (settings.getServer().equals(localServer)) {
            return; // hosted here
        }
        if (isInfo()) {
            logInfo(folder + ": unmounting the tree, currently served by " + settings.getServer().getName());
        }
        // Unmounts the whole tree through its top and drops its stamp, so the sweep does not see
        // it again.
        unmount(folder);
        lastUsed.remove(topKey(folder.getInfo()));
    }


    /**
     * Starts a per-device mount check whenever a node connects, off the UI dispatch thread.
     */
    private class NodeConnectListener extends NodeManagerAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void nodeConnected(final NodeManagerEvent e) {
            // Check a bit after connecting
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    // The delay lets the connection settle, e.g. the device's folder list may
                    // arrive first and be used instead of the account.
                    checkMemberMounts(e.getNode());
                }
            }, 2 * ONE_SECOND);
        }
    }

    /**
     * Mounts the folders a device lists in its FolderList message, after a random delay.
     */
    private class FolderListHandler implements MessageListener {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void handleMessage(final Member source, Message message) {
            // Folder lists from other cluster nodes are ignored; only devices lead to mounts.
            if (ClusterManager.isClusterServer(getController(), source)) {
                return;
            }
            // The listener is registered for FolderList only, so the cast holds.
            final FolderList fl = (FolderList) message;
            // Delay mounting by 5 to 15 seconds
            getController().schedule(() -> mountFolderList(fl, source), (long) (5 * ONE_SECOND + Math.random() * 10 * ONE_SECOND));
        }
    }

    /**
     * Unmounts unused top folders, unmounts trees hosted elsewhere and cleans up unused locks, all
     * in one config save.
     */
    private class UnmountSweep implements Runnable {
        @Override
        public void run() {
            // All unmounts are bundled in one config.save
            getController().getFolderRepository().setSuspendConfigSave(true);
            try {
                // Entries may be removed during iteration; the concurrent map allows this without
                // an exception.
                for (Map.Entry<FolderInfo, Date> en : lastUsed.entrySet()) {
                    FolderInfo folderInfo = en.getKey();
                    Folder folder = getController().getFolderRepository().getFolder(folderInfo);
                    // Entries of unmounted folders, maintenance folders and sub folders are
                    // skipped, so only mounted tops are swept.
                    if (folder == null || folderGuard.isMaintenanceFolder(folder) || folderInfo.isSubFolder()) {
                        // We only care about mounted top folders
                        continue;
                    }

                    // Check if we need to unregister a folder.
                    if (folder.getConnectedMembersCount() != 0) {
                        // Any connected member keeps the tree, whatever its stamp.
                        continue; // Has members currently connected that access
                        // this folder.
                    }

                    // Example: a keep time of 300000 ms and a stamp 200000 ms old keeps the tree;
                    // NEVER_EXPIRES gives a negative age and always keeps it.
                    if (System.currentTimeMillis() - en.getValue().getTime() < keepMountedMillis) {
                        continue; // Has been used recently
                    }
                    // A tree whose search index is rebuilding stays, since unmounting would throw
                    // away the rebuild.
                    if (folder.isIndexRebuilding()) {
                        // Not while its search index is rebuilding
                        if (isFine()) {
                            logFine(folder.getName() + ": staying mounted while its search index is rebuilding");
                        }
                        continue;
                    }

                    // Ok, we finally unmount the folder.
                    if (isFine()) {
                        logFine("Unmounting folder " + folder.getName()
                                + " has not been used for more than " + keepMountedMillis / 1000 + " seconds.");
                    }

                    // A failing unmount is logged and the sweep goes on with the next entry.
                    try {
                        unmount(folder);
                    } catch (RuntimeException e) {
                        logWarning(folder + ": While unmounting after not being used: " + e);
                    } finally {
                        // The stamp goes in any case; a failed tree is only swept again after a
                        // new touch.
                        lastUsed.remove(folderInfo);
                    }
                }

                // Unmount trees hosted on other servers
                for (Folder folder : getController().getFolderRepository().getFolders()) {
                    // Only top folders are checked, as each check covers the whole tree.
                    if (folder.getInfo().getTopFolder() != null) {
                        continue;
                    }
                    // Each member is tested; only a connected other server leads to a store
                    // lookup.
                    for (Member member : folder.getMembersAsCollection()) {
                        unmountIfServedElsewhere(folder, member);
                    }
                }

                // Runs after all unmounts of this sweep, so their locks are free to drop.
                cleanupLocks();

                // Write config back to disk?
                if (configDirty) {
                    // Saved while saves are still suspended; the flag is cleared only after the
                    // save returned.
                    getController().saveConfig();
                    configDirty = false;
                }
            } finally {
                // Lifting the suspension lets all unmounts of this sweep be saved together.
                getController().getFolderRepository().setSuspendConfigSave(false);
            }
        }
    }

    /**
     * Tracks folders created, moved and removed to manage membership listeners and stamps, and
     * mounts the unmounted folders for a repository cleanup on the master.
     */
    private final class FolderRepoListener extends FolderRepositoryAdapter {

        /**
         * Set when cleanupStarted requested mounts, so a second start is ignored and
         * cleanupFinished knows whether to release.
         */
        private AtomicBoolean mountRequested = new AtomicBoolean(false);
        /** Folders kept mounted during the cleanup, released when it finished */
        private Collection<FolderInfo> pendingUnmount = new LinkedList<>();

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent folderEvent) {
            // Removes the listener added when the folder was created or moved.
            folderEvent.getFolder().removeMembershipListener(membershipListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent folderEvent) {
            // Every created folder gets the membership listener and a fresh stamp, whether mounted
            // by this class or otherwise.
            folderEvent.getFolder().addMembershipListener(membershipListener);
            // added Folder as mounted
            touch(folderEvent.getFolderInfo());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent folderEvent) {
            // The listener moves from the old folder object to the new one, and the stamp is
            // renewed.
            folderEvent.getOldFolder().removeMembershipListener(membershipListener);
            folderEvent.getFolder().addMembershipListener(membershipListener);
            touch(folderEvent.getFolderInfo());
        }

        @Override
        public void cleanupStarted(FolderRepositoryEvent folderEvent) {
            // Only the master server mounts folders for the cleanup.
            if (!localServer.equals(clusterStatus.getMasterServer())) {
                return; // Only on the master server
            }
            // Mount all folders not mounted in the cloud and keep them mounted during the cleanup
            if (!mountRequested.compareAndSet(false, true)) {
                // A cleanup already prepared is not prepared again before cleanupFinished.
                return;
            }
            // The previous list is cleared before the new folders are collected.
            pendingUnmount.clear();
            FolderSettingsFilterModel filterModel = FolderSettingsFilterModel.notMountedInCloud(-1);
            Collection<de.prinonor.powerfolder.domain.FolderSettings> folderSettingToMount = claims.findByFilter(filterModel);
            // Over 50000 settings nothing is mounted; mountRequested stays set, so cleanupFinished
            // only resets the state.
            if (folderSettingToMount.size() > 50000) {
                logWarning("Skipping cleanup of unmounted folders. " + folderSettingToMount.size()
                        + " are too many until PFS-4567 is done.");
                return;
            }
            // Each folder is mounted and then pinned with NEVER_EXPIRES, so the sweep keeps it
            // until cleanupFinished releases it.
            for (de.prinonor.powerfolder.domain.FolderSettings fs : folderSettingToMount) {
                pendingUnmount.add(fs.getFolder());
                mount(fs.getFolder());
                keepMounted(fs.getFolder());
            }
        }

        @Override
        public void cleanupFinished(FolderRepositoryEvent folderEvent) {
            // Nothing was mounted for the cleanup, so nothing is released.
            if (!mountRequested.get()) {
                return;
            }
            // Releasing stamps now, so the folders go after keepMountedMillis if no member is
            // connected.
            for (FolderInfo info : pendingUnmount) {
                releaseForUnmount(info);
            }
            // Reset last, so the next cleanupStarted may prepare again.
            mountRequested.set(false);
            pendingUnmount.clear();
        }

    }

    /**
     * Walks all known nodes and mounts the folders of connected devices hosted here, summing the
     * results.
     */
    private class PeriodicMountCheck implements Runnable {
        @Override
        public void run() {
            // Only one check at a time
            if (!checkRunning.compareAndSet(false, true)) {
                if (isFine()) {
                    logFine("Periodic mount check still running - skipping this cycle");
                }
                return;
            }
            // Counters stay zero on an early exception; the summary then reports what was done up
            // to it.
            long started = System.currentTimeMillis();
            int devices = 0;
            int checked = 0;
            int mounted = 0;
            try {
                Collection<Member> nodes = getController().getNodeManager().getNodesAsCollection();
                devices = nodes.size();
                if (isFine()) {
                    logFine("Periodic mount check: starting over "
                            + devices + " known devices");
                }
                // Nodes are checked one after another on this thread.
                for (Member node : nodes) {
                    // -1 devices are not counted; zero mounts still count as checked.
                    int mc = checkMemberMounts(node);
                    if (mc >= 0) {
                        checked++;
                        mounted += mc;
                    }
                }
            } catch (Exception e) {
                logWarning("Unable to check folder mounts for connected devices: " + e, e);
            } finally {
                // Reset in finally so an exception does not block all later runs.
                checkRunning.set(false);
            }
            // Example: checked 3 of 10 devices and mounted 2 folders gives an INFO summary; no
            // mounts give FINE.
            boolean cycleIsInfo = mounted > 0;
            if (cycleIsInfo ? isInfo() : isFine()) { // INFO when something was mounted, else FINE
                String summary = "Periodic mount check done: checked "
                        + checked + " of " + devices + " devices, mounted " + mounted //
                        + " folders, took " + (System.currentTimeMillis() - started) + " ms";
                if (cycleIsInfo) {
                    logInfo(summary);
                } else {
                    logFine(summary);
                }
            }
        }
    }

    /**
     * Latches of tree mounts in progress, keyed by the top folder.
     */
    static final class MountLatches {

        /**
         * Top folder info to the latch of a tree mount in progress
         */
        private final Map<FolderInfo, CountDownLatch> latches = new ConcurrentHashMap<>();

        /**
         * putIfAbsent is atomic, so of concurrent callers for one top only one gets true and
         * becomes the owner of the latch.
         */
        boolean tryOpen(FolderInfo info) {
            return latches.putIfAbsent(info, new CountDownLatch(1)) == null;
        }

        /**
         * Removes the latch and lets its waiters go.
         */
        void release(FolderInfo info) {
            // The latch is removed before counting down, so later callers find none and do not
            // wait, while current waiters are woken.
            CountDownLatch latch = latches.remove(info);
            latch.countDown();
        }

        /**
         * A sub folder without a known top yields null, which counts as nothing pending.
         */
        private static FolderInfo topFolderOf(FolderInfo info) {
            return info.isSubFolder() ? info.getTopFolder() : info;
        }

        /**
         * Keyed by top, so asking for any folder of the tree finds the tree's mount.
         */
        boolean isPending(FolderInfo info) {
            FolderInfo top = topFolderOf(info);
            return top != null && latches.containsKey(top);
        }

        /**
         * @return true when no mount of the tree is pending or it finished within the timeout.
         */
        boolean awaitLatch(FolderInfo info, long timeoutMs) {
            // Nothing to wait for when no latch exists or the top is unknown.
            FolderInfo top = topFolderOf(info);
            CountDownLatch latch = top != null ? latches.get(top) : null;
            if (latch == null) {
                return true;
            }
            try {
                // False when the timeout runs out before the owner released the latch.
                return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                // Interruption restores the thread's flag and counts as not finished.
                Thread.currentThread().interrupt();
                return false;
            }
        }

    }
}
