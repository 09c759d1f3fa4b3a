/*
 * Answers an InvitationAcceptRequest: OK when the invitation was accepted or declined.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class InvitationAcceptReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public InvitationAcceptReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
