/*
 * Hibernate DAO for notifications. It validates inputs before passing storage, deletion and ID
 * lookup to HibernateDAO, and finds notifications by account OID and type ID with a cacheable
 * criteria query.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.NotificationDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;

/**
 * Hibernate implementation of NotificationDAO interface.
 */
public class NotificationDao extends HibernateDAO<Notification>
    implements
        NotificationDAO
{

    public NotificationDao(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    public Collection<Notification> findByKeys(String accountOID, String typeId)
    {
        // Both keys must be non-blank. The query requires both to match, so it never returns all
        // of an account's notifications.
        Reject.ifBlank(accountOID, "AccountOID is blank");
        Reject.ifBlank(typeId, "TypeId is blank");
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Notification> cq = cb
                    .createQuery(Notification.class);
            Root<Notification> notis = cq
                    .from(Notification.class);
            cq.where(
                    cb.and(
                        cb.equal(notis.get("accountOID"), accountOID),
                        cb.equal(notis.get("typeId"), typeId)
                    )
            );
            return s.createQuery(cq)
                    .setCacheable(true)
                    .getResultList();
        } finally {
            sProvider.commit(s);
        }
    }

    public Notification findByID(String oid) {
        Reject.ifBlank(oid, "OID is blank");
        // Calls the base getById directly; calling the overridden getById here would loop back
        // into findByID without end.
        return super.getById(oid);
    }

    @Override
    public void store(Notification notification) {
        Reject.ifNull(notification, "Notification is null");
        // A notification is stored only with an OID and a type ID, the fields used as its ID and
        // by findByKeys.
        Reject.ifBlank(notification.getOID(), "OID is blank");
        Reject.ifBlank(notification.getTypeId(), "TypeId is blank");
        super.store(notification);
    }

    @Override
    public void delete(Notification notification) {
        // Null is rejected before reaching the base delete.
        Reject.ifNull(notification, "Notification is null");
        super.delete(notification);
    }

    @Override
    protected String getIdOfClass(Notification aClass) {
        return aClass.getOID();
    }

    @Override
    public Notification getById(String oid) {
        return findByID(oid);
    }
}
