/*
 * Whether a file is in step with the newest version its folder knows of: SYNCING while this node
 * lacks the file or holds an older version than another member reported.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;

public enum SyncStatus {

    SYNCED, SYNCING;

    public static SyncStatus of(Controller controller, FileInfo fileInfo) {
        Folder folder = fileInfo.getFolder(controller.getFolderRepository());
        if (folder == null) {
            return SYNCED;
        }
        FileInfo local = folder.getFile(fileInfo);
        FileInfo newest = fileInfo.getNewestVersion(folder);
        return local == null || newest != null && newest.getVersion() > local.getVersion()
            ? SYNCING : SYNCED;
    }
}
