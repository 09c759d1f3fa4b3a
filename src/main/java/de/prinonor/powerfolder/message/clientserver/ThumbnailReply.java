/*
 * Answers a ThumbnailRequest: the bytes of the thumbnail image.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class ThumbnailReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final byte[] image;

    public ThumbnailReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.image = null;
    }

    public ThumbnailReply(String requestCode, StatusCode statusCode, byte[] image) {
        super(requestCode, statusCode);
        this.image = image;
    }

    /** @return the image, null in an error reply */
    public byte[] getImage() {
        return image;
    }
}
