/*
 * Answers a FolderRenameRequest: OK, or why the rename failed (CONFLICT, FORBIDDEN,
 * SERVICE_UNAVAILABLE, INTERNAL_SERVER_ERROR).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class FolderRenameReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public FolderRenameReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
