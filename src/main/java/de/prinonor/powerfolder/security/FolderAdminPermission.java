/*
 * Admin access to a folder: read, write and managing its members and settings.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderAdminPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    FolderAdminPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.ADMIN;
    }
}
