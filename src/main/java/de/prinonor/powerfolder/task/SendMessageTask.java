/*
 * A message for a node that may be offline: the TaskManager delivers it as soon as the node is
 * completely connected (at once if it already is), or drops it when it expired before.
 */
package de.prinonor.powerfolder.task;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.Reject;

public class SendMessageTask {

    /** A task not delivered within this time (ms) is dropped. */
    static final long EXPIRES_AFTER = 7L * 24 * 60 * 60 * 1000;

    private final Message message;
    private final String nodeId;
    private final long created = System.currentTimeMillis();

    public SendMessageTask(Message message, String nodeId) {
        Reject.ifNull(message, "Message is null");
        Reject.ifBlank(nodeId, "Node id is blank");
        this.message = message;
        this.nodeId = nodeId;
    }

    Message getMessage() {
        return message;
    }

    String getNodeId() {
        return nodeId;
    }

    boolean isExpired() {
        return System.currentTimeMillis() - created > EXPIRES_AFTER;
    }

    @Override
    public String toString() {
        return "SendMessageTask " + message + " to " + nodeId;
    }
}
