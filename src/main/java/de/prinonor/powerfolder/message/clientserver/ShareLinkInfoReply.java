/*
 * Answers a ShareLinkInfoRequest: the link, NOT_FOUND when there is none.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class ShareLinkInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final ShareLinkInfo shareLinkInfo;

    public ShareLinkInfoReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.shareLinkInfo = null;
    }

    public ShareLinkInfoReply(String requestCode, StatusCode statusCode,
        ShareLinkInfo shareLinkInfo)
    {
        super(requestCode, statusCode);
        this.shareLinkInfo = shareLinkInfo;
    }

    /** @return the link, null in an error reply */
    public ShareLinkInfo getShareLinkInfo() {
        return shareLinkInfo;
    }
}
