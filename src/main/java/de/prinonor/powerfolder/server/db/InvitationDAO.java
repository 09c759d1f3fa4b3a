package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * Retrieval of invitations.
 */
public interface InvitationDAO extends GenericDAO<Invitation> {
    /** @return the number of invitations addressed to the account, without join requests */
    int countByRecipient(Account id);

    /** @return the invitations sent by the account */
    Collection<Invitation> findBySender(Account id);

    /** @return the invitations addressed to the account */
    Collection<Invitation> findByRecipient(Account id);

    /** @return the invitations sent for the folder */
    Collection<Invitation> findByFolder(FolderInfo foInfo);

    /** @return the number of requests to join the folder */
    int countJoinRequests(FolderInfo fi);

    /** Deletes all the invitations sent by the account. */
    void deleteByAccount(Account accountOID);

    /** @return all invitations */
    Collection<Invitation> listAll();

    /**
     * @param folder the invited folder
     * @param recipient the recipient email
     * @return whether a matching invitation is stored
     */
    boolean hasInvitation(FolderInfo folder, String recipient);

    /** Deletes the invitations of the given server. */
    void deleteByServer(ServerInfo server);

    /** Deletes the invitations for the folder. */
    void deleteByFolder(FolderInfo folder);
}
