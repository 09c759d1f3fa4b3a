/*
 * Asks for the avatar image of an account, in a size (the edge length in pixels).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class AvatarRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String accountId;
    private final int size;

    public AvatarRequest(String accountId, int size) {
        this.accountId = accountId;
        this.size = size;
    }

    /** @return the OID of the account */
    public String getAccountId() {
        return accountId;
    }

    /** @return the edge length in pixels */
    public int getSize() {
        return size;
    }

    @Override
    public boolean isValid() {
        return accountId != null && !accountId.isBlank() && size > 0;
    }
}
