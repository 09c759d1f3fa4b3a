/*
 * Answers a ShareLinkRemoveRequest: OK when the link was removed.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class ShareLinkRemoveReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;


    public ShareLinkRemoveReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
