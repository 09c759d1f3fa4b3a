/*
 * Changes the access mode of one account or group on a folder, for a requester who holds admin
 * permission on that folder. doExecute validates the request, insists on exactly one subject and
 * one permission, and checks admin permission. It refuses any change that would grant ownership of
 * a subfolder. Groups go straight to the group service; accounts go through
 * applyAccountPermission, which sets the permission on an existing account and then updates any
 * pending invitation for the same username, so stored invitations follow the changed permission.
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
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.PermissionChangeReply;
import de.prinonor.powerfolder.message.clientserver.PermissionChangeRequest;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;

class PermissionChangeHandler extends AbstractClientRequestHandler {
    PermissionChangeHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new PermissionChangeReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        PermissionChangeRequest permissionChangeRequest = (PermissionChangeRequest) request;

        // Zero subjects or permissions, or several of either, are answered as an internal error.
        if (permissionChangeRequest.getSubjects().size() != 1 || permissionChangeRequest.getPermissions().size() != 1) {
            replyInternalError();
            return;
        }

        D2DObject subject = permissionChangeRequest.getSubjects().iterator().next();
        FolderPermission folderPermission = permissionChangeRequest.getPermissions().iterator().next();

        // Check is account has admin permission on this folder.
        if (!checkAdminPermission(folderPermission.getFolder())) {
            return;
        }

        // Subfolder ownership is fixed to the top folder's owner.
        if (ServerSecurityService.grantsSubFolderOwnership(getController(), folderPermission)) {
            refuse(StatusCode.FORBIDDEN, folderPermission.getFolder() + ": a subfolder keeps the owner of its top folder");
            return;
        }

        if (subject instanceof AccountInfo accountInfo) {
            applyAccountPermission(accountInfo, folderPermission);
        } else if (subject instanceof GroupInfo gi) {
            GroupService groupService = getGroupService();
            if (groupService != null) {
                // The group service's status is sent back unchanged; when there is no group
                // service, no reply is sent from here.
                replyWithStatus(groupService.setFolderPermission(gi, folderPermission.getFolder(), folderPermission.getMode()));
            }
        } else {
            // Subjects other than accounts and groups are answered as an internal error.
            replyInternalError();
        }
    }


    /**
     * The outcome depends on the case. An existing account has its permission set, its invitation
     * updated if one exists, the account refreshed, and gets OK. With no account but an
     * invitation, only the invitation is updated, then OK. With neither, the reply is NOT_FOUND.
     * For example, a READ change for a username that has only a pending invitation skips the
     * security service and just rewrites that invitation's permission.
     */
    private void applyAccountPermission(AccountInfo accountInfo, FolderPermission folderPermission) {
        FolderInfo folderInfo = folderPermission.getFolder();
        // The account is looked up only by OID, so an AccountInfo without an OID is handled as an
        // invitation-only recipient.
        Account forAccount = accountInfo.getOID() != null
                ? getDAOProvider().getAccountDAO().findByOID(accountInfo.getOID())
                : null;

        if (forAccount != null) {
            // Set permission
            try {
                getSecurityService().setFolderPermission(accountInfo, folderInfo, folderPermission);
            } catch (IllegalArgumentException e) {
                logWarning(member.getNick() + ": Permission of " +
                        forAccount.getUsername() + " on " + folderInfo + " not changed. " +
                        e.getMessage());
                replyInternalError();
                return;
            }
        } else {
            // No account for the invitation: only an administrator or the
            // folder's owner may make a pending invitation owner.
            if (folderPermission.getMode() == AccessMode.OWNER && !isAdminOrOwner(folderInfo)) {
                refuse(StatusCode.FORBIDDEN, "invitation to " + accountInfo.getUsername() + " on " + folderInfo + " not changed to owner");
                return;
            }
        }

        // The stored account's username is preferred over the submitted one, so the invitation
        // lookup below uses the name as persisted.
        String invUsername = forAccount != null
                ? forAccount.getUsername()
                : accountInfo.getUsername();
        // Then update invitation(s)
        InvitationDAO invitationDAO = getDAOProvider().getInvitationDAO();
        Invitation invitation = null;
        for (Invitation inv : invitationDAO.findByFolder(folderInfo)) {
            // Exact, case-sensitive comparison; invitations without a recipient are skipped, and
            // the first match wins.
            if (inv.getRecipient() != null && inv.getRecipient().equals(invUsername)) {
                invitation = inv;
                break;
            }
        }

        if (invitation == null && forAccount == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        if (invitation != null) {
            invitation.setPermission(folderPermission);
            invitationDAO.store(invitation);
        }
        // Only an existing account is refreshed; an invitation-only recipient has no account
        // to refresh.
        if (forAccount != null) {
            new AccountRefresher(getController()).refreshAccounts(forAccount);
        }
        replyOk();
    }

    /**
     * True for a requester with the global AdminPermission or with owner permission on this
     * folder; false when no account can be resolved.
     */
    private boolean isAdminOrOwner(FolderInfo folderInfo) {
        Account requester = resolveAccount();
        return requester != null && (requester.hasPermission(AdminPermission.INSTANCE) || requester.hasOwnerPermission(folderInfo));
    }
}
