/*
 * Removes the access of an account or group (the subject) to the folder of the permission.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

public class PermissionRemoveRequest extends SubjectPermissionRequest {

    private static final long serialVersionUID = 100L;

    public PermissionRemoveRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(subjects, permissions);
    }
}
