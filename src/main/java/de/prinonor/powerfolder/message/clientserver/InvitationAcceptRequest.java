/*
 * Accepts or declines the invitation to the caller's account (the subject) to the folder of
 * the permission.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;

public class InvitationAcceptRequest extends SubjectPermissionRequest {

    private static final long serialVersionUID = 100L;

    private final boolean accept;

    public InvitationAcceptRequest(Collection<D2DObject> subjects,
        Collection<FolderPermission> permissions, boolean accept)
    {
        super(subjects, permissions);
        this.accept = accept;
    }

    /** @return true to accept, false to decline */
    public boolean isAccept() {
        return accept;
    }
}
