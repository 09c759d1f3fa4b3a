/*
 * Handles invitations arriving at this node by creating the invited folder as if the inviting
 * device had requested it. Invitations for folders already joined, without a sender device, or
 * from a node that cannot be found are ignored, and the last two cases are logged.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.message.Invitation;

/**
 * Receives invitations from members and creates/handles folder join details.
 */
public class InvitationReceiver extends PFComponent
    implements
        InvitationHandler
{

    public InvitationReceiver(Controller controller) {
        super(controller);
    }

    @Override
    public void gotInvitation(Invitation invitation) {
        if (getController().getFolderRepository().hasJoinedFolder(
            invitation.folder))
        {
            // Already there.
            return;
        }
        if (invitation.getSenderDevice() == null) {
            logSevere("Got Invitation without invitor: " + invitation);
            return;
        }

        Member node = invitation.getSenderDevice().getNode(
                getController(), false);
        if (node == null) {
            logSevere("Invitor node of invitation not found: " + invitation);
            return;
        }

        // The current member is set so that the folder service acts for the inviter. The finally
        // block clears it even when createFolder throws.
        try {
            ServiceRegistry.setCurrentMember(node);
            ServiceRegistry.getService(getController(), FolderService.class)
                .createFolder(
                ServiceRegistry.resolveFolderInfo(getController(), invitation.folder),
                    invitation.getSuggestedSyncProfile());
        } finally {
            ServiceRegistry.setCurrentMember(null);
        }
    }

}
