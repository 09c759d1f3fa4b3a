/*
 * Empty TransferManagerListener to extend for the callbacks one needs. Called in the event
 * dispatch thread unless fireInEventDispatchThread is overridden.
 */
package de.prinonor.powerfolder.event;

public abstract class TransferManagerAdapter implements TransferManagerListener {

    @Override
    public boolean fireInEventDispatchThread() {
        return true;
    }

    @Override
    public void downloadRequested(TransferManagerEvent event) {
    }

    @Override
    public void downloadCompleted(TransferManagerEvent event) {
    }

    @Override
    public void uploadCompleted(TransferManagerEvent event) {
    }
}
