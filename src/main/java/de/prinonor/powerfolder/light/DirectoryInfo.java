/*
 * A directory in a folder: a FileInfo whose relative name names a directory ("" for the base
 * directory of the folder). Directories have no size of their own. Made by FileInfoFactory.
 */
package de.prinonor.powerfolder.light;

import java.util.Date;

public class DirectoryInfo extends FileInfo {

    private static final long serialVersionUID = 100L;

    DirectoryInfo(FolderInfo folderInfo, String relativeName, int version, Date modifiedDate,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, boolean deleted, String oid,
        String hashes, String tags)
    {
        super(folderInfo, relativeName, 0, version, modifiedDate, modifiedBy, modifiedByAccount,
            deleted, oid, hashes, tags);
    }

    /**
     * The parent directory, null for the base directory: walking up with getParent ends after the
     * base directory.
     */
    public DirectoryInfo getParent() {
        return getRelativeName().isEmpty() ? null : getDirectory();
    }

    @Override
    public boolean isDiretory() {
        return true;
    }
}
