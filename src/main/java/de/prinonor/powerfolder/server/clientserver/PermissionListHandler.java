/*
 * Lists who has access to a folder: the current permission holders and the pending invitations,
 * each with its folder permission. The caller needs read permission on the folder. Before
 * replying, every account in either map gets the last-modified time of the avatar path AvatarCache
 * returns for it with 256, or 0 when that file cannot be read.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.PermissionListReply;
import de.prinonor.powerfolder.message.clientserver.PermissionListRequest;
import de.prinonor.powerfolder.security.FolderPermission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

class PermissionListHandler extends AbstractClientRequestHandler {

    PermissionListHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new PermissionListReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) return;
        PermissionListRequest permissionListRequest = (PermissionListRequest) request;

        // If the lookup yields null, checkReadPermission refuses with FORBIDDEN.
        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(permissionListRequest.getFolderId());

        if (!checkReadPermission(folderInfo)) {
            return;
        }

        Map<D2DObject, FolderPermission> permissions = getSecurityService().getAllFolderPermissions(folderInfo);

        // Attach avatar modification dates to accounts with permissions.
        Path cacheLocation = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder().getLocalBase()
            .resolve("resources/web-resources/avatars").resolve("user");
        // Only account keys are updated; other subject types in the map are left as they are.
        for (Map.Entry<D2DObject, FolderPermission> d2DObjectFolderPermissionEntry : permissions.entrySet()) {
            D2DObject d2DObject = d2DObjectFolderPermissionEntry.getKey();
            if (d2DObject instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) d2DObject;
                Path userAvatar = de.prinonor.powerfolder.server.util.AvatarCache.getInstance(getController()).getAvatarPath(accountInfo.getOID(), 256);
                // Starts at 0 so that a missing or unreadable avatar file reports 0 instead of
                // failing the request.
                long lm = 0;
                try {
                    lm = Files.getLastModifiedTime(userAvatar).toMillis();
                } catch (IOException e) { /* OK */ }
                // The AccountInfo keys are changed in place, so the new dates go out in the same
                // map that is sent in the reply.
                accountInfo.setAvatarLastModifiedDate(lm);
            }
        }

        // Attach avatar modification dates to invited accounts.
        Map<AccountInfo, FolderPermission> permitted = getSecurityService().getInvitations(folderInfo);
        // Invited accounts sit in a separate map, so they get the same treatment in a loop of
        // their own.
        for (Map.Entry<AccountInfo, FolderPermission> accountInfoFolderPermissionEntry : permitted.entrySet()) {
            AccountInfo accountInfo = accountInfoFolderPermissionEntry.getKey();
            Path userAvatar = de.prinonor.powerfolder.server.util.AvatarCache.getInstance(getController()).getAvatarPath(accountInfo.getOID(), 256);
            long lm = 0;
            try {
                lm = Files.getLastModifiedTime(userAvatar).toMillis();
            } catch (IOException e) { /* OK */ }
            accountInfo.setAvatarLastModifiedDate(lm);
        }

        // Sent directly with both maps, because the reply helpers can only carry a status.
        member.sendMessagesAsynchron(
            new PermissionListReply(permissionListRequest.getRequestCode(), StatusCode.OK, permissions, permitted));
    }
}
