/*
 * Read and write access to the files of a folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderReadWritePermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    FolderReadWritePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ_WRITE;
    }
}
