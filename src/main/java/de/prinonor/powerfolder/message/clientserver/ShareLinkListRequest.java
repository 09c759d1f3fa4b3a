/*
 * Asks for the share links of a folder, or for all links the caller made.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ShareLinkListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;

    public ShareLinkListRequest(String folderId) {
        this.folderId = folderId;
    }

    /** @return the id of the folder, null for all links of the caller */
    public String getFolderId() {
        return folderId;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
