/*
 * Answers a PermissionListRequest: who has which permission on the folder (accounts and groups)
 * and which accounts have a pending invitation to it.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Map;

public class PermissionListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Map<D2DObject, FolderPermission> permissions;
    private final Map<AccountInfo, FolderPermission> invitations;

    public PermissionListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.permissions = null;
        this.invitations = null;
    }

    public PermissionListReply(String requestCode, StatusCode statusCode,
        Map<D2DObject, FolderPermission> permissions,
        Map<AccountInfo, FolderPermission> invitations)
    {
        super(requestCode, statusCode);
        this.permissions = permissions;
        this.invitations = invitations;
    }

    /** @return the permission of each account and group, null in an error reply */
    public Map<D2DObject, FolderPermission> getPermissions() {
        return permissions;
    }

    /** @return the permission each invited account is offered, null in an error reply */
    public Map<AccountInfo, FolderPermission> getInvitations() {
        return invitations;
    }
}
