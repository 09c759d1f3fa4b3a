/*
 * Persists folder descriptions (FolderInfo) through Hibernate and answers sub-folder queries on
 * them. Storing protects the stored row: an entry without a name does not overwrite a named one,
 * and an older version does not overwrite a newer one. Lookup instances are skipped by
 * storeIfMissing and stored with a warning by store, and that warning is given at most once per id
 * across all instances of the class. The other methods count the accounts and groups holding a
 * permission on a folder via native SQL, list sub-folders of a top folder by location, and reset
 * negative versions in bulk. Each query method opens its own session, closes it on success and
 * rolls it back on a RuntimeException.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.LongType;

public class FolderInfoHibernateDAO extends HibernateDAO<FolderInfo> implements FolderInfoDAO {

    /**
     * Ids already warned about as lookup instances, so each is warned about once.
     */
    private static final Set<String> lookupWarnedIds = ConcurrentHashMap.newKeySet();
    /**
     * Cap on remembered ids. Once it is reached no new id is added, so new ids are no longer
     * warned about and the set stops growing.
     */
    private static final int MAX_LOOKUP_WARNED_IDS = 50000;

    /**
     * Returns true the first time an id is seen while the set is below the cap. It returns false
     * for a repeat, or for any id once the cap is reached. The size check runs before add, so a
     * full set is not grown.
     */
    private static boolean markLookupWarned(String folderId) {
        return lookupWarnedIds.size() < MAX_LOOKUP_WARNED_IDS && lookupWarnedIds.add(folderId);
    }

    public FolderInfoHibernateDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    /**
     * Blank ids are rejected before the lookup; store and storeIfMissing look up through this
     * method and so inherit the check.
     */
    @Override
    public FolderInfo findByID(String id) {
        Reject.ifBlank(id, "ID is blank");
        return super.getById(id);
    }

    @Override
    public void delete(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        super.delete(folderInfo);
    }

    /**
     * Stores only when no row with the id exists yet. A lookup instance of an unknown folder is
     * never stored: the first such id logs a warning with a stack dump, and repeats log at finer
     * level only.
     */
    @Override
    public void storeIfMissing(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        FolderInfo fi = findByID(folderInfo.getId());
        if (fi != null) {
            return;
        }
        if (folderInfo.isLookupInstance()) {
            if (markLookupWarned(folderInfo.getId())) {
                logWarning(folderInfo + ": Not storing lookup instance of an unknown folder", new StackDump());
            } else if (isFiner()) {
                logFiner(folderInfo + ": Not storing lookup instance of an unknown folder");
            }
            return;
        }
        store(folderInfo);
    }

    /**
     * Decides between keeping the stored row and overwriting it. A nameless entry never replaces a
     * named one. A nameless entry with no named row behind it is still stored, with a warning.
     */
    @Override
    public void store(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        FolderInfo fi = findByID(folderInfo.getId());
        if (StringUtils.isBlank(folderInfo.getName())) {
            if (fi != null && StringUtils.isNotBlank(fi.getName())) {
                // Lookup instances return silently here, and only full instances warn.
                if (!folderInfo.isLookupInstance()) {
                    logWarning("Not updating FolderInfo without name: " + folderInfo + ". Got and preserving in DB: " + fi,
                            new StackDump());
                }
                return;
            } else {
                logWarning(folderInfo + ": Storing FolderInfo without name" + folderInfo, new StackDump());
            }
        }
        try {
            // Example: with stored version 5, an incoming version 3 keeps the stored row, while an
            // incoming 5 or 6 overwrites it. An older incoming version that saysTheSameAs the
            // stored one logs at fine level, and a differing one warns.
            if (fi != null && fi.getVersion() > folderInfo.getVersion()) {
                if (folderInfo.saysTheSameAs(fi)) {
                    logFine("Not updating older version of identical content: " + folderInfo + ". In DB: " + fi);
                } else {
                    logWarning("Not updating older version: " + folderInfo.toDetailString() + ". Found and preserving in DB: "
                                   + fi.toDetailString(),
                               new StackDump());
                }
            } else {
                // markLookupWarned is evaluated only for lookup instances, so only they use up
                // slots in the warned set.
                if (folderInfo.isLookupInstance() && markLookupWarned(folderInfo.getId())) {
                    logWarning(folderInfo + ": Storing lookup instance", new StackDump());
                }
                super.store(folderInfo);
            }
        } catch (RuntimeException e) {
            // On a failed insert of a new row the row is read back. If one now exists under the
            // id, the failure is logged as an entry already present and swallowed; otherwise,
            // and for any failed update, the exception is rethrown.
            FolderInfo folderInfoDB = super.getById(getIdOfClass(folderInfo));
            if (fi == null && folderInfoDB != null) {
                logWarning("FolderInfo for " + folderInfo.getName() + "/" + folderInfo.getId()
                               + " already in database. Skipping insert: " + e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Sets every negative version to 0 in one bulk update and returns the number of rows changed,
     * or -1 when the update fails; failures are logged, not thrown. The session factory is taken
     * before the session is closed, so the second-level cache region of FolderInfo can still be
     * evicted afterwards and cached entities are reloaded with the new versions.
     */
    @Override
    public int repairLookupInstances() {
        final Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        try {
            final int fixed = session
                    .createQuery("UPDATE FolderInfo SET version = 0 WHERE version < 0")
                    .executeUpdate();
            sProvider.commit(session);
            if (fixed > 0) {
                sessionFactory.getCache().evictEntityRegion(FolderInfo.class);
            }
            return fixed;
        } catch (RuntimeException e) {
            logWarning("Unable to correct the stored lookup instances. " + e);
            sProvider.rollback(session);
            return -1;
        }
    }

    /**
     * Adds up the rows in Account_permissions and AGroup_permissions whose element matches the
     * LIKE pattern built from the folder id, with '!' as the escape character. Both native counts
     * run in the same session, and their results are added as ints.
     */
    @Override
    public int countMembers(FolderInfo folderInfo) {
        Session session = sProvider.beginSession();
        try {
            String escapedFolderId = encodeParameter(folderPermissionLikePattern(folderInfo.getId()));

            SQLQuery q1 = session
                    .createSQLQuery("SELECT count(*) AS count FROM Account_permissions WHERE element LIKE ? ESCAPE '!'")
                    .addScalar("count", LongType.INSTANCE);
            q1.setParameter(1, escapedFolderId);

            SQLQuery q2 = session
                    .createSQLQuery("SELECT count(*) AS count FROM AGroup_permissions WHERE element LIKE ? ESCAPE '!'")
                    .addScalar("count", LongType.INSTANCE);
            q2.setParameter(1, escapedFolderId);

            Number numberOfAccounts = (Number) q1.uniqueResult();
            Number numberOfGroups = (Number) q2.uniqueResult();
            int result = numberOfAccounts.intValue() + numberOfGroups.intValue();
            sProvider.commit(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Returns all folders whose topFolder is this folder, ordered by name and then id. The
     * topFolder id is the same in every row, so sorting on it first does not change the order.
     */
    @Override
    public Collection<FolderInfo> getSubFolders(FolderInfo topFolderInfo) {
        Reject.ifNull(topFolderInfo, "Top folder info is null");
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<FolderInfo> query = cb.createQuery(FolderInfo.class);
            Root<FolderInfo> root = query.from(FolderInfo.class);
            query.where(cb.equal(root.get("topFolder").get("id"), topFolderInfo.getId()));
            query.orderBy(
                cb.asc(root.get("topFolder").get("id")),
                cb.asc(root.get("name")),
                cb.asc(root.get("id")));
            List<FolderInfo> ret = session.createQuery(query).getResultList();
            sProvider.commit(session);
            return ret;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Collects the sub-folders of topFolder at a relative location, either exactly there or nested
     * below it. The location is split into a parent path and a last element. For location a/b/c
     * with parent a/b the name is c, and when the parent is empty the whole location is the name.
     */
    @Override
    public Collection<FolderInfo> getSubFoldersAt(FolderInfo topFolder, String location) {
        Reject.ifNull(topFolder, "Top folder info is null");
        Reject.ifBlank(location, "Location is blank");
        String path = FileInfo.parentOfRelativeName(location);
        String name = path.isEmpty() ? location : location.substring(path.length() + 1);
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<FolderInfo> query = cb.createQuery(FolderInfo.class);
            Root<FolderInfo> root = query.from(FolderInfo.class);
            Path<String> topPath = root.get("topPath");
            // An empty parent path matches rows whose topPath is null or empty, so both stored
            // forms count as top level.
            Predicate pathPredicate = path.isEmpty()
                    ? cb.or(cb.isNull(topPath), cb.equal(topPath, ""))
                    : cb.equal(topPath, path);
            // Escapes the LIKE wildcards with '!' so the location text matches literally. '!' is
            // replaced first so the escapes added for '%' and '_' are not doubled. Example: x_y
            // becomes x!_y, and the pattern x!_y/% matches topPath values starting with x_y/.
            String pathPrefix = location.replace("!", "!!").replace("%", "!%").replace("_", "!_");
            // Candidates are rows at the location itself (parent path plus name), rows whose
            // topPath equals the location, and rows whose topPath lies below it.
            query.where(
                cb.equal(root.get("topFolder").get("id"), topFolder.getId()),
                cb.or(
                    cb.and(pathPredicate, cb.equal(root.get("name"), name)),
                    cb.equal(topPath, location),
                    cb.like(topPath, pathPrefix + "/%", '!')));
            List<FolderInfo> dbResults = session.createQuery(query).getResultList();
            sProvider.commit(session);

            Collection<FolderInfo> result = new ArrayList<>(dbResults);
            // The query only narrows the candidates; FolderInfoDAO.isAt then filters them against
            // the location in memory.
            result.removeIf(folderInfo -> !FolderInfoDAO.isAt(folderInfo, location));
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Returns the other sub-folders of the same top folder with the same name and top path,
     * leaving out the given one by id. A folder that is not a sub-folder gets an empty list
     * without a query, and a blank top path matches null or empty stored values.
     */
    @Override
    public Collection<FolderInfo> findSameLocation(FolderInfo subFolder) {
        Reject.ifNull(subFolder, "Sub folder info is null");
        if (!subFolder.isSubFolder()) {
            return Collections.emptyList();
        }
        Session session = sProvider.beginSession();
        try {
            String topPath = subFolder.getTopPath();
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<FolderInfo> query = cb.createQuery(FolderInfo.class);
            Root<FolderInfo> root = query.from(FolderInfo.class);
            Path<Object> topPathExpr = root.get("topPath");
            Predicate pathPredicate = StringUtils.isBlank(topPath)
                    ? cb.or(cb.isNull(topPathExpr), cb.equal(topPathExpr, ""))
                    : cb.equal(topPathExpr, topPath);
            query.where(
                cb.equal(root.get("topFolder").get("id"), subFolder.getTopFolder().getId()),
                cb.equal(root.get("name"), subFolder.getName()),
                cb.notEqual(root.get("id"), subFolder.getId()),
                pathPredicate);
            List<FolderInfo> result = session.createQuery(query).list();
            sProvider.commit(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Reads the id field directly instead of calling getId.
     */
    @Override
    protected String getIdOfClass(FolderInfo folderInfo) {
        return folderInfo.id;
    }

}
