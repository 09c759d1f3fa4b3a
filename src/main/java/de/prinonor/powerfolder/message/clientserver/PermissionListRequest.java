/*
 * Asks who has which permission on a folder and who is invited to it.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class PermissionListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String folderId;

    public PermissionListRequest(String folderId) {
        this.folderId = folderId;
    }

    /** @return the id of the folder */
    public String getFolderId() {
        return folderId;
    }

    @Override
    public boolean isValid() {
        return folderId != null && !folderId.isBlank();
    }
}
