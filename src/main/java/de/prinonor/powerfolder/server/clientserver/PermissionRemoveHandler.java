/*
 * Withdraws one account's or group's access to a folder, for a requester with admin permission on
 * that folder. For an account, a pending invitation addressed to that username is deleted and the
 * account refreshed, and then the account's folder permission is set to null. For a group, the
 * group service sets NO_ACCESS and its status becomes the reply. The request must carry exactly
 * one subject and one permission, and only the permission's folder is read, not its mode.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.PermissionRemoveReply;
import de.prinonor.powerfolder.message.clientserver.PermissionRemoveRequest;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;

class PermissionRemoveHandler extends AbstractClientRequestHandler {
    PermissionRemoveHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new PermissionRemoveReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        PermissionRemoveRequest permission = (PermissionRemoveRequest) this.request;
        // Zero subjects or permissions, or several of either, are answered as an internal error.
        if (permission.getSubjects().size() != 1 || permission.getPermissions().size() != 1) {
            replyInternalError();
            return;
        }
        D2DObject subject = permission.getSubjects().iterator().next();
        FolderPermission folderPermission = permission.getPermissions().iterator().next();

        // Check is account has admin permission on this folder.
        if (!checkAdminPermission(folderPermission.getFolder())) {
            return;
        }

        if (subject instanceof AccountInfo accountInfo) {
            Invitation invitation = null;
            InvitationDAO invitationDAO = DAOProvider.getInstance(getController()).getInvitationDAO();
            // Exact username match; the first matching invitation is deleted, and any others for
            // the same recipient stay.
            for (Invitation inv : invitationDAO.findByFolder(folderPermission.getFolder())) {
                if (inv.getRecipient().equals(accountInfo.getUsername())) {
                    invitation = inv;
                    break;
                }
            }
            if (invitation != null) {
                invitationDAO.delete(invitation);
                // The account to refresh is found by username here, not by OID.
                Account account = DAOProvider.getInstance(getController()).getAccountDAO().findByUsername(accountInfo.getUsername());
                AccountRefresher accountRefresher = new AccountRefresher(getController());
                accountRefresher.refreshAccounts(account);
            }
            // Runs whether or not an invitation was found, so an account with only a direct
            // permission on the folder also has it cleared; null is passed in place of a
            // FolderPermission.
            getSecurityService().setFolderPermission(accountInfo, folderPermission.getFolder(), null);
            replyOk();
        } else if (subject instanceof GroupInfo gi) {
            GroupService groupService = getGroupService();
            if (groupService != null) {
                // A group is not removed from the folder but set to NO_ACCESS; when there is no
                // group service, no reply is sent from here.
                replyWithStatus(groupService.setFolderPermission(gi, folderPermission.getFolder(), AccessMode.NO_ACCESS));
            }
        } else {
            // Subjects other than accounts and groups are answered as an internal error.
            replyInternalError();
        }
    }
}
