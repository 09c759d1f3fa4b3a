/*
 * Records the steps of invitations in the activity stream: received (called by the invitation
 * process when it stores a new invitation), accepted and declined (called by the server security
 * service).
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

public class InvitationActivityListener implements InvitationListener {

    /** Null when the activity stream is switched off: then nothing is recorded. */
    private final ActivityController controller;

    public InvitationActivityListener(ActivityController controller) {
        this.controller = controller;
    }

    /**
     * @param account
     *            the account that sent the invitation.
     */
    public void invitationReceived(Account account, Invitation invitation) {
        store(ActivityType.INVITATION_RECEIVED, account, invitation);
    }

    @Override
    public void invitationAccept(Account account, Invitation invitation) {
        store(ActivityType.INVITATION_ACCEPTED, account, invitation);
    }

    @Override
    public void invitationDecline(Account account, Invitation invitation) {
        store(ActivityType.INVITATION_DECLINED, account, invitation);
    }

    private void store(ActivityType type, Account account, Invitation invitation) {
        if (controller != null && account != null && invitation != null) {
            controller.storeInvitationActivity(type, account, invitation);
        }
    }
}
