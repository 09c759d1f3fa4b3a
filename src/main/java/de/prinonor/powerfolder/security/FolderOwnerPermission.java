/*
 * Ownership of a folder: full access; the folder counts against the owner's storage and folder
 * limits.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderOwnerPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    FolderOwnerPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.OWNER;
    }
}
