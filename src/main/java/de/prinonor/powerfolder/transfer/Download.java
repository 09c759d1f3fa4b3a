/*
 * A download of a file from one node (the partner). Its DownloadManager holds the downloads of
 * the same file from all sources; aborting the manager aborts this download too.
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;

public class Download extends Transfer {

    private final DownloadManager downloadManager;
    private volatile boolean aborted;

    Download(DownloadManager downloadManager, Member partner) {
        super(downloadManager.getFileInfo(), partner);
        this.downloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** @return true once the download was aborted: the transfer must stop, nothing is kept. */
    public boolean isAborted() {
        return aborted;
    }

    void abort() {
        aborted = true;
    }

    @Override
    public String toString() {
        return "Download of " + getFile() + " from " + getPartner() + (aborted ? " (aborted)" : "");
    }
}
