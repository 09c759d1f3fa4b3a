/*
 * Answers a GroupSearchRequest: the matching groups (at most ten).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.GroupInfo;

import java.util.Collection;

public class GroupSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<GroupInfo> groups;

    public GroupSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.groups = null;
    }

    public GroupSearchReply(String requestCode, StatusCode statusCode, Collection<GroupInfo> groups)
    {
        super(requestCode, statusCode);
        this.groups = groups;
    }

    /** @return the groups found, null in an error reply */
    public Collection<GroupInfo> getGroups() {
        return groups;
    }
}
