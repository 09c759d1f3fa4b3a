/*
 * Reads and writes folder settings rows through Hibernate, using criteria queries, HQL and raw
 * JDBC updates. Every public method opens its own session and ends it with commit on success
 * or, in most methods, with rollback on a RuntimeException. The raw JDBC and bulk updates
 * bypass the entity cache, so the methods that use them evict the changed entity after a
 * successful write. Statistics flow in through recordStatistic and updateUsage, which write only
 * values that changed, and flow out through loadStatistics and getStorageSizes. loadStatistics can
 * add the usage of non-inheriting subfolders to their ancestors.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;

/**
 * Folder settings DAO implementation backed by Hibernate.
 */
public class FolderSettingsDao extends HibernateDAO<FolderSettings> implements FolderSettingsDAO {
    /**
     * Upper bound on ids per IN clause: loadStatistics uses it directly, and findByIds uses twice
     * this value.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Holds the two storage sums returned by getStorageSizes, keyed by the id array passed in, and
     * is built with a 5 second setting; failed lookups invalidate their key.
     */
    private final SimpleCache<String[], long[]> entryCache = new SimpleCache<>(5, TimeUnit.SECONDS);

    /**
     * Counts updateUsage calls that changed a row; only used for the periodic fine log.
     */
    private int updatedCount;
    /**
     * Counts updateUsage calls that found nothing to change; it pairs with updatedCount so the
     * fine log fires every 100th call in total.
     */
    private int skippedCount;

    public FolderSettingsDao(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    public void store(FolderSettings o) {
        FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();

        Session session = sProvider.beginSession();
        try {
            // Stores the folder info before the settings that refer to it, within the same
            // session.
            folderInfoDAO.store(o.getFolder());
            super.store(o);
            if (isFine()) {
                logFine("Stored: " + o);
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            logWarning("Unable to store folder settings " + o + ". " + e);
            sProvider.rollback(session);
        }
    }

    @Override
    protected String getIdOfClass(FolderSettings o) {
        return o.getId();
    }

    @Override
    public Collection<FolderSettings> findByServer(ServerInfo serverInfo) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            // A null server selects the settings that have no hosting server, rather than ignoring
            // the server condition.
            if (serverInfo != null) {
                criteria.where(builder.equal(root.get("server"), serverInfo));
            } else {
                criteria.where(builder.isNull(root.get("server")));
            }
            return session.createQuery(criteria).setCacheable(true).getResultList();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<FolderSettings> findByAccountAndServer(@NotNull Account acc, ServerInfo server) {
        Reject.ifNull(acc, "Account");
        // An account without folders returns at once, which also avoids sending an empty IN list
        // to the database.
        if (acc.getFolders().isEmpty()) {
            return Collections.emptyList();
        }
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);

            Predicate serverConstraint = server != null
                    ? builder.equal(root.get("server"), server)
                    : builder.isNull(root.get("server"));
            List<String> ids = new ArrayList<>(acc.getFolders().size());
            for (FolderInfo foInfo : acc.getFolders()) {
                ids.add(foInfo.getId());
            }
            // Both predicates are ANDed: only the account's own folder ids, and only those on the
            // given server, or on no server when server is null.
            criteria.where(serverConstraint, root.get("id").in(ids));
            return session.createQuery(criteria).setCacheable(true).getResultList();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public boolean isAutoMounted(FolderInfo foInfo) {
        // No stored settings counts as not mounted; otherwise the stored-in-cloud flag decides.
        FolderSettings settings = getById(foInfo.id);
        return settings != null && settings.isStoredInCloud();
    }

    @Override
    public boolean isStoredInFederation(FolderInfo foInfo) {
        FolderSettings settings = getById(foInfo.id);
        return settings != null && settings.isStoredInFederation();
    }

    @Override
    public Collection<FolderSettings> findByIds(String... ids) {
        if (ids.length == 0) {
            return new ArrayList<>();
        }

        Session session = sProvider.beginSession();
        try {
            // Up to 2000 ids go in a single query; longer arrays are split, for example 4500 ids
            // into queries of 2000, 2000 and 500 ids, all run in one session.
            if (ids.length <= BATCH_SIZE*2) {
                return queryByIds(session, ids);
            }

            List<String[]> partitions = Util.splitArray(ids, BATCH_SIZE*2);
            List<FolderSettings> settings = new ArrayList<>(ids.length);
            for (String[] part : partitions) {
                settings.addAll(queryByIds(session, part));
            }

            return settings;
        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * Queries {@link FolderSettings} for given IDs with provided {@link Session}.
     *
     * @param session
     *            the session to use.
     * @param ids
     *            the IDs.
     * @return
     *            the settings.
     */
    public Collection<FolderSettings> queryByIds(Session session, String... ids) {
        if (ids.length == 0) {
            return new ArrayList<>();
        }

        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
        Root<FolderSettings> root = criteria.from(FolderSettings.class);
        // The cast makes the array itself the varargs argument of in(), so each id becomes one IN
        // value rather than the array being a single value.
        criteria.where(root.get("id").in((Object[])ids));
        return session.createQuery(criteria).setCacheable(true).getResultList();
    }

    @Override
    public int countFolders() {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            criteria.select(builder.count(criteria.from(FolderSettings.class)));
            // The count query returns a Long; narrowing to int keeps the interface's return type.
            int count = session.createQuery(criteria).setCacheable(true).getSingleResult().intValue();
            // commit is reached only when the query succeeded; any RuntimeException goes to
            // the rollback branch and is rethrown.
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByServerAndName(ServerInfo server, String name) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);

            criteria.select(builder.count(root));
            List<Predicate> parts = new ArrayList<>();
            // The server must always match; unlike findByServer, a null server is not turned into
            // an IS NULL test.
            Predicate serverPred = builder.equal(root.get("server"), server);
            parts.add(serverPred);

            // When name is given, the row whose id equals it is left out of the count; when name
            // is null, every row on the server counts.
            if (name != null) {
                Predicate namePred = builder.notEqual(root.get("id"), name);
                parts.add(namePred);
            }

            criteria.where(parts.toArray(new Predicate[0]));
            int count = session.createQuery(criteria).setCacheable(true).getSingleResult().intValue();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByStoragePath(StoragePath path) {
        Reject.ifNull(path, "StoragePath");
        Reject.ifBlank(path.getPath(), "StoragePath is blank");
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            criteria.select(builder.count(root));
            // Backslashes are doubled so that LIKE, which may treat them as escapes, matches them
            // literally, and the trailing % counts every basePath that starts with the storage
            // path, e.g. "D:\data" matches "D:\data\team".
            criteria.where(builder.like(root.get("basePath"), path.getPath().replace("\\", "\\\\") + "%"));
            int count = session.createQuery(criteria).setCacheable(true).getSingleResult().intValue();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByOrganization(Organization orga) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            criteria.select(builder.count(root));
            // orga must not be null, because its OID is read before the query is built.
            criteria.where(builder.equal(root.get("organizationOID"), orga.getOID()));
            int count = session.createQuery(criteria).setCacheable(true).getSingleResult().intValue();
            sProvider.commit(session);
            return count;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public List<FolderSettings> findByFilter(FolderSettingsFilterModel filter) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);

            List<Predicate> predicates = new ArrayList<>();
            List<Order> orders = new ArrayList<>();

            Join<FolderSettings, FolderInfo> folder = null;

            // A keyword matches a folder name case-insensitively as a substring, or a folder id
            // exactly; only in this case are the results sorted by name.
            if (StringUtils.isNotBlank(filter.getKeyword())) {
                folder = root.join("folder");
                Predicate namePredicate = builder.like(builder.lower(folder.get("name")),
                    "%" + filter.getKeyword().toLowerCase() + "%");
                Predicate idPredicate = builder.equal(folder.get("id"), filter.getKeyword());
                predicates.add(builder.or(namePredicate, idPredicate));
                orders.add(builder.asc(folder.get("name")));
            }
            if (filter.isTopFoldersOnly()) {
                // The folder join is reused when the keyword branch already made it, so the query
                // does not join the folder twice.
                if (folder == null) {
                    folder = root.join("folder");
                }
                predicates.add(builder.isNull(folder.get("topFolder")));
            }
            // inCloud true keeps only hosted folders (server set), false only unhosted ones, and
            // null leaves hosting unfiltered.
            if (filter.getInCloud() != null) {
                if (filter.getInCloud()) {
                    predicates.add(builder.isNotNull(root.get("server")));
                } else {
                    predicates.add(builder.isNull(root.get("server")));
                }
            }
            if (filter.getModerated() != null) {
                predicates.add(builder.equal(root.get("moderated"), filter.getModerated()));
            }
            // Without a member organization, only folders that belong to no organization qualify,
            // with both null and empty OID treated as none.
            if (filter.getMemberOfOrganizationOID() == null) {
                predicates.add(builder.or(
                    builder.isNull(root.get("organizationOID")),
                    builder.equal(root.get("organizationOID"), "")
                ));
            }

            // Any of the member's or administered organizations matches
            List<Predicate> orgFilterPredicates = new ArrayList<>();
            // The member organization adds a match only when the filter is not set to any
            // organization; admin organizations always add one, and all these matches are ORed
            // into a single predicate.
            if (!filter.isMemberOfAnyOrganization() && filter.getMemberOfOrganizationOID() != null) {
                String memberOf = filter.getMemberOfOrganizationOID();
                orgFilterPredicates.add(builder.equal(root.get("organizationOID"), memberOf));
            }
            if (filter.getAdminOfOrganizationOIDs() != null) {
                for (String adminOf : filter.getAdminOfOrganizationOIDs()) {
                    orgFilterPredicates.add(builder.equal(root.get("organizationOID"), adminOf));
                }
            }

            if (!orgFilterPredicates.isEmpty()) {
                predicates.add(builder.or(orgFilterPredicates.toArray(new Predicate[0])));
            }
            
            // All collected predicates are ANDed; an empty list leaves the query unfiltered.
            criteria.where(predicates.toArray(new Predicate[0]));
            if (!orders.isEmpty()) {
                criteria.orderBy(orders);
            }

            Query<FolderSettings> query = session.createQuery(criteria);
            query.setCacheable(true);
            // A max result count of zero or less means no limit.
            if (filter.getMaxResults() > 0) {
                query.setMaxResults(filter.getMaxResults());
            }

            return query.getResultList();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public boolean hasBasePathStartingWith(String folderId) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            criteria.select(builder.count(root));
            // Counts rows whose lower-cased basePath starts with folderId, after doubling
            // backslashes as in countByStoragePath; one match is enough to return true.
            criteria.where(
                builder.like(
                    builder.lower(root.get("basePath")),
                    folderId.replace("\\", "\\\\").toLowerCase() + "%"
                )
            );
            int count = session.createQuery(criteria).getSingleResult().intValue();
            sProvider.commit(session);
            return count >= 1;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int clearServerExcept(ServerInfo server, String name) {
        Session session = sProvider.beginSession();
        try {
            // A bulk update: it clears the server of every row hosted
            // on the given server except the one whose id equals name, and returns the number of
            // changed rows.
            org.hibernate.Query query = session.createQuery("UPDATE FolderSettings SET server = NULL WHERE server = ?1 AND id != ?2");
            query.setParameter(1, server);
            query.setParameter(2, name);
            int count = query.executeUpdate();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            logWarning("Unable to set server to null on folders. " + e);
            sProvider.rollback(session);
            // -1 tells the caller that the update failed and was rolled back, as opposed to zero
            // rows matching.
            return -1;
        }
    }

    @Override
    public boolean claimFolder(String id, ServerInfo currentServer, ServerInfo newServer) {
        Reject.ifBlank(id, "FolderID");
        Reject.ifNull(currentServer, "Server");

        // With no new server the third parameter is NULL, and in SQL "serverInfo_id = NULL" is
        // never true, so only unassigned rows can be claimed.
        String newServerId = newServer != null ? newServer.getId() : null;

        Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        try {
            AtomicBoolean ab = new AtomicBoolean(false);
            session.doWork(c -> {
                // A conditional update assigns the folder to currentServer only if it is
                // unassigned or on newServer, has a non-empty basePath and has no blocks; the
                // condition and the write happen in one statement.
                try (PreparedStatement statement = c.prepareStatement("UPDATE " +
                        "FolderSettings SET serverInfo_id = ? WHERE id = ? " +
                        "AND (serverInfo_id IS NULL OR serverInfo_id = ?) " +
                        "AND basePath IS NOT NULL AND basePath <> '' " +
                        "AND blocks = 0")) {
                    statement.setString(1, currentServer.getId());
                    statement.setString(2, id);
                    statement.setString(3, newServerId);
                    // Exactly one changed row means the claim succeeded; zero means one of the
                    // conditions did not hold or the id is unknown.
                    ab.set(statement.executeUpdate() == 1);
                }
            });
            boolean val = ab.get();
            // The session is closed before the entity is evicted, so the cache is cleared only
            // after the raw update has gone through.
            sProvider.commit(session);
            if (val) {
                // The JDBC update bypasses Hibernate, so the cached FolderSettings for this id
                // would still show the old server without this eviction.
                sessionFactory.getCache().evictEntityData(FolderSettings.class, id);
            }
            return val;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public boolean releaseFolder(String id, ServerInfo owner) {
        Reject.ifBlank(id, "FolderID");
        Reject.ifNull(owner, "Server");

        Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        try {
            AtomicBoolean ab = new AtomicBoolean(false);
            session.doWork(c -> {
                // Clears the server only while owner still holds the folder, so a folder already
                // taken by another server is left alone and false is returned.
                try (PreparedStatement statement = c.prepareStatement("UPDATE " +
                        "FolderSettings SET serverInfo_id = NULL WHERE id = ? " +
                        "AND serverInfo_id = ?")) {
                    statement.setString(1, id);
                    statement.setString(2, owner.getId());
                    ab.set(statement.executeUpdate() == 1);
                }
            });
            boolean val = ab.get();
            sProvider.commit(session);
            if (val) {
                sessionFactory.getCache().evictEntityData(FolderSettings.class, id);
            }
            return val;
        } catch (RuntimeException e) {
            logWarning(id + ": Unable to release the tree of " + owner.getName() + ". " + e);
            sProvider.rollback(session);
            // Failures are logged and reported as false, the same result as when owner does not
            // hold the folder.
            return false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int setSyncProfileExcept(SyncProfile profile, String excludeId) {
        Session session = sProvider.beginSession();
        try {
            // A bulk update that writes the profile's field list to every row except excludeId;
            // the return value is the number of changed rows, or -1 on failure.
            org.hibernate.Query query = session.createQuery("UPDATE FolderSettings SET syncProfile = ?1 WHERE id != ?2");
            query.setParameter(1, profile.getFieldList());
            query.setParameter(2, excludeId);
            int count = query.executeUpdate();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            logWarning("Unable to set sync profile to " + profile + " on folders. " + e);
            sProvider.rollback(session);
            return -1;
        }
    }

    @Override
    public boolean isBlocked(String folderId) {
        Reject.ifBlank(folderId, "FolderID");
        Session session = sProvider.beginSession();
        try {
            org.hibernate.Query query = session.createQuery("SELECT fs.blocks FROM FolderSettings fs WHERE fs.id = ?1");
            query.setString(1, folderId);
            Number blocks = (Number) query.uniqueResult();
            // Any positive blocks count means blocked; a missing row means not blocked.
            return blocks != null && blocks.intValue() > 0;
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public ServerInfo findHostServer(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");

        // Hosting is read from the top folder's row, so a subfolder reports the server of its top
        // folder.
        FolderInfo topInfo = foInfo.getTopFolder();
        String topId = topInfo != null ? topInfo.getId() : foInfo.getId();

        Session session = sProvider.beginSession();
        try {
            return queryServer(session, topId);
        } finally {
            sProvider.commit(session);
        }
    }

    private ServerInfo queryServer(Session session, String topId) {
        org.hibernate.Query query = session.createQuery("SELECT fs.server FROM FolderSettings fs WHERE fs.id = ?1");
        query.setString(1, topId);
        return (ServerInfo) query.uniqueResult();
    }

    @Override
    public int deleteByServer(ServerInfo server) {
        Reject.ifNull(server, "ServerInfo is null");
        Session session = sProvider.beginSession();
        try {
            // Deletes every settings row whose server is the given one and returns how many were
            // removed.
            int count = session.createQuery("DELETE FROM FolderSettings WHERE server.id = :id")
                .setString("id", server.getId())
                .executeUpdate();
            if (count > 0) {
                logInfo("Deleted " + count + " FolderSettings of service " + server.getId());
            }
            sProvider.commit(session);
            return count;
        } catch (Exception e) {
            sProvider.rollback(session);
            // Any failure, checked or not, is rolled back and reported as -1.
            return -1;
        }
    }

    @Override
    public FolderSettings findByBasePath(String name) {
        Reject.ifBlank(name, "BasePath");

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            criteria.where(builder.equal(root.get("basePath"), name));
            // At most two rows are fetched, which is enough to detect a duplicate basePath without
            // loading every match.
            Collection<FolderSettings> folders = session.createQuery(criteria).setMaxResults(2).setCacheable(true).getResultList();
            if (folders.isEmpty()) {
                return null;
            }
            if (folders.size() >= 2) {
                logWarning("Found duplicate folder settings on basePath: " + name + ": " + folders);
            }
            // With duplicates, the first row the query returned wins after the warning.
            return folders.iterator().next();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> loadStatistics(@NotNull Collection<FolderInfo> foInfos) {
        Reject.ifNull(foInfos, "foInfos");
        if (foInfos.isEmpty()) {
            return Collections.emptyMap();
        }
        // Large inputs are handled by recursion over slices of 1000, e.g. 2500 folders become
        // queries for 0–999, 1000–1999 and 2000–2499, with the results merged into one map.
        if (foInfos.size() > BATCH_SIZE) {
            List<FolderInfo> foInfoList = new ArrayList<>(foInfos);
            Map<FolderInfo, FolderStatisticInfo> stats = new HashMap<>();
            for (int i = 0; i < foInfoList.size(); i += BATCH_SIZE) {
                stats.putAll(loadStatistics(foInfoList.subList(i, Math.min(foInfoList.size(), i + BATCH_SIZE))));
            }
            return stats;
        }

        String[] ids = new String[foInfos.size()];
        // Maps each id back to the caller's FolderInfo, so result keys are the caller's objects; a
        // duplicated id keeps the last FolderInfo.
        Map<String, FolderInfo> idMap = new HashMap<>();
        int i = 0;
        for (FolderInfo foInfo : foInfos) {
            ids[i++] = foInfo.id;
            idMap.put(foInfo.id, foInfo);
        }

        Map<FolderInfo, FolderStatisticInfo> stats = new HashMap<>();
        Session session = sProvider.beginSession();
        try {
            org.hibernate.Query query = session.createQuery("SELECT fs.id, fs.usedStorage, fs.archivedStorage, fs.itemsCount, fs.blocks FROM FolderSettings fs WHERE fs.id IN :ids");
            query.setParameterList("ids", ids);
            List<Object[]> result = query.list();
            for (Object[] fields : result) {
                String id = String.valueOf(fields[0]);
                // Null storage and item columns become -1, meaning unknown, while null blocks
                // become 0.
                long usedStorage = fields[1] != null ? ((Number) fields[1]).longValue() : -1;
                long archivedStorage = fields[2] != null ? ((Number) fields[2]).longValue() : -1;
                int itemsCount = fields[3] != null ? ((Number) fields[3]).intValue() : -1;
                int blocks = fields[4] != null ? ((Number) fields[4]).intValue() : 0;

                // Folders with no settings row get no entry in the result map.
                FolderInfo foInfo = idMap.get(id);
                FolderStatisticInfo stat = new FolderStatisticInfo(foInfo);
                stat.setTotalSize(usedStorage);
                stat.setArchiveSize(archivedStorage);
                stat.setTotalFilesCount(itemsCount);
                stat.setBlocks(blocks);
                stats.put(foInfo, stat);
            }

            // Runs in the same session, after the direct values are set, because it adds to them.
            applyInheritedStatistics(session, stats);

            return stats;
        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * When inheritance interruption is enabled, adds to each loaded folder the usage of subfolders
     * below it that do not inherit permissions, since those subfolders have their own settings
     * rows.
     */
    private void applyInheritedStatistics(Session session, Map<FolderInfo, FolderStatisticInfo> stats) {
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            return;
        }

        Set<String> loadedTopFolders = new HashSet<>();
        for (FolderInfo foInfo : stats.keySet()) {
            // A subfolder is looked up under its top folder id, and a top folder under its own id.
            loadedTopFolders.add(foInfo.isSubFolder() && foInfo.getTopFolder() != null
                    ? foInfo.getTopFolder().id
                    : foInfo.id);
        }
        if (loadedTopFolders.isEmpty()) {
            return;
        }

        // One query fetches, for all affected top folders, the non-inheriting subfolders with
        // their path parts and usage columns.
        @SuppressWarnings("unchecked")
        List<Object[]> rawRows = session.createQuery(
                "SELECT fi.topFolder.id, fi.topPath, fi.name, fs.usedStorage, fs.archivedStorage, fs.itemsCount "
                    + "FROM FolderSettings fs, FolderInfo fi "
                    + "WHERE fs.id = fi.id AND fi.inheritsPermissions = :inherits AND fi.topFolder.id IN :tops")
            .setBoolean("inherits", false)
            .setParameterList("tops", loadedTopFolders)
            .list();

        Map<String, NavigableMap<String, List<Object[]>>> rowsByTopFolder = new HashMap<>();
        for (Object[] rawRow : rawRows) {
            String name = Objects.toString(rawRow[2], "");
            // Builds the subfolder's full path below its top folder, e.g. topPath "a" and name "b"
            // give "a/b", and a blank topPath gives just "b".
            String topPath = StringUtils.isBlank((String) rawRow[1])
                    ? name
                    : rawRow[1] + "/" + name;
            // Rows are grouped by top folder id and then, in a sorted map, by path, so a path
            // prefix selects a contiguous range.
            rowsByTopFolder.computeIfAbsent(String.valueOf(rawRow[0]), k -> new TreeMap<>())
                .computeIfAbsent(topPath, k -> new ArrayList<>())
                .add(rawRow);
        }

        for (Map.Entry<FolderInfo, FolderStatisticInfo> entry : stats.entrySet()) {
            FolderInfo foInfo = entry.getKey();
            FolderStatisticInfo stat = entry.getValue();
            NavigableMap<String, List<Object[]>> rowsByPath = rowsByTopFolder.get(
                foInfo.isSubFolder() && foInfo.getTopFolder() != null
                    ? foInfo.getTopFolder().id
                    : foInfo.id);
            if (rowsByPath == null) {
                continue;
            }

            // A subfolder selects only paths under its own location plus "/", while a top folder
            // uses "" and so takes all its non-inheriting subfolders.
            String location = foInfo.isSubFolder() ? foInfo.locationPath() + "/" : "";
            // The range from location to location followed by Character.MAX_VALUE holds the keys
            // starting with that prefix: for "a/" it includes "a/b" and "a/b/c" but not "ab".
            for (List<Object[]> rows : rowsByPath.subMap(location, true, location + Character.MAX_VALUE, false).values()) {
                for (Object[] rawRow : rows) {
                    // An unknown (-1) base value is treated as 0 before adding, so the sum of
                    // known parts is not reduced by one.
                    stat.setTotalSize(Math.max(0, stat.getTotalSize()) + asNonNegativeLong(rawRow[3]));
                    stat.setArchiveSize(Math.max(0, stat.getArchiveSize()) + asNonNegativeLong(rawRow[4]));
                    // The sum is computed as a long and then narrowed to int for the file count
                    // setter.
                    stat.setTotalFilesCount((int) (Math.max(0, stat.getTotalFilesCount()) + asNonNegativeLong(rawRow[5])));
                }
            }
        }
    }

    /**
     * Null, non-numeric and negative values count as 0, so unknown subfolder usage adds nothing.
     */
    private static long asNonNegativeLong(Object value) {
        return value instanceof Number ? Math.max(0, ((Number)value).longValue()) : 0;
    }

    @Override
    @NotNull
    public long[] getStorageSizes(@NotNull String... folderIds) {
        if (folderIds.length == 0) {
            // No ids yields zero sums without touching the cache or database.
            return new long[]{0, 0};
        }

        // A cached result for the same key is returned directly within the cache's lifetime.
        long[] cached = entryCache.getValidEntry(folderIds);
        if (cached != null) {
            return cached;
        }

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Object[]> criteria = builder.createQuery(Object[].class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            criteria.multiselect(
                builder.sum(root.get("usedStorage")),
                builder.sum(root.get("archivedStorage"))
            );
            // Rows whose used or archived storage is null are excluded from both sums, not just
            // from the one with the null.
            criteria.where(
                root.get("id").in(Arrays.asList(folderIds)),
                builder.isNotNull(root.get("usedStorage")),
                builder.isNotNull(root.get("archivedStorage"))
            );
            List<Object[]> result = session.createQuery(criteria).setCacheable(true).getResultList();
            if (result.size() < 1) {
                return new long[]{0, 0};
            }
            Object[] fields = result.get(0);
            long[] storageSizes;
            // SUM over no matching rows yields null values, which are turned into 0.
            if (fields.length >= 2) {
                storageSizes = new long[]{
                    fields[0] != null ? ((Number)fields[0]).longValue() : 0,
                    fields[1] != null ? ((Number)fields[1]).longValue() : 0,
                };
            } else {
                storageSizes = new long[]{0, 0};
            }
            entryCache.put(folderIds, storageSizes);
            sProvider.commit(session);
            return storageSizes;
        } catch (RuntimeException e) {
            // On failure the key is dropped and {-1, -1} signals that the sums are unknown.
            entryCache.invalidate(folderIds);
            sProvider.rollback(session);
            return new long[]{-1, -1};
        }
    }

    @Override
    public boolean recordStatistic(FolderStatistic folderStatistic) {
        Reject.ifNull(folderStatistic, "folderStatistic");

        // Don't update if there is no change in data.
        if (!needsStatisticsUpdate(folderStatistic)) {
            return false;
        }

        // The local files count is passed as the items count written to the row.
        return updateUsage(
                folderStatistic.getInfo().getFolder(),
                folderStatistic.getLocalSize(),
                folderStatistic.getArchiveSize(),
                folderStatistic.getLocalFilesCount()
        );
    }

    @Override
    public boolean updateUsage(FolderInfo foInfo, long usedStorage, long archivedStorage, long itemsCount) {
        Reject.ifNull(foInfo, "folderInfo");
        String id = foInfo.getId();
        Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        try {
            // Write statistics only if any value changed.
            AtomicBoolean ab = new AtomicBoolean(false);
            session.doWork(c -> {
                // The WHERE clause makes the write conditional: COALESCE maps stored nulls to -1,
                // so e.g. nulls against new values 0, 0, 0 differ and are written, while three
                // equal values change nothing.
                try (PreparedStatement statement = c.prepareStatement("UPDATE " +
                        "FolderSettings SET usedStorage = ?, archivedStorage " +
                        "= ?, itemsCount = ? WHERE id = ? AND (COALESCE(usedStorage, -1) <> ? OR COALESCE(archivedStorage, -1) <> ? OR COALESCE(itemsCount, -1) <> ?)")) {
                    statement.setLong(1, usedStorage);
                    statement.setLong(2, archivedStorage);
                    statement.setLong(3, itemsCount);
                    statement.setString(4, id);
                    statement.setLong(5, usedStorage);
                    statement.setLong(6, archivedStorage);
                    statement.setLong(7, itemsCount);
                    // executeUpdate returns 0 when all three values already match, which is
                    // reported as false.
                    ab.set(statement.executeUpdate() > 0);
                }
            });
            boolean val = ab.get();
            if (val) {
                updatedCount++;
            } else {
                skippedCount++;
            }
            // Logs the running totals once every 100 calls, counting updated and skipped calls
            // together.
            if ((updatedCount + skippedCount) % 100 == 0) {
                if (isFine()) {
                    logFine(foInfo + ": updateStatistics to DB skipped/done " + skippedCount + "/" + updatedCount);
                }
            }
            if (isFine()) {
                if (val) {
                    logFine(foInfo + ": updateStatistics with values usedSpace=" + usedStorage
                                + ", archivedSize=" + archivedStorage + ", itemsCount="
                                + itemsCount);
                } else {
                    if (isFiner()) {
                        logFiner(foInfo + ": NO updateStatistics necessary with values usedSpace="
                                    + usedStorage + ", archivedSize=" + archivedStorage
                                    + ", itemsCount=" + itemsCount);
                    }
                }
            }
            sProvider.commit(session);
            if (val) {
                // The row was changed through JDBC, so the cached entity is evicted to keep its
                // statistics current.
                sessionFactory.getCache().evictEntityData(FolderSettings.class, id);
            }
            return val;
        } catch (RuntimeException e) {
            // MySQL deadlocks are rolled back without a warning; other failures are logged, and
            // all return false.
            if (!Util.isMySQLDeadlock(e)) {
                logWarning(foInfo + ": Unable to update statistics with values usedSpace=" + usedStorage
                    + ", archivedSize=" + archivedStorage + ", itemsCount="
                    + itemsCount + ". " + e);
            }
            sProvider.rollback(session);
            return false;
        }
    }

    @Override
    @NotNull
    public List<FolderSettings> findUnhostedWithoutStatistics() {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FolderSettings> criteria = builder.createQuery(FolderSettings.class);
            Root<FolderSettings> root = criteria.from(FolderSettings.class);
            // Returns only settings without a server where at least one of items
            // count, archived storage or used storage is zero or null.
            criteria.where(
                builder.isNull(root.get("server")),
                builder.or(
                    builder.equal(root.get("itemsCount"), 0L),
                    builder.isNull(root.get("itemsCount")),
                    builder.equal(root.get("archivedStorage"), 0L),
                    builder.isNull(root.get("archivedStorage")),
                    builder.equal(root.get("usedStorage"), 0L),
                    builder.isNull(root.get("usedStorage"))));
            List<FolderSettings> result = session.createQuery(criteria).getResultList();
            // Both a null and an empty result become an immutable empty list, so callers never get
            // null.
            return result == null || result.isEmpty()
                ? Collections.emptyList()
                : result;
        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * Checks if we need to update the statistics for the given folder
     * statistic.
     *
     * @param stat the folder statistic.
     * @return true if to update.
     */
    private boolean needsStatisticsUpdate(FolderStatistic stat) {
        FolderInfo foInfo = stat.getInfo().getFolder();
        FolderStatisticInfo previousStatistics = stat.getPreviousInfo();
        // Without previous statistics there is nothing to compare with, so an update is always
        // needed.
        if (previousStatistics == null) {
            if (isFine()) {
                logFine(foInfo + ": No previous statistics, requires update");
            }
            return true;
        }

        // Local size, archive size and local file count are read into these locals and compared
        // with the previous size, archive size and file count below.
        long itemsCount = stat.getLocalSize();
        long archivedSize = stat.getArchiveSize();
        long usedSpace = stat.getLocalFilesCount();

        MemberInfo thisMember = stat.getController().getMySelf().getInfo();

        // The previous size and file count are looked up for this node's own member; a missing
        // value makes the comparison fail and forces an update.
        Long stored = previousStatistics.getSize(thisMember);
        Integer filesCount = previousStatistics.getFilesCount(thisMember);

        // All three values must match the previous ones to skip the write; any difference, or a
        // null previous value, returns true.
        boolean same = stored != null && itemsCount == stored &&
                archivedSize == previousStatistics.getArchiveSize() &&
                filesCount != null && usedSpace == filesCount;
        if (same) {
            if (isFiner()) {
                logFiner(foInfo + ": Skipping updateStatistics [usedSpace: " + stored + " -> " + itemsCount
                    + ", archivedSize: " + previousStatistics.getArchiveSize() + " -> " + archivedSize
                    + ", itemsCount: " + filesCount + " -> " + usedSpace + "]");
            }
            return false;
        }

        if (isFine()) {
            logFine(foInfo + ": Performing updateStatistics [usedSpace: " + stored + " -> " + itemsCount
                + ", archivedSize: " + previousStatistics.getArchiveSize() + " -> " + archivedSize
                + ", itemsCount: " + filesCount + " -> " + usedSpace + "]");
        }
        return true;
    }

}
