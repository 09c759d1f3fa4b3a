/*
 * Answers a ShareLinkListRequest: the links.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

import java.util.Collection;

/**
 * Pairs the status of a listing, matched to its request by the request code, with the collection
 * of links found; the two-argument constructor serves replies that carry no list.
 */
public class ShareLinkListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<ShareLinkInfo> shareLinkInfos;

    public ShareLinkListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        // Null rather than an empty collection, so a caller can tell an error reply from a listing
        // that found no links.
        this.shareLinkInfos = null;
    }

    public ShareLinkListReply(String requestCode, StatusCode statusCode,
        Collection<ShareLinkInfo> shareLinkInfos)
    {
        super(requestCode, statusCode);
        this.shareLinkInfos = shareLinkInfos;
    }

    /** @return the links, null in an error reply */
    public Collection<ShareLinkInfo> getShareLinkInfos() {
        return shareLinkInfos;
    }
}
