/*
 * Asks for a thumbnail of a file (an image or document), in a size (the longer edge in pixels).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ThumbnailRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;
    private final String fileRelativePath;
    private final int size;

    public ThumbnailRequest(String folderId, String fileRelativePath, int size) {
        this.folderId = folderId;
        this.fileRelativePath = fileRelativePath;
        this.size = size;
    }

    /** @return the id of the folder */
    public String getFolderId() {
        return folderId;
    }

    /** @return the path of the file in the folder */
    public String getFileRelativePath() {
        return fileRelativePath;
    }

    /** @return the longer edge in pixels */
    public int getSize() {
        return size;
    }

    @Override
    public boolean isValid() {
        return folderId != null && !folderId.isBlank() && fileRelativePath != null
            && !fileRelativePath.isBlank() && size > 0;
    }
}
