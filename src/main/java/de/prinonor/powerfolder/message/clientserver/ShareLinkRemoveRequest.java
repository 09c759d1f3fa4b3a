/*
 * Asks to remove a share link.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ShareLinkRemoveRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String id;

    public ShareLinkRemoveRequest(String id) {
        this.id = id;
    }

    /** @return the id of the link */
    public String getId() {
        return id;
    }

    @Override
    public boolean isValid() {
        return id != null && !id.isBlank();
    }
}
