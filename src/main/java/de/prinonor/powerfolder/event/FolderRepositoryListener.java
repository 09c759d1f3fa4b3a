/*
 * Listener of the folder repository: folders created, removed, moved, sub folders unshared and the
 * repository's periodic cleanup.
 */
package de.prinonor.powerfolder.event;

public interface FolderRepositoryListener extends CoreListener {

    /** A folder was created or mounted in the repository. */
    void folderCreated(FolderRepositoryEvent e);

    /** A folder was removed from the repository. */
    void folderRemoved(FolderRepositoryEvent e);

    /** A folder got a new place: the event holds the new and the old folder object. */
    void folderMoved(FolderRepositoryEvent e);

    /** A sub folder was unshared: it became a plain directory of its top folder again. */
    void subFolderUnshared(FolderRepositoryEvent e);

    /** The periodic cleanup of the repository starts. */
    void cleanupStarted(FolderRepositoryEvent e);

    /** The periodic cleanup of the repository finished. */
    void cleanupFinished(FolderRepositoryEvent e);
}
