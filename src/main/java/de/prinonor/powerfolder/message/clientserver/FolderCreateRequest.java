/*
 * Asks to create a folder for the caller's account.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

public class FolderCreateRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folderInfo;

    public FolderCreateRequest(FolderInfo folderInfo) {
        this.folderInfo = folderInfo;
    }

    /** @return the folder to create */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    @Override
    public boolean isValid() {
        return folderInfo != null;
    }
}
