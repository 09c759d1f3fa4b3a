/*
 * Answers whether a given member or account holds a given folder permission, replying OK if it
 * does and NOT_FOUND otherwise. The caller needs read permission on that folder. Members are
 * checked through the controller's security manager, and accounts through the security service.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoReply;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoRequest;
import de.prinonor.powerfolder.security.FolderPermission;

class PermissionInfoHandler extends AbstractClientRequestHandler {

    PermissionInfoHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new PermissionInfoReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) return;
        PermissionInfoRequest permissionInfoRequest = (PermissionInfoRequest) request;

        // Unlike invitation creation, a wrong number of subjects or permissions is answered with
        // NOT_FOUND.
        if (permissionInfoRequest.getSubjects().size() != 1 ||
            permissionInfoRequest.getPermissions().size() != 1) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        D2DObject subject = permissionInfoRequest.getSubjects().iterator().next();
        FolderPermission folderPermission = permissionInfoRequest.getPermissions().iterator().next();

        // Asking about anyone's rights needs read permission on the folder; a refusal is answered
        // with FORBIDDEN.
        if (!checkReadPermission(folderPermission.getFolder())) {
            return;
        }

        // Any other subject type skips both checks and falls through to NOT_FOUND.
        if (subject instanceof MemberInfo) {
            if (getController().getSecurityManager()
                .hasPermission((MemberInfo) subject, folderPermission)) {
                replyOk();
                return;
            }
        } else if (subject instanceof AccountInfo) {
            // Check the account.
            if (getSecurityService()
                .hasPermission((AccountInfo) subject, folderPermission)) {
                replyOk();
                return;
            }
        }
        // Not found anything - must be no permission.
        replyWithStatus(StatusCode.NOT_FOUND);
    }
}
