/*
 * Saves, loads and deletes PermissionActivity entities for ActivityItemDAOsqlImpl, which stores
 * them for the public, granted, changed and revoked permission types. Every call begins its own
 * session from the HibernateDatabaseManager and commits it. On a HibernateException the call rolls
 * back and rethrows. findPermissionActivityById exposes findByID through the interface, with an
 * Object return type.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.PermissionActivityDAO;
import de.prinonor.powerfolder.activity.domain.PermissionActivity;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class PermissionActivityDAOsqlImpl implements PermissionActivityDAO {
    private final HibernateDatabaseManager sessionProvider;

    PermissionActivityDAOsqlImpl(@NotNull HibernateDatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull final PermissionActivity permissionActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            s.persist(permissionActivity);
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
    public PermissionActivity findByID(@NotNull final String id) {
        Session s = sessionProvider.beginSession();
        try {
            PermissionActivity result = s.load(PermissionActivity.class, id);
            sessionProvider.commit(s);
            return result;
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public void delete(@NotNull final PermissionActivity permissionActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            // Deletion is committed right away in this method's own session.
            s.delete(permissionActivity);
            sessionProvider.commit(s);
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public Object findPermissionActivityById(@NotNull String permissionActivity) {
        // Same lookup as findByID, typed as Object for the interface.
        return findByID(permissionActivity);
    }

}
