/*
 * Answers a ShareLinkChangeRequest: OK when the link was changed.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class ShareLinkChangeReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public ShareLinkChangeReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
