/*
 * Listener of the transfer manager: a download of a file from a node was requested or completed,
 * an upload of a file to a node completed. A listener may abort a requested download through the
 * event's download manager.
 */
package de.prinonor.powerfolder.event;

public interface TransferManagerListener extends CoreListener {

    /** This node is about to download a file from a node (the download's partner). */
    void downloadRequested(TransferManagerEvent event);

    /** A download completed: the file was received completely. */
    void downloadCompleted(TransferManagerEvent event);

    /** An upload completed: the file was sent completely to the node (the upload's partner). */
    void uploadCompleted(TransferManagerEvent event);
}
