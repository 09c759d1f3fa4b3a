/*
 * Grants a folder permission to one subject. An account receives an invitation created by the
 * folder's service and sent through the general folder service. A group gets the permission set
 * directly, and the group service's status becomes the reply. The request must carry exactly one
 * subject and one FolderPermission, and the caller must hold admin permission on that folder;
 * anything else ends in an error reply.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.InvitationCreateReply;
import de.prinonor.powerfolder.message.clientserver.InvitationCreateRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

class InvitationCreateHandler extends AbstractClientRequestHandler {

    InvitationCreateHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new InvitationCreateReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) return;
        InvitationCreateRequest invitationCreateRequest = (InvitationCreateRequest) request;

        // Zero or several subjects or permissions are answered with INTERNAL_SERVER_ERROR, not
        // BAD_REQUEST.
        if (invitationCreateRequest.getSubjects().size() != 1 ||
            invitationCreateRequest.getPermissions().size() != 1) {
            replyInternalError();
            return;
        }

        D2DObject subject = invitationCreateRequest.getSubjects().iterator().next();
        FolderPermission permission = invitationCreateRequest.getPermissions().iterator().next();

        // On failure checkAdminPermission has already replied FORBIDDEN.
        if (!checkAdminPermission(permission.getFolder())) {
            return;
        }

        FolderInfo folderInfo = permission.getFolder();

        if (subject instanceof AccountInfo) {
            AccountInfo accountInfo = (AccountInfo) subject;
            Invitation invitation = getFolderService(folderInfo).createInvitation(permission);
            if (invitation == null) {
                replyInternalError();
                return;
            }
            // The sender's username comes from the security service's account details, and the
            // recipient is the subject account's username.
            invitation.setSender(getSecurityService().getAccountDetails().getAccount().getUsername());
            invitation.setRecipient(accountInfo.getUsername());
            ServiceRegistry.getService(getController(),FolderService.class)
                .sendInvitation(invitation, false);
            replyOk();
            return;
        } else if (subject instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) subject;
            GroupService groupService = getGroupService();
            // getGroupService has already sent INTERNAL_SERVER_ERROR when it returns null.
            if (groupService == null) {
                return;
            }
            // Whatever status the group service returns is passed straight to the client.
            replyWithStatus(groupService.setFolderPermission(groupInfo, folderInfo, permission.getMode()));
            return;
        }
        // A subject that is neither an account nor a group ends here with INTERNAL_SERVER_ERROR.
        replyInternalError();
    }
}
