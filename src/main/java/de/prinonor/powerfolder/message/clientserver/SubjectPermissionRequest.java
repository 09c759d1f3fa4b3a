/*
 * Base of the requests about the permission of subjects (accounts, groups, nodes) on a folder:
 * invitations and permission changes. The handlers serve exactly one subject and one permission.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SubjectPermissionRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<D2DObject> subjects;
    private final Collection<FolderPermission> permissions;

    protected SubjectPermissionRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        this.subjects = subjects != null ? new ArrayList<>(subjects) : null;
        this.permissions = permissions != null ? new ArrayList<>(permissions) : null;
    }

    /** @return the accounts (AccountInfo), groups (GroupInfo) or nodes (MemberInfo) concerned */
    public Collection<D2DObject> getSubjects() {
        return subjects;
    }

    /** @return the permissions concerned; the folder is the folder of the permission */
    public Collection<FolderPermission> getPermissions() {
        return permissions;
    }

    @Override
    public boolean isValid() {
        return subjects != null && permissions != null;
    }
}
