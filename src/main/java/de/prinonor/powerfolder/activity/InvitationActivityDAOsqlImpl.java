/*
 * Saves, loads and deletes InvitationActivity entities for ActivityItemDAOsqlImpl, which stores
 * them for the invitation received, accepted and declined types. Every call begins its own session
 * from the HibernateDatabaseManager and commits it. On a HibernateException the call rolls back
 * and rethrows. findInvitationActivityById exposes findByID through the interface, with an Object
 * return type.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class InvitationActivityDAOsqlImpl implements InvitationActivityDAO {
    private final HibernateDatabaseManager sessionProvider;

    InvitationActivityDAOsqlImpl(@NotNull HibernateDatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull final InvitationActivity invitationActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            s.persist(invitationActivity);
            sessionProvider.commit(s);
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    /**
     * Session.load can return an uninitialised proxy instead of querying, so a missing id may
     * surface only when the result is first used.
     */
    public InvitationActivity findByID(@NotNull final String id) {
        Session s = sessionProvider.beginSession();
        try {
            InvitationActivity result = s.load(InvitationActivity.class, id);
            sessionProvider.commit(s);
            return result;
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public void delete(@NotNull final InvitationActivity invitationActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            // Deletion is committed right away in this method's own session.
            s.delete(invitationActivity);
            sessionProvider.commit(s);
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public Object findInvitationActivityById(@NotNull String invitationActivity) {
        // Same lookup as findByID, typed as Object for the interface.
        return findByID(invitationActivity);
    }

}
