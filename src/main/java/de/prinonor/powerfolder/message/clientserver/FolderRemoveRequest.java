/*
 * Asks to remove a folder (its owner) or to leave it (another member).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

public class FolderRemoveRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folderInfo;
    private final boolean deleteFiles;

    public FolderRemoveRequest(FolderInfo folderInfo, boolean deleteFiles) {
        this.folderInfo = folderInfo;
        this.deleteFiles = deleteFiles;
    }

    /** @return the folder */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /** @return true to delete the files of a removed folder as well */
    public boolean isDeleteFiles() {
        return deleteFiles;
    }

    @Override
    public boolean isValid() {
        return folderInfo != null;
    }
}
