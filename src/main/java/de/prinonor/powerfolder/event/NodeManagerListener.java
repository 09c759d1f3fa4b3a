/*
 * Listener of the node manager: a node completed its handshake (connected) or lost its connection
 * (disconnected).
 */
package de.prinonor.powerfolder.event;

public interface NodeManagerListener extends CoreListener {

    /** A node is completely connected: both sides accepted each other's identity. */
    void nodeConnected(NodeManagerEvent e);

    /** A completely connected node lost its connection. */
    void nodeDisconnected(NodeManagerEvent e);
}
