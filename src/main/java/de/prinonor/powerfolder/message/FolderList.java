/*
 * The folders a node syncs, sent by the node when it connects and whenever its folders change.
 * The node's Member keeps the last one it received. A node of a protocol without sub folders
 * (113 or below) lists only top folders and syncs their sub folders as part of them.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;

import java.util.Arrays;

public class FolderList extends Message {

    private static final long serialVersionUID = 100L;

    /** The last protocol version that knows no sub folders. */
    private static final int LAST_PROTOCOL_WITHOUT_SUBFOLDERS = 113;

    /** The folders of the node. Treat as read-only. */
    public final FolderInfo[] folders;

    public FolderList(FolderInfo[] folders) {
        Reject.ifNull(folders, "Folders are null");
        this.folders = folders;
    }

    /**
     * @param folder
     *            the folder to look for
     * @param node
     *            the node that sent this list
     * @return true when the node syncs the folder by this list: it lists the folder, or the folder
     *         is a sub folder and the node, knowing no sub folders, lists its top folder.
     */
    public boolean contains(FolderInfo folder, Member node) {
        if (folder == null) {
            return false;
        }
        boolean topOnly = node != null && node.getIdentity() != null
            && node.getIdentity().getProtocolVersion() <= LAST_PROTOCOL_WITHOUT_SUBFOLDERS;
        FolderInfo top = topOnly && folder.isSubFolder() ? folder.getTopFolder() : null;
        for (FolderInfo listed : folders) {
            if (folder.equals(listed) || top != null && top.equals(listed)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "FolderList of " + folders.length + " folders: " + Arrays.toString(folders);
    }
}
