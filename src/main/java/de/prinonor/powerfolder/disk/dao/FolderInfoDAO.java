/*
 * Data-access contract for FolderInfo records. The default methods never query storage directly;
 * they filter the result of getSubFolders in memory by location path, so their cost and order
 * follow that call.
 */
package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface FolderInfoDAO extends GenericDAO<FolderInfo> {

    /**
     * @return the folder with the id, null if none is stored; a blank id is refused.
     */
    FolderInfo findByID(String id);

    Collection<FolderInfo> findSameLocation(FolderInfo info);

    /**
     * @return true if a folder with the id of the given one is stored.
     */
    default boolean exists(FolderInfo info) {
        return info != null && findByID(info.getId()) != null;
    }

     int countMembers(FolderInfo folderInfo);

    void storeIfMissing(FolderInfo folderInfo);

    int repairLookupInstances();

    Collection<FolderInfo> getSubFolders(FolderInfo info);

    default Collection<FolderInfo> getSubFoldersAt(
            FolderInfo info, String location) {
        List<FolderInfo> infos = new ArrayList<>();
        for (FolderInfo subFolder : getSubFolders(info)) {
            // Keeps a sub-folder that sits exactly at the location or anywhere beneath it.
            if (isAt(subFolder, location)) {
                infos.add(subFolder);
            }
        }
        return infos;
    }

    default FolderInfo findSubFolder(FolderInfo info, String note) {
        // A missing info or an empty or missing note returns null without calling getSubFolders.
        if (info == null || note == null || note.isEmpty()) {
            return null;
        }
        for (FolderInfo subFolderInfo : getSubFolders(info)) {
            String noteText = subFolderInfo.locationPath();
            // Only an exact path match counts, and the first match in iteration order wins.
            if (note.equals(noteText)) {
                return subFolderInfo;
            }
        }
        return null;
    }

    static boolean isAt(FolderInfo subFolderInfo, String location) {
        String noteText = subFolderInfo.locationPath();
        if (noteText != null &&
                (noteText.equals(location) || noteText.startsWith(location + '/'))) {
            return true;
        }
        return false;
    }
}
