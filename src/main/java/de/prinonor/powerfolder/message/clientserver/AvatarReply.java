/*
 * Answers an AvatarRequest: the bytes of the avatar image and when it last changed.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class AvatarReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final byte[] image;
    private final long lastModified;

    public AvatarReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.image = null;
        this.lastModified = 0;
    }

    public AvatarReply(String requestCode, StatusCode statusCode, byte[] image, long lastModified) {
        super(requestCode, statusCode);
        this.image = image;
        this.lastModified = lastModified;
    }

    /** @return the image, null in an error reply */
    public byte[] getImage() {
        return image;
    }

    /** @return when the avatar last changed (ms since 1970) */
    public long getLastModified() {
        return lastModified;
    }
}
