/*
 * Declares Session persistence on top of GenericDAO, keyed by MemberInfo nodes: it ties nodes to
 * accounts, removes their sessions, and offers counts (also of the sessions of accounts on one
 * server) and node lookups by account, username or online state.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface MemberSessionDAO extends GenericDAO<Session> {
    void bindMemberToAccount(MemberInfo node, AccountInfo acc);

    void removeSession(MemberInfo node);

    /**
     * Deletes all sessions of the account with this OID.
     */
    void removeByAccount(String accountOID);

    int countSessions();

    /** @return the sessions of accounts on the server with this id. */
    int countSessionsOnServer(String serverId);

    int countMembers();

    /** @return the active sessions of accounts on the server with this id. */
    int countActiveSessionsOnServer(String serverId);

    int countAccounts();

    /** @return the inactive sessions of accounts on the server with this id. */
    int countInactiveSessionsOnServer(String serverId);

    /** @return the OID of the account of the node's active session, null if none. */
    String findActiveAccountOID(final MemberInfo nodeInfo);

    /** @return the OID of the account of the node's session, active or not, null if none. */
    String findAccountOID(MemberInfo nodeInfo);

    Collection<MemberInfo> findMembersByAccount(AccountInfo accountInfo);

    /** @return the nodes of active sessions whose username contains the text, at most limit. */
    Collection<MemberInfo> findMembersByUsername(String text, int limit);

    /**
     * Takes a boxed Boolean, so callers can pass null as well as true or false.
     */
    Collection<MemberInfo> findMembersByOnline(Boolean onlyOnline);
}
