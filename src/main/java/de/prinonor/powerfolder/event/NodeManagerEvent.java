/*
 * Event of the node manager: the node that connected or disconnected.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.net.NodeManager;

import java.util.EventObject;

/**
 * Holds the node manager as the event source and the node that connected or disconnected; toString
 * names only the node.
 */
public class NodeManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the node is not serialized with the event and reads back as null.
     */
    private final transient Member node;

    public NodeManagerEvent(NodeManager source, Member node) {
        super(source);
        this.node = node;
    }

    public Member getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "NodeManagerEvent of " + node;
    }
}
