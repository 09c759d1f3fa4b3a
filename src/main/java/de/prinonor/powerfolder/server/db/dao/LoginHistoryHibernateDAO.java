/*
 * Stores and queries per-account login records through Hibernate. It offers paged and counted
 * lookups by account and an optional time window, a check for a recent successful login on a given
 * platform, deletion by account, and batched purging of old entries. Every public method opens its
 * own session through sProvider, closes it after a successful query, and rolls it back on any
 * RuntimeException before rethrowing. Purging runs as repeated select-then-delete batches, each in
 * its own session, and a batch that hits a MySQL deadlock is retried with a new session.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.LoginHistoryDAO;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class LoginHistoryHibernateDAO extends HibernateDAO<LoginHistory> implements LoginHistoryDAO {

    /**
     * Upper bound of ids selected and deleted per purge batch. purgeExpired also uses it as its
     * stop signal, since a batch smaller than this means nothing older is left.
     */
    private static final int MAX_PURGE_BATCH_SIZE = 1000;
    /**
     * Total attempts per batch, counting the first one; a deadlock on the last attempt is
     * rethrown.
     */
    private static final int MAX_DEADLOCK_RETRIES = 3;
    /** Auth method that ServerSecurityManager records for a SAML login. */
    private static final String SAML_AUTH_METHOD = "SAML";

    public LoginHistoryHibernateDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(LoginHistory entity) {
        return entity.getId();
    }

    /**
     * Returns the account's entries newest first. A null from or to leaves that side of the window
     * open, and both bounds are inclusive. A start or max of zero or less sets no offset or limit,
     * so findLoginHistories(id, null, null, 0, 0) returns every entry of the account.
     */
    @Override
    public List<LoginHistory> findLoginHistories(String accountOID, Date from, Date to, int start, int max) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<LoginHistory> cq = cb.createQuery(LoginHistory.class);
            Root<LoginHistory> root = cq.from(LoginHistory.class);
            List<Predicate> predicates = new ArrayList<Predicate>();
            predicates.add(cb.equal(root.get("account").get("oid"), accountOID));
            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("timestamp"), from));
            }
            if (to != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("timestamp"), to));
            }
            cq.where(predicates.toArray(new Predicate[0]));
            cq.orderBy(cb.desc(root.get("timestamp")));
            Query<LoginHistory> query = session.createQuery(cq);
            if (start > 0) {
                query.setFirstResult(start);
            }
            if (max > 0) {
                query.setMaxResults(max);
            }
            List<LoginHistory> all = query.getResultList();
            // The session is closed only on the success path, while the catch block rolls it back
            // instead, which is why there is no finally.
            sProvider.commit(session);
            // The null guard gives callers an empty list instead of null.
            return all != null ? all : Collections.<LoginHistory>emptyList();
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Counts with the same account filter and inclusive window as findLoginHistories, without
     * ordering or paging, so it matches the full result that method pages through.
     */
    @Override
    public int countLoginHistories(String accountOID, Date from, Date to) {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<LoginHistory> root = cq.from(LoginHistory.class);
            cq.select(cb.count(root));
            List<Predicate> predicates = new ArrayList<Predicate>();
            predicates.add(cb.equal(root.get("account").get("oid"), accountOID));
            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("timestamp"), from));
            }
            if (to != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("timestamp"), to));
            }
            cq.where(predicates.toArray(new Predicate[0]));
            Long count = session.createQuery(cq).getSingleResult();
            sProvider.commit(session);
            // The long count is narrowed with intValue, and a missing result gives 0.
            return count != null ? count.intValue() : 0;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Example: with 2500 expired rows the batches delete 1000, 1000 and 500, and the last one ends
     * the loop. With exactly 2000 rows a third batch deletes 0 and ends it. A failing batch throws
     * out of the loop, and the batches before it stay deleted.
     */
    @Override
    public void purgeExpired(Date before) {
        // Delete in batches until a batch removes less than a full batch.
        while (true) {
            int deleted = purgeBatch(before);
            if (deleted < MAX_PURGE_BATCH_SIZE) {
                break;
            }
        }
    }

    /**
     * Deletes at most MAX_PURGE_BATCH_SIZE entries whose timestamp is strictly before the given
     * date and returns how many were removed. Ids are read first and then deleted by id list,
     * which keeps each delete bounded.
     */
    private int purgeBatch(Date before) {
        for (int attempt = 1; attempt <= MAX_DEADLOCK_RETRIES; attempt++) {
            // Each attempt opens a new session, because the previous one was rolled back after its
            // failure.
            Session session = sProvider.beginSession();
            try {
                List<String> ids = session
                        .createQuery("SELECT lh.id FROM LoginHistory lh WHERE lh.timestamp < :date")
                        .setTimestamp("date", before).setMaxResults(MAX_PURGE_BATCH_SIZE).list();
                int deleted = 0;
                // Skipping the delete on an empty list avoids an IN clause with no values.
                if (!ids.isEmpty()) {
                    deleted = session.createQuery("DELETE FROM LoginHistory WHERE id IN (:ids)").setParameterList("ids", ids)
                            .executeUpdate();
                }
                sProvider.commit(session);
                if (deleted > 0 && isFine()) {
                    logFine("Cleaned up " + deleted + " expired login history entries");
                }
                return deleted;
            } catch (RuntimeException e) {
                sProvider.rollback(session);
                // Only MySQL deadlocks are retried, and only while attempts remain. Any other
                // failure, or a deadlock on the third attempt, propagates to purgeExpired.
                if (Util.isMySQLDeadlock(e) && attempt < MAX_DEADLOCK_RETRIES) {
                    logWarning("Deadlock while purging login history, retrying (" + attempt + "/" + MAX_DEADLOCK_RETRIES + ")");
                    continue;
                }
                throw e;
            }
        }
        return 0;
    }

    /**
     * Removes every entry of the account with one bulk delete; a null account does nothing.
     */
    @Override
    public void deleteByAccount(Account account) {
        if (account == null) {
            return;
        }
        Session session = sProvider.beginSession();
        try {
            int deleted = session.createQuery("DELETE FROM LoginHistory WHERE account.oid = :accountOID")
                    .setParameter("accountOID", account.getOID()).executeUpdate();
            if (deleted > 0 && isFine()) {
                logFine("Deleted " + deleted + " login history entries for account " + account.getOID());
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * True when at least one successful entry exists for the account on the platform at or after
     * the given time. Any null argument yields false without touching the database. The platform
     * is matched by its name string, and the count query is marked cacheable so repeated checks
     * can be answered from the query cache.
     */
    @Override
    public boolean hasSuccessfulLoginSince(Account account, ClientPlatform platform, Date after) {
        if (account == null || platform == null || after == null) {
            return false;
        }
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<LoginHistory> root = cq.from(LoginHistory.class);
            cq.select(cb.count(root));
            List<Predicate> predicates = new ArrayList<Predicate>();
            predicates.add(cb.equal(root.get("account").get("oid"), account.getOID()));
            predicates.add(cb.equal(root.get("platform"), platform.getPlatformName()));
            predicates.add(cb.equal(root.get("success"), true));
            predicates.add(cb.greaterThanOrEqualTo(root.get("timestamp"), after));
            cq.where(predicates.toArray(new Predicate[0]));
            Long count = session.createQuery(cq).setCacheable(true).getSingleResult();
            sProvider.commit(session);
            return count != null && count > 0;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * True when a successful entry with the auth method SAML exists for the username, compared
     * trimmed and without regard to case. A blank username yields false.
     */
    @Override
    public boolean hasSuccessfulSamlLogin(String username) {
        if (username == null || username.isBlank()) {
            return false;
        }
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<LoginHistory> root = cq.from(LoginHistory.class);
            cq.select(cb.count(root));
            cq.where(
                cb.equal(cb.lower(root.get("account").<String>get("username")),
                    username.trim().toLowerCase()),
                cb.equal(root.get("authMethod"), SAML_AUTH_METHOD),
                cb.equal(root.get("success"), true));
            Long count = session.createQuery(cq).getSingleResult();
            sProvider.commit(session);
            return count != null && count > 0;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }
}
