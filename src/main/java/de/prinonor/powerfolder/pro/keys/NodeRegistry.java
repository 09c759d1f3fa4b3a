/*
 * The nodes the node security has registered: a node is registered by its entry in the node
 * manager and its public key in the key store. unregisterNode forgets both, so the node counts as
 * new when it connects again, e.g. a device whose token was removed. Server nodes keep their key.
 */
package de.prinonor.powerfolder.pro.keys;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Reject;

public class NodeRegistry extends PFComponent {

    private final KeyManager keyStore;

    NodeRegistry(Controller controller, KeyManager keyStore) {
        super(controller);
        this.keyStore = keyStore;
    }

    /** Forgets the node's public key (unless it is a server) and its entry in the node manager. */
    public void unregisterNode(Member node) {
        Reject.ifNull(node, "Node is null");
        keyStore.removeMemberKey(node);
        getController().getNodeManager().removeNode(node);
        logFine("Unregistered " + node);
    }
}
