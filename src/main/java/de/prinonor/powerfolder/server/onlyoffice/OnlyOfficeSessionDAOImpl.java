/*
 * Stores OnlyOffice sessions through Hibernate. Each public method opens a session from the DAO
 * provider and does its work through the inherited getById, store and delete helpers or through a
 * criteria or HQL query. It then commits, and on any RuntimeException it rolls back and rethrows.
 * createSession and touchSession refresh a session's touch date, and purgeSessions compares that
 * date against its age threshold.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.util.Visitor;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.StaleStateException;

public class OnlyOfficeSessionDAOImpl extends HibernateDAO<OnlyOfficeSession>
    implements OnlyOfficeSessionDAO {

    public OnlyOfficeSessionDAOImpl(DAOProvider daoProvider) {
        super(daoProvider);
    }

    /**
     * Supplies the session's own ID as the entity key for the generic DAO.
     */
    @Override
    protected String getIdOfClass(OnlyOfficeSession wiki) {
        return wiki.getId();
    }

    @Override
    public OnlyOfficeSession createSession(OnlyOfficeSession.Type type,
                                           Account account, FileInfo fileInfo) {
        Session session = sProvider.beginSession();
        try {
            OnlyOfficeSession os;

            // Collaborative edits share one record per file, so an existing one is looked up,
            // while other types always get a fresh session. Both paths are then touched and
            // stored, so a reused session also gets a new touch date.
            if (type == OnlyOfficeSession.Type.COLLABORATIVE_EDIT) {
                os = findCollaborativeSession(fileInfo, session, account.getOID());
            } else {
                os = new OnlyOfficeSession(type, fileInfo, account.getOID());
            }

            os.touch();
            store(os);
            sProvider.commit(session);
            return os;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public void touchSession(String sessionId) {
        Session session = sProvider.beginSession();
        try {
            // An unknown ID is not an error: nothing is stored and the empty transaction still
            // commits.
            OnlyOfficeSession os = getById(sessionId);
            if (os != null) {
                os.touch();
                store(os);
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public void deleteSession(String sessionId) {
        Session session = sProvider.beginSession();
        try {
            OnlyOfficeSession os = getById(sessionId);
            if (os != null) {
                // A StaleStateException means another transaction changed or removed the row in
                // between, so the session is treated as already gone.
                try {
                    delete(os);
                } catch (StaleStateException sse) {
                    // OK
                }
            }
            // The commit can also raise StaleStateException when the flush finds the row gone, and
            // the outer catch swallows it like the inner one.
            sProvider.commit(session);
        } catch (StaleStateException sse) {
            // OK
            sProvider.rollback(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int renameFileSessions(String oldFolderId,
                                  String oldRelativeName, String newName)
    {
        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<OnlyOfficeSession> query = cb
                .createQuery(OnlyOfficeSession.class);
            Root<OnlyOfficeSession> root = query
                .from(OnlyOfficeSession.class);
            // Matches on the exact folder ID and old relative name. Only relativeName is rewritten
            // below, and the folder ID stays as it was.
            query.where(
                cb.and(cb.equal(root.get("folderID"), oldFolderId),
                    cb.equal(root.get("relativeName"), oldRelativeName)));
            List<OnlyOfficeSession> sessionsToRename = session
                .createQuery(query).getResultList();

            for (OnlyOfficeSession onlyOfficeSession : sessionsToRename) {
                onlyOfficeSession.setRelativeName(newName);
                store(onlyOfficeSession);
            }
            sProvider.commit(session);
            return sessionsToRename.size();
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public void purgeSessions(long maxSessionAgeMillis,
                              Visitor<OnlyOfficeSession> listener) {
        Session session = sProvider.beginSession();
        try {
            // Example: with maxSessionAgeMillis of 3,600,000 the threshold is one hour ago. A
            // session touched exactly an hour ago or earlier is purged, and one touched 59 minutes
            // ago is kept.
            Date threshold = new Date(System.currentTimeMillis()
                - maxSessionAgeMillis);
            List<OnlyOfficeSession> sessions = (List<OnlyOfficeSession>) session
                    .createQuery(
                            "FROM OnlyOfficeSession s WHERE touchDate <= :threshold")
                    .setTimestamp("threshold", threshold).list();
            for (OnlyOfficeSession os : sessions) {
                if (listener != null) {
                    // The listener sees each expired session before it is deleted, so it can still
                    // read the session's data.
                    listener.visit(os);
                }
                // Re-reading by ID skips sessions removed since the query ran, for example by
                // deleteSession. A race past this check ends in the StaleStateException that is
                // ignored.
                if (getById(os.getId()) != null) {
                    try {
                        delete(os);
                    } catch (StaleStateException sse) {
                        // OK
                    }
                }
            }
            sProvider.commit(session);
        } catch (StaleStateException sse) {
            // OK
            sProvider.rollback(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public Collection<OnlyOfficeSession> getAllSessions() {
        Session session = sProvider.beginSession();
        try {
            List<OnlyOfficeSession> sessions =
                    session.createQuery("FROM OnlyOfficeSession s").list();
            sProvider.commit(session);
            return sessions;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Returns the first stored collaborative session for the file's folder ID and relative name,
     * or builds a new unsaved one when none exists; the caller stores it. The third parameter goes
     * to the constructor in the place where createSession passes the account OID.
     */
    private OnlyOfficeSession findCollaborativeSession(FileInfo fileInfo,
                                                Session session, String sessionId)
    {
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<OnlyOfficeSession> query = cb
                .createQuery(OnlyOfficeSession.class);
        Root<OnlyOfficeSession> root = query.from(OnlyOfficeSession.class);
        query.where(cb.and(
                cb.equal(root.get("type"), OnlyOfficeSession.Type.COLLABORATIVE_EDIT),
                cb.equal(root.get("folderID"), fileInfo.getFolderInfo().getId()),
                cb.equal(root.get("relativeName"),
                        fileInfo.getRelativeName())));

        List<OnlyOfficeSession> sessions = session.createQuery(query).getResultList();
        OnlyOfficeSession os;
        if (sessions.isEmpty()) {
            os = new OnlyOfficeSession(OnlyOfficeSession.Type.COLLABORATIVE_EDIT, fileInfo, sessionId);
        } else {
            // With several matches, only the first in query order is reused.
            os = sessions.get(0);
        }
        return os;

    }
}
