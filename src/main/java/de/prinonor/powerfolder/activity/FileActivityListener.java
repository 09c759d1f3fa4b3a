/*
 * Records the files created, changed and deleted in a folder in the activity stream: from a
 * committed scan, from single changed files and from deleted files. The initiator is the account
 * that modified the file, as far as it is known.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.disk.ScanResult;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

class FileActivityListener extends FolderAdapter {

    private static final Logger LOG = Logger.getLogger(FileActivityListener.class.getName());

    private final ActivityController controller;

    FileActivityListener(ActivityController controller) {
        this.controller = controller;
    }

    /**
     * Recording writes to the database, so it runs off the event dispatch thread.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
        ScanResult result = folderEvent.getScanResult();
        if (result == null || !result.isChangeDetected()) {
            return;
        }
        store(ActivityType.FILE_CREATED, result.getNewFiles());
        store(ActivityType.FILE_CREATED, result.getRestoredFiles());
        store(ActivityType.FILE_MODIFIED, result.getChangedFiles());
        store(ActivityType.FILE_DELETED, result.getDeletedFiles());
    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
        for (FileInfo fileInfo : folderEvent.getScannedFileInfos()) {
            ActivityType type;
            if (fileInfo.isDeleted()) {
                type = ActivityType.FILE_DELETED;
            } else if (fileInfo.getVersion() == 0) {
                type = ActivityType.FILE_CREATED;
            } else {
                type = ActivityType.FILE_MODIFIED;
            }
            store(type, fileInfo);
        }
    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {
        store(ActivityType.FILE_DELETED, folderEvent.getScannedFileInfos());
    }

    private void store(ActivityType type, Collection<FileInfo> fileInfos) {
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                store(type, fileInfo);
            }
        }
    }

    private void store(ActivityType type, FileInfo fileInfo) {
        try {
            controller.storeFileActivity(type, fileInfo.getModifiedByAccount(), fileInfo);
        } catch (RuntimeException e) {
            // A failed record must not disturb the folder that reported the change.
            LOG.log(Level.WARNING, "Unable to record " + type + " of " + fileInfo + ". " + e, e);
        }
    }
}
