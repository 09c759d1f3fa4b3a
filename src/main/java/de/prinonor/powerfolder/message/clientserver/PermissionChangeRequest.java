/*
 * Changes the permission of an account or group (the subject) on the folder of the permission.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

public class PermissionChangeRequest extends SubjectPermissionRequest {

    private static final long serialVersionUID = 100L;

    public PermissionChangeRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(subjects, permissions);
    }
}
