/*
 * Answers an InvitationCreateRequest: OK when the invitation went out (or the group got the
 * permission).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class InvitationCreateReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public InvitationCreateReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
