/*
 * Makes FileInfo and DirectoryInfo instances: lookup instances that only name a file or directory,
 * instances rebuilt from stored values (existing or deleted), copies with another modifying
 * account, and copies of a file addressed from the top folder of a sub folder tree or from a sub
 * folder. Relative names are normalized: no leading or trailing "/".
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.Reject;

import java.util.Date;
import java.util.Objects;

public final class FileInfoFactory {

    private FileInfoFactory() {
    }

    /**
     * A lookup instance of the file with the relative name in the folder.
     */
    public static FileInfo lookupInstance(FolderInfo folderInfo, String relativeName) {
        return new FileInfo(folderInfo, normalize(relativeName), 0, FolderInfo.LOOKUP_VERSION,
            null, null, null, false, null, null, null);
    }

    /**
     * A lookup instance of the directory with the relative name in the folder ("" for the base
     * directory).
     */
    public static DirectoryInfo lookupDirectory(FolderInfo folderInfo, String relativeName) {
        return new DirectoryInfo(folderInfo, normalize(relativeName), FolderInfo.LOOKUP_VERSION,
            null, null, null, false, null, null, null);
    }

    /**
     * Rebuilds an existing (not deleted) file or directory from stored values.
     */
    public static FileInfo unmarshallExistingFile(FolderInfo folderInfo, String relativeName,
        String oid, long size, MemberInfo modifiedBy, AccountInfo modifiedByAccount,
        Date modifiedDate, int version, String hashes, boolean directory, String tags)
    {
        return create(folderInfo, normalize(relativeName), size, version, modifiedDate, modifiedBy,
            modifiedByAccount, false, oid, hashes, directory, tags);
    }

    /**
     * Rebuilds a deleted file or directory from stored values; its size is 0.
     */
    public static FileInfo unmarshallDeletedFile(FolderInfo folderInfo, String relativeName,
        String oid, MemberInfo modifiedBy, AccountInfo modifiedByAccount, Date modifiedDate,
        int version, String hashes, boolean directory, String tags)
    {
        return create(folderInfo, normalize(relativeName), 0, version, modifiedDate, modifiedBy,
            modifiedByAccount, true, oid, hashes, directory, tags);
    }

    /**
     * The file with the given modifying account; the same instance when the file already names
     * that account with the same OID and username.
     */
    public static FileInfo changeModifiedAccount(FileInfo fileInfo, AccountInfo account) {
        Reject.ifNull(fileInfo, "File is null");
        AccountInfo current = fileInfo.getModifiedByAccount();
        if (current == account || current != null && account != null
            && Objects.equals(current.getOID(), account.getOID())
            && Objects.equals(current.getUsername(), account.getUsername()))
        {
            return fileInfo;
        }
        return copy(fileInfo, fileInfo.getFolderInfo(), fileInfo.getRelativeName(), account);
    }

    /**
     * The same file addressed from the top folder of its tree: a file in a sub folder at "a/b"
     * with relative name "c.txt" becomes "a/b/c.txt" in the top folder. Files of a top folder are
     * returned as they are.
     */
    @SuppressWarnings("unchecked")
    public static <T extends FileInfo> T mapToTopFolder(T fileInfo) {
        Reject.ifNull(fileInfo, "File is null");
        FolderInfo folderInfo = fileInfo.getFolderInfo();
        if (!folderInfo.isSubFolder()) {
            return fileInfo;
        }
        String location = folderInfo.locationPath();
        String relativeName = fileInfo.getRelativeName().isEmpty()
            ? location
            : location + "/" + fileInfo.getRelativeName();
        return (T) copy(fileInfo, folderInfo.getTopFolder(), relativeName,
            fileInfo.getModifiedByAccount());
    }

    /**
     * The same file addressed from a sub folder of its tree, e.g. "a/b/c.txt" of the top folder
     * becomes "c.txt" in the sub folder at "a/b"; null when the file lies outside the sub folder.
     */
    public static FileInfo mapToSubFolder(FileInfo fileInfo, FolderInfo subFolder) {
        Reject.ifNull(fileInfo, "File is null");
        Reject.ifNull(subFolder, "Sub folder is null");
        if (subFolder.equals(fileInfo.getFolderInfo())) {
            return fileInfo;
        }
        String relativeName = FolderInfo.relativeNameIn(subFolder, fileInfo.getFolderInfo(),
            fileInfo.getRelativeName());
        if (relativeName == null) {
            return null;
        }
        return copy(fileInfo, subFolder, relativeName, fileInfo.getModifiedByAccount());
    }

    private static FileInfo copy(FileInfo fileInfo, FolderInfo folderInfo, String relativeName,
        AccountInfo modifiedByAccount)
    {
        return create(folderInfo, relativeName, fileInfo.getSize(), fileInfo.getVersion(),
            fileInfo.getModifiedDate(), fileInfo.getModifiedBy(), modifiedByAccount,
            fileInfo.isDeleted(), fileInfo.getOID(), fileInfo.getHashes(), fileInfo.isDiretory(),
            fileInfo.getTags());
    }

    private static FileInfo create(FolderInfo folderInfo, String relativeName, long size,
        int version, Date modifiedDate, MemberInfo modifiedBy, AccountInfo modifiedByAccount,
        boolean deleted, String oid, String hashes, boolean directory, String tags)
    {
        if (directory) {
            return new DirectoryInfo(folderInfo, relativeName, version, modifiedDate, modifiedBy,
                modifiedByAccount, deleted, oid, hashes, tags);
        }
        return new FileInfo(folderInfo, relativeName, size, version, modifiedDate, modifiedBy,
            modifiedByAccount, deleted, oid, hashes, tags);
    }

    /**
     * The relative name without leading or trailing "/"; null becomes "".
     */
    static String normalize(String relativeName) {
        if (relativeName == null) {
            return "";
        }
        String name = relativeName;
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }
}
