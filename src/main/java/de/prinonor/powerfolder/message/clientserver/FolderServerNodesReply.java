/*
 * Answers a FolderServerNodesRequest: the server nodes hosting the folders.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.MemberInfo;

import java.util.Collection;

public class FolderServerNodesReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<MemberInfo> nodes;

    public FolderServerNodesReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.nodes = null;
    }

    public FolderServerNodesReply(String requestCode, StatusCode statusCode,
        Collection<MemberInfo> nodes)
    {
        super(requestCode, statusCode);
        this.nodes = nodes;
    }

    /** @return the server nodes, null in an error reply */
    public Collection<MemberInfo> getNodes() {
        return nodes;
    }
}
