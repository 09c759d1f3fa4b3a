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
import org.jetbrains.annotations.Nullable;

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

    int countByServer(ServerInfo serverInfo);

    Collection<FolderSettings> findByFilter(FolderSettingsFilterModel model);

    boolean isAutoMounted(FolderInfo requestedFolder);

    boolean isLocallyHosted(FolderInfo requestedFolder);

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
     * Checks if a folder is movable by the given operator to the target
     * server.
     *
     * @param operatorInfo the server trying to move the folder to another server
     * @param targetInfo   the server trying to move the folder to.
     * @return true if movable
     */
    boolean isMovable(String oid, ServerInfo operatorInfo, ServerInfo targetInfo);

    /**
     * @return true if the given folder is hosted on the expected server.
     */
    boolean isHostedOn(String oid, ServerInfo expected);

    Collection<FolderSettings> findByIds(String... oids);

    int countByOrganization(Organization org);

    boolean isSuspended(String oid);

    int countForServer(ServerInfo server, String namePrefix);

    int countBySyncProfile(SyncProfile syncProfile, String oid);

    FolderSettings findByName(String name);

    /**
     * The argument must not be null; results are keyed by FolderInfo.
     */
    Map<FolderInfo, FolderStatisticInfo> loadStatistics(@NotNull Collection<FolderInfo> folderInfo);

    @NotNull
    long[] getStorageSizes(@NotNull String... folderIds);

    boolean recordStatistic(FolderStatistic folderStatistic);

    boolean updateUsage(FolderInfo requestedFolder, long lastSyncMillis, long fileSizeCount, long fileCount);

    /**
     * May return null, so callers must check before iterating.
     */
    @Nullable List<FolderSettings> findAll();
}
