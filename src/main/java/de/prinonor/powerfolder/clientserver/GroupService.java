/*
 * Group calls of a server node: setting the permission of a group on a folder.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.security.AccessMode;

public interface GroupService {

    /**
     * Gives the group the access mode on the folder; NO_ACCESS takes its permission away.
     *
     * @return OK when set, else why not (NOT_FOUND, FORBIDDEN)
     */
    StatusCode setFolderPermission(GroupInfo group, FolderInfo folder, AccessMode mode);
}
