/*
 * Declares the persistence operations for OnlyOffice editing sessions on top of the generic DAO.
 * These cover creating or reusing a session, keeping it alive by touching it, deleting it,
 * following file renames and purging idle sessions.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Visitor;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface OnlyOfficeSessionDAO extends GenericDAO<OnlyOfficeSession> {

    /**
     * Create new session for the given file and account. Collaborative edit
     * sessions of the same file are reused.
     *
     * @param type
     *            the type of the session
     * @param account
     * @param fileInfo
     * @return the touched and stored session
     */
    OnlyOfficeSession createSession(OnlyOfficeSession.Type type, Account account,
                                    FileInfo fileInfo);

    /**
     * Touch a session to prevent purging of this session while active.
     *
     * @param sessionId
     */
    void touchSession(String sessionId);

    void deleteSession(String sessionId);

    /**
     * Points every session of the given folder and old relative name at the new name, and returns
     * how many sessions matched.
     */
    int renameFileSessions(String oldFolderId, String oldRelativeName,
                           String newName);


    /**
     * Sessions not touched within maxSessionAge are handed to the listener, which may be null,
     * before they are removed.
     */
    void purgeSessions(long maxSessionAge, Visitor<OnlyOfficeSession> listener);

    Collection<OnlyOfficeSession> getAllSessions();
}
