/*
 * Answers a PermissionInfoRequest: OK when the subject has the permission, NOT_FOUND when not.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class PermissionInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public PermissionInfoReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
