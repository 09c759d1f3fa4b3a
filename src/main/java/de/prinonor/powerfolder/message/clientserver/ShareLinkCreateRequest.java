/*
 * Asks to create (or update) the public share link of a file or directory, with the expiry,
 * download limit, password and upload flag of the given link info.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ShareLinkCreateRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final ShareLinkInfo shareLinkInfo;

    public ShareLinkCreateRequest(ShareLinkInfo shareLinkInfo) {
        this.shareLinkInfo = shareLinkInfo;
    }

    /** @return the link wanted; its id is not used */
    public ShareLinkInfo getShareLinkInfo() {
        return shareLinkInfo;
    }

    @Override
    public boolean isValid() {
        return shareLinkInfo != null;
    }
}
