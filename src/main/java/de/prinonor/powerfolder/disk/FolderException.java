/*
 * Thrown when a folder cannot be found, created, moved or written as requested.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FolderInfo;

public class FolderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient FolderInfo folderInfo;

    public FolderException(FolderInfo folderInfo, String message) {
        this(folderInfo, message, null);
    }

    public FolderException(FolderInfo folderInfo, String message, Throwable cause) {
        super((folderInfo != null ? folderInfo.getName() + ": " : "") + message, cause);
        this.folderInfo = folderInfo;
    }

    /** @return the folder concerned, null if unknown. */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }
}
