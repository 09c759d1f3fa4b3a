/*
 * Lets a logged-in account accept or decline a folder invitation addressed to it. The request must
 * carry exactly one subject and one permission. The subject must be an AccountInfo whose username
 * matches the logged-in account's username, ignoring case. The invitation is then found among the
 * folder's stored invitations by recipient and handed to the security service to accept or
 * decline, and the client gets OK; every other outcome is FORBIDDEN or an internal error.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.InvitationAcceptReply;
import de.prinonor.powerfolder.message.clientserver.InvitationAcceptRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.InvitationDAO;

class InvitationAcceptHandler extends AbstractClientRequestHandler {
    InvitationAcceptHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new InvitationAcceptReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        InvitationAcceptRequest acceptRequest = (InvitationAcceptRequest) request;
        // Zero subjects or permissions, or several of either, are answered as an internal error
        // rather than BAD_REQUEST.
        if (acceptRequest.getSubjects().size() != 1 || acceptRequest.getPermissions().size() != 1) {
            replyInternalError();
            return;
        }
        D2DObject subject = acceptRequest.getSubjects().iterator().next();
        FolderPermission permission = acceptRequest.getPermissions().iterator().next();

        if (subject instanceof AccountInfo accountInfo) {
            Account account = resolveAccount();
            if (account == null || account.getUsername() == null
                    || !account.getUsername().equalsIgnoreCase(accountInfo.getUsername())) {
                refuse(StatusCode.FORBIDDEN, "invitation on " + permission.getFolder() + " is not addressed to the logged-in account");
                return;
            }
            Invitation invitation = null;
            InvitationDAO invitationDAO = DAOProvider.getInstance(getController()).getInvitationDAO();
            // Takes the first invitation whose recipient equals the submitted username exactly,
            // case included; when none matches, the request is answered as an internal error.
            for (Invitation inv : invitationDAO.findByFolder(permission.getFolder())) {
                if (accountInfo.getUsername().equals(inv.getRecipient())) {
                    invitation = inv;
                    break;
                }
            }
            if (invitation == null) {
                replyInternalError();
                return;
            }
            if (acceptRequest.isAccept()) {
                getSecurityService().acceptInvitation(invitation);
            } else {
                getSecurityService().declineInvitation(invitation);
            }
            replyOk();
        } else {
            // Group and other subject types cannot accept or decline invitations here.
            replyInternalError();
        }
    }
}
