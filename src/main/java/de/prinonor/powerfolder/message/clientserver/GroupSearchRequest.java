/*
 * Asks for groups whose name starts with the keyword (auto completion when sharing).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class GroupSearchRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String keyword;

    public GroupSearchRequest(String keyword) {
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
