/*
 * Asks for a share link: by its id, or the link of a file or directory (folder id and path).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ShareLinkInfoRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String id;
    private final String folderId;
    private final String fileRelativePath;

    public ShareLinkInfoRequest(String id, String folderId, String fileRelativePath) {
        this.id = id;
        this.folderId = folderId;
        this.fileRelativePath = fileRelativePath;
    }

    /** @return the id of the link, null to ask by folder and path */
    public String getId() {
        return id;
    }

    /** @return the id of the folder, when asking by path */
    public String getFolderId() {
        return folderId;
    }

    /** @return the path in the folder, "" for the whole folder */
    public String getFileRelativePath() {
        return fileRelativePath;
    }

    @Override
    public boolean isValid() {
        return id != null || folderId != null && fileRelativePath != null;
    }
}
