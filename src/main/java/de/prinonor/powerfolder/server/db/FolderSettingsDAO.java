/*
 * Data access for stored folder settings: counts, lookups by server, account, organization, name
 * or filter, per-folder state checks by oid, and statistic and usage updates. ClusterCacheUpdater
 * uses findHostServer and isBlocked to decide whether to unmount a dynamically mounted folder.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface FolderSettingsDAO extends GenericDAO<FolderSettings> {

    int countFolders();

    int countByServerAndName(ServerInfo serverInfo, String name);

    int countByStoragePath(StoragePath storagePath);

    /**
     * Finds all folders on server
     */
    Collection<FolderSettings> findByServer(ServerInfo server);

    /**
     * Finds all folders an account can access on a specific server.
     */
    Collection<FolderSettings> findByAccountAndServer(Account account, ServerInfo server);

    /**
     * Deletes the settings of all folders on the server.
     *
     * @return the number of deleted rows, -1 if the delete failed.
     */
    int deleteByServer(ServerInfo serverInfo);

    List<FolderSettings> findByFilter(FolderSettingsFilterModel model);

    boolean isAutoMounted(FolderInfo requestedFolder);

    /**
     * @return true if the folder is stored on a federated server.
     */
    boolean isStoredInFederation(FolderInfo requestedFolder);

    /**
     * Checks if the folder is blocked.
     *
     * @param oid oid of FolderInfo
     * @return true if blocked
     */
    boolean isBlocked(String oid);

    /**
     * @return server info of server this folder is hosted on, null if its not hosted anywhere
     */
    ServerInfo findHostServer(FolderInfo requestedFolder);

    /**
     * Assigns the folder to the server if no server hosts it or the previous host does, it has a
     * base path and is not blocked.
     *
     * @param operatorInfo the server that takes the folder over
     * @param targetInfo   the server that hosted the folder before, null for none.
     * @return true if the folder is now assigned to the server
     */
    boolean claimFolder(String oid, ServerInfo operatorInfo, ServerInfo targetInfo);

    /**
     * Removes the folder from the server, if that server still hosts it.
     *
     * @return true if the given folder was hosted on the expected server and is released now.
     */
    boolean releaseFolder(String oid, ServerInfo expected);

    Collection<FolderSettings> findByIds(String... oids);

    int countByOrganization(Organization org);

    /**
     * @return true if the base path of a folder starts with the given path.
     */
    boolean hasBasePathStartingWith(String path);

    /**
     * Removes all folders but the given one from the server.
     *
     * @return the number of changed rows, -1 if the update failed.
     */
    int clearServerExcept(ServerInfo server, String keptFolderId);

    /**
     * Sets the sync profile of all folders but the given one.
     *
     * @return the number of changed rows, -1 if the update failed.
     */
    int setSyncProfileExcept(SyncProfile syncProfile, String oid);

    FolderSettings findByBasePath(String basePath);

    /**
     * The argument must not be null; results are keyed by FolderInfo.
     */
    Map<FolderInfo, FolderStatisticInfo> loadStatistics(@NotNull Collection<FolderInfo> folderInfo);

    @NotNull
    long[] getStorageSizes(@NotNull String... folderIds);

    boolean recordStatistic(FolderStatistic folderStatistic);

    boolean updateUsage(FolderInfo requestedFolder, long lastSyncMillis, long fileSizeCount, long fileCount);

    /**
     * @return the settings of the folders no server hosts whose statistics are missing or zero.
     */
    @NotNull List<FolderSettings> findUnhostedWithoutStatistics();

    /**
     * @return true for a folder that nodes of a protocol from before moderation must not see: a
     *         moderated folder.
     */
    default boolean isHiddenFromLegacy(FolderInfo folderInfo) {
        FolderSettings settings = getById(folderInfo.getId());
        return settings != null && settings.isModerated();
    }
}
