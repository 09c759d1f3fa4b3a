/*
 * Hibernate-backed store for security tokens that finds, deletes and shortens tokens, each call
 * running in its own session that is committed on success and rolled back on failure. Every path
 * that removes or changes tokens also clears the matching entries from AccountAuthCache, and does
 * so only after the commit succeeds, so a rolled-back change leaves the cache untouched. Reads use
 * Criteria or HQL queries filtered by account, node, service or notes. limitValidityTo walks
 * matching tokens in id order in batches of BATCH_SIZE, with one transaction per batch.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.ToLongFunction;

import javax.persistence.OptimisticLockException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.StaleStateException;

public class TokenDAOImpl extends HibernateDAO<Token> implements TokenDAO {

    /**
     * The number of tokens fetched in a single transaction during
     * {@link #limitValidityTo}.
     */
    static int BATCH_SIZE = 1000;

    public TokenDAOImpl(DAOProvider daoProvider) {
        super(daoProvider);
    }

    /**
     * Hibernate identifies a Token by its string id.
     */
    @Override
    protected String getIdOfClass(Token token) {
        return token.getId();
    }

    /**
     * Synchronized so that the database delete and the cache eviction for one token happen
     * together with respect to other deletes on this instance. The cache is evicted after the row
     * is gone, so a lookup cannot refill the cache from the deleted row.
     */
    @Override
    public synchronized void delete(Token token) {
        super.delete(token);

        // Important: also remove from cache
        AccountAuthCache.invalidateToken(token.getId());
    }

    @Override
    public void deleteExpired() {
        Session session = sProvider.beginSession();

        try {
            // Delete expired tokens
            Date now = new Date();
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Token> query = cb.createQuery(Token.class);
            Root<Token> root = query.from(Token.class);

            query.where(cb.lessThan(root.get("validTo"), now));
            Collection<Token> expiredTokens = session.createQuery(query)
                    .getResultList();
            List<String> removedIDs = new ArrayList<>(expiredTokens.size());
            for (Token token : expiredTokens) {
                // Each token is deleted through the session, and its id is collected for cache
                // eviction once the deletes are committed.
                session.delete(token);
                removedIDs.add(token.getId());
            }

            if (!expiredTokens.isEmpty() && isFine()) {
                logFine("Cleaned up " + expiredTokens.size()
                        + " expired tokens");
            }

            sProvider.commit(session);

            // This runs only after a successful commit. If the commit or any earlier step throws,
            // the catch rolls back and rethrows without touching the cache.
            AccountAuthCache.invalidateTokens(removedIDs);
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<Token> findExpired() {
        Session session = sProvider.beginSession();

        try {
            // Tokens whose validity has already ended
            Date now = new Date();
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Token> query = cb.createQuery(Token.class);
            Root<Token> root = query.from(Token.class);

            // Only tokens whose validTo lies before the current time are returned, using the same
            // filter as deleteExpired.
            query.where(cb.lessThan(root.get("validTo"), now));

            // Marked cacheable, so Hibernate may answer a repeat of this query from its query
            // cache.
            Collection<Token> tokens = session
                    .createQuery(query)
                    .setCacheable(true)
                    .getResultList();

            sProvider.commit(session);
            return tokens;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public Collection<Token> findByUser(String accountOID) {
        Reject.ifBlank(accountOID, "accountOID is blank");

        Session session = sProvider.beginSession();

        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Token> query = cb.createQuery(Token.class);
            Root<Token> root = query.from(Token.class);
            // Matches on the oid of the token's accountInfo association. A blank accountOID is
            // rejected above before any session is opened.
            query.where(cb.equal(root.get("accountInfo").get("oid"),
                accountOID));

            Collection<Token> tokens = session.createQuery(query)
                    .setCacheable(true)
                    .getResultList();

            sProvider.commit(session);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public void deleteByAccount(String accountOID) {
        // Each token is removed through delete(Token), which evicts it from the auth cache one by
        // one. The WOPI tokens are then removed in a separate session.
        findByUser(accountOID).forEach(this::delete);
        // Delete all access tokens used for WOPI authentication
        deleteWopiTokens(accountOID);
    }

    /**
     * Deletes tokens used for WOPI authentication, i.e. all tokens whose
     * {@link Token#getNotes()} start with the WOPI notes prefix of the
     * account.
     */
    private void deleteWopiTokens(String accountOID) {
        String notesPrefix = Token.getWOPINotesPrefix(accountOID);
        // The prefix is escaped for SQL LIKE with '!' as the escape character, so any '%' or '_'
        // in it matches literally. '!' is doubled first, so the escapes added next are not escaped
        // again. For example, a prefix "a_b" becomes "a!_b", and the appended "%" matches any
        // suffix.
        String escapedPrefix = notesPrefix
                .replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_");
        Session session = sProvider.beginSession();

        try {
            List<Token> tokens = session
                    .createQuery("FROM Token WHERE notes LIKE :prefix ESCAPE '!'")
                    .setParameter("prefix", escapedPrefix + "%")
                    .list();
            // The deleted tokens are evicted from AccountAuthCache after the commit.
            tokens.forEach(session::delete);
            if (!tokens.isEmpty()) {
                logFine(accountOID + ": Deleted " + tokens.size() + " WOPI tokens");
            }
            sProvider.commit(session);
            tokens.forEach(t -> AccountAuthCache.invalidateToken(t.getId()));
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public Collection<Token> findByAccountAndNode(String accountOID,
        String nodeID)
    {
        Reject.ifBlank(accountOID, "accountOID is blank");
        Reject.ifBlank(nodeID, "nodeID is blank");

        Session session = sProvider.beginSession();

        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Token> query = cb.createQuery(Token.class);
            Root<Token> root = query.from(Token.class);
            // Both conditions must hold: the token belongs to the account and is bound to the
            // given node id.
            query.where(
                cb.and(cb.equal(root.get("accountInfo").get("oid"),
                    accountOID),
                    cb.equal(root.get("nodeInfo").get("id"),
                    nodeID)));
            Collection<Token> tokens = session.createQuery(query)
                    .setCacheable(true)
                    .getResultList();

            sProvider.commit(session);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public Collection<Token> findByAccountAndService(String accountOID,
        String serviceID)
    {
        Reject.ifBlank(accountOID, "accountOID is blank");
        Reject.ifBlank(serviceID, "serviceID is blank");

        Session session = sProvider.beginSession();

        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Token> query = cb.createQuery(Token.class);
            Root<Token> root = query.from(Token.class);
            // Both conditions must hold: the token belongs to the account and is bound to the
            // given service id.
            query.where(
                cb.and(cb.equal(root.get("accountInfo").get("oid"),
                    accountOID),
                    cb.equal(root.get("serviceInfo").get("id"),
                    serviceID)));

            Collection<Token> tokens = session.createQuery(query)
                    .setCacheable(true)
                    .getResultList();

            sProvider.commit(session);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public Collection<Token> findByNotes(String notes) {
        Reject.ifBlank(notes, "notes is blank");

        Session session = sProvider.beginSession();

        try {
            // An exact, case-sensitive comparison on notes, and unlike the other finders this
            // query is not marked cacheable.
            List<Token> result = session
                    .createQuery("FROM Token WHERE notes = :notes")
                    .setParameter("notes", notes)
                    .list();

            sProvider.commit(session);

            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } 
    }

    @Override
    public boolean deleteById(String tokenId) {
        Reject.ifBlank(tokenId, "id is blank");

        Session session = sProvider.beginSession();

        try {
            // The token is looked up by primary key and deleted if present, so the returned
            // boolean reports whether it existed before this call.
            Token token = session.get(Token.class, tokenId);
            if (token != null) {
                session.delete(token);
            }
            sProvider.commit(session);
            // The cache entry is evicted after the commit even when no row was found, which also
            // drops any stale cache entry for that id.
            AccountAuthCache.invalidateToken(tokenId);
            return token != null;
        } catch (Exception e) {
            sProvider.rollback(session);
            // A concurrent deletion of the same token is only logged as fine.
            if (isConcurrencyFailure(e)) {
                logFine(tokenId + ": Token deleted meanwhile. " + e);
            } else {
                logWarning(tokenId + ": Unable to delete token. " + e);
            }
            return false;
        } 
    }

    /**
     * Walks the cause chain, so a wrapped failure counts too. For example, a persistence exception
     * whose cause is a StaleStateException returns true. An exception with no matching cause
     * anywhere in the chain returns false.
     */
    private static boolean isConcurrencyFailure(Throwable t) {
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof StaleStateException
                || cur instanceof OptimisticLockException)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int limitValidityTo(String accountOID, long remainingValidityMs,
        ToLongFunction<Token> sessionTimeoutLookup)
    {
        // The new upper limit is computed once, so every batch uses the same cutoff. For example,
        // remainingValidityMs of 3,600,000 caps tokens at one hour from the call.
        Date newValidTo = new Date(System.currentTimeMillis()
            + remainingValidityMs);

        String lastId = "";
        int affected = 0;

        while (true) {
            // Open new session for each batch
            Session session = sProvider.beginSession();
            try {
                CriteriaBuilder cb = session.getCriteriaBuilder();
                CriteriaQuery<Token> query = cb.createQuery(Token.class);
                Root<Token> root = query.from(Token.class);
                Path<String> accountPath = root.get("accountInfo").get("oid");
                Path<String> idPath = root.get("id");
                // Keyset pagination: each query continues after the largest id of the previous
                // batch, and the ascending id order keeps the batches free of gaps or repeats.
                // Only tokens valid beyond the new limit are selected. Service tokens are skipped.
                // A null accountOID widens the scope to every token that has an account.
                query.where(cb.greaterThan(idPath, lastId),
                    // Only tokens valid beyond the new limit
                    cb.greaterThan(root.get("validTo"), newValidTo),
                    // Skip service tokens
                    cb.isNull(root.get("serviceInfo")),
                    accountOID != null ? cb.equal(accountPath, accountOID)
                            : cb.isNotNull(accountPath));
                query.orderBy(cb.asc(idPath));

                List<Token> batch = session
                        .createQuery(query)
                        .setMaxResults(BATCH_SIZE)
                        .getResultList();

                // Modify the entities in this session, hibernate persists
                // them at commit
                List<String> removedIDs = new ArrayList<>();
                for (Token token : batch) {
                    // The token decides itself whether it changed, given the session timeout
                    // returned by the lookup. Only changed tokens are updated, evicted from the
                    // cache and counted in the return value.
                    if (token.capValidTo(sessionTimeoutLookup
                            .applyAsLong(token)))
                    {
                        session.update(token);
                        removedIDs.add(token.getId());
                    }
                }

                // Each batch commits on its own, so batches that finished before a failure stay
                // applied while the failing batch is rolled back and its exception rethrown.
                sProvider.commit(session);
                AccountAuthCache.invalidateTokens(removedIDs);

                affected += removedIDs.size();

                // A short batch means the ids are used up. With BATCH_SIZE 1000, batches of 1000,
                // 1000 and 400 stop after the third, and a result of exactly 1000 costs one extra
                // empty query.
                if (batch.size() < BATCH_SIZE) {
                    return affected;
                }
                lastId = batch.get(batch.size() - 1).getId();
            } catch (RuntimeException e) {
                sProvider.rollback(session);
                throw e;
            } 
        }
    }

    @Override
    public void deleteByService(String serviceID) {
        Reject.ifBlank(serviceID, "serviceID is blank");

        Session session = sProvider.beginSession();

        try {
            // A bulk HQL delete runs directly in the database and returns only a count, so the
            // individual token ids are not known.
            int deleted = session
                    .createQuery("DELETE FROM Token WHERE serviceInfo.id = :id")
                    .setString("id", serviceID)
                    .executeUpdate();
            if (deleted > 0) {
                logInfo("Deleted " + deleted + " tokens of service "
                        + serviceID);
            }
            sProvider.commit(session);

            // Important: also remove from cache
            if (deleted > 0) {
                // Because the deleted ids are unknown, the whole auth cache is cleared, and only
                // when at least one row was removed. As in deleteExpired, a failure is rolled back
                // and rethrown.
                AccountAuthCache.invalidateEverything();
            }
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }
}
