/*
 * Right to delete a folder for everyone. It asks for the owner level: only the owner permission
 * and this one imply it, and it implies no access to the files.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderDeletePermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    FolderDeletePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.OWNER;
    }
}
