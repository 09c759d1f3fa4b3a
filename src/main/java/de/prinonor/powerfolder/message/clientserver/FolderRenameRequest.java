/*
 * Asks to rename a folder.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Carries a folder and the name it should get; isValid turns the request down when either is
 * missing.
 */
public class FolderRenameRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folderInfo;
    private final String name;

    public FolderRenameRequest(FolderInfo folderInfo, String name) {
        this.folderInfo = folderInfo;
        this.name = name;
    }

    /** @return the folder to rename */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /** @return the new name */
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        // A null folder, a null name or a name of only whitespace, such as "  ", fails; " Docs "
        // passes with its spaces kept, since nothing is trimmed.
        return folderInfo != null && name != null && !name.isBlank();
    }
}
