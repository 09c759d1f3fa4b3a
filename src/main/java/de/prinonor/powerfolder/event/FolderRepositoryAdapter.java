/*
 * Empty FolderRepositoryListener to extend for the callbacks one needs. Called in the event
 * dispatch thread unless fireInEventDispatchThread is overridden.
 */
package de.prinonor.powerfolder.event;

public abstract class FolderRepositoryAdapter implements FolderRepositoryListener {

    @Override
    public boolean fireInEventDispatchThread() {
        return true;
    }

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
    }

    @Override
    public void folderRemoved(FolderRepositoryEvent e) {
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
    }

    @Override
    public void subFolderUnshared(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupStarted(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupFinished(FolderRepositoryEvent e) {
    }
}
