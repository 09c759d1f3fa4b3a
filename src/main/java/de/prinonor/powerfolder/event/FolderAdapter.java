/*
 * Empty FolderListener to extend for the callbacks one needs. Called in the event dispatch thread
 * unless fireInEventDispatchThread is overridden.
 */
package de.prinonor.powerfolder.event;

public abstract class FolderAdapter implements FolderListener {

    @Override
    public boolean fireInEventDispatchThread() {
        return true;
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {
    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {
    }
}
