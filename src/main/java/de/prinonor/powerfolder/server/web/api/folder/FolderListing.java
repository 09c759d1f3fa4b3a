/*
 * The result of listing a directory of a folder for one account (FolderView.list): the entries,
 * the folder that served them (an interrupted subfolder serves its own paths), the account's
 * access at the listed path and whether the listing is only a navigation skeleton towards the
 * paths the account may access further down.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collections;
import java.util.List;

public class FolderListing {

    private final Folder folder;
    private final List<FileInfo> entries;
    private final AccessMode permission;
    private final boolean navigationOnly;

    public FolderListing(Folder folder, List<FileInfo> entries, AccessMode permission,
        boolean navigationOnly)
    {
        Reject.ifNull(entries, "Entries");
        Reject.ifNull(permission, "Permission");
        this.folder = folder;
        this.entries = Collections.unmodifiableList(entries);
        this.permission = permission;
        this.navigationOnly = navigationOnly;
    }

    /** @return the folder whose records were listed. */
    public Folder getFolder() {
        return folder;
    }

    /** @return the entries, in the order of the listing. */
    public List<FileInfo> getEntries() {
        return entries;
    }

    /** @return the account's access at the listed path; READ or NO_ACCESS for a skeleton. */
    public AccessMode getPermission() {
        return permission;
    }

    /** @return true if the entries only lead towards accessible paths further down. */
    public boolean isNavigationOnly() {
        return navigationOnly;
    }

    /** @return true if at least one entry is a directory. */
    public boolean hasDirectories() {
        for (FileInfo entry : entries) {
            if (entry.isDiretory()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if at least one entry is a file. */
    public boolean hasFiles() {
        for (FileInfo entry : entries) {
            if (!entry.isDiretory()) {
                return true;
            }
        }
        return false;
    }
}
