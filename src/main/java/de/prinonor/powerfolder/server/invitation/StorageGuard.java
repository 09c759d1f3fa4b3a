/*
 * Decides where the server may place folder bases, account base paths, the folders base directory
 * and storage roots, and maintains the table of storages. Each check makes a path absolute and
 * normalized and resolves its real path through the nearest existing ancestor. Both forms are
 * tested against protected places: system, temp and Java directories, installation and config
 * directories, and the maintenance folder. Folder and account bases must also lie under the union
 * of the folders base roots and all storage roots. startGuard must run first, and stopGuard
 * removes the registered guard and the schedule. Storage roots are cached for a minute and the
 * base roots per basedir value; storage deletion, disabling and primary selection serialize on
 * storageLock.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.StoragePathDAO;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.security.WebContainer;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * Guards the storage paths of the server: keeps folder, account and base dir
 * paths within the storage roots and away from protected places, checks the
 * storages and selects the primary storage.
 */
public class StorageGuard extends PFComponent {

    /** Period of the maintenance run in milliseconds: 30 minutes */
    public static final long CHECK_PERIOD_MS = 30 * 60 * 1000;
    /** Refresh period of the cached storage roots in milliseconds */
    private static final long ROOTS_CACHE_MS = 60 * 1000;
    /** Minimum time between two forced reloads of the storage roots */
    private static final long WARNING_REPEAT_MS = 5000;
    /** Prefix of the 'outside the storage roots' message */
    private static final String STORAGE_ROOTS_MSG_PREFIX = "Outside the storage roots ";
    /** Drop-in directory for the local systemd override */
    private static final String SYSTEMD_DROPIN_DIR = "/etc/systemd/system/powerfolder.service.d";
    /** Conventional name of the local systemd override file */
    private static final String SYSTEMD_LOCAL_CONF = SYSTEMD_DROPIN_DIR + "/local.conf";
    /** Command to apply the change on the server */
    private static final String SYSTEMD_RELOAD_CMD = "systemctl daemon-reload && systemctl restart powerfolder";
    /** Hint appended to unwritable storage messages when running as service */
    private static final String SYSTEMD_UNIT_HINT = " The systemd unit lets the server write only to "
        + "/home/powerfolder and /tmp (ProtectSystem=strict, ProtectHome=tmpfs).";
    /** Reference to the documented fix appended to unwritable storage messages */
    private static final String SYSTEMD_DETAILS_HINT = " Details: README-systemd.txt, section 2.";
    /**
     * Used only by systemdHint, together with HOME_POWERFOLDER, to choose between the two unit
     * directives for a storage path.
     */
    private static final Path HOME_ROOT = Paths.get("/home");
    /**
     * Path.startsWith compares whole name elements, so /home/powerfolder2/x is not below this path
     * and counts as another directory under /home.
     */
    private static final Path HOME_POWERFOLDER = Paths.get("/home/powerfolder");
    /** Hint appended to path problems where the service user may be the reason */
    private static final String HINT_PATH_EXISTS = " Check that the path exists and is mounted,"
        + " and that the service user can reach it.";
    /** Hint appended to write problems where the service user may be the reason */
    private static final String HINT_WRITE_PERMISSION = " write permission and check for a read-only mount.";
    /** Maximum number of bad folder bases logged as severe */
    private static final int MAX_SEVERE_LOGS = 100;
    /** Number of parent paths kept in the account base path warning */
    private static final int SET_SIZE_LIMIT = 5;
    /** Message code: deletion of the primary storage is refused */
    public static final String DELETE_PRIMARY_KEY = "storage.delete_primary";
    /** Message code: deletion of the last enabled storage is refused */
    public static final String DELETE_LAST_ENABLED_KEY = "storage.delete_last_enabled";
    /** Message code: disabling of the last enabled storage is refused */
    public static final String DISABLE_LAST_ENABLED_KEY = "storage.disable_last_enabled";
    /** Protected paths on systems other than Windows */
    private static final List<String> SYSTEM_DIRS = List.of("/etc", "/proc", "/sys", "/dev", "/boot",
        "/bin", "/sbin", "/lib", "/lib32", "/lib64", "/run");
    /** Further protected paths on systems other than Windows */
    private static final List<String> PRIVILEGED_DIRS = List.of("/root", "/usr");
    /** Protected path environment variables on Windows */
    private static final List<String> WINDOWS_ENV_VARS = List.of("SystemRoot", "WINDIR",
        "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "ProgramData");
    /** Protected subdirectories next to the code location */
    private static final List<String> JAVA_HOME_SUBDIRS = List.of("libs", "lib", "jre", "bin");
    /**
     * Supplies the storage, folder settings and account DAOs and the maintenance service. The
     * helpers at the end fetch them from here on every use instead of caching them. The
     * constructor rejects null, so no method checks it again.
     */
    private DAOProvider daoProvider;
    /** The registered maintenance task, if the guard is started */
    private ScheduledFuture<?> scheduledCheck;
    /** Cache of the storage roots */
    private volatile List<Path> cachedStorageRoots;
    /** Time the storage roots cache was refreshed the last time, 0 if invalid */
    private volatile long rootsCachedAt;
    /** Time of the last forced reload of the storage roots */
    private volatile long lastWarningAt;
    /** Cache of the folders base roots, reloaded if the basedir changes */
    private volatile Map.Entry<Path, List<Path>> foldersBaseCache;
    /**
     * Built once by loadProtectedPaths under the instance monitor and never rebuilt, so later
     * changes of temp dirs or of the code location are not seen. It holds both the normalized and
     * the real form of each entry.
     */
    private List<Path> protectedPaths;
    /** Local installation paths, protected against folder creation */
    private List<Path> installationPaths;
    /** Lock for storage changes and the primary selection */
    private final Object storageLock = new Object();

    /**
     * Creates a StorageGuard.
     *
     * @param controller    the controller for the new StorageGuard
     * @param daoProvider   the DAO-provider for the new StorageGuard
     */
    public StorageGuard(Controller controller, DAOProvider daoProvider) {
        super(controller);
        // Rejecting null here lets every DAO helper and the maintenance lookups dereference
        // daoProvider without further checks.
        Reject.ifNull(daoProvider, "DAOProvider");
        this.daoProvider = daoProvider;
    }

    /**
     * Starts the guard: registers the base path guard, runs the checks once
     * and starts the periodic primary selection.
     */
    public void startGuard() {
        // Runs synchronously, before the guard and the background audits, so that the storage
        // table already has an entry at the basedir place. The MANUAL policy of selectPrimary
        // keeps the basedir only while an enabled storage is at it.
        ensureLocalStorage();
        // Guard all folder base path changes
        getController().getFolderRepository().setBasePathGuard(this::isBaseAllowed);
        // Check the storages, accounts and folders in the background
        getController().getIOProvider().startIO(() -> {
            // These audits run in this order on one IO thread and only log; the counts they return
            // are ignored here. The three count methods catch their own runtime failures and log
            // the number found so far.
            checkAllStorages();
            warnDuplicateStorages();
            countBadStoragePaths();
            countBadAccountBases();
            countBadFolderBases();
        });
        // The first selection runs 30 seconds after start, then every CHECK_PERIOD_MS. The handle
        // is kept so stopGuard can cancel it. RefreshTask takes storageLock, so a periodic
        // selection never interleaves with deleteStorage or disableStorage.
        scheduledCheck = getController().scheduleAndRepeat(new RefreshTask(),
            30000L, CHECK_PERIOD_MS);
        // Filling in missing account base paths runs only when account stickiness is on.
        // assignBasePath checks the same flag again, so calling it elsewhere with the flag off
        // assigns nothing.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())) {
            getController().getIOProvider().startIO(this::updateAccountBasePaths);
        }
    }

    /**
     * Stops the periodic maintenance and removes all guards.
     * Keeps the storage table untouched.
     */
    public void stopGuard() {
        // Null if startGuard never ran; stopping before start then only clears the base path
        // guard.
        if (scheduledCheck != null) {
            getController().removeScheduled(scheduledCheck);
        }
        // Without a guard the folder repository no longer consults isBaseAllowed, so base changes
        // after stop go unchecked here.
        getController().getFolderRepository().setBasePathGuard(null);
    }

    /**
     * Ensures that a storage exists at the folders base directory.
     */
    void ensureLocalStorage() {
        // Whether a storage exists is tested through storagesAt, which matches with
        // StoragePath.isAt against the place rather than comparing path texts.
        Path place = StoragePath.placeOf(
            getController().getFolderRepository().getFoldersBasedir());
        if (!storagesAt(place).isEmpty()) {
            return;
        }
        // Add local path to storages
        StoragePath storagePath = new StoragePath(place.toString());
        // The new entry is enabled, so isLastEnabled and the MANUAL selection find at least one
        // enabled storage at the basedir.
        storagePath.setEnabled(true);
        logInfo("Added local base path to list of available storages: " + storagePath);
        storageDao().store(storagePath);
    }

    /**
     * Finds the storage for a given path text.
     *
     * @param pathText the textual storage path
     * @return the storage at this path or place, if any, else <code>null</code>
     */
    public StoragePath findStorage(String pathText) {
        // The exact path text is looked up first. Only if no storage has this text does the place
        // lookup run, and then the first match wins. Where several storages share a place (see
        // warnDuplicateStorages), the result follows the DAO's findAll order.
        StoragePath byRef = storageDao().findByPath(pathText);
        if (byRef != null) {
            return byRef;
        }
        List<StoragePath> byPlace = storagesAt(StoragePath.placeOf(pathText));
        return byPlace.isEmpty() ? null : byPlace.get(0);
    }

    /**
     * Finds all configured storages at a given place.
     *
     * @param place the physical place
     * @return the storages at the place, never <code>null</code>
     */
    List<StoragePath> storagesAt(Path place) {
        // Scans the full storage table on every call. A null place yields an empty list, so
        // callers can test isEmpty without a null check.
        List<StoragePath> found = new ArrayList<>();
        if (place != null) {
            for (StoragePath storage : storageDao().listAll()) {
                if (storage.isAt(place)) {
                    found.add(storage);
                }
            }
        }
        return found;
    }

    /**
     * Deletes a storage by id.
     * Refuses deletion of the primary storage, except if another enabled
     * storage is at the same place, and deletion of the last enabled storage.
     *
     * @param id the storage id
     * @return the message code of a failure, else <code>null</code>
     */
    public String deleteStorage(String id) {
        // The lookup, both refusal checks, the delete and the new selection all run under one
        // lock. A concurrent disableStorage therefore cannot remove the other enabled storage
        // between the check and the delete.
        synchronized (storageLock) {
            StoragePath storage = storageDao().getById(id);
            // An unknown id returns null, the success code, so a repeated delete of the same id is
            // accepted silently.
            if (storage == null) {
                return null;
            }
            // The primary storage may only go if another enabled storage is
            // at the same place
            if (storage.isPrimary(getController()) && !hasOtherEnabledAt(storage)) {
                return DELETE_PRIMARY_KEY;
            }
            // At least one enabled storage place must remain available
            if (isLastEnabled(storage)) {
                return DELETE_LAST_ENABLED_KEY;
            }
            storageDao().delete(storage);
            // The deleted row may have been a root. Resetting makes the next roots check read the
            // table again instead of using roots up to a minute old.
            resetCaches();
            // Select the primary again if an enabled storage went
            if (storage.isEnabled()) {
                selectPrimary();
            }
            return null;
        }
    }

    /**
     * Disables a storage by id.
     * Refuses to disable the only enabled storage.
     *
     * @param id the storage id
     * @return the message code of a failure, else <code>null</code>
     */
    public String disableStorage(String id) {
        synchronized (storageLock) {
            StoragePath storage = storageDao().getById(id);
            // Disabling an already disabled storage stores nothing and reports success.
            if (storage == null || storage.isDisabled()) {
                return null;
            }
            // At least one enabled storage place must remain available
            if (isLastEnabled(storage)) {
                return DISABLE_LAST_ENABLED_KEY;
            }
            storage.setEnabled(false);
            // Stored before selectPrimary, because the selection reads the enabled storages from
            // the DAO and must no longer see this one. The caches are not reset here, since the
            // roots come from all storages, disabled ones included.
            storageDao().store(storage);
            // Select the primary storage again
            selectPrimary();
            return null;
        }
    }

    /**
     * Tells if a storage is the only remaining enabled storage.
     *
     * @param storage the storage
     * @return <code>true</code> if this is the last enabled storage
     */
    private boolean isLastEnabled(StoragePath storage) {
        // Counts enabled storages in the whole table, not per place. Example: two enabled storages
        // at the same place; disabling either passes because the count is 2, even though that
        // place then has only one left.
        return storage.isEnabled() && storageDao().listEnabled().size() <= 1;
    }

    /**
     * Tells if an enabled storage at the same place as the given one exists,
     * besides the given one itself.
     *
     * @param storage the storage
     * @return <code>true</code> if another enabled storage exists at the place
     */
    private boolean hasOtherEnabledAt(StoragePath storage) {
        // A storage whose place cannot be derived yields no candidates here, so the result is
        // false.
        for (StoragePath other : storagesAt(StoragePath.placeOf(storage.getPath()))) {
            if (!other.getID().equals(storage.getID())
                && other.isEnabled())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if the given folder base is allowed: under the storage roots and
     * not in a protected place. The current base of the folder is allowed as
     * long as it is not in a protected place.
     *
     * @param info  the folder
     * @param base  the folder base path
     * @return <code>true</code> if the base may be set
     */
    public boolean isBaseAllowed(FolderInfo info, Path base) {
        // Passing false means a folder base may not be a root itself, only below one. Example:
        // with root /data, the base /data is refused and /data/user1/docs passes.
        String problem = rootsProblem(info, base, false);
        if (problem == null) {
            return true;
        }
        // The current base of the folder stays allowed outside the storage
        // roots, unless it is in a protected place
        boolean exemption = isStorageOfFolder(info, base)
            && protectedPlaceProblem(base) == null;
        if (!exemption) {
            // The roots may have changed recently, check once again on demand
            if (shouldRetryRootsCheck(problem)) {
                problem = rootsProblem(info, base, false);
            }
            if (problem == null) {
                return true;
            }
            logWarning(base + ": Refused as base of " + info
                + " for " + accountLabel() + ". " + problem);
            return false;
        }
        return true;
    }

    /**
     * Tells if the given account base path is under the storage roots.
     * May be used to reject account creation and base path changes.
     *
     * @param basePath the base path text
     * @return <code>true</code> if the base path may be used
     */
    public boolean isAccountBaseAllowed(String basePath) {
        // Passing true allows an account base exactly at a root, e.g. /data itself. With no folder
        // given, a path inside the maintenance folder is refused but a parent of it is not. Blank
        // or unparsable text becomes null and is refused as "No path".
        String problem = rootsProblem(null, toPath(basePath), true);
        // The roots may have changed recently, check once again on demand
        if (shouldRetryRootsCheck(problem)) {
            // Same one-off retry as in isBaseAllowed, for a storage path added within the last
            // minute.
            problem = rootsProblem(null, toPath(basePath), true);
        }
        if (problem == null) {
            return true;
        }
        logWarning(basePath + ": Refused as account base path for "
            + accountLabel() + ". " + problem);
        return false;
    }

    /**
     * Tells if the given dir may be the basedir of folders.
     * Refuses protected places and, if configured, places outside the folders
     * base directory.
     *
     * @param dir the path text
     * @return <code>true</code> if the dir may be the basedir of folders
     */
    public boolean isFoldersBaseDirAllowed(String dir) {
        // The storage roots are not consulted here; only protected places and, if configured, the
        // folders base directory decide.
        String problem = foldersBaseProblem(toPath(dir));
        if (problem == null) {
            return true;
        }
        logWarning(dir + ": Refused as folders base dir for "
            + accountLabel() + ". " + problem);
        return false;
    }

    /**
     * Tells if the given dir may be used as storage path.
     * Refuses protected places.
     *
     * @param root the path text
     * @return <code>true</code> if the dir may be used as storage path
     */
    public boolean isStorageRootAllowed(String root) {
        // Only protected places decide. A new storage root need not lie under an existing root,
        // since it defines a new one.
        String problem = storageRootProblem(toPath(root));
        if (problem == null) {
            return true;
        }
        logWarning(root + ": Refused as storage root for "
            + accountLabel() + ". " + problem);
        return false;
    }

    /**
     * Callback for storage table changes: resets the caches, checks the
     * storage and logs if it lies outside the folders base directory.
     *
     * @param storage the changed storage
     */
    public void onStorageChanged(StoragePath storage) {
        // The caches are reset before the check, so the access check and later roots checks see
        // the changed row.
        resetCaches();
        checkStorage(storage);
        String pathText = storage.getPath();
        // Blank or unparsable path text gives null and skips the outside-base report.
        Path place = toPath(pathText);
        // Log if the storage lies outside the folders base dir
        if (place != null && isCreateOnlyInBaseDir(getController())) {
            reportOutsideFoldersBase(pathText, place);
        }
    }

    /**
     * Resets all caches.
     * May be used to force a refresh of the caches, e.g. if configuration
     * properties with an impact on the guard change.
     */
    public void resetCaches() {
        // A zero timestamp makes loadStorageRoots read the table on its next call.
        // cachedStorageRoots stays in place as the fallback if that read fails. Clearing
        // foldersBaseCache forces the base roots to be recomputed as well.
        rootsCachedAt = 0;
        foldersBaseCache = null;
    }

    /**
     * Turns blank or unparsable text into null, so callers report "No path" instead of throwing.
     */
    private static Path toPath(String pathText) {
        try {
            return StringUtils.isBlank(pathText) ? null : Paths.get(pathText);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Tells if a path may be the basedir of folders.
     * Refuses protected places and, if configured, places outside the folders
     * base directory.
     *
     * @param path the path
     * @return the problem, else <code>null</code> if the path may be the
     *         basedir of folders
     */
    private String foldersBaseProblem(Path path) {
        // Example with basedir /srv/pf and the base-dir-only rule in force: /srv/pf/new passes,
        // and so does /srv/pf itself. /mnt/x is refused with the base dir message, although it is
        // in no protected place.
        String rootsProblem = storageRootProblem(path);
        if (rootsProblem != null) {
            return rootsProblem;
        }
        if (isCreateOnlyInBaseDir(getController()) && !isInsideFoldersBase(path)) {
            return outsideFoldersBaseMessage(foldersBaseRoots());
        }
        return null;
    }

    /**
     * Tells if a path is in or around a protected place.
     *
     * @param path the path
     * @return the problem, else <code>null</code> if the path may be used
     */
    private String storageRootProblem(Path path) {
        if (path == null) {
            return "No path";
        }
        // Both the written and the resolved form are checked, for the reason given below. The
        // empty roots list means nothing inside an installation path is exempted here, not even
        // inside a nested storage root.
        Path absolute = path.toAbsolutePath().normalize();
        Path resolved = realPath(absolute);
        if (resolved == null) {
            // realPath returns null only when the real path of the nearest existing ancestor
            // fails, e.g. for a dangling link.
            return "Cannot resolve the real path";
        }
        String problem = protectedProblem(null, absolute, List.of());
        // Symbolic links or junctions may point into a protected place
        return problem != null ? problem : protectedProblem(null, resolved, List.of());
    }

    /**
     * Tells if a path is the folders base directory or a folder therein.
     *
     * @param path the path
     * @return <code>true</code> if the path is within the folders base directory
     */
    private boolean isInsideFoldersBase(Path path) {
        // Both the normalized and the real form must lie at or below a base root. The roots hold
        // both forms of the basedir, so a symbolic-linked basedir matches either way.
        Path absolute = path.toAbsolutePath().normalize();
        Path resolved = realPath(absolute);
        List<Path> roots = foldersBaseRoots();
        // An unresolvable real path counts as outside the base.
        return resolved != null
            && isUnderAny(absolute, roots, true)
            && isUnderAny(resolved, roots, true);
    }

    /**
     * The configured decision about files above the folders base directory.
     * The effective default is <code>true</code> if the configuration is blank.
     *
     * @param controller the controller
     * @return <code>true</code> if files may be created/stored within the
     *         folders base directory only
     */
    public static boolean isCreateOnlyInBaseDir(Controller controller) {
        ConfigurationEntry entry = ConfigurationEntry.FOLDER_CREATE_IN_BASEDIR_ONLY;
        // A missing or blank value yields true; only an explicit false value turns the rule off.
        return !entry.hasNonBlankValue(controller)
            || entry.getValueBoolean(controller);
    }

    /**
     * The warning about a configuration deviating from the recommendation, or
     * <code>null</code> if the recommended effective behavior applies.
     * Checks whether files may be created/stored above the server folders base
     * directory. Generally recommended is not to.
     *
     * @param controller the controller
     * @return the warning text, else <code>null</code>
     */
    public static String configWarning(Controller controller) {
        // Mirrors isCreateOnlyInBaseDir: a warning is returned only when the value is set and not
        // true.
        if (isCreateOnlyInBaseDir(controller)) {
            return null;
        }
        return "'" + ConfigurationEntry.FOLDER_CREATE_IN_BASEDIR_ONLY.getConfigKey()
            + "' is false: a new base dir set in the admin preferences may lie"
            + " outside the PowerFolders base dir."
            + " Recommended: remove the entry to keep it below the base dir";
    }

    /**
     * Tells if the given folder is the maintenance folder.
     *
     * @param info the folder
     * @return <code>true</code> if the folder is the maintenance folder
     */
    private boolean isMaintenanceFolder(FolderInfo info) {
        // Without a folder there is nothing to compare, which lets the account checks pass null.
        if (info == null) {
            return false;
        }
        // Sub folders count as their top folder
        FolderInfo top = info.lookupContentFolderInfo();
        // A sub folder is compared through its top folder's id, so sub folders of the maintenance
        // folder count as the maintenance folder.
        String topId = top.isSubFolder() ? top.getTopFolder().getId() : top.getId();
        Folder maintenanceFolder = daoProvider.getMaintenanceFolderManager().getMaintenanceFolder();
        // The configured id is the fallback when the service has no loaded maintenance folder, so
        // the audits still recognize a maintenance folder that is not loaded.
        String maintenanceId = maintenanceFolder != null ? maintenanceFolder.getId()
            : ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(getController());
        // A blank id never matches any folder.
        return StringUtils.isNotBlank(maintenanceId) && maintenanceId.equals(topId);
    }

    /**
     * The current roots of the folders base directory: the normalized and the
     * real path of the base directory.
     * Cached, refreshed if the basedir changes.
     *
     * @return the roots of the folders base directory
     */
    private List<Path> foldersBaseRoots() {
        Path basedir = getController().getFolderRepository().getFoldersBasedir();
        // The cache is keyed by the basedir value. A different basedir rebuilds it, while an
        // unchanged basedir keeps the stored real path even if a link target has changed since.
        Map.Entry<Path, List<Path>> cache = foldersBaseCache;
        if (cache != null && cache.getKey().equals(basedir)) {
            return cache.getValue();
        }
        Set<Path> roots = new LinkedHashSet<>();
        addPathAndReal(roots, basedir);
        List<Path> result = Collections.unmodifiableList(new ArrayList<>(roots));
        // Key and list are published together as one volatile reference, so a reader never pairs a
        // new basedir with old roots. Racing threads may both rebuild, and the last write wins.
        foldersBaseCache = new AbstractMap.SimpleImmutableEntry<>(basedir, result);
        return result;
    }

    private static String outsideFoldersBaseMessage(List<Path> baseRoots) {
        return "Outside the folders base dir " + baseRoots
            + " (create.folder.basedir.only)";
    }

    /**
     * Tells if a path is under the storage roots.
     * Refuses locations in or around protected places. The path and its real
     * path, with symbolic links or junctions resolved, are both checked.
     *
     * @param info          the folder
     * @param path          the path
     * @param allowBelowRoot <code>true</code> to allow the exact root itself
     * @return the problem, else <code>null</code> if the path is under a storage
     */
    private String rootsProblem(FolderInfo info, Path path, boolean allowBelowRoot) {
        if (path == null) {
            return "No path";
        }
        // Physical location of encrypted storage paths
        Path logical = physicalPath(path).toAbsolutePath().normalize();
        // Symbolic links or junctions may point into another storage or into
        // a protected place, a parent may be a symbolic link likewise
        Path resolved = realPath(logical);
        if (resolved == null) {
            return "Cannot resolve the real path";
        }
        // The roots are read once per call, so both candidates and the containment test use the
        // same list.
        List<Path> storageRoots = allStorageRoots();
        // The protected checks come before the roots test, so a root inside a protected place does
        // not make its content allowed. The one exception is the nested-root rule for installation
        // paths, which is why the roots are passed in.
        for (Path candidate : List.of(logical, resolved)) {
            // Refuse protected places
            String placeProblem = protectedProblem(info, candidate, storageRoots);
            if (placeProblem != null) {
                return placeProblem;
            }
        }
        // Sub folders inside their top folder's base are allowed
        if (isInsideEncryptedBase(info, path)
            || (isUnderAny(logical, storageRoots, allowBelowRoot)
                && isUnderAny(resolved, storageRoots, allowBelowRoot)))
        {
            return null;
        }
        // shouldRetryRootsCheck recognizes this problem by its prefix, so the prefix must stay the
        // start of the message.
        return STORAGE_ROOTS_MSG_PREFIX + storageRoots;
    }

    /**
     * Tells whether the roots may be outdated after a recent modification and
     * have to be checked again. Invalidates the cached storage roots if so, at
     * most once per {@link #WARNING_REPEAT_MS}.
     *
     * @param problem the problem of the current check
     * @return <code>true</code> if the roots have to be checked again
     */
    private boolean shouldRetryRootsCheck(String problem) {
        long now = System.currentTimeMillis();
        // Example: two refusals 3 seconds apart. The first sets lastWarningAt and invalidates the
        // cache; the second gets false because 3000 < 5000. The timestamp is shared by all paths
        // and is read without a lock, so two threads may both pass and cause one extra reload.
        if (problem == null || !problem.startsWith(STORAGE_ROOTS_MSG_PREFIX)
            || now - lastWarningAt < WARNING_REPEAT_MS)
        {
            return false;
        }
        lastWarningAt = now;
        // Only the storage roots cache is invalidated; the base roots follow the basedir value by
        // themselves.
        rootsCachedAt = 0;
        return true;
    }

    /**
     * The restriction if a path must not be at a file system root or inside,
     * at or around a protected place, independent from any storage root
     * restriction.
     *
     * @param path the path
     * @return the problem, else <code>null</code> if not in a protected place
     */
    private String protectedPlaceProblem(Path path) {
        // The path must not be null. In isBaseAllowed the && stops a null base before this call,
        // because isStorageOfFolder returns false for null.
        Path logical = physicalPath(path).toAbsolutePath().normalize();
        // Symbolic links or junctions may point into a protected place
        Path resolved = realPath(logical);
        if (resolved == null) {
            return "Cannot resolve the real path";
        }
        // Only file system roots and system places are checked, without installation paths or the
        // maintenance folder. This is the narrower test behind the exemption of a folder's current
        // base and behind the wording in reportBadBase.
        String problem = systemPlaceProblem(logical);
        return problem != null ? problem : systemPlaceProblem(resolved);
    }

    /**
     * Tells if a path is a file system root or at or around a protected place.
     *
     * @param path the path
     * @return the problem, else <code>null</code> if not at a protected place
     */
    private String systemPlaceProblem(Path path) {
        // Covers "/" on Unix and each drive root on Windows. Only the exact root is refused here;
        // a direct child such as /data passes this loop.
        for (Path root : path.getFileSystem().getRootDirectories()) {
            if (path.equals(root)) {
                return "A file system root";
            }
        }
        for (Path protectedDir : loadProtectedPaths()) {
            // The protected place itself or anything in or around it
            if (path.startsWith(protectedDir) || protectedDir.startsWith(path)) {
                return "In or around the protected " + protectedDir;
            }
        }
        return null;
    }

    /**
     * The restriction on protected places for a path.
     * Refuses system places, paths containing or inside an installation path
     * (except inside a storage root below it) and paths in or around the
     * maintenance folder.
     *
     * @param info          the folder
     * @param path          the path
     * @param storageRoots  the storage roots
     * @return the problem, else <code>null</code> if the path may be the base
     */
    private String protectedProblem(FolderInfo info, Path path, List<Path> storageRoots) {
        String systemProblem = systemPlaceProblem(path);
        if (systemProblem != null) {
            return systemProblem;
        }
        // Installation paths are stricter towards their parents and more lenient inside. Example:
        // install /opt/app with root /opt/app/data gives: /opt refused, /opt/app/data/f allowed,
        // /opt/app/data itself refused, /opt/app/logs refused.
        for (Path install : loadInstallationPaths()) {
            // The parent directories of a protected place
            if (install.startsWith(path)) {
                return "Contains the protected " + install;
            }
            // Everything in the protected place is protected as well
            if (path.startsWith(install)
                && !isInsideNestedRoot(path, install, storageRoots))
            {
                return "In the protected " + install;
            }
        }
        // maintenanceFolderPath returns null when the given folder is the maintenance folder, so
        // that folder is never refused for lying at its own place.
        Path maintenance = maintenanceFolderPath(info);
        // Containing the maintenance folder is refused only for a named folder. Lying inside it is
        // refused always, including for the account checks that pass null.
        boolean containsMaintenance = info != null
            && maintenance != null
            && maintenance.startsWith(path);
        if ((maintenance != null && path.startsWith(maintenance)) || containsMaintenance) {
            return "In or around the maintenance folder";
        }
        return null;
    }

    /**
     * Tells if a path is inside a storage root below a protected place.
     *
     * @param path          the path
     * @param protectedDir  the protected place
     * @param storageRoots  the storage roots
     * @return <code>true</code> if below a storage root in the protected place
     */
    private static boolean isInsideNestedRoot(Path path, Path protectedDir, List<Path> storageRoots) {
        // Both conditions are strict: the root must lie strictly below the protected place and the
        // path strictly below the root.
        for (Path storageRoot : storageRoots) {
            if (storageRoot.startsWith(protectedDir)
                && !storageRoot.equals(protectedDir)
                && path.startsWith(storageRoot)
                && !path.equals(storageRoot))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if a path lies in or at any of the given roots.
     *
     * @param path              the path
     * @param roots             the roots
     * @param allowAtRoot       <code>true</code> to allow the exact root itself
     * @return <code>true</code> if the path is in a root
     */
    private static boolean isUnderAny(Path path, List<Path> roots, boolean allowAtRoot) {
        for (Path root : roots) {
            // Example: with root /data, allowAtRoot false refuses /data and accepts /data/a;
            // /data2 is never under /data because names are compared element by element.
            if (path.startsWith(root) && (allowAtRoot || !path.equals(root))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if the path of a sub folder lies inside the base of its top folder.
     *
     * @param info  the folder
     * @param path  the path
     * @return <code>true</code> if the path is inside the top folder's base
     */
    private boolean isInsideEncryptedBase(FolderInfo info, Path path) {
        // Only sub folders get this rule, and only while their top folder is loaded and has a
        // base.
        if (info == null || !info.isSubFolder()) {
            return false;
        }
        Folder topFolder = getController().getFolderRepository()
            .getFolder(info.getTopFolder());
        // The top base and the path must come from the same file system, e.g. both encrypted or
        // both default, before their names are compared.
        if (topFolder == null || topFolder.getLocalBase() == null
            || !topFolder.getLocalBase().getFileSystem().equals(path.getFileSystem()))
        {
            return false;
        }
        Path base = topFolder.getLocalBase().toAbsolutePath().normalize();
        Path candidate = path.toAbsolutePath().normalize();
        // The path must lie strictly below the top folder's base; the base itself does not count.
        if (!candidate.startsWith(base) || candidate.equals(base)) {
            return false;
        }
        // Paths of an encrypted file system are accepted as they are
        if (EncryptedFileSystemUtils.isCryptoInstance(candidate)) {
            // Encrypted paths skip real path resolution, since they are not resolved against the
            // default file system.
            return true;
        }
        // The real paths must lie below the real top folder base as well
        Path resolvedBase = realPath(base);
        Path resolvedCandidate = realPath(candidate);
        // The real forms must also lie strictly below the real base, so a link inside the top
        // folder pointing elsewhere is not accepted.
        return resolvedBase != null && resolvedCandidate != null
            && resolvedCandidate.startsWith(resolvedBase)
            && !resolvedCandidate.equals(resolvedBase);
    }

    /**
     * Tells if a base path is the current base path of this folder.
     * Also knows folders that are not loaded on the server.
     *
     * @param info  the folder
     * @param base  the base path
     * @return <code>true</code> if the base is the base path of the folder
     */
    private boolean isStorageOfFolder(FolderInfo info, Path base) {
        if (info == null) {
            return false;
        }
        Folder folder = getController().getFolderRepository().getFolder(info);
        // The loaded folder is compared first; the stored settings cover folders that are not
        // loaded on this server.
        if (folder != null && samePath(folder.getLocalBase(), base)) {
            return true;
        }
        // Compare with the stored folder settings
        FolderSettings settings = settingsDao().getById(info.getId());
        if (settings != null && !StringUtils.isBlank(settings.getStoragePathAsString())) {
            try {
                // An unparsable stored path counts as a different path, not as an error.
                return samePath(Paths.get(settings.getStoragePathAsString()), base);
            } catch (InvalidPathException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tells if two paths are equal.
     * Physical locations of encrypted storage paths are compared instead of
     * the logical locations.
     *
     * @param a first path, may be <code>null</code>
     * @param b second path, may be <code>null</code>
     * @return <code>true</code> if the paths are equal
     */
    private static boolean samePath(Path a, Path b) {
        // Null on either side gives false. Both sides are mapped to physical locations, so an
        // encrypted path equals a plain path naming its physical location.
        return a != null && b != null
            && physicalPath(a).toAbsolutePath().normalize()
            .equals(physicalPath(b).toAbsolutePath().normalize());
    }

    /**
     * The physical location of a path.
     * Storage paths at an encrypted file system point into the real location
     * of the encrypted folder content.
     * Basic paths are returned without change.
     *
     * @param path the path, not <code>null</code>
     * @return the physical location of the path
     */
    private static Path physicalPath(Path path) {
        // Only paths of an encrypted file system are mapped; everything else passes unchanged.
        return EncryptedFileSystemUtils.isCryptoInstance(path)
            ? EncryptedFileSystemUtils.getPhysicalStorageLocation(path) : path;
    }

    /**
     * Resolves the real, absolute, normalized path.
     * Symbolic links or junctions anywhere in the path are resolved. Parent
     * paths are resolved as far as they exist.
     *
     * @param path the path
     * @return the real path, <code>null</code> if the path cannot be resolved
     */
    private static Path realPath(Path path) {
        Path existing = path;
        // The walk up uses NOFOLLOW_LINKS, so a dangling link counts as existing and its
        // toRealPath then fails. Example: /data/link points to /srv/x and the path is
        // /data/link/new/f. The walk stops at /data/link, which resolves to /srv/x, and the result
        // is /srv/x/new/f.
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            // Reached only if no ancestor exists at all, e.g. for a relative path with no existing
            // prefix; the input then comes back unchanged.
            return path;
        }
        try {
            return existing.toRealPath().resolve(existing.relativize(path)).normalize();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * All current roots: the folders base directory roots and the roots of
     * the configured storages.
     *
     * @return all current roots
     */
    private List<Path> allStorageRoots() {
        // Base roots come first so they lead in messages; the linked set drops duplicates while
        // keeping that order.
        Set<Path> roots = new LinkedHashSet<>(foldersBaseRoots());
        roots.addAll(loadStorageRoots());
        return new ArrayList<>(roots);
    }

    /**
     * The current roots of all configured storages.
     * Cached, refreshed once the cache expires.
     *
     * @return the storage roots
     */
    private List<Path> loadStorageRoots() {
        List<Path> cached = cachedStorageRoots;
        // The cache stays valid for ROOTS_CACHE_MS after the last reload attempt. Disabled
        // storages are roots too, because the table is read with findAll.
        if (cached != null && System.currentTimeMillis() - rootsCachedAt < ROOTS_CACHE_MS) {
            return cached;
        }
        // The timestamp is set before reading, so callers arriving during a reload use the old
        // list instead of reloading as well.
        rootsCachedAt = System.currentTimeMillis();
        try {
            Set<Path> roots = new LinkedHashSet<>();
            for (StoragePath storage : storageDao().listAll()) {
                try {
                    addPathAndReal(roots, storage.getPathObject());
                } catch (InvalidPathException e) {
                    // One bad row is skipped and logged instead of failing the whole list.
                    logWarning(storage + ": Not a valid storage root. " + e);
                }
            }
            cached = Collections.unmodifiableList(new ArrayList<>(roots));
            cachedStorageRoots = cached;
            return cached;
        } catch (RuntimeException e) {
            // Keep the old roots if reading fails
            if (cached == null) {
                // With no old list, the timestamp is cleared so the next call tries again, and the
                // failure propagates to the caller.
                rootsCachedAt = 0;
                throw e;
            }
            // With an old list, the failed attempt still counts as a refresh, so the old roots
            // stay in use for another full minute.
            logWarning("Unable to read the storage roots again, keeping "
                + cached + ". " + e);
            return cached;
        }
    }

    /**
     * The temp directories, system directories, the Java installation and the
     * code location, lazily loaded.
     *
     * @return the protected paths
     */
    private synchronized List<Path> loadProtectedPaths() {
        if (protectedPaths == null) {
            // synchronized makes the first callers build the list only once. Temp directories are
            // added as returned, without normalizing; every other entry is added in both
            // normalized and real form.
            Set<Path> roots = new LinkedHashSet<>(WebContainer.getTempDirectories());
            // Unix system directories are protected here. Windows system places are handled among
            // the installation paths through WINDOWS_ENV_VARS.
            if (!OSUtil.isWindowsSystem()) {
                for (String dir : SYSTEM_DIRS) {
                    addPathAndReal(roots, Paths.get(dir));
                }
            }
            addPathAndReal(roots, Paths.get(System.getProperty("java.home")));
            Path codeSource = codeLocation();
            // Classes run from a directory protect that directory itself. For a jar, the fixed
            // sibling directories next to it are protected instead.
            if (codeSource != null && Files.isDirectory(codeSource)) {
                addPathAndReal(roots, codeSource);
            } else if (codeSource != null && codeSource.getParent() != null) {
                for (String dir : JAVA_HOME_SUBDIRS) {
                    addPathAndReal(roots, codeSource.getParent().resolve(dir));
                }
            }
            protectedPaths = Collections.unmodifiableList(new ArrayList<>(roots));
        }
        return protectedPaths;
    }

    /**
     * The local installation directories, lazily loaded.
     *
     * @return the installation paths
     */
    private synchronized List<Path> loadInstallationPaths() {
        // Unlike the protected paths, these refuse their parent directories and everything inside,
        // except content strictly below a storage root nested in them (see protectedProblem).
        if (installationPaths == null) {
            Set<Path> roots = new LinkedHashSet<>();
            Path codeSource = codeLocation();
            if (codeSource != null && !Files.isDirectory(codeSource)
                && codeSource.getParent() != null)
            {
                // The directory holding the jar
                addPathAndReal(roots, codeSource.getParent());
            }
            // The directory of the config file
            Path configFile = getController().getConfigFile();
            // A config file given by a bare name gets its directory from toAbsolutePath, i.e. the
            // working directory.
            if (configFile != null && configFile.toAbsolutePath().getParent() != null) {
                addPathAndReal(roots, configFile.toAbsolutePath().getParent());
            }
            addPathAndReal(roots, Controller.getMiscFilesLocation());
            if (OSUtil.isWindowsSystem()) {
                for (String envVar : WINDOWS_ENV_VARS) {
                    String value = System.getenv(envVar);
                    // Unset or blank variables are skipped.
                    if (StringUtils.isNotBlank(value)) {
                        addPathAndReal(roots, Paths.get(value));
                    }
                }
            } else {
                for (String dir : PRIVILEGED_DIRS) {
                    addPathAndReal(roots, Paths.get(dir));
                }
            }
            installationPaths = Collections.unmodifiableList(new ArrayList<>(roots));
        }
        return installationPaths;
    }

    /**
     * The physical location of the maintenance folder.
     *
     * @param exclude a folder to exclude
     * @return the maintenance folder, may be <code>null</code>
     */
    private Path maintenanceFolderPath(FolderInfo exclude) {
        Folder maintenanceFolder = daoProvider.getMaintenanceFolderManager().getMaintenanceFolder();
        // Excluding the folder under test lets the maintenance folder pass the check of its own
        // base.
        if (maintenanceFolder == null || maintenanceFolder.getInfo().equals(exclude)
            || maintenanceFolder.getLocalBase() == null)
        {
            return null;
        }
        // The physical form is returned, so comparisons against encrypted folders use the real
        // location.
        return physicalPath(maintenanceFolder.getLocalBase()).toAbsolutePath().normalize();
    }

    /**
     * The code location of this class, e.g. a class directory or a jar.
     *
     * @return the code source location, <code>null</code> if unknown
     */
    private static Path codeLocation() {
        try {
            // A missing code source throws NullPointerException, and a non-file location makes
            // Paths.get throw; both are caught and give null.
            URI uri = StorageGuard.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI();
            return Paths.get(uri).toAbsolutePath().normalize();
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Both forms go into the set, which merges them when equal. If the real path cannot be
     * resolved, only the normalized form is added.
     */
    private static void addPathAndReal(Set<Path> roots, Path path) {
        if (path == null) {
            return;
        }
        Path normalized = path.toAbsolutePath().normalize();
        roots.add(normalized);
        Path resolved = realPath(normalized);
        if (resolved != null) {
            roots.add(resolved);
        }
    }

    /**
     * The account and node of the current request, for log messages.
     *
     * @return the label, "no account" if no account is logged in
     */
    private String accountLabel() {
        Account account = ServerSecurityManager.currentAccount(getController());
        // Gives e.g. "user1 via node7" for a request from a node, or "no account" when nobody is
        // logged in.
        Member member = ServiceRegistry.getCurrentMember();
        String label = account != null ? account.getUsername() : "no account";
        return member != null ? label + " via " + member.getNick() : label;
    }

    /**
     * Checks the base paths of all loaded and stored folders against the
     * storage roots.
     * Keeps the folders untouched and lets the admin resolve a mismatch.
     *
     * @return the number of folders with a base path outside the storage roots
     */
    int countBadFolderBases() {
        int bad = 0;
        try {
            // Loaded folders
            Set<String> ignore = new HashSet<>();
            // Ids of loaded folders are collected first so that their stored settings are not
            // checked a second time below.
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                ignore.add(folder.getId());
                // The running count doubles as the position, so only the first MAX_SEVERE_LOGS bad
                // bases are logged as severe.
                bad += reportBadBase(folder.getInfo(), folder.getLocalBase(), bad) ? 1 : 0;
            }
            // Not loaded folders
            ServerInfo server = PowerFolderServerPlugin.getInstance(getController()).getServerInfo();
            // Without server info only the loaded folders are checked.
            Collection<FolderSettings> folders = server != null ? settingsDao().findByServer(server)
                : List.of();
            for (FolderSettings folder : folders) {
                Path base = toPath(folder.getStoragePathAsString());
                // ignore.add is false for an id already seen, so repeated settings rows are
                // skipped too. The id is recorded even when its path text is blank or invalid.
                if (ignore.add(folder.getId()) && base != null) {
                    bad += reportBadBase(folder.getFolder(), base, bad) ? 1 : 0;
                }
            }
            if (bad > 0) {
                logSevere(bad + " folders outside the storage roots " + allStorageRoots()
                    + " or in a protected place");
            }
        } catch (RuntimeException e) {
            // An exception part way through keeps the count reached so far as the result.
            logWarning("Unable to check the folder base paths against the storage roots. " + e, e);
        }
        return bad;
    }

    /**
     * Logs a folder with an unallowed base path.
     * Distinguishes a base outside the storage roots from a base in a
     * protected place.
     *
     * @param info  the folder
     * @param logicalBase   the current base path
     * @param position      the position within the bad bases
     * @return <code>true</code> if the base is not allowed
     */
    private boolean reportBadBase(FolderInfo info, Path logicalBase, int position) {
        // The full check decides whether the base is bad; the narrower place check below only
        // chooses the message and the maintenance exemption.
        String rootsProblem = rootsProblem(info, logicalBase, false);
        if (rootsProblem == null) {
            return false;
        }
        String placeProblem = protectedPlaceProblem(logicalBase);
        // The maintenance folder may lie outside the storage roots
        if (placeProblem == null && isMaintenanceFolder(info)) {
            return false;
        }
        String message = logicalBase + ": Base of " + info
            + " lies outside the allowed place or in a protected place. "
            + (placeProblem != null ? "It does not mount any more" : "No new folder is created there")
            + " - move it. " + rootsProblem;
        // Log only the first ones as severe
        if (position < MAX_SEVERE_LOGS) {
            logSevere(message);
        } else {
            logFine(message);
        }
        return true;
    }

    /**
     * Counts and logs the storage paths outside the folders base directory,
     * if folders may be created in the base directory only.
     *
     * @return the number of storage paths outside the folders base directory
     */
    int countBadStoragePaths() {
        // Storages outside the base directory matter only when new folders are limited to it.
        if (!isCreateOnlyInBaseDir(getController())) {
            return 0;
        }
        int bad = 0;
        try {
            for (StoragePath storage : storageDao().listAll()) {
                Path place;
                try {
                    place = storage.getPathObject();
                } catch (InvalidPathException e) {
                    // An unparsable storage path is skipped and not counted.
                    continue;
                }
                if (reportOutsideFoldersBase(storage.getPath(), place)) {
                    bad++;
                }
            }
        } catch (RuntimeException e) {
            logWarning("Unable to check the storage paths against the folders base dir. " + e, e);
        }
        return bad;
    }

    /**
     * Logs a storage path outside the folders base roots.
     *
     * @param pathText the storage path text
     * @param logical  the storage path
     * @return <code>true</code> if the storage path lies outside the folders base
     */
    private boolean reportOutsideFoldersBase(String pathText, Path logical) {
        // Equality with a base root counts as inside.
        if (isInsideFoldersBase(logical)) {
            return false;
        }
        // Logged only at fine level, because such a storage may be the base dir of another node.
        logFine(pathText + ": Storage path outside the folders base dir "
            + foldersBaseRoots() + ", may be the base dir of another cluster node."
            + " Its folders and account base paths stay allowed"
            + " (create.folder.basedir.only)");
        return true;
    }

    /**
     * Checks the base paths of all existing accounts against the storage roots.
     *
     * @return the number of accounts with a base path outside the storage roots
     */
    int countBadAccountBases() {
        int bad = 0;
        try {
            // Example parent paths for the summary
            Set<Path> basePaths = new LinkedHashSet<>();
            // Each key is treated as an account base path text and checked with allowAtRoot true,
            // as in isAccountBaseAllowed.
            for (String basePathText : accountDao().listBasePaths()) {
                if (getController().isShuttingDown()) {
                    // On shutdown the loop stops and returns the partial count without the summary
                    // warning.
                    return bad;
                }
                if (StringUtils.isBlank(basePathText)) {
                    continue;
                }
                Path base = toPath(basePathText);
                // Unparsable text becomes null, gets "No path" and counts as bad, with no parent
                // added to the examples.
                String problem = rootsProblem(null, base, true);
                if (problem == null) {
                    continue;
                }
                bad++;
                Path parent = base != null ? base.toAbsolutePath().normalize().getParent() : null;
                // The set keeps at most SET_SIZE_LIMIT distinct parents; accounts sharing a parent
                // add it once, so the summary shows up to five distinct places.
                if (parent != null && basePaths.size() < SET_SIZE_LIMIT) {
                    basePaths.add(parent);
                }
                // The guard skips building the message when fine logging is off, since this loop
                // can cover many accounts.
                if (isFine()) {
                    logFine(basePathText + ": Account base path outside the storage roots. " + problem);
                }
            }
            if (bad > 0) {
                logWarning("Account base paths: " + bad + " outside the storage roots "
                    + allStorageRoots() + ", e.g. below " + basePaths + ". These accounts"
                    + " get no new folders - add the place as storage path or move the accounts");
            }
        } catch (RuntimeException e) {
            logWarning("Unable to check the account base paths against the storage roots. " + e, e);
        }
        return bad;
    }

    /**
     * Assigns base paths to all accounts without one and stores them.
     */
    private void updateAccountBasePaths() {
        try {
            Collection<Account> accounts = accountDao().findAllWithoutBasePath();
            if (!accounts.isEmpty()) {
                logInfo("Checking " + accounts.size() + " accounts for new base paths");
            }
            // Only accounts that actually got a base path are collected.
            Collection<Account> toUpdate = new LinkedList<>();
            for (Account account : accounts) {
                // Checked per account, so a stop during the loop ends it before anything is
                // written.
                if (!getController().isStarted() || getController().isShuttingDown()) {
                    return; // Server was meanwhile stopped
                }
                if (assignBasePath(account)) {
                    toUpdate.add(account);
                }
            }
            if (!toUpdate.isEmpty()
                && getController().isStarted()
                && !getController().isShuttingDown())
            {
                accountDao().store(toUpdate.toArray(new Account[0]));
                logInfo("Updated base path for " + toUpdate.size() + " accounts");
            }
        } catch (RuntimeException e) {
            // A failure ends the run as a whole; the accounts are left to later calls of
            // assignBasePath.
            logWarning("Unable to update/check base path for existing accounts. Will do it on login. " + e);
        }
    }

    /**
     * Checks all enabled storages and logs problems.
     */
    void checkAllStorages() {
        // Disabled storages are not checked.
        for (StoragePath storage : storageDao().listEnabled()) {
            checkStorage(storage);
        }
    }

    /**
     * Checks a single storage and logs potential problems.
     * In cluster mode a storage not visible on this node is not a problem.
     *
     * @param storage the storage or <code>null</code>
     */
    public void checkStorage(StoragePath storage) {
        // The cluster state is read on every call, so a change in node count takes effect on the
        // next check.
        checkStorageAccess(storage, isClusterMode());
    }

    /**
     * Checks the access to a storage and logs the result.
     *
     * @param storage       the storage or <code>null</code>
     * @param clusterMode   <code>true</code> in cluster mode
     */
    void checkStorageAccess(StoragePath storage, boolean clusterMode) {
        // A null storage or an underivable place is ignored without logging.
        Path test = storage != null ? StoragePath.placeOf(storage.getPath()) : null;
        if (test == null) {
            return;
        }
        // In a cluster the storage may belong to another node
        if (clusterMode && !test.toFile().exists()) {
            logInfo("Storage " + storage.getPath()
                + ": not visible on this node (may belong to another cluster node)");
            return;
        }
        // The tests below use the storage's own path text, not the derived place.
        String problem = storageProblem(storage, PowerFolderServerPlugin.isRunningAsService());
        if (problem != null) {
            logSevere(problem);
        } else {
            logFine("Storage " + storage.getPath() + ": visible, writable, space readable");
        }
    }

    /**
     * Tests a storage and builds a message if a problem is found.
     * A failure is accompanied by the systemd fix of the service setup if the
     * server is running as service.
     *
     * @param storage   the storage
     * @param asService <code>true</code> if the server runs as service
     * @return the problem, else <code>null</code> if the storage is usable
     */
    static String storageProblem(StoragePath storage, boolean asService) {
        String pathText = storage.getPath();
        String prefix = "Storage " + pathText + ": ";
        try {
            Path path = Paths.get(pathText);
            File file = path.toFile();
            // The tests run in this order: visible, directory, space reported, writable. Only the
            // first failing test produces a message.
            if (!file.exists()) {
                return prefix + "not visible to the server."
                    + (asService ? systemdHint(path, pathText)
                        + " If it still fails, check that " + pathText
                        + " exists and is mounted. Details: README-systemd.txt, section 2."
                        : HINT_PATH_EXISTS);
            }
            if (!file.isDirectory()) {
                return prefix + "not a directory. Point the storage at a directory.";
            }
            // A zero total space is taken as unreadable before the write test runs. Example: a
            // hung mount reporting 0 gets the space message, not the read-only one.
            if (file.getTotalSpace() <= 0) {
                // Also the outcome of a stale or hung network mount
                return unknownSpaceMessage(pathText, asService);
            }
            if (!Files.isWritable(path)) {
                return prefix + "read-only for the server."
                    + (asService ? systemdHint(path, pathText)
                        + " If it stays read-only, give the service user"
                        + HINT_WRITE_PERMISSION + " Details: README-systemd.txt, section 2."
                        : " Give the service user" + HINT_WRITE_PERMISSION);
            }
            return null;
        } catch (InvalidPathException | SecurityException e) {
            // Reached for unparsable path text or a security manager denial; the exception text is
            // embedded in the message.
            return prefix + "free space unknown (" + e + "). Correct the storage path.";
        }
    }

    /**
     * The message about a storage path reporting no space.
     *
     * @param pathText  the storage path
     * @param asService <code>true</code> if the server runs as service
     * @return the problem message
     */
    static String unknownSpaceMessage(String pathText, boolean asService) {
        // The service details hint is appended only when running as a service.
        return "Storage " + pathText + ": free space unknown (no space reported)."
            + " Check that the path is mounted and readable for the service user;"
            + " a stale or hung network mount reports no space."
            + (asService ? SYSTEMD_DETAILS_HINT : "");
    }

    /**
     * The systemd hint on access failures, with the matching fix of the
     * service setup. Paths below /home other than /home/powerfolder need
     * BindPaths=, all others ReadWritePaths=.
     *
     * @param path      the storage path
     * @param pathText  the textual storage path
     * @return the hint
     */
    private static String systemdHint(Path path, String pathText) {
        // Normalized first, so /home/powerfolder/../bob counts as /home/bob. The original text
        // still goes into the suggested line.
        Path normal = path.normalize();
        // Example: /home/user1/data gives BindPaths=, while /home/powerfolder/x and /mnt/data give
        // ReadWritePaths=.
        boolean home = normal.startsWith(HOME_ROOT) && !normal.startsWith(HOME_POWERFOLDER);
        return SYSTEMD_UNIT_HINT
            + " Fix: 1) mkdir -p " + SYSTEMD_DROPIN_DIR
            + " 2) add the line " + (home ? "BindPaths=" : "ReadWritePaths=") + pathText
            + " under [Service] in " + SYSTEMD_LOCAL_CONF
            + " 3) " + SYSTEMD_RELOAD_CMD + ".";
    }

    /**
     * Tells if the server runs in a cluster with more than one node.
     *
     * @return <code>true</code> if the server is in cluster mode
     */
    private boolean isClusterMode() {
        ClusterManager clusterService = PowerFolderServerPlugin.getInstance(getController())
            .getClusterService();
        // No cluster service or a single node means a missing storage is reported as severe, not
        // excused.
        return clusterService != null && clusterService.getClusterNodes().size() > 1;
    }

    /**
     * Warns about storages at the same place as another storage.
     */
    void warnDuplicateStorages() {
        Map<Path, StoragePath> known = new HashMap<>();
        for (StoragePath storage : storageDao().listAll()) {
            Path place = StoragePath.placeOf(storage.getPath());
            // The first storage at a place stays in the map and each later one is warned against
            // it. Three storages at one place give two warnings, both naming the first. Storages
            // without a place are skipped.
            StoragePath other = place != null ? known.putIfAbsent(place, storage) : null;
            if (other != null) {
                logWarning(storage.getPath() + ": Storage at the same place as storage "
                    + other.getPath() + ". Delete one of them.");
            }
        }
    }

    /**
     * Selects the primary storage again.
     */
    public void refreshPrimary() {
        // selectPrimary must run under storageLock; this entry point and the delete and disable
        // methods all take it.
        synchronized (storageLock) {
            selectPrimary();
        }
    }

    /**
     * Selects the local folders basedir according to the selection policy.
     * Does nothing if no policy is configured.
     */
    private void selectPrimary() {
        Path basedir = StoragePath.placeOf(
            getController().getFolderRepository().getFoldersBasedir());
        Path path = basedir;
        String selectPolicy = ConfigurationServerEntry.STORAGE_SELECT_POLICY
                .getValue(getController());
        // With no policy the basedir is never changed here, including after the primary is
        // disabled.
        if (StringUtils.isBlank(selectPolicy)) {
            return;
        }
        if (selectPolicy.equalsIgnoreCase(SelectPolicy.MOST_FREE_SPACE.name())) {
            StoragePath candidate = null;
            for (StoragePath storage : enabledStorages()) {
                long freeSpace = storage.getFreeSpace();
                // A strictly greater value is needed, so ties keep the earlier storage. Example:
                // free 10, 30, 30 selects the second. The candidate's free space is read again on
                // every comparison.
                if (candidate == null || freeSpace > candidate.getFreeSpace()) {
                    candidate = storage;
                }
            }
            if (candidate != null) {
                path = StoragePath.placeOf(candidate.getPath());
            }

        } else if (selectPolicy.equalsIgnoreCase(SelectPolicy.RANDOM.name())) {
            List<StoragePath> storages = new ArrayList<>(enabledStorages());
            // A fresh Random on every run means each periodic refresh may move the basedir to
            // another enabled storage.
            Collections.shuffle(storages, new Random());
            if (!storages.isEmpty()) {
                path = StoragePath.placeOf(storages.get(0).getPath());
            }

        } else if (selectPolicy.equalsIgnoreCase(SelectPolicy.MANUAL.name())) {
            // Keep the current basedir if possible, else choose the last
            // enabled and available storage path
            StoragePath fallback = null;
            path = null;
            for (StoragePath storage : enabledStorages()) {
                // The basedir is kept if any enabled storage is at it. Otherwise the last enabled
                // storage in DAO order becomes the fallback.
                if (storage.isAt(basedir)) {
                    path = basedir;
                    break;
                }
                fallback = storage;
            }
            if (path == null) {
                if (fallback != null) {
                    path = StoragePath.placeOf(fallback.getPath());
                } else {
                    logWarning("Primary storage disabled: " + basedir
                        + ". Unable to choose new storage, did not find an"
                        + " enabled and connected alternative.");
                    // With no enabled storage the basedir stays and the warning repeats on each
                    // run.
                    path = basedir;
                }
            }
        }
        // An unrecognized policy leaves path at basedir and ends here, as does a selection of the
        // current place.
        if (path.equals(basedir)) {
            return;
        }
        // The repository gets the absolute form as text, and the next selection compares against
        // it.
        getController().getFolderRepository().setFoldersBasedir(path.toAbsolutePath().toString());
        logInfo("New primary storage path selected: " + path);
    }

    /**
     * Finds all enabled storages with a resolvable place.
     *
     * @return the available enabled storages
     */
    private List<StoragePath> enabledStorages() {
        List<StoragePath> enabled = new ArrayList<>();
        for (StoragePath storage : storageDao().listEnabled()) {
            // Storages whose place cannot be derived are left out, so every policy works only with
            // usable places.
            if (StoragePath.placeOf(storage.getPath()) != null) {
                enabled.add(storage);
            }
        }
        return enabled;
    }

    /**
     * Sets a new base path of an account if none is set.
     *
     * @param account the account
     * @return true if a new base path is assigned
     */
    public boolean assignBasePath(Account account) {
        // A blank username throws before any configuration is read.
        Reject.ifBlank(account.getUsername(), "Username");
        if (!ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())) {
            return false;
        }
        if (account.isFederatedAccount()) {
            return false;
        }
        // Base path already set
        if (StringUtils.isNotBlank(account.getBasePath())) {
            return false;
        }
        try {
            String basePath = null;
            // Orient on the parent dir of existing folders named after the user
            for (FolderInfo folder : account.getFoldersCharged()) {
                Folder f = folder.getFolder(getController());
                Path localBase;
                if (f != null) {
                    // Folder base is set
                    localBase = f.getLocalBase();
                } else {
                    // Folder not loaded: use the stored settings
                    FolderSettings settings = settingsDao().getById(folder.getId());
                    if (settings == null || StringUtils.isBlank(settings.getStoragePathAsString())) {
                        continue;
                    }
                    localBase = Paths.get(settings.getStoragePathAsString());
                }
                Path parent = localBase.getParent();
                if (parent != null && parent.getFileName() != null
                    && parent.getFileName().toString().equalsIgnoreCase(account.getUsername()))
                {
                    logFine("Orienting " + account.getUsername()
                        + " account's base path on existing folders @ " + parent);
                    basePath = parent.toString();
                    break;
                }
            }
            // Default: below the folders base dir
            if (basePath == null) {
                // Fallback: a directory named after the username, cleaned of invalid characters,
                // below the folders base dir. The result is not checked with isAccountBaseAllowed.
                basePath = getController().getFolderRepository().getFoldersBasedir().resolve(
                    PathUtils.removeInvalidFilenameChars(account.getUsername())).toString();
            }
            // Set only in memory on the account; writing it out is up to the caller.
            account.setBasePath(basePath);
            logFine("New account base path for " + account.getUsername()
                + " @ " + account.getBasePath());
            return true;
        } catch (RuntimeException e) {
            // A failure before setBasePath leaves the account's base path blank and returns false.
            logWarning("Unable to set account base path of "
                + account.getUsername() + ". " + e, e);
        }
        return false;
    }

    /**
     * The base path of an account, in memory only.
     * Orients a missing base path on the folders of the account.
     *
     * @param account the account
     * @return the base path if set or resolvable, else the account's base path
     */
    public String resolveBasePath(Account account) {
        Reject.ifBlank(account.getUsername(), "Username");
        // Unlike assignBasePath, neither stickiness nor federation is checked, and nothing is set
        // on the account.
        if (StringUtils.isNotBlank(account.getBasePath())) {
            return account.getBasePath();
        }
        try {
            String basePath = null;
            for (FolderInfo info : account.getFoldersCharged()) {
                Folder folder = info.getFolder(getController());
                Path location;
                if (folder != null) {
                    // Folder base is set
                    location = folder.getPhysicalDir();
                } else {
                    // Folder not loaded: use the stored settings
                    FolderSettings settings = settingsDao().getById(info.getId());
                    if (settings == null || StringUtils.isBlank(settings.getStoragePathAsString())) {
                        continue;
                    }
                    location = Paths.get(settings.getStoragePathAsString());
                }
                Path parent = location.getParent();
                if (parent == null || parent.getFileName() == null
                    || !parent.getFileName().toString().equalsIgnoreCase(account.getUsername())) {
                    continue;
                }
                if (isFine()) {
                    logFine(account + ": Orienting account's base path on existing folders @ " + parent);
                }
                basePath = parent.toString();
                break;
            }
            if (basePath != null) {
                return basePath;
            }
            // Default: below the folders base dir
            return getController().getFolderRepository().getFoldersBasedir().resolve(
                PathUtils.removeInvalidFilenameChars(account.getUsername())).toString();
        } catch (RuntimeException e) {
            logWarning("Unable to resolve account base path of " + account.getUsername() + ". " + e);
            // Reached only when the base path was blank, so the blank value is returned as it is.
            return account.getBasePath();
        }
    }

    /**
     * Runs the selection through refreshPrimary, so periodic runs take storageLock like the manual
     * changes.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            refreshPrimary();
        }
    }

    /**
     * Looked up on every call, so whatever DAO the provider currently returns is used.
     */
    private StoragePathDAO storageDao() {
        return daoProvider.getStoragePathDAO();
    }

    private FolderSettingsDAO settingsDao() {
        return daoProvider.getFolderSettingsDAO();
    }

    private AccountDAO accountDao() {
        return daoProvider.getAccountDAO();
    }

    /**
     * Primary storage selection policies.
     */
    public enum SelectPolicy {
        /** Keep the current base dir while an enabled storage is at it */
        MANUAL,
        /** Most free space **/
        MOST_FREE_SPACE,
        /** Random **/
        RANDOM;
    }
}
