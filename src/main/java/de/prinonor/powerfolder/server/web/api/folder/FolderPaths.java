/*
 * Finds the folder whose records hold a path of a folder of the request, as the folder listing
 * shows them (FolderView): a path inside an interrupted subfolder mounted here belongs to that
 * subfolder's own records, any other path to the folder itself. The restore actions work on the
 * records and archive of that folder.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;

final class FolderPaths {

    private FolderPaths() {
    }

    /**
     * @param path
     *            a normalized path relative to the folder, "" for its root
     * @return the path as a file of the folder whose records hold it.
     */
    static FileInfo fileAt(Controller controller, Folder folder, String path) {
        FolderInfo owner = FolderInfo.findEnclosingInterruptedSubFolder(folder.getInfo(), path);
        if (owner != null && controller.getFolderRepository().getFolder(owner) != null) {
            String inOwner = FolderInfo.relativeNameIn(owner, folder.getInfo(), path);
            if (inOwner != null) {
                return FileInfoFactory.lookupInstance(owner, inOwner);
            }
        }
        return FileInfoFactory.lookupInstance(folder.getInfo(), path);
    }

    /**
     * @return the folder (mounted here) whose records hold the path; the folder itself if no
     *         subfolder does.
     */
    static Folder servingFolder(Controller controller, Folder folder, String path) {
        Folder serving = fileAt(controller, folder, path).getFolder(
            controller.getFolderRepository());
        return serving != null ? serving : folder;
    }

    /**
     * @return the path (relative to the folder) of a directory and a name in it; the name alone
     *         if the directory is blank.
     */
    static String join(String directory, String name) {
        if (directory == null || directory.isBlank()) {
            return name;
        }
        return directory + "/" + name;
    }
}
