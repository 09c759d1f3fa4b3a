/*
 * Answers a FolderCreateRequest: CREATED when the folder exists and the caller can read it,
 * CONFLICT when it exists for someone else.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class FolderCreateReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public FolderCreateReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
