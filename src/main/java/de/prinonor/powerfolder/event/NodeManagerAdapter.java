/*
 * Empty NodeManagerListener to extend for the callbacks one needs. Called in the event dispatch
 * thread unless fireInEventDispatchThread is overridden.
 */
package de.prinonor.powerfolder.event;

public abstract class NodeManagerAdapter implements NodeManagerListener {

    @Override
    public boolean fireInEventDispatchThread() {
        return true;
    }

    @Override
    public void nodeConnected(NodeManagerEvent e) {
    }

    @Override
    public void nodeDisconnected(NodeManagerEvent e) {
    }
}
