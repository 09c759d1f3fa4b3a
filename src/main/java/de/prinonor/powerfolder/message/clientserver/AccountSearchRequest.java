/*
 * Asks for accounts whose name or email starts with the keyword (auto completion when inviting).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class AccountSearchRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String keyword;

    public AccountSearchRequest(String keyword) {
        this.keyword = keyword;
    }

    /** @return what the user typed */
    public String getKeyword() {
        return keyword;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
