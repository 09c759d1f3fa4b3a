/*
 * Moves deleted folders into per-account user archives and/or a configured system archive, lists
 * and sizes those archives, restores them as live folders and purges them by age or on request.
 * Archiving moves the folder once, then copies it to the system archive if a user archive was
 * made, and stores a permission record per archive in a file named from the hash of its normalized
 * path. Restoring reads that record before the move, checks ownership, folder ID and target, moves
 * the directory back, then re-creates the repository folder, grants and links. Sizes are cached in
 * the shared in-memory map, in plain-text Size files on disk, or computed by walking the tree, in
 * that order.
 */
package de.prinonor.powerfolder.server.archive;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.util.PathUtils;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Manager for folder archiving, restoring, and purging.
 *
 */
public class ArchiveManager extends PFComponent {
    /**
     * Last path component of every user archive directory; findArchiveOwner also tests it to
     * recognise the user archive layout.
     */
    private static final String ARCHIVE_DIR_NAME = "archive";
    /**
     * Name of the plain-text size cache file holding a decimal byte count, kept either in a user
     * archive directory for the whole account or in the system subdir of one archived folder.
     */
    private static final String SIZE_FILE_NAME = "Size";
    /**
     * Directory under the misc files location that holds one record file per archive path, written
     * by saveArchiveRecords and read back by restore, owner lookup and listing.
     */
    private static final String RECORDS_DIR_NAME = "FolderArchiveRecords";
    private static final String DB_FILE_SUFFIX = ".db";
    /**
     * Upper bound for folder IDs accepted from an archive that has no record; isValidFolderId
     * enforces it.
     */
    private static final int MAX_FOLDER_ID_LENGTH = 255;

    /**
     * In-memory size per archived folder path, filled from IO threads and callers alike. Keys are
     * the paths as passed in, so a lookup only hits when the caller uses the same path form that
     * was stored.
     */
    private final Map<Path, Long> sizeCache = new ConcurrentHashMap<>();

    /**
     * Constructor
     *
     * @param controller the controller
     */
    public ArchiveManager(Controller controller) {
        super(controller);
    }

    /**
     * Warms up the folder size cache in the background.
     */
    public void warmUpFolderSizeCache() {
        // Nothing to scan when neither archive kind is configured; findAllArchives would return an
        // empty map anyway, but this avoids starting an IO task.
        if (!isArchiveEnabled()) {
            return;
        }

        // Runs on the IO provider so the caller returns at once. Each getFolderArchiveSize call
        // fills sizeCache and, where the system subdir exists, a Size file, so later lookups are
        // fast.
        getController().getIOProvider().startIO(() -> {
            var archives = findAllArchives(null);
            for (Path archivePath : archives.values()) {
                getFolderArchiveSize(archivePath); // warms up & caches
            }
            logFine("Folder size cache warmed up for " + archives.size() + " archived folders");
        });
    }

    public boolean isSystemArchiveEnabled() {
        // The system archive counts as on whenever the deleted-dir setting holds any non-blank
        // value; that value is later resolved against each storage base.
        return ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.hasNonBlankValue(getController());
    }

    public boolean isUserArchiveEnabled() {
        // User archives are switched by a separate server setting, independent of the system
        // archive.
        return ConfigurationServerEntry.USER_ARCHIVE_ENABLED.getValueBoolean(getController());
    }

    public boolean isArchiveEnabled() {
        return isSystemArchiveEnabled() || isUserArchiveEnabled();
    }

    protected DAOProvider getDatabase() {
        return DAOProvider.getInstance(getController());
    }

    /**
     * @param storageBase
     * @return the system archive directory for the given storage base path.
     */
    private Path getSystemArchiveDir(Path storageBase) {
        // Path.resolve returns the configured value unchanged when it is absolute, so an absolute
        // deleted-dir setting yields the same archive directory for every storage base.
        return storageBase.resolve(ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController()));
    }

    /**
     * @param storageBase
     * @param account     the account owning the archived folders
     * @return the user archive directory for the given storage base path.
     */
    private Path getUserArchiveDir(Path storageBase, Account account) {
        return getUserArchiveDir(storageBase, account.getUsername());
    }

    /**
     * Builds the layout <storage>/<sanitized username>/<system subdir>/archive. For example, base
     * /data and user alice give /data/alice/<system subdir>/archive. isArchiveOf and
     * findArchiveOwner rely on exactly this shape.
     */
    private Path getUserArchiveDir(Path storageBase, String username) {
        return storageBase
                .resolve(PathUtils.removeInvalidFilenameChars(username))
                .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                .resolve(ARCHIVE_DIR_NAME);
    }

    /**
     * Archives the folder at the given local base.
     *
     * @param folder Physical folder to archive.
     * @return System And/Or User Archive path or null if archive failed.
     */
    public Path archiveFolder(Folder folder, Account owner) {
        // With no snapshot, saveArchiveRecords captures the permissions from the database at the
        // time of archiving.
        return archiveFolder(folder, owner, null);
    }

    /**
     * Archives into at most two places and returns the user archive if it was made, else the
     * system archive, else null. The snapshot, if given, is stored as the record of every archive
     * made.
     */
    public Path archiveFolder(Folder folder, Account owner, FolderPermissionSnapshot snapshot) {
        Reject.ifNull(folder, "Folder is null");

        // Both flags are read once so the user and system branches below act on the same settings
        // even if configuration changes meanwhile.
        boolean systemArchiveEnabled = isSystemArchiveEnabled();
        boolean userArchiveEnabled = isUserArchiveEnabled();
        if (!systemArchiveEnabled && !userArchiveEnabled) {
            // Nothing to do
            logFine(folder.getInfo() + ": Archiving skipped. Both system and user archive are disabled.");
            return null;
        }

        var info = folder.getInfo();
        var localBase = folder.getPhysicalDir();
        Reject.ifTrue(EncryptedFileSystemUtils.isCryptoInstance(localBase), "CryptoPaths not allowed.");
        Reject.ifNull(localBase, "Local base is null");
        // A missing source yields null before any directory, cache or record is touched.
        if (!Files.exists(localBase)) {
            logWarning(info + ": Source directory does not exist: " + localBase);
            return null;
        }

        /*
            Preconditions checks are successful, continue.
            Find the storage path & owner - needed for archive dirs
         */
        var storagePath = findStoragePath(localBase);
        // The given owner wins; without one the database owner is used, then the first path
        // component under the storage base. A null owner simply disables the user archive branch.
        owner = resolveOwner(owner, info, localBase, storagePath);

        // Track successful archive locations
        Path userArchive = null;
        Path systemArchive = null;

        // Move to user or system archive
        if (userArchiveEnabled && owner != null) {
            // Preserve original directory name in archive
            String dirName = localBase.getFileName().toString();
            // The folder keeps its own directory name inside the user archive; findNonExistingPath
            // supplies a path that does not yet exist, so an earlier archive of the same name is
            // not overwritten.
            userArchive = PathUtils.findNonExistingPath(getUserArchiveDir(storagePath, owner).resolve(dirName));
            if (!moveArchive(localBase, userArchive, info)) {
                // Failed to archive
                userArchive = null;
            }
        }

        // Make system archives
        if (systemArchiveEnabled) {
            // Keeps the path relative to the storage base. Example: storage /data and folder
            // /data/alice/Docs give alice/Docs, so the system copy lands in <system
            // archive>/alice/Docs, the per-account layout that findArchiveOwner and isArchiveOf
            // expect.
            var relativePath = storagePath.relativize(localBase);
            systemArchive = PathUtils.findNonExistingPath(getSystemArchiveDir(storagePath).resolve(relativePath));
            // After a successful user move the source directory is gone, so the system archive has
            // to be copied from the user archive instead of moved from the local base.
            if (userArchive != null) {
                // Copy because the user archive already exists. Not an atomic move.
                if (!copyPreservingDates(userArchive, systemArchive, info)) {
                    // Failed to archive
                    systemArchive = null;
                }
            } else {
                // No user archive. Move folder directly to system archive.
                if (!moveArchive(localBase, systemArchive, info)) {
                    // Failed to archive
                    systemArchive = null;
                }
            }
        }

        // Invalidate the owner's size caches
        if (userArchive != null) {
            // Drops the owner's per-account Size files on every storage so getArchiveSize
            // recomputes the total that now includes this folder.
            deleteSizeCaches(owner);
        }

        // Invalidate existing caches
        if (userArchive != null) invalidateSizeCache(userArchive);
        // Removes any cached value for the new paths, then recomputes both sizes on the IO thread;
        // the record is saved next for whichever archives were made.
        if (systemArchive != null) invalidateSizeCache(systemArchive);
        updateSizeCacheAsync(userArchive, systemArchive);

        // Store archive record with the folder (folder info, permissions, links)
        saveArchiveRecords(info, snapshot, userArchive, systemArchive);

        // Log
        if (userArchive != null && systemArchive != null) {
            // When both exist the user archive is returned, as it is the copy the account can
            // later list and restore.
            logInfo(info + ": Archived. System: " + systemArchive + ", User: " + userArchive);
            return userArchive;
        } else if (systemArchive != null) {
            logInfo(info + ": Archived (system only). System: " + systemArchive);
            return systemArchive;
        } else if (userArchive != null) {
            logInfo(info + ": Archived (user only). User: " + userArchive);
            return userArchive;
        } else {
            // Neither archive was made
            logWarning(info + ": Cannot archive. System archive disabled and folder has no owner for user archive.");
            // Reached when the user move and the system move or copy all failed, or the user
            // archive was the only one enabled and no owner was found.
            return null;
        }
    }

    /**
     * Restores a folder from user archive and removes it from archive.
     *
     * @param archivePath Path to the archived folder to restore.
     * @param owner       Account the restore is performed for.
     * @param actor       Account performing the restore action.
     * @return FolderInfo of restored folder or null if restore failed.
     */
    public FolderInfo restoreFolder(Path archivePath, Account owner, Account actor) {
        // Restores only when the checks below all pass; every refusal logs and returns null,
        // leaving the archive untouched.
        Reject.ifNull(archivePath, "Archive path is null");
        Reject.ifNull(owner, "Owner is null");

        // The verified record is the authoritative source of the identity and permissions
        var snapshot = FolderPermissionSnapshot.loadRecord(recordFileFor(archivePath), archivePath);
        // The record is looked up by the hash of the archive path, so it has to be read now,
        // before the move changes the path; deleteRecord removes it only after a successful move.
        var recordOwner = findRecordOwner(snapshot);
        // Refuses paths that are not a real directory in the owner's user archive or under the
        // owner's account directory in the system archive; a verified record owner also matches
        // after a username change.
        if (!isArchiveOf(archivePath, owner, recordOwner)) {
            logWarning(owner + ": Restore by " + actor + " refused, not an archive of the account: " + archivePath);
            return null;
        }

        FolderInfo folderInfo;
        // A record supplies the exact identity; without one the identity is read from the
        // archive's own files and checked much more strictly.
        if (snapshot != null) {
            // Authoritative source of the identity and permissions
            folderInfo = snapshot.getFolderInfo();
        } else {
            // Without a record only the requesting owner gets the folder, and only if a usable,
            // well-formed folder ID is found.
            folderInfo = restoreFolderInfo(archivePath, owner, actor);
        }
        if (folderInfo == null) {
            // Restore refused, no identity
            return null;
        }

        // Any database settings, live folder or member or group grant for this ID blocks the
        // restore.
        if (isFolderInUse(folderInfo)) {
            // A colliding FolderInfo would make the restored folder impersonate a live one
            logWarning(folderInfo + ": Restore by " + actor + " for " + owner
                    + " refused, the folder ID is in use. Archive: " + archivePath);
            return null;
        }

        // The record owner, if known, gets the folder back
        var targetOwner = recordOwner != null ? recordOwner : owner;
        // The archive name's encryption suffix decides whether the target directory is resolved
        // for an encrypted folder.
        var fromCrypto = EncryptedFileSystemUtils.endsWithEncryptionSuffix(archivePath);
        // The target is chosen for the record owner when one is known, not for the account that
        // asked.
        var targetDir = ServerFolderService.resolveTargetDirectory(
                getController(), targetOwner, folderInfo, fromCrypto);

        // Reject relocations outside of storage, inside another folder or clobbering occupied dirs
        var targetProblem = getRestoreTargetProblem(targetDir, folderInfo, targetOwner);
        // Checked before the emptiness test so a target outside storage or inside another folder
        // is refused even when it is empty or missing.
        if (targetProblem != null) {
            logWarning(folderInfo + ": Restore by " + actor + " for " + targetOwner + " refused, target "
                    + targetDir + " " + targetProblem + ". Archive: " + archivePath);
            return null;
        }
        // An empty existing directory is accepted because moveArchive deletes it before moving.
        if (Files.exists(targetDir) && !PathUtils.isEmptyDir(targetDir)) {
            logWarning(folderInfo + ": Unable to restore. Restore target dir not empty: " + targetDir);
            return null;
        }

        // All pre-conditions met
        if (!moveArchive(archivePath, targetDir, folderInfo)) {
            // A failed move leaves the archive, its record and its caches in place, so the restore
            // can be retried.
            return null;
        }

        // Storage changed, drop size caches and the archive record
        sizeCache.remove(archivePath);
        // The archive no longer exists at its old path, so its memory entry, the owner's account
        // Size files and its record file all go.
        deleteSizeCaches(owner);
        // Deleted only after the move succeeded; the snapshot read earlier is still used below.
        deleteRecord(archivePath);

        // Create DB folder entry & folder in repo
        var folderSettings = new FolderSettings(targetDir,
                SyncProfile.getDefault(getController()),
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController()));
        // Registers the moved directory as a new repository folder with the default sync profile
        // and the configured number of versions.
        var createdFolder = getController().getFolderRepository().createFolder(folderInfo, folderSettings, true);
        // At this point the files are already at the target but no folder exists in the
        // repository, and the record is gone.
        if (createdFolder == null) {
            logWarning(folderInfo + ": Failed to create folder in repository after restore to " + targetDir);
            return null;
        }

        // Restores ACL & refresh snapshot after links are applied.
        if (snapshot != null) {
            // Members first, then groups, then links; restoreLinks saves its own snapshot once the
            // links are stored.
            restoreMemberPermissions(createdFolder, folderInfo, snapshot);
            restoreGroupPermissions(createdFolder, folderInfo, snapshot);
            restoreLinks(createdFolder, snapshot);
        }

        // Without a record owner the requesting owner becomes owner
        if (recordOwner == null) {
            // A record owner already had an owner grant restored from the snapshot; otherwise the
            // requesting owner is granted ownership here. The fresh snapshot written next reflects
            // all grants made above.
            grantOwnerPermission(createdFolder, folderInfo, owner);
        }

        // Write fresh snapshot
        new FolderPermissionSnapshot(folderInfo).save(getController());

        logInfo(createdFolder + ": Restored by " + actor + " for " + targetOwner
                + " from " + archivePath + " to " + targetDir);
        return folderInfo;
    }

    /**
     * Resolves the account that owns the given archive. Returns only verifiable candidates:
     * if the owner cannot be verified from the record or the archive layout, null is returned.
     *
     * @param archivePath the archive path
     * @return the owner, null if not verifiable
     */
    public Account findArchiveOwner(Path archivePath) {
        // All checks work on the absolute normalized path, and the record is looked up under the
        // hash of that same form.
        var normalized = archivePath.toAbsolutePath().normalize();

        // The record is the provenance of the folder, stored with it and verified on access
        var snapshot = FolderPermissionSnapshot.loadRecord(recordFileFor(normalized), normalized);
        var recordOwner = findRecordOwner(snapshot);
        // A record owner is returned only if the path is still a real archive directory of that
        // account.
        if (recordOwner != null && isArchiveOf(normalized, recordOwner, recordOwner)) {
            return recordOwner;
        }

        // Layout fallback. Example: /data/alice/<system subdir>/archive/Docs gives archiveDir
        // .../archive, storagePath .../<system subdir> and ownerDir /data/alice, so the username
        // is alice.
        var archiveDir = normalized.getParent();
        if (archiveDir == null) {
            return null;
        }
        var storagePath = archiveDir.getParent();
        if (storagePath == null) {
            return null;
        }

        String username = null;
        var ownerDir = storagePath.getParent();
        // Matches the user archive shape by its last two directory names; the owner is whatever
        // directory sits above them.
        if (ARCHIVE_DIR_NAME.equals(String.valueOf(archiveDir.getFileName()))
                && Constants.POWERFOLDER_SYSTEM_SUBDIR.equals(String.valueOf(storagePath.getFileName()))
                && ownerDir != null) {
            // User archive: <storage>/<username>/.powerfolder/archive/<folder>
            username = String.valueOf(ownerDir.getFileName());
        } else if (isSystemArchiveEnabled()) {
            // System archive shape <system archive>/<username>/<folder>: here storagePath is the
            // grandparent and must equal a storage's system archive directory, the username being
            // the name of archiveDir.
            for (var s : getDatabase().getStoragePathDAO().listAll()) {
                var systemArchiveDir = getSystemArchiveDir(s.getPathObject())
                        .toAbsolutePath().normalize();
                if (systemArchiveDir.equals(storagePath)) {
                    username = String.valueOf(archiveDir.getFileName());
                }
            }
        }
        // A name found in the layout is only a candidate; isArchiveOf must still confirm it, so an
        // unknown user or non-matching layout gives null.
        var account = (username != null) ? getDatabase().getAccountDAO().findByUsername(username) : null;
        if (account != null && isArchiveOf(normalized, account, recordOwner)) {
            return account;
        }
        return null;
    }

    /**
     * Finds archived folders for a specific account.
     *
     * @param owner  Account to find archives for.
     * @param search Optional search term to filter by folder name or ID (can be null).
     * @return Map of FolderInfo to archive path, or empty map if user archive is disabled.
     */
    public Map<FolderInfo, Path> findArchives(Account owner, String search) {
        // Scans only this account's user archive directory on every storage; system archives are
        // never included here.
        Reject.ifNull(owner, "Owner is null");

        var result = new HashMap<FolderInfo, Path>();
        if (!isUserArchiveEnabled()) {
            return result;
        }

        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var userArchiveDir = getUserArchiveDir(s.getPathObject(), owner);
            collectArchives(userArchiveDir, search, result);
        }
        // Archives whose folder ID belongs to folder settings stored in the cloud are dropped from
        // the result.
        return filterOutCloudStored(result);
    }

    /**
     * Finds all archived folders.
     *
     * @param search Optional search term to filter by folder name or ID (can be null).
     * @return Map of FolderInfo to archive path.
     */
    public Map<FolderInfo, Path> findAllArchives(String search) {
        // Lists every archive of every account across all storages, keyed by folder identity; with
        // a search term only matching folders are kept.
        var result = new HashMap<FolderInfo, Path>();
        var systemEnabled = isSystemArchiveEnabled();
        var userEnabled = isUserArchiveEnabled();
        if (!systemEnabled && !userEnabled) {
            return result;
        }

        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var storageBasePath = s.getPathObject();
            // Each directory directly under the storage base is treated as a possible owner
            // directory; user archives of a storage are collected before its system archive.
            if (userEnabled) collectUserArchives(storageBasePath, search, result);
            if (systemEnabled) {
                var systemArchiveDir = getSystemArchiveDir(storageBasePath);
                if (Files.exists(systemArchiveDir)) {
                    // Every subdirectory of the system archive is taken as an account directory
                    // whose subdirectories are the archived folders; an IO error skips only this
                    // storage.
                    try (var stream = Files.newDirectoryStream(systemArchiveDir, Files::isDirectory)) {
                        for (var accountDir : stream) {
                            collectArchives(accountDir, search, result);
                        }
                    } catch (IOException e) {
                        logWarning("Error scanning system archive at " + systemArchiveDir + ": " + e);
                    }
                }
            }
        }
        return filterOutCloudStored(result);
    }

    /**
     * Queries the folder settings for all IDs in one call instead of once per archive.
     */
    private Map<FolderInfo, Path> filterOutCloudStored(Map<FolderInfo, Path> archives) {
        if (archives.isEmpty()) return archives;
        // Collect all folder IDs from archives
        Set<String> folderIds = new HashSet<>();
        for (var fi : archives.keySet()) {
            folderIds.add(fi.getId());
        }
        // Lookup folders from Database
        Set<String> cloudStoredIds = new HashSet<>();
        // IDs with no folder settings in the database are not returned here and their archives
        // stay in the result.
        var dbFolderSettings = getDatabase().getFolderSettingsDAO().findByIds(folderIds.toArray(new String[0]));
        for (var fs : dbFolderSettings) {
            if (fs.isStoredInCloud()) {
                cloudStoredIds.add(fs.getId());
            }
        }
        // Filter only if cloud.
        archives.keySet().removeIf(fi -> cloudStoredIds.contains(fi.getId()));
        // The passed map is changed in place and returned, not copied.
        return archives;
    }

    /**
     * Checks whether an archive exists for the given folder and owner.
     *
     * @param folderInfo FolderInfo to check for.
     * @param owner      Account to look up the archive for.
     * @return true if an archive exists, false otherwise.
     */
    public boolean hasArchive(FolderInfo folderInfo, Account owner) {
        // Answers for this owner's user archives only, comparing folder IDs, so a renamed folder
        // still counts.
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Reject.ifNull(owner, "Owner is null");

        if (!isUserArchiveEnabled()) {
            return false;
        }

        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var userArchiveDir = getUserArchiveDir(s.getPathObject(), owner);
            // Stops at the first storage holding a match.
            if (containsArchiveOf(userArchiveDir, folderInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fast size calculation of archive, each account has its own size caches
     *
     * @param owner Account to calculate archive size for.
     * @return Total archive size in bytes, or 0 if user archive is disabled.
     */
    public long getArchiveSize(Account owner) {
        // Sums, over all storages, the account's user archive directory size, using its Size file
        // when present.
        Reject.ifNull(owner, "Owner is null");

        if (!isUserArchiveEnabled()) {
            return 0;
        }

        long totalSize = 0;
        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var userArchiveDir = getUserArchiveDir(s.getPathObject(), owner);
            if (!Files.exists(userArchiveDir) || !Files.isDirectory(userArchiveDir)) {
                continue;
            }

            // Read existing size cache
            var cachedSize = readCachedSize(userArchiveDir);
            // A cached Size file is trusted as is; it is removed by deleteSizeCaches whenever the
            // account's archives change.
            if (cachedSize != null) {
                totalSize += cachedSize;
            } else {
                // Walks every file under the account's archive and adds the attribute sizes;
                // directories themselves add nothing.
                AtomicLong dirSize = new AtomicLong(0);
                try {
                    // Slowest bottle neck: calculate from existing account archive without caches
                    Files.walkFileTree(userArchiveDir, new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            dirSize.addAndGet(attrs.size());
                            return FileVisitResult.CONTINUE;
                        }
                    });
                    // Cache the computed size
                    writeCachedSize(userArchiveDir, dirSize.get());
                } catch (IOException e) {
                    logWarning("Error calculating archive size for " + owner.getUsername() + " at " + userArchiveDir + ": " + e);
                }
                // A completely walked total is written to the account's Size file, so the next call
                // reads it instead of walking again.
                totalSize += dirSize.get();
            }
        }
        return totalSize;
    }

    /**
     * Fast size calculation of archive, each archived folder has its own size caches
     *
     * @param archivePath Path to the archived folder.
     * @return Archive size in bytes.
     */
    public long getFolderArchiveSize(Path archivePath) {
        // Looks up the size in four steps, fastest first: the memory map, the Size file in the
        // folder's system subdir, the total of the stored folder statistic, then a full walk.
        Reject.ifNull(archivePath, "Archive path is null");
        // Shared cache
        var existingCacheHit = sizeCache.get(archivePath);
        // A memory hit is returned without touching the disk, even if the archive has since
        // changed.
        if (existingCacheHit != null) {
            return existingCacheHit;
        }
        // Per-folder cache files sit inside the archived folder's system subdir, not next to the
        // folder.
        var sysDirTmp = archivePath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        // An on-disk value is copied into memory so later calls hit the map.
        var fsCachedSize = readCachedSize(sysDirTmp);
        if (fsCachedSize != null) {
            // Storage location cache
            sizeCache.put(archivePath, fsCachedSize);
            return fsCachedSize;
        }

        // -1 marks that neither cache nor statistic gave a size; the walk below then runs.
        long dirSize = -1;
        try {
            // Size from the folder statistic
            var statPath = sysDirTmp.resolve("FolderStatistic");
            if (Files.exists(statPath)) {
                var stats = FolderStatisticInfo.load(statPath);
                // A statistic total of 0 is treated as unknown, so an empty-looking statistic
                // falls through to the walk.
                if (stats != null && stats.getTotalSize() > 0) {
                    dirSize = stats.getTotalSize();
                }
            }
        } catch (Exception e) {
            logFine(archivePath + ": Unable to load folder statistic: " + e);
        }

        // Slowest bottle neck: read from filesystem by walking
        // Iterates every file to calculate the sum.
        if (dirSize < 0) {
            // Adds the attribute size of every regular file under the archive.
            var atomicSize = new AtomicLong(0);
            try {
                Files.walkFileTree(archivePath, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        atomicSize.addAndGet(attrs.size());
                        return FileVisitResult.CONTINUE;
                    }
                });
                dirSize = atomicSize.get();
            } catch (IOException e) {
                logWarning(archivePath + ": Error calculating archived folder size: " + e);
                // A walk error returns 0 without caching anything, so the next call tries again.
                return 0;
            }
        }

        // After calculation, finally populate caches
        sizeCache.put(archivePath, dirSize);
        // Writes the Size file only when the system subdir already exists; the file is never
        // written into the archive's top directory.
        if (Files.isDirectory(sysDirTmp)) {
            writeCachedSize(sysDirTmp, dirSize);
        }
        return dirSize;
    }

    /**
     * Clears both cache levels for one archived folder: the memory entry and the Size file in its
     * system subdir.
     */
    private void invalidateSizeCache(Path archivePath) {
        sizeCache.remove(archivePath);
        deleteSizeCache(archivePath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR));
    }

    /**
     * Accepts the user and system archive paths, either of which may be null when that archive was
     * not made.
     */
    private void updateSizeCacheAsync(Path... archivePaths) {
        // Skips starting an IO task when there is nothing to compute.
        if (Arrays.stream(archivePaths).allMatch(Objects::isNull)) {
            return;
        }
        // Async calculate. Avoids long waiting for caches.
        getController().getIOProvider().startIO(() -> {
            // Each path is computed independently; nulls are skipped.
            for (var p : archivePaths) {
                if (p != null) {
                    getFolderArchiveSize(p);
                }
            }
        });
    }

    /**
     * @param dir the directory to look for the cached size
     * @return the cached size, null if not cached or failed to read
     */
    private Long readCachedSize(Path dir) {
        // Returns the size stored in dir/Size, or null if the file is missing or its trimmed text
        // is not a valid long, so callers then compute it.
        var sizeFile = dir.resolve(SIZE_FILE_NAME);
        if (Files.notExists(sizeFile)) {
            return null;
        }
        try {
            // Trimming allows a trailing newline or spaces in the file.
            return Long.valueOf(Files.readString(sizeFile).trim());
        } catch (Exception e) {
            logFine("Unable to read size from " + sizeFile + ": " + e);
            return null;
        }
    }

    /**
     * Overwrites dir/Size with the decimal byte count; failures are only logged at fine level,
     * since the cache can be rebuilt.
     */
    private void writeCachedSize(Path dir, long bytes) {
        try {
            Files.writeString(dir.resolve(SIZE_FILE_NAME), String.valueOf(bytes));
        } catch (IOException e) {
            logFine("Unable to store size to " + dir.resolve(SIZE_FILE_NAME) + ": " + e);
        }
    }

    /**
     * Removes the account-level Size file from the user archive directory on every storage; a null
     * owner does nothing.
     */
    private void deleteSizeCaches(Account owner) {
        if (owner == null) {
            return;
        }
        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            deleteSizeCache(getUserArchiveDir(s.getPathObject(), owner));
        }
    }

    /**
     * Deletes dir/Size if present; a null dir, for example the parent of a root path, does
     * nothing.
     */
    private void deleteSizeCache(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            Files.deleteIfExists(dir.resolve(SIZE_FILE_NAME));
        } catch (IOException e) {
            logFine("Unable to delete size cache in " + dir + ": " + e);
        }
    }

    /**
     * Purges the archived folder by deleting it.
     *
     * @param archivePath Path to the archived folder to purge.
     * @return true if purge successful, false otherwise.
     */
    public boolean purgeArchive(Path archivePath) {
        // Deletes the archive tree, then always clears its memory cache and record, the parent's
        // Size file and an empty parent, even when the delete failed.
        Reject.ifNull(archivePath, "Archive path is null");
        if (Files.notExists(archivePath)) {
            logWarning("Cannot purge: Path does not exist: " + archivePath);
            return false;
        }
        // The result reports only whether the recursive delete threw; the cleanup steps run in
        // both cases.
        boolean success = true;
        try {
            PathUtils.recursiveDelete(archivePath);
            logInfo("Purged archive at " + archivePath);
        } catch (Exception e) {
            logWarning("Failed to purge at " + archivePath + ": " + e);
            success = false;
        }
        sizeCache.remove(archivePath);
        deleteRecord(archivePath);
        // Invalidate the parent's size cache and remove the parent if empty
        deleteSizeCache(archivePath.getParent());
        // The parent's Size file is removed first; a user archive directory left empty is deleted
        // here.
        removeEmptyParent(archivePath);
        return success;
    }

    /**
     * Deletes user archived folders older than the given date.
     *
     * @param owner Account to purge archives for.
     * @param date  Delete archives modified before this date.
     */
    public void purgeUserArchivesBefore(Account owner, Date date) {
        // Deletes, on every storage, those archived folders of the account whose directory
        // modification time lies before the date.
        Reject.ifNull(owner, "Owner is null");
        Reject.ifNull(date, "Date is null");

        if (!isUserArchiveEnabled()) {
            return;
        }

        // Compared against each archive directory's own modification time in milliseconds.
        var thresholdMillis = date.getTime();
        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var userArchiveDir = getUserArchiveDir(s.getPathObject(), owner);
            if (Files.notExists(userArchiveDir) || !Files.isDirectory(userArchiveDir)) {
                continue;
            }
            purgeOldArchives(userArchiveDir, thresholdMillis);
        }
        // Account Size files are always dropped afterwards so getArchiveSize recomputes.
        deleteSizeCaches(owner);
    }

    /**
     * Deletes system archived folders older than the given date.
     *
     * @param date Delete archives modified before this date.
     */
    public void purgeSystemArchivesBefore(Date date) {
        // Same age rule over every account directory of every storage's system archive; Size files
        // in user archives are not touched.
        Reject.ifNull(date, "Date is null");

        if (!isSystemArchiveEnabled()) {
            return;
        }

        // Example: a date at 1,700,000,000,000 ms purges a folder modified at 1,699,999,999,999 ms
        // and keeps one modified exactly at the threshold.
        var thresholdMillis = date.getTime();
        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            var systemArchiveDir = getSystemArchiveDir(s.getPathObject());
            if (Files.notExists(systemArchiveDir)) {
                continue;
            }
            // Each subdirectory is treated as an account directory; purgeOldArchives removes it
            // afterwards if it has become empty.
            try (var accountDirs = Files.newDirectoryStream(systemArchiveDir, Files::isDirectory)) {
                for (var accountDir : accountDirs) {
                    purgeOldArchives(accountDir, thresholdMillis);
                }
            } catch (IOException e) {
                logWarning("Error scanning archive for purge at " + systemArchiveDir + ": " + e);
            }
        }
    }

    /**
     * Takes the first path component below the storage base as the username. Example: base /data
     * and /data/alice/Docs give alice/Docs, so alice; /data/Docs has a single component and gives
     * null.
     */
    private Account findOwnerOfArchive(Path storageBasePath, Path relativePath) {
        try {
            // The first path component is the username
            var relative = storageBasePath.relativize(relativePath);
            // Fewer than two components means the folder sits directly in the storage base or is
            // the base itself, so there is no owner directory.
            if (relative.getNameCount() < 2) {
                return null;
            }
            var username = relative.getName(0).toString();
            return getDatabase().getAccountDAO().findByUsername(username);
        } catch (IllegalArgumentException e) {
            logFine("Cannot relativize " + relativePath + " against " + storageBasePath + ": " + e);
            return null;
        }
    }

    private Path findStoragePath(Path localBase) {
        for (var s : getDatabase().getStoragePathDAO().listAll()) {
            // Path.startsWith compares whole name components, so /data2/x does not match storage
            // /data; the first matching storage is used.
            if (localBase.startsWith(s.getPathObject())) {
                return s.getPathObject();
            }
        }

        // Falls back to the folders base directory, so archive paths are still built and a warning
        // records the miss.
        var storageBasePath = getController().getFolderRepository().getFoldersBasedir();
        logWarning("Storage path not found of " + localBase + ". Using: " + storageBasePath);
        return storageBasePath;
    }

    /**
     * Moves the archive path to the new target.
     *
     * @param source the folder to move.
     * @param target the path to move to.
     * @return true if the move succeeded.
     */
    private boolean moveArchive(Path source, Path target, FolderInfo info) {
        // Tries three ways in turn: a single Files.move, then a file-by-file recursive move, then
        // a recursive copy followed by deleting the source. Any success returns true.
        try {
            // The parent of the target has to exist for the move
            Files.createDirectories(target.getParent());
            // Files.move fails if the target already exists, so an empty target directory, such as
            // a prepared restore target, is removed first; a non-empty one is left and makes the
            // single move fail.
            if (Files.isDirectory(target) && PathUtils.isEmptyDir(target)) {
                // Needed for restores
                Files.delete(target);
            }
            Files.move(source, target);
            // Moves with files & dirs in a single IO operation for best performance
            logFine(info + ": Moved(atomic) from " + source + " to " + target);
            return true;
        } catch (IOException e) {
            try {
                // The recursive move is tried when the single move fails, for example across file
                // systems.
                PathUtils.recursiveMoveVisitor(source, target);
                logInfo(info + ": Moved(single) from " + source + " to " + target + " Atomic move failed because: " + e);
                return true;
            } catch (IOException e2) {
                try {
                    // Last resort: copy everything, then delete the source.
                    PathUtils.recursiveCopy(source, target);
                    PathUtils.recursiveDelete(source);
                    logInfo(info + ": Copied and removed from " + source + " to " + target
                            + " Recursive move failed because: " + e2);
                    return true;
                } catch (Exception e3) {
                    logWarning(info + ": Unable to move or copy " + source + " to " + target + ". " + e3);
                    return false;
                }
            }
        }
    }

    /**
     * To keep dates in "Date modified". Recursively copies the archive path to the new target.
     *
     * @param source the folder to copy
     * @param target the path to copy to.
     * @return true if the copy succeeded.
     */
    private boolean copyPreservingDates(Path source, Path target, FolderInfo info) {
        // Recreates directories and copies files below the target, giving each copy the source's
        // last-modified time; the first IO error stops the walk and returns false.
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    var targetDir = target.resolve(source.relativize(dir));
                    Files.createDirectories(targetDir);
                    Files.setLastModifiedTime(targetDir, attrs.lastModifiedTime());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (exc != null) {
                        throw exc;
                    }
                    var targetDir = target.resolve(source.relativize(dir));
                    Files.setLastModifiedTime(targetDir, Files.getLastModifiedTime(dir));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    var targetFile = target.resolve(source.relativize(file));
                    Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    Files.setLastModifiedTime(targetFile, attrs.lastModifiedTime());
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            logWarning(info + ": Failed to copy with preserved dates from " + source + " to " + target + ": " + e);
            return false;
        }
    }

    /**
     * Resolves the archive owner by the given owner, the DB owner or the storage base dir.
     *
     * @param owner           the given owner, may be null
     * @param info            the folder
     * @param archivePath     the folder's local base
     * @param storageBasePath the storage base path
     * @return the owner, null if none found
     */
    private Account resolveOwner(Account owner, FolderInfo info, Path archivePath, Path storageBasePath) {
        // Verified by DB
        var dbOwner = getDatabase().getAccountDAO().findOwnerOfFolder(info);
        // A given owner that differs from the database owner is only logged; the archive still
        // goes to the given owner.
        if (owner != null) {
            if (dbOwner != null && !dbOwner.getOID().equals(owner.getOID())) {
                logWarning(info + ": Owner mismatch. Given: " + owner + ", database: " + dbOwner
                        + ". Archiving to the given owner.");
            }
            return owner;
        }
        // The disk lookup runs only when no owner was given and the database knows none.
        if (dbOwner == null) {
            // No owner given, owner lookup performed
            dbOwner = findOwnerOfArchive(storageBasePath, archivePath); // from disk
        }
        return dbOwner;
    }

    /**
     * The record name is the SHA-256 hex of the absolute normalized path plus .db, so relative and
     * non-normalized forms of one archive map to the same file, while moving or renaming the
     * archive loses the link to it.
     */
    private Path recordFileFor(Path archivePath) {
        var normalized = archivePath.toAbsolutePath().normalize().toString();
        return getRecordsDir().resolve(DigestUtils.sha256Hex(normalized) + DB_FILE_SUFFIX);
    }

    /**
     * Records live outside the storage trees, under the controller's misc files location.
     */
    protected Path getRecordsDir() {
        return Controller.getMiscFilesLocation().resolve(RECORDS_DIR_NAME);
    }

    /**
     * Saves one record per archive made, all from the same snapshot, each under the record file of
     * its own path.
     */
    private void saveArchiveRecords(FolderInfo info, FolderPermissionSnapshot suppliedSnapshot, Path... archives) {
        // Returns early when no archive was made.
        if (Arrays.stream(archives).allMatch(Objects::isNull)) {
            return;
        }
        try {
            // Use the supplied snapshot, else capture one from the database
            var snapshot = suppliedSnapshot != null
                    ? suppliedSnapshot
                    : FolderPermissionSnapshot.capture(getDatabase(), info);
            // A runtime error while capturing or saving is logged and not thrown, since the
            // directories are already archived.
            for (var archive : archives) {
                if (archive != null) {
                    snapshot.saveRecord(recordFileFor(archive), archive);
                }
            }
        } catch (RuntimeException e) {
            // Not fatal, the archive itself has been made
            logWarning(info + ": Unable to keep the record of the archive. " + e, e);
        }
    }

    /**
     * Picks the first recorded account holding owner permission on the recorded folder that still
     * exists by OID, and returns the current database account so renames are followed.
     */
    private Account findRecordOwner(FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getAccounts() == null) {
            return null;
        }
        for (var account : snapshot.getAccounts()) {
            if (account.hasOwnerPermission(snapshot.getFolderInfo())) {
                // The live owner, not the record with its possibly changed username
                var current = getDatabase().getAccountDAO().findByOID(account.getOID());
                // A deleted owner is skipped and the search goes on to the next owner in the
                // record.
                if (current != null) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Removes the record file for this archive path; a missing file is not an error.
     */
    private void deleteRecord(Path archivePath) {
        var record = recordFileFor(archivePath);
        try {
            Files.deleteIfExists(record);
        } catch (IOException e) {
            logWarning(record + ": Unable to delete the record of archive " + archivePath + ". " + e);
        }
    }

    /**
     * Determines whether the given path is an archive of the account, by storage leaf and account assignment
     *
     * @param archivePath the candidate archive path
     * @param account     the claimed account
     * @param recordOwner the verified record owner, null if not found
     * @return true if verified
     */
    private boolean isArchiveOf(Path archivePath, Account account, Account recordOwner) {
        // Checks are made on the absolute normalized path so its parent and grandparent can be
        // compared with the directories built for each storage.
        var normalized = archivePath.toAbsolutePath().normalize();
        var parent = normalized.getParent();
        // Rejects a path that is a symlink, is not a directory when links are not followed, or
        // whose real path differs from its real parent plus its name.
        if (parent == null
                || Files.isSymbolicLink(normalized)
                || !Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS)
                || isSymlinkAlias(normalized)) {
            // Verifies that the path is a real directory, not a symlink or a symlink formed alias dir
            return false;
        }
        // Compares the sanitized username with the name of the directory holding the archive, the
        // account directory in the system layout.
        var usernameMatch = PathUtils.removeInvalidFilenameChars(account.getUsername())
                .equals(String.valueOf(parent.getFileName()));
        // If the requester is the record owner, a renamed username still matches
        var ownerRenameMatch = recordOwner != null && recordOwner.getOID().equals(account.getOID());

        // Accepted as soon as one storage matches either layout; none matching gives false.
        var storagePaths = getDatabase().getStoragePathDAO().listAll();
        for (var storage : storagePaths) {
            var storageBase = storage.getPathObject();
            // The user archive dir contains the owner username
            if (isUserArchiveEnabled()
                    && getUserArchiveDir(storageBase, account).toAbsolutePath().normalize().equals(parent)) {
                // User layout: the parent must be exactly this account's user archive directory on
                // that storage.
                return true;
            }
            // The system archive dir contains an account dir per owner
            if (isSystemArchiveEnabled() && (usernameMatch || ownerRenameMatch)
                    && getSystemArchiveDir(storageBase).toAbsolutePath().normalize().equals(parent.getParent())) {
                // System layout: the grandparent must be the system archive directory and the
                // account directory must carry the username, or the account must be the record
                // owner. Example: <system archive>/oldname/Docs still matches a record owner
                // renamed to newname.
                return true;
            }
        }
        // User or system archive is disabled, or the storage is removed
        return false;
    }

    /**
     * Checks whether the candidate is reached through a symlink somewhere in its path,
     * i.e. its real path differs from the real path of its parent plus its name.
     *
     * @param path the candidate directory
     * @return true if the candidate reaches the rest of the path through an alias or is not resolvable
     */
    private boolean isSymlinkAlias(Path path) {
        // Compares the real path of the candidate with the real path of its parent plus its own
        // name, which differ when the last name resolves elsewhere.
        try {
            return !path.toRealPath().equals(path.getParent().toRealPath().resolve(path.getFileName()));
        } catch (IOException e) {
            logWarning(path + ": Not resolvable. " + e);
            // An unresolvable path counts as an alias, so isArchiveOf rejects it.
            return true;
        }
    }

    /**
     * Reads the folder identity from the archive itself, when no record exists.
     * Only the current owner gets the folder back.
     *
     * @param archivePath
     * @param currentOwner
     * @param actor
     * @return the folder info, null if refused.
     */
    private FolderInfo restoreFolderInfo(Path archivePath, Account currentOwner, Account actor) {
        // Reads the identity from the JSON snapshot in the archive's system subdir, else from its
        // folder statistic.
        var fromStatistic = readFolderInfo(archivePath);
        if (fromStatistic == null) {
            logWarning(archivePath + ": Restore by " + actor + " for " + currentOwner + " refused, no folder identity found");
            return null;
        }
        // An ID from the archive's own files must pass isValidFolderId before a folder is created
        // with it.
        if (!isValidFolderId(fromStatistic.getId())) {
            logWarning(archivePath + ": Restore by " + actor + " for " + currentOwner + " refused, invalid folder ID: "
                    + fromStatistic.getId());
            return null;
        }
        logWarning(archivePath + ": No record of the archive - only " + currentOwner
                + " gets it back, as owner; members, groups and links are not restored");
        // Builds a top-level folder info from the ID and name only; member, group and link
        // permissions are not restored on this path.
        return FolderInfoFactory.newTopFolder(fromStatistic.getId(), fromStatistic.getName());
    }

    /**
     * Accepts a non-blank ID of at most 255 characters, with no .., only printable ASCII 32 to
     * 126, and unchanged by removing invalid filename characters. A tab or a 300-character ID is
     * refused.
     */
    private static boolean isValidFolderId(String folderId) {
        return !StringUtils.isBlank(folderId)
                && folderId.length() <= MAX_FOLDER_ID_LENGTH
                && !folderId.contains("..")
                && !folderId.chars().anyMatch(c -> c < 32 || c > 126)
                && folderId.equals(PathUtils.removeInvalidFilenameChars(folderId));
    }

    /**
     * True if the ID has folder settings, a live repository folder, or any account or group grant.
     */
    private boolean isFolderInUse(FolderInfo folderInfo) {
        var dao = getDatabase();
        return dao.getFolderSettingsDAO().getById(folderInfo.getId()) != null
                || getController().getFolderRepository().getFolder(folderInfo) != null
                || dao.getAccountDAO().countWithFolder(folderInfo) > 0
                || dao.getGroupDAO().countWithFolderPermission(folderInfo) > 0;
    }

    /**
     * Checks whether the restore target is allowed.
     *
     * @return the reason the target is not allowed, null if allowed
     */
    private String getRestoreTargetProblem(Path targetDir, FolderInfo folderInfo, Account owner) {
        // Subfolders must stay inside their live top folder; top-level folders must lie strictly
        // below a storage base and not inside an existing folder.
        var normalizedTarget = targetDir.toAbsolutePath().normalize();
        // A subfolder's target is judged by its top folder, which must be live in the repository.
        if (folderInfo.isSubFolder()) {
            var topFolder = getController().getFolderRepository().getFolder(folderInfo.getTopFolder());
            if (topFolder == null) {
                return "has no top folder";
            }
            try {
                // A SecurityException from the top folder's check is turned into the refusal
                // reason.
                topFolder.checkRestoreTarget(normalizedTarget);
            } catch (SecurityException e) {
                return "leaves the top folder: " + e.getMessage();
            }
            return null;
        }

        // Candidate bases: every storage path, the folders base directory and, if set, the owner's
        // own base path.
        var storageBases = new ArrayList<Path>();
        for (var storage : getDatabase().getStoragePathDAO().listAll()) {
            storageBases.add(storage.getPathObject());
        }
        storageBases.add(getController().getFolderRepository().getFoldersBasedir());
        if (StringUtils.isNotBlank(owner.getBasePath())) {
            storageBases.add(Paths.get(owner.getBasePath()));
        }
        Path storageBase = null;
        for (var base : storageBases) {
            var normalizedBase = base.toAbsolutePath().normalize();
            // The target must lie below a base, not equal it; the first matching base is used for
            // the final check.
            if (normalizedTarget.startsWith(normalizedBase)
                    && !normalizedTarget.equals(normalizedBase)) {
                storageBase = normalizedBase;
                break;
            }
        }
        if (storageBase == null) {
            return "is outside of the storage";
        }
        // A target below an existing repository folder would nest the restored folder inside it.
        var containingFolder = getController().getFolderRepository().findContainingFolder(normalizedTarget);
        if (containingFolder != null) {
            return "is inside folder " + containingFolder;
        }
        // The last check is delegated to PathUtils.reasonOutside for the chosen base; its result,
        // null or a reason, is returned unchanged.
        return PathUtils.reasonOutside(storageBase, normalizedTarget, true);
    }

    /*
        Grants owner permission to the current owner, unless a permission already exists.
    */
    private void grantOwnerPermission(Folder restoredFolder, FolderInfo folderInfo, Account currentOwner) {
        // Works on the current database account by OID, falling back to the given object when the
        // database has none.
        var currentRecord = getDatabase().getAccountDAO().findByOID(currentOwner.getOID());
        if (currentRecord == null) {
            currentRecord = currentOwner;
        }
        // Any existing permission for the folder, of whatever mode, is left as is and no owner
        // grant is added.
        if (currentRecord.getPermissionFor(folderInfo) != null) {
            return;
        }
        // The grant is stored immediately so the permission is in the database before the fresh
        // snapshot is written.
        currentRecord.grant(FolderPermission.owner(folderInfo));
        getDatabase().getAccountDAO().store(currentRecord);
        logInfo(restoredFolder + ": " + currentRecord + " has " + AccessMode.OWNER);
    }

    /**
     * Grants each recorded account its recorded permission on the folder, matching accounts by
     * OID, then by username.
     */
    private void restoreMemberPermissions(Folder restoredFolder, FolderInfo folderInfo, FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getAccounts() == null) {
            return;
        }
        for (var recorded : snapshot.getAccounts()) {
            // By OID first, survives renames
            var currentRecord = getDatabase().getAccountDAO().findByOID(recorded.getOID());
            // The username fallback covers accounts whose OID is no longer found; missing accounts
            // are logged and skipped.
            if (currentRecord == null) {
                currentRecord = getDatabase().getAccountDAO().findByUsername(recorded.getUsername());
            }
            if (currentRecord == null) {
                logWarning(folderInfo + ": Member " + recorded.getUsername() + " not found");
                continue;
            }
            // Recorded accounts with no permission for this folder are skipped.
            var permission = recorded.getPermissionFor(folderInfo);
            if (permission == null) {
                continue;
            }
            // Each account is stored right after its grant.
            currentRecord.grant(permission);
            getDatabase().getAccountDAO().store(currentRecord);
            logInfo(restoredFolder + ": " + currentRecord + " has " + permission.getMode());
        }
    }

    /**
     * Groups are matched by OID only; a missing group is logged and skipped.
     */
    private void restoreGroupPermissions(Folder restoredFolder, FolderInfo folderInfo, FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getGroups() == null) {
            return;
        }
        for (var recorded : snapshot.getGroups()) {
            var currentRecord = getDatabase().getGroupDAO().findByOID(recorded.getOID());
            if (currentRecord == null) {
                logWarning(folderInfo + ": Group " + recorded.getName() + " not found");
                continue;
            }
            var permission = recorded.getPermissionFor(folderInfo);
            if (permission == null) {
                continue;
            }
            // Existing permissions of the group on this folder are removed before the recorded one
            // is granted, so only one remains.
            currentRecord.revokeAllFolderPermissions(folderInfo); // prevent duplicate permissions
            currentRecord.grant(permission);
            getDatabase().getGroupDAO().store(currentRecord);
            logInfo(restoredFolder + ": " + currentRecord + " has " + permission.getMode());
        }
    }

    /**
     * Stores each recorded link whose file can be found, then writes a fresh snapshot so the
     * metadata includes the restored links.
     */
    private void restoreLinks(Folder restoredFolder, FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getLinks() == null || snapshot.getLinks().isEmpty()) {
            return;
        }
        // Restore each link by creating it in the database
        for (var link : snapshot.getLinks()) {
            restoreLink(restoredFolder, link);
        }
        // Update metadata with newly restored links
        new FolderPermissionSnapshot(restoredFolder.getInfo()).save(getController());
        // The snapshot is saved here even if every link was skipped.
        logInfo(restoredFolder + ": Updated metadata snapshot with restored links");
    }

    /**
     * Restores a single shared link by creating it in the database.
     *
     * @param restoredFolder the restored folder
     * @param recordedLink   the link from the metadata snapshot
     */
    private void restoreLink(Folder restoredFolder, FileLink recordedLink) {
        // Any failure for one link is logged and does not stop the remaining links or the restore.
        try {
            // Try to find existing FileInfo (may not exist yet depending on scan state)
            var relativeName = recordedLink.getRelativeName();
            // Looks the file up in the restored folder's database, which may not yet list it right
            // after the restore.
            var existingFile = findFileInfo(restoredFolder, relativeName);

            // Links to files not yet known to the database are skipped, not kept for later.
            if (existingFile == null) {
                // File doesn't exist in DB yet
                logWarning(restoredFolder + ": Skipping link for " + relativeName + " - file not found in restored folder");
                return;
            }

            // Check if link already exists (idempotency)
            if (getDatabase().getFileLinkDAO().findByFileInfo(existingFile) != null) {
                // An existing link for the file means nothing is stored, so repeated restores do
                // not duplicate links.
                logFine(restoredFolder + ": Link already exists for " + relativeName);
                return;
            }

            // Create the link in database
            getDatabase().getFileLinkDAO().store(recordedLink);
            // The recorded link object is stored as it was read from the snapshot.
            logInfo(restoredFolder + ": Restored shared link for " + relativeName);

        } catch (Exception e) {
            logWarning(restoredFolder + ": Failed to restore link: " + e);
        }
    }

    /**
     * Finds a FileInfo by relative name within the restored folder.
     *
     * @param folder       the restored folder
     * @param relativeName the relative path name
     * @return the FileInfo, or null if not found
     */
    private FileInfo findFileInfo(Folder folder, String relativeName) {
        // A null or empty relative name denotes the folder's base directory.
        if (relativeName == null || relativeName.isEmpty()) {
            return folder.getBaseDirectoryInfo();
        }

        // Query database for file
        var fileInfoLookup = FileInfoFactory.lookupInstance(folder.getInfo(), relativeName);
        // Builds a lookup key from folder and relative name and queries the folder's DAO; null
        // means not found.
        return folder.getDAO().find(fileInfoLookup, null);
    }

    /**
     * Returns the folder identity saved in the archive's folder statistic; a missing file, failed
     * load or any exception gives null.
     */
    private FolderInfo readFolderInfoFromStatistic(Path archivePath) {
        try {
            var systemSubDir = archivePath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
            if (Files.notExists(systemSubDir)) {
                return null;
            }
            Path stats = systemSubDir.resolve("FolderStatistic");
            if (Files.notExists(stats)) {
                return null;
            }
            FolderStatisticInfo folderStatisticInfo = FolderStatisticInfo.load(stats);
            if (folderStatisticInfo == null) {
                return null;
            }
            return folderStatisticInfo.getFolder();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Treats every directory below the storage base as an owner directory and collects from its
     * <system subdir>/archive.
     */
    private void collectUserArchives(Path storageBase, String search, Map<FolderInfo, Path> result) {
        if (Files.notExists(storageBase)) {
            return;
        }
        // A missing storage base is skipped; an IO error ends only this storage's scan.
        try (var ownerDirs = Files.newDirectoryStream(storageBase, Files::isDirectory)) {
            for (var ownerDir : ownerDirs) {
                var userArchiveDir = ownerDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR).resolve(ARCHIVE_DIR_NAME);
                collectArchives(userArchiveDir, search, result);
            }
        } catch (IOException e) {
            logWarning("Error scanning user archives at " + storageBase + ": " + e);
        }
    }

    /**
     * Adds each archived folder directory below archiveDir whose identity can be read and which
     * matches the search; plain files such as Size are ignored.
     */
    private void collectArchives(Path archiveDir, String search, Map<FolderInfo, Path> result) {
        if (Files.notExists(archiveDir)
                || !Files.isDirectory(archiveDir)) {
            return;
        }
        try (var archiveDirs = Files.newDirectoryStream(archiveDir, Files::isDirectory)) {
            for (var archiveFolder : archiveDirs) {
                try {
                    // Record first, archive files second; folders with no readable identity are
                    // left out.
                    var folderInfo = readArchiveFolderInfo(archiveFolder);
                    if (folderInfo == null) {
                        continue;
                    }
                    // A null or empty search keeps every folder.
                    if (search != null && !search.isEmpty() && !matchesSearch(folderInfo, search)) {
                        continue;
                    }
                    // The first path found for a folder identity is kept, so storage order decides
                    // which duplicate is listed.
                    if (!result.containsKey(folderInfo)) {
                        result.put(folderInfo, archiveFolder);
                    }
                } catch (Exception e) {
                    logWarning("Error reading archived folder: " + archiveFolder + ": " + e);
                }
            }
        } catch (IOException e) {
            logWarning("Error scanning archive directory: " + archiveDir + ": " + e);
        }
    }

    /**
     * Reads the folder identity from the archive record first, from the archive directory as fallback.
     *
     * @param archiveDir the archived folder
     * @return the folder info
     */
    private FolderInfo readArchiveFolderInfo(Path archiveDir) {
        // The record, keyed by this directory's path, is the authoritative identity; the archive's
        // own files are read only without one.
        var snapshot = FolderPermissionSnapshot.loadRecord(recordFileFor(archiveDir), archiveDir);
        return snapshot != null ? snapshot.getFolderInfo() : readFolderInfo(archiveDir);
    }

    /**
     * Reads the folder identity from the metadata snapshot first, the statistic as fallback
     *
     * @param archiveDir the archived folder
     * @return the folder info
     */
    private FolderInfo readFolderInfo(Path archiveDir) {
        // Reads the JSON permission snapshot from the archive's system subdir and uses its folder
        // info when present.
        var snapshot = FolderPermissionSnapshot.loadJSON(archiveDir
                .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                .resolve("FolderPermissionSnapshot.json"));
        if (snapshot != null && snapshot.getFolderInfo() != null) {
            return snapshot.getFolderInfo();
        }
        // The folder statistic is the last source of the identity.
        return readFolderInfoFromStatistic(archiveDir);
    }

    /**
     * Matches by folder ID only, so the name stored in the archive may differ; stops at the first
     * match.
     */
    private boolean containsArchiveOf(Path userArchiveDir, FolderInfo folderInfo) {
        if (Files.notExists(userArchiveDir) || !Files.isDirectory(userArchiveDir)) {
            return false;
        }
        try (var archiveDirs = Files.newDirectoryStream(userArchiveDir, Files::isDirectory)) {
            for (var archiveFolder : archiveDirs) {
                var existingInfo = readArchiveFolderInfo(archiveFolder);
                if (existingInfo != null && folderInfo.getId().equals(existingInfo.getId())) {
                    return true;
                }
            }
        } catch (IOException e) {
            logWarning("Error checking archive for " + folderInfo + " in " + userArchiveDir + ": " + e);
        }
        return false;
    }

    /**
     * The name matches case-insensitively, the ID only with exact case. Example: search docs
     * matches the name Docs but not an ID containing DOCS.
     */
    private boolean matchesSearch(FolderInfo folderInfo, String search) {
        var lowerSearch = search.toLowerCase();
        return folderInfo.getName().toLowerCase().contains(lowerSearch)
                || folderInfo.getId().contains(search);
    }

    /**
     * Deletes the parent of the archived folder if it is empty.
     *
     * @param archivePath Archived folder path.
     */
    private void removeEmptyParent(Path archivePath) {
        try {
            var parent = archivePath.getParent();
            // Only an existing, empty parent is removed; a non-empty or missing parent is left in
            // place.
            if (parent != null && Files.exists(parent) && PathUtils.isEmptyDir(parent)) {
                Files.delete(parent);
            }
        } catch (IOException e) {
            logFine("Could not clean up empty parent of " + archivePath + ": " + e);
        }
    }

    /**
     * Deletes each archived folder directly under ownerDir whose directory modification time is
     * before the threshold, then removes ownerDir itself if that left it empty.
     */
    private void purgeOldArchives(Path ownerDir, long thresholdMillis) {
        try (var archiveDirs = Files.newDirectoryStream(ownerDir, Files::isDirectory)) {
            for (var archiveDir : archiveDirs) {
                try {
                    // The age comes from the archived directory's own modification time, not from
                    // the files inside.
                    var lastModified = Files.getLastModifiedTime(archiveDir).toMillis();
                    // A failure on one archive is logged and the loop goes on with the next.
                    if (lastModified < thresholdMillis) {
                        PathUtils.recursiveDelete(archiveDir);
                        sizeCache.remove(archiveDir);
                        deleteRecord(archiveDir);
                        logInfo("Purged old archive: " + archiveDir);
                    }
                } catch (Exception e) {
                    logWarning("Error purging old archive " + archiveDir + ": " + e);
                }
            }
        } catch (IOException e) {
            logWarning("Error scanning account dir for purge: " + ownerDir + ": " + e);
        }
        // Runs even when the scan failed; a user archive directory or system account directory
        // that is now empty is deleted.
        try {
            if (Files.exists(ownerDir) && PathUtils.isEmptyDir(ownerDir)) {
                Files.delete(ownerDir);
            }
        } catch (IOException e) {
            logFine("Could not clean up empty account dir " + ownerDir + ": " + e);
        }
    }
}
