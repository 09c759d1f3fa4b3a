/*
 * Hibernate DAO for invitations and join requests. Account lookups match the recipient or sender
 * against the account's username and each of its emails. Folder-based lookups, counts and deletes
 * use native SQL that matches the permission column by prefix with the folder ID. Each operation
 * opens a session and closes it on success, or rolls it back and rethrows on failure. Found
 * invitations get their folder info filled after the session is closed, and getById goes through
 * findByID so base-class lookups get the same filling.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.jetbrains.annotations.NotNull;

/**
 * Hibernate implementation of InvitationDAO interface.
 */
public class InvitationDao extends HibernateDAO<Invitation>
        implements InvitationDAO
{

    public InvitationDao(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    public void store(Invitation invitation) {
        // A missing sender is only logged with a stack trace; the invitation is still stored.
        if (StringUtils.isBlank(invitation.getSender())) {
            logWarning("Storing invitation without sender: " + invitation,
                    new StackDump());
        }
        // Make sure the invited folder is known before the invitation.
        dProvider.getFolderInfoDAO().storeIfMissing(invitation.folder);
        super.store(invitation);
    }

    @Override
    public int countByRecipient(Account account) {
        // A null account is rejected before any session is opened.
        Reject.ifNull(account, "Account");

        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb
                    .createQuery(Long.class);
            Root<Invitation> invites = cq
                    .from(Invitation.class);
            cq.select(cb.count(invites));
            // Counts invitations addressed to the account by username or any of its emails,
            // leaving out join requests.
            cq.where(cb.and(
                    recipientPredicate(account, cb, invites),
                    cb.equal(invites.get("joinRequest"), false)
            ));

            // The Long count is narrowed to int.
            int result = s
                    .createQuery(cq)
                    .getSingleResult().intValue();
            sProvider.commit(s);
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public Collection<Invitation> findByRecipient(Account account) {
        // Unlike countByRecipient, this includes join requests.
        Reject.ifNull(account, "Account");

        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Invitation> cq = cb
                    .createQuery(Invitation.class);
            Root<Invitation> invites = cq
                    .from(Invitation.class);

            cq.where(recipientPredicate(account, cb, invites));

            Collection<Invitation> result = s
                    .createQuery(cq)
                    .getResultList();
            // The session is closed before populateFolderInfos runs, so that step works only on
            // the already loaded objects.
            sProvider.commit(s);
            populateFolderInfos(
                    result.toArray(new Invitation[0])
            );
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public Collection<Invitation> findBySender(Account account) {
        Reject.ifNull(account, "Account");

        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Invitation> cq = cb
                    .createQuery(Invitation.class);
            Root<Invitation> invites = cq
                    .from(Invitation.class);

            cq.where(senderPredicate(account, cb, invites));
            // This query is marked cacheable, unlike the one in findByRecipient.
            Collection<Invitation> result = s
                    .createQuery(cq)
                    .setCacheable(true)
                    .getResultList();
            sProvider.commit(s);
            populateFolderInfos(
                    result.toArray(new Invitation[0])
            );
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    /**
     * Build a predicate to select by account and emails.
     */
    private Predicate recipientPredicate(Account account, CriteriaBuilder cb,
            Root<Invitation> invites) {
        // Predicate for finding whether recipient is account's
        // username.
        List<Predicate> rcpTests = new ArrayList<>();
        // All tests compare the same recipient column and are joined with OR. An account bob with
        // emails a@x and b@x matches rows whose recipient is bob, a@x or b@x; an account without
        // emails yields only the username test.
        rcpTests.add(cb.equal(
                invites.get("recipient"),
                account.getUsername()));

        // Predicate for finding whether recipient is any one of
        // account's emails.
        for (String email : account.getEmails()) {
            rcpTests.add(cb.equal(
                    invites.get("recipient"),
                    email));
        }
        return cb.or(rcpTests.toArray(new Predicate[0]));
    }

    /**
     * Build a predicate to select by account and emails.
     */
    private Predicate senderPredicate(Account account, CriteriaBuilder cb,
            Root<Invitation> invites) {
        // Predicate for finding whether sender is account's
        // username.
        List<Predicate> rcpTests = new ArrayList<>();
        // Same scheme as recipientPredicate, but on the sender column.
        rcpTests.add(cb.equal(
                invites.get("sender"),
                account.getUsername()));

        // Predicate for finding whether sender is any one of
        // account's emails.
        for (String email : account.getEmails()) {
            rcpTests.add(cb.equal(
                    invites.get("sender"),
                    email));
        }
        return cb.or(
                rcpTests.toArray(new Predicate[0]));
    }

    public Invitation findByID(String oid) {
        Reject.ifBlank(oid, "OID is blank");
        Session s = sProvider.beginSession();
        try {
            // Loads by primary key, using the entity class supplied by the base class.
            Invitation invitation = s.get(
                    getPersistentClass(),
                    oid
            );
            // Session.get returns null when no invitation has the OID; populateFolderInfos skips
            // null, so null is returned as is.
            sProvider.commit(s);
            populateFolderInfos(
                    invitation
            );
            return invitation;
        } catch (RuntimeException pe) {
            sProvider.rollback(s);
            throw pe;
        }
    }

    /**
     * Accepts a null array and null elements, so callers can pass a single lookup result directly.
     */
    private void populateFolderInfos(Invitation... invites) {
        if (invites == null) {
            return;
        }
        for (Invitation invite : invites) {
            if (invite == null) {
                continue;
            }
            invite.populateFolderInfoFromPermission();
        }
    }

    @Override
    public Collection<Invitation> findByFolder(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "Folder Info");

        Session s = sProvider.beginSession();
        try {
            // Lookup with starting string here explicit.
            SQLQuery q = s.createSQLQuery(
                    "SELECT i.* FROM Invitation AS i "
                    + "WHERE i.permission LIKE ?"
            );
            // Maps each selected row onto an Invitation entity instead of raw columns.
            q.addEntity(Invitation.class);
            // Appending % to the folder ID makes a prefix match: for folder ID abc the pattern
            // abc% selects every invitation whose permission value starts with abc.
            q.setParameter(
                    1,
                    foInfo.getId() + "%"
            );
            q.setCacheable(true);
            // As with the criteria finders, folder info is filled only after the session is
            // closed.
            Collection<Invitation> result = q.list();
            sProvider.commit(s);
            populateFolderInfos(
                    result.toArray(new Invitation[0])
            );
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public int countJoinRequests(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "Folder Info");

        Session s = sProvider.beginSession();
        try {
            // Lookup with starting string here explicit.
            SQLQuery q = s.createSQLQuery(
                    "SELECT COUNT(*) FROM Invitation AS i "
                            + "WHERE i.permission LIKE ? AND i.joinRequest = ?"
            );
            q.setParameter(
                    1,
                    foInfo.getId() + "%"
            );
            // Only join requests for the folder are counted.
            q.setParameter(2, true);
            Number result = (Number) q.uniqueResult();
            sProvider.commit(s);
            // A null count is treated as zero.
            return result == null
                    ? 0
                    : result.intValue();
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void deleteByAccount(Account account) {
        Reject.ifNull(account, "Account");
        Session s = sProvider.beginSession();
        try {
            // Deletes every invitation the account sent or received, first by username and then
            // once per email, all in one session. Any failure calls rollback and rethrows.
            SQLQuery query = s.createSQLQuery(
                    "DELETE FROM Invitation "
                    + "WHERE sender = :sender OR recipient = :recipient");
            query.addEntity(Invitation.class);
            query.setParameter(
                    "sender", encodeParameter(account.getUsername())
            );
            query.setParameter(
                    "recipient", encodeParameter(account.getUsername())
            );
            query.executeUpdate();
            // A fresh statement is built for each email, with the same address bound to both
            // sender and recipient.
            for (String email : account.getEmails()) {
                query = s.createSQLQuery(
                        "DELETE FROM Invitation "
                        + "WHERE sender = :sender OR recipient = :recipient");
                query.addEntity(Invitation.class);
                query.setParameter("sender", encodeParameter(email));
                query.setParameter("recipient", encodeParameter(email));
                query.executeUpdate();
            }
            sProvider.commit(s);
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void deleteByServer(@NotNull ServerInfo server) {
        Session s = sProvider.beginSession();
        try {
            // Removes every invitation whose serviceInfo_id matches the server ID as a LIKE
            // pattern.
            SQLQuery query = s.createSQLQuery(
                    "DELETE FROM Invitation "
                    + "WHERE serviceInfo_id LIKE :serverInfoID");
            query.addEntity(Invitation.class);
            query.setParameter(
                    "serverInfoID", encodeParameter(server.getId())
            );
            query.executeUpdate();
            sProvider.commit(s);
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void deleteByFolder(@NotNull FolderInfo foInfo) {
        Reject.ifNull(foInfo, "Folder Info");
        Session s = sProvider.beginSession();
        try {
            // Lookup with starting string here explicit.
            String permFilter = foInfo.getId() + "%";
            // Counts the matching rows first and returns early when there are none, so the DELETE
            // runs only when rows exist.
            SQLQuery ptq = s.createSQLQuery(
                    "SELECT count(*) AS count FROM Invitation "
                    + "WHERE permission LIKE ?"
            ).addScalar("count", LongType.INSTANCE);
            ptq.setParameter(1, permFilter);
            // addScalar makes the count come back as a Long, so the cast to Number holds.
            Number c = (Number) ptq.uniqueResult();
            if (c.intValue() == 0) {
                sProvider.commit(s);
                return;
            }

            SQLQuery pq = s.createSQLQuery(
                    "DELETE FROM Invitation "
                    + "WHERE permission LIKE ?");
            // Registers Invitation as the query space of this native delete. This lets Hibernate
            // flush pending Invitation changes before it runs and invalidate cached Invitation
            // data afterwards.
            pq.addSynchronizedEntityClass(Invitation.class);
            pq.setParameter(1, permFilter);
            pq.executeUpdate();
            sProvider.commit(s);
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public Collection<Invitation> listAll() {
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Invitation> cq = cb
                    .createQuery(Invitation.class);
            cq.from(Invitation.class);
            Collection<Invitation> result = s
                    .createQuery(cq)
                    .setCacheable(true)
                    .getResultList();
            sProvider.commit(s);
            populateFolderInfos(
                    result.toArray(new Invitation[0])
            );
            return result;
        } catch (RuntimeException pe) {
            sProvider.rollback(s);
            throw pe;
        }
    }

    @Override
    public boolean hasInvitation(FolderInfo foInfo, String invitedUsername) {
        // Matches the recipient only against the given name, not against emails, and the folder by
        // permission prefix.
        Reject.ifNull(invitedUsername, "invitedUsername");

        Session s = sProvider.beginSession();
        try {
            // Lookup with starting string here explicit.
            SQLQuery q = s.createSQLQuery(
                    "SELECT count(i.oid) AS count "
                    + "FROM Invitation AS i "
                    + "WHERE recipient = :recipient AND permission LIKE :perm"
            ).addScalar("count", LongType.INSTANCE);
            // The cached count is dropped when invitations are stored or deleted.
            q.addSynchronizedEntityClass(Invitation.class);

            q.setParameter("recipient", invitedUsername);
            q.setParameter("perm", foInfo.getId() + "%");
            q.setCacheable(true);

            Number count = (Number) q.uniqueResult();
            sProvider.commit(s);
            // A count of one or more means an invitation exists.
            return count.intValue() >= 1;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(Invitation aClass) {
        // Supplies the OID as the entity's ID to HibernateDAO.
        return aClass.getOID();
    }

    @Override
    public Invitation getById(String oid) {
        return findByID(oid);
    }
}
