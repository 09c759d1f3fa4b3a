/*
 * Answers a FolderRemoveRequest: OK when the folder was removed or left.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class FolderRemoveReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;


    public FolderRemoveReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
