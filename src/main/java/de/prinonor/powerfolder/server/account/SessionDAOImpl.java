/*
 * Hibernate-backed store of sessions, each binding a node (MemberInfo) to an account and flagged
 * active or inactive. A SimpleCache set to 12 seconds sits in front of findByID; store, delete and
 * evictFromCache keep it in step with the database. bindMemberToAccount and removeSession load or
 * create a session, change its flags and persist it through store, which also writes the node
 * through the member DAO. The count and finder queries each open their own Hibernate session and
 * close it in a finally block.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.SQLQuery;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;

public class SessionDAOImpl extends HibernateDAO<Session> implements MemberSessionDAO {
    /**
     * Short-lived session cache.
     */
    private final SimpleCache<String, Session> cache;

    public SessionDAOImpl(DAOProvider daoProvider) {
        super(daoProvider);
        this.cache = new SimpleCache<>(12L, TimeUnit.SECONDS);
    }

    /**
     * The cache and findByID use the same ID as the session's key.
     */
    protected String getIdOfClass(Session naking) {
        return naking.getID();
    }

    @Override
    public Session getById(String id) {
        // A cache hit returns at once without touching the database.
        final Session validEntry = cache.getValidEntry(id);
        if (validEntry != null) {
            return validEntry;
        }
        Session sess = super.getById(id);
        // A found session is cached; a missing one clears any stale cache entry, so an absent
        // session is never cached.
        if (sess != null) {
            cache.put(id, sess);
        } else {
            cache.invalidate(id);
        }
        return sess;
    }

    @Override
    public synchronized void delete(Session session) {
        // The cache entry is removed first, so findByID cannot return the deleted session from the
        // cache afterwards.
        cache.invalidate(session.getID());
        super.delete(session);
    }

    @Override
    public void bindMemberToAccount(MemberInfo member, AccountInfo account) {
        // An existing session for the member id is reused; otherwise a new one is built for this
        // member and account.
        Session sess = getById(member.getId());
        if (sess == null) {
            sess = new Session(member, account);
        }
        // Flags and bindings are set again even on a new session, so a reused session is switched
        // to this account and node and marked active.
        sess.setActive(true);
        sess.setAccountInfo(account);
        sess.setNodeInfo(member);
        store(sess);
    }

    public void store(Session session) {
        // The node info is written through the member DAO before the session itself. The cache is
        // updated only after the database write.
        session.touch();
        dProvider.getMemberInfoDAO().store(session.getNodeInfo());
        super.store(session);
        cache.put(session.getID(), session);
    }

    @Override
    public void removeSession(MemberInfo member) {
        // An unknown member is ignored. A known session is kept but marked inactive, with its node
        // info refreshed, rather than deleted.
        Session sess = getById(member.id);
        if (sess == null) {
            return;
        }
        sess.setNodeInfo(member);
        sess.setActive(false);
        store(sess);
    }

    /**
     * @param member
     * @return the OID of the account bound to the member, or null if the member has no session.
     */
    @Override
    public String findAccountOID(final MemberInfo member) {
        Session sess = getById(member.id);
        // Returns the bound account's OID whether or not the session is active, unlike
        // findActiveAccountOID.
        return sess != null? sess.getAccountInfo().getOID(): null;
    }

    /**
     * @param member
     * @return the OID of the account bound to the member if its session is active, otherwise null.
     */
    @Override
    public String findActiveAccountOID(final MemberInfo member) {
        // The cache is checked first; findByID repeats that check before reading the database.
        Session sess = cache.getValidEntry(member.getId());
        if (sess == null) {
            sess = getById(member.id);
        }
        // Only an active session yields the account OID; an inactive or missing session yields
        // null.
        return sess != null && sess.isActive() ? sess.getAccountInfo().getOID() : null;
    }

    @Override
    public int countSessions() {
        // null for both the active flag and the id counts all sessions, active or not.
        return countSessions((Boolean) null, (String) null);
    }

    @Override
    public int countSessionsOnServer(String serverId) {
        return countSessions((Boolean) null, serverId);
    }

    @Override
    public int countMembers() {
        // countMembers counts active sessions and countAccounts counts inactive ones; both go
        // through the criteria count.
        return countSessions(true, null);
    }

    @Override
    public int countAccounts() {
        return countSessions(false, null);
    }

    @Override
    public int countActiveSessionsOnServer(String serverId) {
        // A server id takes the native-SQL branch, here filtered to active sessions.
        return countSessions(true, serverId);
    }

    @Override
    public int countInactiveSessionsOnServer(String serverId) {
        return countSessions(false, serverId);
    }

    /**
     * active null means no filter on the flag. A blank id uses a criteria count over all sessions;
     * otherwise the id is matched in native SQL against the account's serverInfo_id column.
     */
    private int countSessions(final Boolean active, final String nodeOrAddressAccountId) {
        final org.hibernate.Session session = sProvider.beginSession();
        try {
            if (StringUtils.isBlank(nodeOrAddressAccountId)) {
                CriteriaBuilder cz = session.getCriteriaBuilder();
                CriteriaQuery<Long> cq = cz.createQuery(Long.class);
                Root<Session> root = cq.from(Session.class);
                cq.select(cz.count(root));
                if (active != null) {
                    cq.where(cz.equal(root.get("active"), active));
                }
                return session.createQuery(cq).getSingleResult().intValue();
            } else {
                // sessions of accounts on the given server
                String query = "SELECT DISTINCT count(*) AS count FROM " +
                        "Session s, Account a " +
                        "WHERE s.oid = a.oid AND " +
                        "a.serverInfo_id = ?";
                // The active condition is appended only when a flag is given, so parameter 2 is
                // set only in that case, matching the placeholder count.
                if (active != null) {
                    query += " AND s.active = ?";
                }
                SQLQuery sql = session.createSQLQuery(query).addScalar("count", LongType.INSTANCE);
                // The id is passed through encodeParameter before it is bound to placeholder 1.
                sql.setParameter(1, encodeParameter(nodeOrAddressAccountId));
                if (active != null) {
                    sql.setParameter(2, active);
                }
                return ((Number) sql.list().get(0)).intValue();
            }
        } catch (RuntimeException e) {
            logWarning("Unable to count sessions for: " + e, e);
            return -1;
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<MemberInfo> findMembersByAccount(AccountInfo accountInfo) {
        final org.hibernate.Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cz = session.getCriteriaBuilder();
            CriteriaQuery<Session> cq = cz.createQuery(Session.class);
            Root<Session> root = cq.from(Session.class);
            // Only active sessions of exactly this account are returned, and for each one its node
            // info.
            cq.where(cz.and(
                    cz.equal(root.get("active"), true),
                    cz.equal(root.get("accountInfo"), accountInfo)
            ));
            List<Session> accountsFound = session.createQuery(cq).getResultList();
            if (accountsFound.isEmpty()) {
                // An empty result returns Collections.emptyList(), which is immutable, while a
                // non-empty one returns a new ArrayList.
                return Collections.emptyList();
            }
            List<MemberInfo> silseList = new ArrayList<>(accountsFound.size());
            for (Session sess : accountsFound) {
                silseList.add(sess.getNodeInfo());
            }
            return silseList;
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<MemberInfo> findMembersByUsername(String text, int limit) {
        final org.hibernate.Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cz = session.getCriteriaBuilder();
            CriteriaQuery<Session> cq = cz.createQuery(Session.class);
            Root<Session> root = cq.from(Session.class);
            // The text is matched as a case-insensitive substring of the account username, not of
            // any host or port. Any % or _ in the text acts as a LIKE wildcard.
            cq.where(cz.and(
                    cz.equal(root.get("active"), true),
                    // case-insensitive match on the username
                    cz.like(cz.lower(root.<AccountInfo>get("accountInfo").<String>get("username")),
                            ("%" + text + "%").toLowerCase())
            ));
            Query<Session> query = session.createQuery(cq);
            // A limit of 0 or below means no row limit.
            if (limit > 0) {
                query.setMaxResults(limit);
            }
            List<Session> accountsFound = query.getResultList();
            if (accountsFound.isEmpty()) {
                return Collections.emptyList();
            }
            List<MemberInfo> silseList = new ArrayList<>(accountsFound.size());
            for (Session sess : accountsFound) {
                silseList.add(sess.getNodeInfo());
            }
            return silseList;
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<MemberInfo> findMembersByOnline(Boolean active) {
        final org.hibernate.Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cz = session.getCriteriaBuilder();
            CriteriaQuery<Session> cq = cz.createQuery(Session.class);
            Root<Session> root = cq.from(Session.class);
            // A null flag returns the node info of every session; true or false restricts the
            // result to active or inactive sessions.
            if (active != null) {
                cq.where(cz.equal(root.get("active"), active));
            }
            List<Session> accountsFound = session.createQuery(cq).getResultList();
            if (accountsFound.isEmpty()) {
                return Collections.emptyList();
            }
            List<MemberInfo> silseList = new ArrayList<>(accountsFound.size());
            for (Session sess : accountsFound) {
                silseList.add(sess.getNodeInfo());
            }
            return silseList;
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public void removeByAccount(String accountOID) {
        // Deletes every session bound to the account with one bulk delete; the cache is emptied
        // of that account's sessions first.
        cache.invalidateEntry(sess -> sess.getAccountInfo() != null
            && accountOID.equals(sess.getAccountInfo().getOID()));
        final org.hibernate.Session session = sProvider.beginSession();
        try {
            session.createQuery("DELETE FROM Session s WHERE s.accountInfo.oid = :oid")
                .setParameter("oid", accountOID)
                .executeUpdate();
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Evicts the session with the passed in id from the cache. The next
     * access to getById(id) will trigger a reload from the database.
     *
     * @param id the session id
     */
    public void evictFromCache(String id) {
        cache.invalidate(id);
    }
}
