/*
 * Persists ActivityItem records with Hibernate and answers the three per-initiator queries used by
 * the activity controller. store first saves the type-specific detail object through one of three
 * sub-DAOs, picked by the item's type. It then persists the item itself in its own session and
 * commits. Each query builds a JPA criteria query filtered on the initiator attribute, runs it in
 * a fresh session and commits after the results are read. Any exception rolls that session back
 * and is rethrown to the caller.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.db.PermissionActivityDAO;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;

public class ActivityItemDAOsqlImpl extends HibernateDAO<ActivityItem> implements ActivityItemDAO {
    /**
     * All three sub-DAOs are built in the constructor on the provider's HibernateDatabaseManager
     * and are used only by store.
     */
    private final FileActivityDAO fileActivityDAO;
    private final InvitationActivityDAO invitationActivityDAO;
    private final PermissionActivityDAO permissionActivityDAO;

    @Override
    protected String getIdOfClass(final ActivityItem aT) {
        return null;
    }

    public ActivityItemDAOsqlImpl(DAOProvider daoProvider) {
        super(daoProvider);
        fileActivityDAO = new FileActivityDAOsqlImpl(daoProvider.getDatabaseManager());
        invitationActivityDAO = new InvitationActivityDAOsqlImpl(daoProvider.getDatabaseManager());
        permissionActivityDAO = new PermissionActivityDAOsqlImpl(daoProvider.getDatabaseManager());
    }

    @Override
    public void store(final ActivityItem activityItem) {
        final Session s = sProvider.beginSession();
        try {
            // The type decides which detail object is saved. FILE_MODIFIED, for example, stores
            // getFileActivity through fileActivityDAO. A type not listed here saves no detail
            // object, only the item. The detail object is always stored before the item is
            // persisted.
            switch (activityItem.getType()) {
                case FILE_CREATED:
                case FILE_DELETED:
                case FILE_MODIFIED:
                    fileActivityDAO.store(activityItem.getFileActivity());
                    break;
                case INVITATION_RECEIVED:
                case INVITATION_ACCEPTED:
                case INVITATION_DECLINED:
                    invitationActivityDAO.store(activityItem.getInvitationActivity());
                    break;
                case PERMISSION_PUBLIC:
                case PERMISSION_GRANTED:
                case PERMISSION_CHANGED:
                case PERMISSION_REVOKED:
                    permissionActivityDAO.store(activityItem.getPermissionActivity());
                    break;
            }
            s.persist(activityItem);
            sProvider.commit(s);
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findSince(Account account, Date pastDate) {
        Session s = sProvider.beginSession();
        try {
            final CriteriaBuilder cb = s.getCriteriaBuilder();
            final CriteriaQuery<ActivityItem> cq = cb.createQuery(ActivityItem.class);
            final Root<ActivityItem> ati = cq.from(ActivityItem.class);

            // greaterThanOrEqualTo keeps items created exactly at pastDate. With pastDate at
            // 10:00, items at 10:00 and 10:05 match and one at 09:59 does not.
            cq.where(cb.and(
                    cb.equal(ati.get("initiator"), account),
                    cb.greaterThanOrEqualTo(ati.get("creationDate"), pastDate) ));

            // The result list is read before commit, while the session is still open.
            List<ActivityItem> result = s.createQuery(cq).getResultList();
            sProvider.commit(s);
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findByType(Account account, ActivityType... types) {
        Session s = sProvider.beginSession();
        try {
            final CriteriaBuilder cb = s.getCriteriaBuilder();
            final CriteriaQuery<ActivityItem> cq = cb.createQuery(ActivityItem.class);
            final Root<ActivityItem> ati = cq.from(ActivityItem.class);

            cq.where(cb.and(
                    cb.equal(ati.get("initiator"), account),
                    ati.get("type").in(Arrays.asList(types))
            ));

            List<ActivityItem> result = s.createQuery(cq).getResultList();
            sProvider.commit(s);
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findByInitiator(Account account) {
        Session s = sProvider.beginSession();
        try {
            final CriteriaBuilder cb = s.getCriteriaBuilder();
            final CriteriaQuery<ActivityItem> cq = cb.createQuery(ActivityItem.class);
            final Root<ActivityItem> ati = cq.from(ActivityItem.class);

            // No date or type filter and no ordering are set, so all items for the initiator come
            // back in whatever order the database returns.
            cq.where(cb.equal(ati.get("initiator"), account));

            List<ActivityItem> result = s.createQuery(cq).getResultList();
            sProvider.commit(s);
            return result;
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void deleteByAccount(Account account) {
        Session s = sProvider.beginSession();
        try {
            s.createQuery("delete from ActivityItem where initiator = :account")
                .setParameter("account", account).executeUpdate();
            s.createQuery("update PermissionActivity set recipient = null where recipient = :account")
                .setParameter("account", account).executeUpdate();
            s.createQuery("update InvitationActivity set recipient = null where recipient = :account")
                .setParameter("account", account).executeUpdate();
            sProvider.commit(s);
        } catch (Exception e) {
            sProvider.rollback(s);
            throw e;
        }
    }
}
