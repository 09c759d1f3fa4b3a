/*
 * Listener of one folder: scans, changed and deleted files, settings, archive and statistics.
 */
package de.prinonor.powerfolder.event;

public interface FolderListener extends CoreListener {

    /** The sync profile of the folder was changed. */
    void syncProfileChanged(FolderEvent folderEvent);

    /** The statistics of the folder were calculated anew. */
    void statisticsCalculated(FolderEvent folderEvent);

    /** A scan of the folder was committed; the event carries its scan result. */
    void scanResultCommitted(FolderEvent folderEvent);

    /** The files known from other members of the folder changed. */
    void remoteContentsChanged(FolderEvent folderEvent);

    /** Files were deleted; the event carries them. */
    void filesDeleted(FolderEvent folderEvent);

    /** Single files changed outside a full scan; the event carries them. */
    void fileChanged(FolderEvent folderEvent);

    /** The number of archived versions per file was changed. */
    void archiveSettingsChanged(FolderEvent folderEvent);

    /** Versions were purged from the archive of the folder. */
    void archivePurged(FolderEvent folderEvent);
}
