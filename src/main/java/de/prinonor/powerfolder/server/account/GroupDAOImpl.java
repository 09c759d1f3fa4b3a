/*
 * Persists and queries Group entities through Hibernate, mixing JPA criteria queries with native
 * SQL on the AGroup, AGroup_Parents, AGroup_permissions, Account_Groups and Account_permissions
 * tables. Every public operation takes the session from sProvider, commits on success, and on a
 * RuntimeException rolls back and rethrows, so each call is its own unit of work. Saving walks
 * parent and child links to keep organization membership aligned along a group hierarchy. Deleting
 * locks the group OID and removes join-table rows before the group row. The filtered search builds
 * one predicate list shared by getGroups and countGroups, and folder searches expand matching
 * groups to all nested subgroups in batches of BATCH_SIZE OIDs.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Folder permissions are found by matching AGroup_permissions.element with LIKE ... ESCAPE '!'
 * patterns. Group-admin rights are found by elements ending in _GP_ plus the permission class's
 * simple name. Both conventions recur across the queries below.
 */
public class GroupDAOImpl extends HibernateDAO<Group> implements GroupDAO {

    /** Batch size for IN-list queries that might receive many OIDs. */
    private static final int BATCH_SIZE = 500;

    @Override
    public void delete(Group group) {
        Reject.ifNull(group, "Group is null");
        // Holding the per-OID lock serialises concurrent deletes of the same group. The group is
        // re-read inside the lock, so the caller's possibly stale copy is never the one deleted,
        // and a group that is already gone makes the call return quietly.
        ReentrantLock lock = lockGroup(group.getOID());
        try {
            Group existing = getById(group.getOID());
            if (existing == null) {
                return;
            }

            // Drop this group from accounts that still point to it.
            dProvider.getAccountDAO().detachGroup(existing);

            // Parent links in which this group is the parent are removed
            // with an explicit set-based delete.
            deleteParentLinks(existing.getOID());

            // The entity delete runs last, after accounts and child links no longer reference the
            // group.
            super.delete(existing);
        } finally {
            // The finally block also runs for the early return. It releases under the caller's
            // OID, which equals existing's OID because existing was loaded by it.
            unlockGroup(group.getOID(), lock);
        }
    }

    /**
     * Deletes all rows of the AGroup_Parents join table in which the given
     * group is the parent. The children of the deleted rows have their
     * entity and parents collection evicted from the L2 cache.
     */
    private void deleteParentLinks(String parentOID) {
        Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        List<String> childOIDs;
        try {
            // The children are read before the delete, because afterwards no row names them and
            // their cached parents collections could not be found.
            @SuppressWarnings("unchecked")
            List<String> selectedChildOIDs = session
                .createSQLQuery("SELECT child_oid FROM AGroup_Parents WHERE parent_oid = :oid")
                .setString("oid", parentOID)
                .list();
            childOIDs = selectedChildOIDs;
            SQLQuery deleteQuery = session.createSQLQuery(
                "DELETE FROM AGroup_Parents WHERE parent_oid = :oid");
            // Registering the table as query space lets Hibernate invalidate only cached query
            // results that depend on AGroup_Parents.
            deleteQuery.addSynchronizedQuerySpace("AGroup_Parents");
            deleteQuery.setString("oid", parentOID);
            deleteQuery.executeUpdate();
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
        // The collection role is the entity class name plus the property, e.g.
        // de.prinonor.powerfolder.security.Group.parents. Eviction runs only after a successful
        // commit, because a failure rethrows before reaching this loop.
        String parentsRole = Group.class.getName() + ".parents";
        for (String childOID : childOIDs) {
            sessionFactory.getCache().evictEntityData(Group.class,
                childOID);
            sessionFactory.getCache().evictCollectionData(parentsRole,
                childOID);
        }
    }

    @Override
    public int deleteByOidPrefix(String oidPrefix) {
        Reject.ifBlank(oidPrefix, "OID prefix");
        // escapeLike prepares the prefix for the ESCAPE '!' clauses used below, and the trailing %
        // extends it to every OID starting with the prefix. _GP_ goes through escapeLike as well,
        // since its underscores would otherwise be single-character LIKE wildcards.
        String like = escapeLike(oidPrefix) + '%';
        // The GroupAdmin-permission element of the group itself
        String groupAdminElement = like + escapeLike("_GP_")
            + GroupAdminPermission.class.getSimpleName();

        Session session = sProvider.beginSession();
        SessionFactory sessionFactory = session.getSessionFactory();

        List<String> affectedAccountOIDs;
        int deleted;
        try {
            // Fetch affected accounts before removing the relations
            @SuppressWarnings("unchecked")
            List<String> selectedAccountOIDs = session
                .createSQLQuery("SELECT Account_oid FROM Account_Groups "
                    + "WHERE AGroup_oid LIKE :like ESCAPE '!' "
                    + "UNION SELECT Account_oid FROM Account_permissions "
                    + "WHERE element LIKE :perm ESCAPE '!'")
                .setString("like", like)
                .setString("perm", groupAdminElement)
                .list();
            // The account OIDs serve only the count in the log message below.
            affectedAccountOIDs = selectedAccountOIDs;
            // Rows referring to the groups are removed table by table before the AGroup rows, all
            // in one transaction. A failure in any statement therefore rolls back every earlier
            // delete as well.
            executeScopedUpdate(session, "Account_Groups",
                "DELETE FROM Account_Groups WHERE AGroup_oid LIKE :like "
                    + "ESCAPE '!'",
                "like", like);
            // Only account permissions naming the group-admin permission of a matching group are
            // removed, because the pattern requires the _GP_GroupAdminPermission ending after the
            // prefix.
            executeScopedUpdate(session, "Account_permissions",
                "DELETE FROM Account_permissions WHERE element LIKE :like "
                    + "ESCAPE '!'",
                "like", groupAdminElement);
            // Links are dropped in both directions. Groups outside the prefix lose matching
            // parents and keep no link to matching children.
            executeScopedUpdate(session, "AGroup_Parents",
                "DELETE FROM AGroup_Parents WHERE parent_oid LIKE :like "
                    + "ESCAPE '!' OR child_oid LIKE :like ESCAPE '!'",
                "like", like);
            executeScopedUpdate(session, "AGroup_permissions",
                "DELETE FROM AGroup_permissions "
                    + "WHERE AGroup_oid LIKE :like ESCAPE '!'",
                "like", like);
            SQLQuery deleteQuery = session
                .createSQLQuery(
                    "DELETE FROM AGroup WHERE oid LIKE :like ESCAPE '!'");
            deleteQuery.addSynchronizedQuerySpace("AGroup");
            deleteQuery.setString("like", like);
            // Only the number of AGroup rows is returned; join-table deletions are not counted.
            deleted = deleteQuery.executeUpdate();
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }

        // Evict what the bulk statements could not reach through the
        // regular caching mechanism
        sessionFactory.getCache().evictCollectionData(
            Account.class.getName() + ".groups");
        sessionFactory.getCache().evictCollectionData(
            Group.class.getName() + ".parents");
        // Whole regions are evicted rather than single entries, because the bulk statements do not
        // report which rows they touched. The next access reloads from the database.
        sessionFactory.getCache().evictEntityData(Account.class);
        sessionFactory.getCache().evictEntityData(Group.class);

        logInfo("Deleted " + deleted + " group(s) with OID prefix '"
            + oidPrefix + "' set-based, "
            + affectedAccountOIDs.size() + " account(s) had references");
        return deleted;
    }

    /**
     * Runs one native bulk statement with a single named parameter and declares the table as its
     * query space, so cached queries on that table are invalidated. It neither commits nor rolls
     * back, leaving that to the caller's transaction.
     */
    private static void executeScopedUpdate(Session session, String table,
        String hql, String param, String value)
    {
        SQLQuery query = session.createSQLQuery(hql);
        query.addSynchronizedQuerySpace(table);
        query.setString(param, value);
        query.executeUpdate();
    }

    /**
     * Maps a group OID to the lock guarding its deletion. An entry is removed in unlockGroup once
     * no thread holds or waits for its lock, so the map does not grow with every deleted OID.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private ReentrantLock lockGroup(String oid) {
        ReentrantLock l;
        // The lookup runs under the same monitor as the removal in unlockGroup, so the two cannot
        // interleave.
        synchronized (locks) {
            l = locks.computeIfAbsent(oid, key -> new ReentrantLock());
        }
        try {
            // Locking happens outside the monitor, so a waiting thread does not keep unlockGroup
            // from entering it. On interrupt the flag is restored and an unchecked exception is
            // thrown. delete then leaves before its try block, so no unlock is attempted.
            l.lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(
                "Interrupted while locking group " + oid + " for delete");
        }
        return l;
    }

    private void unlockGroup(String oid, ReentrantLock l) {
        synchronized (locks) {
            try {
                // An unlock by a thread that does not hold the lock throws
                // IllegalMonitorStateException. That exception is only logged, and the entry
                // cleanup below still runs.
                l.unlock();
            } catch (IllegalMonitorStateException e) {
                logFine("Unable to release lock on group " + oid + ". " + e);
            }
            if (!l.isLocked() && !l.hasQueuedThreads()) {
                locks.remove(oid);
            }
        }
    }

    public GroupDAOImpl(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    public void store(Group group) {
        // saveGroup may also store descendant groups whose organization changed, and all of it
        // commits or rolls back together.
        Session session = sProvider.beginSession();
        try {
            saveGroup(group);
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public void store(Group... groups) {
        // All groups share one transaction. A null element or a blank name rejected in saveGroup
        // rolls back the groups saved before it.
        Reject.ifNull(groups, "No groups passed");
        Session session = sProvider.beginSession();
        try {
            for (Group group : groups) {
                saveGroup(group);
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    private void saveGroup(Group group) {
        Reject.ifNull(group, "Group is null");
        Reject.ifBlank(group.getName(), "Group name is empty");

        // Folders named by folder permissions are stored first if missing, so the group's
        // permissions refer to persisted folders.
        FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();
        for (var permission : group.getPermissions()) {
            if (permission instanceof FolderPermission fp) {
                folderInfoDAO.storeIfMissing(fp.getFolder());
            }
        }

        // The order matters. The organization is inherited from the parents before the store, so
        // the stored row already carries it. Propagation runs after the store because it reads
        // children from the database.
        inheritOrganization(group);
        super.store(group);
        propagateOrganization(group);
    }

    /**
     * Makes the group adopt the organization of its first parent that is a
     * member of an organization, if it is not already in the same one.
     */
    static void inheritOrganization(Group group) {
        // Example: with parents [p1 without organization, p2 in org A, p3 in org B], the group
        // takes A from p2 and p3 is never examined. If the group is already in A, nothing changes.
        // Null entries in parents are skipped.
        for (Group parent : group.getParents()) {
            if (parent != null && parent.isMemberOfOrganization()) {
                if (!parent.isInSameOrganization(group)) {
                    group.setOrganizationOID(parent.getOrganizationOID());
                }
                break;
            }
        }
    }

    /**
     * Aligns every group below the saved group with its organization, if the
     * saved group is a member of one. Children in another organization are
     * moved to the organization of the saved group and stored.
     */
    private void propagateOrganization(Group group) {
        if (!group.isMemberOfOrganization()) {
            return;
        }
        // Breadth-first walk: queue doubles as the work list, indexed by head. seen, by Group
        // equality, stops a group reached twice or through a cycle from being revisited. Example:
        // A is parent of B and B is parent of A; the walk visits A, then B, then stops.
        List<Group> queue = new ArrayList<>(Collections.singleton(group));
        Set<Group> seen = new HashSet<>(queue);
        for (int head = 0; head < queue.size(); head++) {
            for (Group child : findChildrenOf(queue.get(head))) {
                if (seen.add(child)) {
                    queue.add(child);
                    // Children already in the organization are not stored, but the walk still
                    // continues below them, so a grandchild in another organization is moved
                    // anyway.
                    if (!group.isInSameOrganization(child)) {
                        child.setOrganizationOID(
                            group.getOrganizationOID());
                        // super.store is called directly, so moved children skip saveGroup's
                        // folder storing, inheritance and a propagation of their own.
                        super.store(child);
                    }
                }
            }
        }
    }

    @Override
    public Collection<Group> findByOrgID(String organizationOID) {
        // Matches organizationOID by equality; the results go through the query cache.
        Reject.ifBlank(organizationOID, "orgID is null");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);

            query.where(builder.equal(root.get("organizationOID"), organizationOID));
            var result = entityManager.createQuery(query).setCacheable(true).list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public Group findByLdapDN(String ldapDN) {
        Reject.ifBlank(ldapDN, "LDAP DN is blank");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);

            query.where(builder.equal(root.get("ldapDN"), ldapDN));

            // The DN is compared exactly with equal, and uniqueResult reduces the cached query to
            // a single group.
            Group g = uniqueResult(entityManager.createQuery(query).setCacheable(true));
            sProvider.commit(entityManager);
            return g;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public List<Group> findByLdapDNSuffix(String ldapDNSuffix) {
        Reject.ifBlank(ldapDNSuffix, "LDAP DN suffix is blank");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);

            // Case-insensitive suffix match: both the column and the pattern are lower-cased, and
            // the leading % allows any prefix. Example: ou=Groups matches cn=admins,ou=groups. The
            // suffix is not escaped, so % or _ inside it act as wildcards.
            String pattern = ("%" + ldapDNSuffix).toLowerCase();
            query.where(builder.like(builder.lower(root.get("ldapDN")), pattern));

            List<Group> result = entityManager.createQuery(query)
                .setCacheable(true).list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public List<Group> getLdapGroups(String groupFilter) {
        Session session = sProvider.beginSession();
        try {
            // A null filter becomes %, which matches every group whose ldapDN is not null. A
            // filter without a leading % is turned into a suffix pattern, so ou=x becomes %ou=x,
            // compared lower-cased.
            String filter = groupFilter != null
                    ? groupFilter
                    : "%";

            if (!filter.startsWith("%")) {
                filter = '%' + filter;
            }

            var builder = session.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);

            query.where(builder.like(builder.lower(root.get("ldapDN")),
                    filter.toLowerCase()));

            List<Group> result = session.createQuery(query)
                .setCacheable(true).list();
            sProvider.commit(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<Group> findByName(String groupname) {
        Reject.ifBlank(groupname, "Groupname is blank");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);

            // Names are matched with equal and are not unique here, so every group carrying the
            // name is returned.
            query.where(builder.equal(root.get("name"), groupname));

            List<Group> result = findResults(
                entityManager.createQuery(query).setCacheable(true));
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public synchronized List<Group> getGroups() {
        var entityManager = sProvider.beginSession();
        try {
            var query = entityManager.getCriteriaBuilder().createQuery(Group.class);
            query.from(Group.class);
            List<Group> resultList = entityManager.createQuery(query).list();
            sProvider.commit(entityManager);
            return resultList;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    /**
     * Queries the folder ids in chunks and merges the found groups by OID.
     */
    @Override
    public Collection<Group> findWithFolderPermission(Collection<FolderInfo> folders) {
        if (folders == null || folders.isEmpty()) {
            return Collections.emptyList();
        }
        // Null folders are skipped. If only nulls were passed, no query runs and an empty list is
        // returned.
        List<String> ids = new ArrayList<>(folders.size());
        for (FolderInfo folder : folders) {
            if (folder != null) {
                ids.add(folder.getId());
            }
        }
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        var entityManager = sProvider.beginSession();
        try {
            // Dedup OIDs across chunks using LinkedHashMap (preserves first-
            // match insertion order)
            Map<String, Group> seen = new LinkedHashMap<>();
            // Each chunk becomes one statement with one LIKE term per id, joined by OR.
            for (var chunk : chunk(ids)) {
                StringBuilder sql = new StringBuilder(
                    "SELECT DISTINCT g.* FROM AGroup AS g "
                        + "JOIN AGroup_permissions AS p "
                        + "ON g.oid = p.AGroup_oid "
                        + "WHERE ");
                for (int i = 0; i < chunk.size(); i++) {
                    if (i > 0) {
                        sql.append(" OR ");
                    }
                    sql.append("p.element LIKE ? ESCAPE '!'");
                }
                SQLQuery query = entityManager.createSQLQuery(sql.toString());
                query.addEntity("g", Group.class);
                query.setCacheable(true);
                for (int i = 0; i < chunk.size(); i++) {
                    // Positional parameters are 1-based, so id i of the chunk binds to placeholder
                    // i+1, in the order the OR terms were appended.
                    query.setParameter(i + 1,
                        encodeParameter(folderPermissionLikePattern(chunk.get(i))));
                }
                List<Group> result = query.list();

                // Build map
                for (Group g : result) {
                    // A group found in several chunks keeps the position of its first hit; put
                    // only replaces the stored instance.
                    seen.put(g.getOID(), g);
                }
            }
            sProvider.commit(entityManager);
            return seen.values();
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public Collection<Group> findWithFolderPermission(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "folder is null");
        var entityManager = sProvider.beginSession();
        try {
            var sql = "SELECT DISTINCT g.* " //
                + "FROM AGroup AS g " //
                + "JOIN AGroup_permissions AS p " //
                + "ON g.oid = p.AGroup_oid " //
                + "WHERE p.element LIKE ? ESCAPE '!'";

            SQLQuery query = entityManager.createSQLQuery(sql);
            query.addEntity("g", Group.class);
            query.setCacheable(true);

            // Same statement as the batched variant, with a single LIKE term. DISTINCT keeps a
            // group with several matching permission rows from appearing twice.
            query.setParameter(1,
                encodeParameter(folderPermissionLikePattern(folderInfo.id)));
            List<Group> result = query.list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public Collection<Group> findChildrenOf(Group parentGroup) {
        Reject.ifNull(parentGroup, "parent is null");
        var entityManager = sProvider.beginSession();
        
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);
            // Children are groups whose parents collection contains parentGroup's OID; groups
            // without parents drop out of the inner join.
            var parentJoin = root.join("parents");

            query.where(builder.equal(parentJoin.get("oid"), parentGroup.getOID()));
            var result = entityManager.createQuery(query).setCacheable(true).list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public Collection<Group> findChildrenOf(Group parentGroup, int maxResults) {
        Reject.ifNull(parentGroup, "parent is null");
        // A negative maxResults means no limit and delegates to the unlimited variant.
        if (maxResults < 0) {
            return findChildrenOf(parentGroup);
        }
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Group.class);
            var root = query.from(Group.class);
            var parentJoin = root.join("parents");

            query.where(builder.equal(parentJoin.get("oid"), parentGroup.getOID()));
            var result = entityManager.createQuery(query).setCacheable(true)
                .setMaxResults(maxResults).list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public int countChildrenOf(Group parentGroup) {
        Reject.ifNull(parentGroup, "parent is null");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var countQuery = builder.createQuery(Long.class);
            var root = countQuery.from(Group.class);
            var parentJoin = root.join("parents");

            // Uses the same join and condition as findChildrenOf, so it counts what the unlimited
            // variant returns. The Long is narrowed with intValue.
            countQuery.select(builder.count(root));
            countQuery.where(builder.equal(parentJoin.get("oid"), parentGroup.getOID()));
            int result = entityManager.createQuery(countQuery)
                .setCacheable(true)
                .getSingleResult().intValue();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public int countWithFolderPermission(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "folder is null");
        var entityManager = sProvider.beginSession();
        try {
            var sql = "SELECT count(DISTINCT g.oid) AS count " //
                + "FROM AGroup AS g " //
                + "JOIN AGroup_permissions AS p " //
                + "ON g.oid = p.AGroup_oid " //
                + "WHERE p.element LIKE ? ESCAPE '!'";

            SQLQuery query = entityManager.createSQLQuery(sql);
            // The statement has no GROUP BY, so it yields a single row, and its count column is
            // read as a Long scalar from the first row.
            query.addScalar("count", LongType.INSTANCE);
            query.setCacheable(true);

            query.setParameter(1,
                encodeParameter(folderPermissionLikePattern(folderInfo.id)));
            var result = query.list();
            int count = ((Number) result.get(0)).intValue();
            sProvider.commit(entityManager);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public Map<FolderInfo, Integer> countWithFolderPermission(Collection<FolderInfo> folders) {
        // Only the SELECT ... WHERE head is given here, and countPermissionsPerFolder completes it
        // for the folders. The statement also selects the element column next to the count, so
        // rows can be told apart per permission element.
        return countPermissionsPerFolder(folders,
                                         "SELECT p.element AS element, count(*) AS count "
                                             + "FROM AGroup AS g "
                                             + "JOIN AGroup_permissions AS p ON g.oid = p.AGroup_oid "
                                             + "WHERE ");
    }

    @Override
    public Collection<Group> findWithGroupAdmin(String accountOID) {
        Reject.ifNull(accountOID, "accountOID is null");
        var entityManager = sProvider.beginSession();
        try {
            // A group matches when the account holds a permission element equal to the group OID
            // followed by _GP_ and the simple class name, e.g. OID g1 gives
            // g1_GP_GroupAdminPermission. This is an exact comparison, unlike the LIKE patterns
            // used for folders.
            var sql = "SELECT DISTINCT g.* " //
                + "FROM AGroup AS g " //
                + "JOIN Account_permissions AS p " //
                + "ON p.element = CONCAT(g.oid, ?) " //
                + "WHERE p.Account_oid = ?";

            SQLQuery query = entityManager.createSQLQuery(sql);
            query.addEntity(Group.class);
            query.setCacheable(true);
            query.setParameter(1, "_GP_" + GroupAdminPermission.class.getSimpleName());
            query.setParameter(2, accountOID);
            var result = query.list();
            sProvider.commit(entityManager);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public int countGroupsWithOrganization(final Organization org) {
        Reject.ifNull(org, "Organization is null");
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Long.class);
            var root = query.from(Group.class);
            // Counts groups whose organizationOID equals the organization's OID. Catching
            // Exception still rethrows only unchecked exceptions, since the try block declares no
            // checked ones.
            query.select(builder.count(root));
            query.where(builder.equal(root.get("organizationOID"), org.getOID()));
            Number result = entityManager.createQuery(query).setCacheable(true).getSingleResult();
            int count = result.intValue();
            sProvider.commit(entityManager);
            return count;
        } catch (Exception e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    public int countWithLdapDN() {
        var entityManager = sProvider.beginSession();
        try {
            var builder = entityManager.getCriteriaBuilder();
            var query = builder.createQuery(Long.class);
            var root = query.from(Group.class);
            query.select(builder.count(root));
            // Groups whose ldapDN is null or the empty string are both excluded from the count.
            var predicates = builder.and(
                    builder.isNotNull(root.get("ldapDN")),
                    builder.notEqual(root.get("ldapDN"), "")
            );
            query.where(predicates);
            Number result = entityManager.createQuery(query).setCacheable(true).getSingleResult();
            int count = result.intValue();
            sProvider.commit(entityManager);
            return count;
        } catch (Exception e) {
            sProvider.rollback(entityManager);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(Group group) {
        return group.getOID();
    }

    @Override
    public List<Group> getGroups(GroupFilterModel filter) {
        Reject.ifNull(filter, "Filter model is null");
        Session s = sProvider.beginSession();
        // Starts as an empty list so the finally block always has a list to iterate, even when the
        // query fails.
        List<Group> result = new ArrayList<>(0);
        try {

            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<Group> criteria = builder.createQuery(Group.class);
            Root<Group> root = criteria.from(Group.class);
            List<Predicate> predicates = buildFilterPredicates(s, filter, builder,
                criteria, root);
            criteria.where(predicates.toArray(new Predicate[0]));
            // With a query name, rows sort by matchRank of the lower-cased name first, with name
            // ascending breaking ties. Without a query name, they sort by name only.
            Order nameOrder = builder.asc(root.get("name"));
            if (StringUtils.isNotBlank(filter.getQueryname())) {
                // Order by match rank of the name first, then by name
                Expression<String> nameExpr = builder.lower(root.get("name"));
                criteria.orderBy(builder.asc(
                    matchRank(builder, nameExpr, filter.getQueryname())), nameOrder);
            } else {
                criteria.orderBy(nameOrder);
            }

            Query<Group> hQuery = s.createQuery(criteria);
            hQuery.setCacheable(true);
            // A zero or negative value leaves paging off, so maxResults 0 returns all matches.
            if (filter.getFirstResult() > 0) {
                hQuery.setFirstResult(filter.getFirstResult());
            }
            if (filter.getMaxResults() > 0) {
                hQuery.setMaxResults(filter.getMaxResults());
            }
            result = hQuery.list();

            // Keep only groups without folders if wanted
            if (filter.isWithoutFolders()) {
                // This check runs on the fetched page, so a page can hold fewer than getMaxResults
                // groups even when more qualifying groups exist further on.
                result.removeIf(gi -> !gi.getAllFolders().isEmpty());
            }

            if (filter.getMaxResults() > 0 && result.size() > filter.getMaxResults()) {
                if (isFine()) {
                    logFine("Cutting down search result for " + filter);
                }
                result = result.subList(0, filter.getMaxResults());
            }

            sProvider.commit(s);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            // Being in finally, convertCollections also runs when commit throws after result was
            // filled.
            result.forEach(Group::convertCollections);
        }
    }

    private List<Predicate> buildFilterPredicates(Session s, GroupFilterModel filter,
                                                  CriteriaBuilder builder, CriteriaQuery<?> criteria,
                                                  Root<Group> root)
    {
        List<Predicate> predicates = new ArrayList<>();
        if (StringUtils.isNotBlank(filter.getQueryname())) {
            // Groups match by their name, by their OID or, if folders are
            // searched, by a folder permission on a matching folder
            String queryName = filter.getQueryname();
            String lower = containsPattern(queryName);
            List<Predicate> match = new ArrayList<>();
            // The name must contain the query per containsPattern, with '!' as escape;
            // alternatively the OID must equal the query exactly. Folder hits add a third
            // alternative as an IN list, and any one alternative is enough.
            match.add(builder.like(builder.lower(root.get("name")), lower,
                '!'));
            match.add(builder.equal(root.get("oid"), queryName));
            Collection<String> folderGroupOIDs = filter.isSearchFolders()
                ? findFolderMatchingGroupOIDs(s, queryName)
                : Collections.emptySet();
            if (!folderGroupOIDs.isEmpty()) {
                match.add(root.get("oid").in(folderGroupOIDs));
            }
            // Several words: each word has to match, by name or by folder
            List<String> queryWords = queryWords(queryName);
            if (queryWords.size() > 1) {
                // The folder hits share one budget of OIDs over all IN lists
                // of the query
                int folderBudget = 1900 - folderGroupOIDs.size()
                    - sizeOf(filter.getOwnGroupOIDs())
                    - sizeOf(filter.getGroupOIDs());
                List<Predicate> wordMatches = new ArrayList<>();
                for (String word : queryWords) {
                    String normalizedWord = NameMatcher.normalizeWord(word);
                    // Words that normalize to nothing are skipped entirely, so they neither
                    // restrict nor widen the match.
                    if (normalizedWord.isEmpty()) {
                        continue;
                    }
                    Predicate nameMatch = builder.like(
                        builder.lower(root.get("name")), containsPattern(word),
                        '!');
                    // Single-character words are matched by name only
                    Collection<String> wordGroupOIDs = filter.isSearchFolders()
                        && normalizedWord.length() > 1
                        ? findFolderMatchingGroupOIDs(s, word)
                        : Collections.emptySet();
                    if (wordGroupOIDs.size() > folderBudget) {
                        // too general for the budget, matched by name only
                        logFine(word + ": too many folder hits for a "
                            + "search of several words, matched by name only");
                        wordGroupOIDs = Collections.emptySet();
                    }
                    folderBudget -= wordGroupOIDs.size();
                    // Each word contributes its name match OR its folder OIDs. The words are then
                    // ANDed, and that conjunction becomes one more alternative beside the
                    // whole-query matches.
                    wordMatches.add(wordGroupOIDs.isEmpty()
                        ? nameMatch
                        : builder.or(nameMatch,
                            root.get("oid").in(wordGroupOIDs)));
                }
                if (!wordMatches.isEmpty()) {
                    match.add(builder.and(
                        wordMatches.toArray(new Predicate[0])));
                }
            }
            predicates.add(builder.or(match.toArray(new Predicate[0])));
        }
        List<Predicate> organizationPredicates = new ArrayList<>();
        // With neither a member organization nor administered organizations set, only groups
        // outside any organization pass this part. It is ANDed with the visibility alternatives
        // built next.
        if (filter.getMemberOfOrganizationOID() == null
            && filter.getAdminOfOrganizationOIDs() == null) {
            organizationPredicates.add(builder.isNull(root.get("organizationOID")));
        }
        List<Predicate> orgVisibility = new ArrayList<>();
        // isMemberOfAnyOrganization drops the member restriction. Each admin organization adds an
        // equal alternative, and all alternatives are ORed together.
        if (!filter.isMemberOfAnyOrganization() && filter.getMemberOfOrganizationOID() != null) {
            String memberOfOrganizationOID = filter.getMemberOfOrganizationOID();
            var p = builder.equal(root.get("organizationOID"), memberOfOrganizationOID);
            orgVisibility.add(p);
        }
        if (filter.getAdminOfOrganizationOIDs() != null) {
            for (String organizationOID : filter.getAdminOfOrganizationOIDs()) {
                var p = builder.equal(root.get("organizationOID"), organizationOID);
                orgVisibility.add(p);
            }
        }
        if (!orgVisibility.isEmpty()) {
            Predicate visibility = builder.or(orgVisibility.toArray(new Predicate[0]));
            organizationPredicates.add(visibility);
        }
        List<String> ownGroupOIDs = filter.getOwnGroupOIDs();
        if (!organizationPredicates.isEmpty()) {
            Predicate orgCondition = builder.and(organizationPredicates.toArray(new Predicate[0]));
            // Own groups bypass the organization rules because they are ORed around the combined
            // condition. When no organization condition arises, own groups add no restriction.
            if (ownGroupOIDs != null && !ownGroupOIDs.isEmpty()) {
                predicates.add(builder.or(orgCondition, root.get("oid").in(ownGroupOIDs)));
            } else {
                predicates.add(orgCondition);
            }
        }

        // Add groupOIDs if set.
        if (filter.getGroupOIDs() != null) {
            // null means no restriction. An empty list yields disjunction, which is always false,
            // so no group matches.
            predicates.add(filter.getGroupOIDs().isEmpty()
                ? builder.disjunction()
                : root.get("oid").in(filter.getGroupOIDs()));
        }

        if (filter.isWithoutMembers()) {
            // No member accounts
            Subquery<String> sub = criteria.subquery(String.class);
            Root<Account> subSelect = sub.from(Account.class);
            String joinAttribute = "groups";
            Join<Object, Object> join = subSelect.join(joinAttribute);
            Path<String> oidPath = join.get("oid");
            sub.select(oidPath);
            predicates.add(builder.not(root.get("oid").in(sub)));

            // No subgroups
            Subquery<String> sub2 = criteria.subquery(String.class);
            Root<Group> subSelect2 = sub2.from(Group.class);
            Join<Group, Group> join2 = subSelect2.join("parents");
            Path<String> oidPath2 = join2.get("oid");
            sub2.select(oidPath2);
            predicates.add(builder.not(root.get("oid").in(sub2)));
        }

        // Only groups with child groups
        if (filter.isHasSubgroups()) {
            // The subquery selects parent OIDs reached through the parents join, so the root must
            // be the parent of at least one group.
            Subquery<String> sub = criteria.subquery(String.class);
            Root<Group> subSelect = sub.from(Group.class);
            Join<Group, Group> join = subSelect.join("parents");
            Path<String> oidPath = join.get("oid");
            sub.select(oidPath);
            predicates.add(root.get("oid").in(sub));
        }

        // Top level: groups without parents
        if (filter.isTopLevel()) {
            // Unlike the checks above, this subquery selects the child's own OID, i.e. groups
            // having at least one parent, and excludes them.
            Subquery<String> sub = criteria.subquery(String.class);
            Root<Group> subSelect = sub.from(Group.class);
            subSelect.join("parents");
            sub.select(subSelect.get("oid"));
            predicates.add(builder.not(root.get("oid").in(sub)));
        }
        return predicates;
    }

    @Override
    public int countGroups(GroupFilterModel filter) {
        Reject.ifNull(filter, "Filter model is null");
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<Group> root = criteria.from(Group.class);
            // Shares buildFilterPredicates with getGroups but has no ordering, no paging and no
            // isWithoutFolders step. A null count is reported as 0.
            List<Predicate> predicates = buildFilterPredicates(s, filter, builder, criteria, root);
            criteria.select(builder.count(root));
            criteria.where(predicates.toArray(new Predicate[0]));
            Number result = s.createQuery(criteria).setCacheable(true).uniqueResult();
            sProvider.commit(s);
            return result == null ? 0 : result.intValue();
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    /**
     * Finds the OIDs of all groups which carry a folder permission on a folder
     * matching the query name (at most 1000 folders). The OIDs of the nested
     * subgroups of these groups complete the set.
     */
    private Collection<String> findFolderMatchingGroupOIDs(Session s,
        String queryName)
    {
        String lower = containsPattern(queryName);
        CriteriaBuilder builder = s.getCriteriaBuilder();
        CriteriaQuery<String> criteriaQuery = builder.createQuery(String.class);
        Root<FolderInfo> folder = criteriaQuery.from(FolderInfo.class);
        // Left join, so folders without a top folder still match by their own name or id.
        Join<FolderInfo, FolderInfo> topFolder = folder.join("topFolder",
            JoinType.LEFT);
        criteriaQuery.select(folder.get("id"));
        // A folder matches by its name, its top folder's name, its id or its top folder's id.
        criteriaQuery.where(builder.or(
            builder.like(builder.lower(folder.get("name")), lower, '!'),
            builder.like(builder.lower(topFolder.get("name")), lower,
                '!'),
            builder.equal(folder.get("id"), queryName),
            builder.equal(folder.get("topFolder").get("id"), queryName)));
        List<String> folderIds = s.createQuery(criteriaQuery)
            .setCacheable(true)
            .setMaxResults(1000)
            .list();
        if (folderIds.isEmpty()) {
            return Collections.emptySet();
        }

        StringBuilder groupSql = new StringBuilder(
            "SELECT DISTINCT p.AGroup_oid AS oid "
            + "FROM AGroup_permissions AS p WHERE ");
        // One LIKE term per folder id, bound below in the same order with 1-based positions.
        for (int i = 0; i < folderIds.size(); i++) {
            if (i > 0) {
                groupSql.append(" OR ");
            }
            groupSql.append("p.element LIKE ? ESCAPE '!'");
        }
        SQLQuery groupQuery = s.createSQLQuery(groupSql.toString())
            .addScalar("oid", StringType.INSTANCE);
        for (int i = 0; i < folderIds.size(); i++) {
            groupQuery.setParameter(i + 1,
                encodeParameter(folderPermissionLikePattern(folderIds.get(i))));
        }
        groupQuery.setCacheable(true);
        // The HashSet drops duplicate OIDs before the nested expansion.
        return collectNestedOIDs(s, new HashSet<>(groupQuery.list()));
    }

    private static int sizeOf(Collection<?> values) {
        // Treats an absent list as empty for the budget arithmetic.
        return values != null ? values.size() : 0;
    }

    @Override
    public Collection<String> withNestedGroupOIDs(Collection<String> groupOIDs) {
        // Null or empty input returns an empty set without opening a session. Otherwise the result
        // holds the given OIDs plus all their descendants.
        if (groupOIDs == null || groupOIDs.isEmpty()) {
            return Collections.emptySet();
        }
        Session s = sProvider.beginSession();
        try {
            // Copies the input into a HashSet so duplicates collapse and the caller's collection
            // is left unchanged.
            Collection<String> result = collectNestedOIDs(s,
                new HashSet<>(groupOIDs));
            sProvider.commit(s);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    /** Adds all group OIDs, which have a group OID of the list as parent. */
    private void collectParentOIDs(Session s, List<String> childOIDs,
        Set<String> result, Set<String> addedOIDs)
    {
        // The guard also covers the trailing empty batch that collectNestedOIDs passes when the
        // frontier size divides evenly by BATCH_SIZE.
        if (childOIDs.isEmpty()) {
            return;
        }
        CriteriaBuilder builder = s.getCriteriaBuilder();
        CriteriaQuery<String> criteriaQuery = builder.createQuery(String.class);
        Root<Group> root = criteriaQuery.from(Group.class);
        Join<Group, Group> parent = root.join("parents");
        criteriaQuery.select(root.get("oid"))
            .where(parent.get("oid").in(childOIDs));
        for (String oid : s.createQuery(criteriaQuery).setCacheable(true).list())
        {
            // Only OIDs new to result go into addedOIDs, which becomes the next round's frontier.
            if (result.add(oid)) {
                addedOIDs.add(oid);
            }
        }
    }

    /** Completes a set of group OIDs by all member groups, transitively. */
    private Collection<String> collectNestedOIDs(Session s, Set<String> result) {
        // allOIDs is a copy, so the passed set stays as it is and serves only as the first
        // frontier.
        Set<String> allOIDs = new HashSet<>(result);
        Collection<String> current = result;
        // Each round queries the children of the previous round's new OIDs and stops when a round
        // adds nothing, which also ends cycles. Example: a frontier of 1234 OIDs runs as batches
        // of 500, 500 and 234.
        while (!current.isEmpty()) {
            Set<String> added = new HashSet<>();
            List<String> batch = new ArrayList<>(BATCH_SIZE);
            for (String oid : current) {
                batch.add(oid);
                if (batch.size() == BATCH_SIZE) {
                    collectParentOIDs(s, batch, allOIDs, added);
                    batch.clear();
                }
            }
            collectParentOIDs(s, batch, allOIDs, added);
            // Example: start {A}, where A is parent of B and C, and C is parent of A. Round one
            // adds B and C; round two finds A again, adds nothing and stops.
            current = added;
        }
        return allOIDs;
    }

    private static final int PAGE_SIZE = 100;
}
