/*
 * The request to mail an invitation (older form of FolderService.sendInvitation): carries the
 * invitation to send.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.message.Invitation;

import java.io.Serializable;

public class SendInvitationEmail implements Serializable {

    private static final long serialVersionUID = 100L;

    private final Invitation invitation;

    public SendInvitationEmail(Invitation invitation) {
        this.invitation = invitation;
    }

    public Invitation getInvitation() {
        return invitation;
    }
}
