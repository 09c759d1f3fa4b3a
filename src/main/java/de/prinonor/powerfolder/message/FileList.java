/*
 * The files a node has in one folder. A big folder is sent in parts: the first FileList says how
 * many further parts follow. A node that sends the file list of a folder takes part in that folder.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;

public class FileList extends Message {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folder;
    private final FileInfo[] files;
    private final int followingParts;

    /**
     * @param folder
     *            the folder
     * @param files
     *            the files of this part
     * @param followingParts
     *            the number of parts that follow this one
     */
    public FileList(FolderInfo folder, FileInfo[] files, int followingParts) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(files, "Files are null");
        this.folder = folder;
        this.files = files;
        this.followingParts = followingParts;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public FileInfo[] getFiles() {
        return files;
    }

    public int getFollowingParts() {
        return followingParts;
    }

    @Override
    public String toString() {
        return "FileList of " + folder + ": " + files.length + " files, " + followingParts
            + " parts follow";
    }
}
