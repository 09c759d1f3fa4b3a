/*
 * Event of the transfer manager: the download or the upload it is about, and its file.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.transfer.Download;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.transfer.Upload;

import java.util.EventObject;

public class TransferManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Download download;
    private final transient Upload upload;

    public TransferManagerEvent(TransferManager source, Download download) {
        super(source);
        this.download = download;
        this.upload = null;
    }

    public TransferManagerEvent(TransferManager source, Upload upload) {
        super(source);
        this.download = null;
        this.upload = upload;
    }

    /** @return the download, null for an upload event. */
    public Download getDownload() {
        return download;
    }

    /** @return the upload, null for a download event. */
    public Upload getUpload() {
        return upload;
    }

    /** @return the file of the download or upload. */
    public FileInfo getFile() {
        return download != null ? download.getFile() : upload.getFile();
    }

    @Override
    public String toString() {
        return "TransferManagerEvent of " + (download != null ? download : upload);
    }
}
