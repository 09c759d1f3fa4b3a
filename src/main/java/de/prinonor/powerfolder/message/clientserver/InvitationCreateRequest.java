/*
 * Invites an account (subject AccountInfo) to a folder with the permission, or grants it to a
 * group (subject GroupInfo).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

public class InvitationCreateRequest extends SubjectPermissionRequest {

    private static final long serialVersionUID = 100L;

    public InvitationCreateRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(subjects, permissions);
    }
}
