/*
 * Asks whether a node or account (the subject) has the permission.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

public class PermissionInfoRequest extends SubjectPermissionRequest {

    private static final long serialVersionUID = 100L;

    public PermissionInfoRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions)
    {
        super(subjects, permissions);
    }
}
