/*
 * Answers a PermissionChangeRequest: OK when the subject has the new permission (or its pending
 * invitation offers it).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class PermissionChangeReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public PermissionChangeReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
