/*
 * Read access to the files of a folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderReadPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    FolderReadPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ;
    }
}
