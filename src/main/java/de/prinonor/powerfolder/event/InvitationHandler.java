/*
 * Handles folder invitations that arrive at this node (from another node over the node
 * protocol). The Controller hands each received invitation to its registered handlers.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.message.Invitation;

public interface InvitationHandler {

    /** An invitation to a folder arrived. */
    void gotInvitation(Invitation invitation);
}
