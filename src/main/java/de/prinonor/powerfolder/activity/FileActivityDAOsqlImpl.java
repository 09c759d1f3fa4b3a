/*
 * Saves, loads and deletes FileActivity entities for ActivityItemDAOsqlImpl. Every call begins its
 * own session from the HibernateDatabaseManager and commits it. On a HibernateException the call
 * rolls the session back and rethrows. findFileActivityById exposes findByID through the
 * interface, with an Object return type.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.domain.FileActivity;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class FileActivityDAOsqlImpl implements FileActivityDAO {
    private final HibernateDatabaseManager sessionProvider;

    FileActivityDAOsqlImpl(@NotNull HibernateDatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull final FileActivity fileActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            s.persist(fileActivity);
            sessionProvider.commit(s);
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    /**
     * Session.load does not have to query the database; it can return a proxy, and a missing row
     * then shows up only when that proxy is first used after commit.
     */
    public FileActivity findByID(@NotNull final String id) {
        Session s = sessionProvider.beginSession();
        try {
            FileActivity result = s.load(FileActivity.class, id);
            sessionProvider.commit(s);
            return result;
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public void delete(@NotNull final FileActivity fileActivity) {
        final Session s = sessionProvider.beginSession();
        try {
            // The entity passed in is deleted in this method's own session and committed at once.
            s.delete(fileActivity);
            sessionProvider.commit(s);
        } catch (HibernateException he) {
            sessionProvider.rollback(s);
            throw he;
        }
    }

    @Override
    public Object findFileActivityById(@NotNull String fileActivity) {
        // Thin adapter: same lookup as findByID, typed as Object for the interface.
        return findByID(fileActivity);
    }

}
