/*
 * Asks to change an existing share link (named by the id of the link info): expiry, download
 * limit, password and upload flag.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ShareLinkChangeRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final ShareLinkInfo shareLinkInfo;

    public ShareLinkChangeRequest(ShareLinkInfo shareLinkInfo) {
        this.shareLinkInfo = shareLinkInfo;
    }

    /** @return the link with its id and the new values */
    public ShareLinkInfo getShareLinkInfo() {
        return shareLinkInfo;
    }

    @Override
    public boolean isValid() {
        return shareLinkInfo != null && shareLinkInfo.getId() != null;
    }
}
