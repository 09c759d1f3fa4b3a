/*
 * Told by the server security service when the recipient of an invitation accepts or declines it.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

public interface InvitationListener {

    /**
     * @param account
     *            the account that sent the invitation.
     */
    void invitationAccept(Account account, Invitation invitation);

    /**
     * @param account
     *            the account that sent the invitation.
     */
    void invitationDecline(Account account, Invitation invitation);
}
