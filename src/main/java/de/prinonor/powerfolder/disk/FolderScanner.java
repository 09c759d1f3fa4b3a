/*
 * Runs the full scans of the repository's folders, one at a time: a scan waits for the one
 * running. abortScan ends the running scan without committing anything (its folder is scanned
 * again at the next chance).
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.util.logging.Loggable;

import java.util.concurrent.locks.ReentrantLock;

public class FolderScanner extends Loggable {

    private final ReentrantLock scanLock = new ReentrantLock();
    private volatile Folder currentFolder;
    private volatile boolean abort;

    FolderScanner() {
    }

    /**
     * Scans the folder completely and commits the changes found (waits for a running scan).
     *
     * @return the result; USER_ABORT if the scan was aborted
     */
    public ScanResult scanFolder(Folder folder) {
        scanLock.lock();
        try {
            currentFolder = folder;
            abort = false;
            ScanResult result = folder.scan(() -> abort);
            if (result.getResultState() == ScanResult.ResultState.USER_ABORT) {
                folder.recommendScanOnNextMaintenance(true);
            }
            return result;
        } finally {
            currentFolder = null;
            abort = false;
            scanLock.unlock();
        }
    }

    /** Aborts the running scan, if any. */
    public void abortScan() {
        Folder folder = currentFolder;
        if (folder != null) {
            logFine("Aborting scan of " + folder);
            abort = true;
        }
    }

    /** @return the folder being scanned, null if none. */
    public Folder getCurrentFolder() {
        return currentFolder;
    }
}
