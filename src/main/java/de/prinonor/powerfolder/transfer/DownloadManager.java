/*
 * The download of one file: it holds a Download per source node the file is fetched from.
 * abortAndCleanup aborts every source and takes the file out of the transfer manager's active
 * downloads.
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    private final TransferManager transferManager;
    private final FileInfo fileInfo;
    private final Map<Member, Download> sources = new ConcurrentHashMap<>();
    private volatile boolean aborted;

    DownloadManager(TransferManager transferManager, FileInfo fileInfo) {
        this.transferManager = transferManager;
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /** @return the download of the file from the node, null if the node is no source. */
    public Download getSourceFor(Member partner) {
        return partner != null ? sources.get(partner) : null;
    }

    Collection<Download> getSources() {
        return new ArrayList<>(sources.values());
    }

    /** @return the download from the node: the existing one, or a new one. */
    Download addSource(Member partner) {
        Download download = sources.computeIfAbsent(partner, p -> new Download(this, p));
        if (aborted) {
            download.abort();
        }
        return download;
    }

    public boolean isAborted() {
        return aborted;
    }

    /** Aborts the download from every source and forgets the file's download. */
    public void abortAndCleanup() {
        aborted = true;
        for (Download download : sources.values()) {
            download.abort();
        }
        transferManager.removeDownloadManager(this);
    }

    @Override
    public String toString() {
        return "DownloadManager of " + fileInfo + ", " + sources.size() + " sources"
            + (aborted ? " (aborted)" : "");
    }
}
