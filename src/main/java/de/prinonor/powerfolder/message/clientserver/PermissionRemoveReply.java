/*
 * Answers a PermissionRemoveRequest: OK when the subject's access (and pending invitation) is
 * gone.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class PermissionRemoveReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public PermissionRemoveReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
