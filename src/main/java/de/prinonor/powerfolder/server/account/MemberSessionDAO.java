/*
 * Declares Session persistence on top of GenericDAO, keyed by MemberInfo nodes: it ties nodes to
 * accounts, removes their sessions, and offers counts and node lookups filtered by account, node,
 * address, host and port, or online state.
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

    int countSessionsForAccount(String clusterNodeId);

    int countMembers();

    int countSessionsForNode(String nodeId);

    int countAccounts();

    int countSessionsForAddress(String address);

    String getMemberAddress(final MemberInfo nodeInfo);

    String getMemberName(MemberInfo nodeInfo);

    Collection<MemberInfo> findMembersByAccount(AccountInfo accountInfo);

    Collection<MemberInfo> findMembersByHostPort(String host, int port);

    /**
     * Takes a boxed Boolean, so callers can pass null as well as true or false.
     */
    Collection<MemberInfo> findMembersByOnline(Boolean onlyOnline);
}
