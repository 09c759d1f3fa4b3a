/*
 * Makes FileInfo and DirectoryInfo instances: lookup instances that only name a file or directory
 * (by relative name, or by its place on disk in a mounted folder), instances rebuilt from stored
 * values (existing or deleted), new and modified versions of a file on disk, copies with another
 * modifying account, and copies of a file addressed from the top folder of a sub folder tree or
 * from a sub folder. Relative names are normalized: no leading or trailing "/".
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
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
     * A lookup instance of the file or directory at the place on disk in the folder: a directory
     * info if a directory is there, the base directory for the folder's base itself.
     *
     * @throws IllegalArgumentException
     *             if the place does not lie in the folder's base directory
     */
    public static FileInfo lookupInstance(Folder folder, Path diskFile) {
        String relativeName = relativeNameOf(folder, diskFile);
        return Files.isDirectory(diskFile) || relativeName.isEmpty()
            ? lookupDirectory(folder.getInfo(), relativeName)
            : lookupInstance(folder.getInfo(), relativeName);
    }

    /**
     * The first version (0) of a file or directory at the place on disk in the folder, with the
     * size and modification date on disk (size 0 and now if nothing is there yet).
     *
     * @param oid
     *            the object id, null to leave it to the folder's scan
     * @throws IllegalArgumentException
     *             if the place does not lie in the folder's base directory
     */
    public static FileInfo newFile(Folder folder, Path diskFile, String oid, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, String hashes, boolean directory, String tags)
    {
        String relativeName = relativeNameOf(folder, diskFile);
        BasicFileAttributes attrs = readAttributes(diskFile);
        return create(folder.getInfo(), relativeName, sizeOf(attrs, directory), 0,
            dateOf(attrs), modifiedBy, modifiedByAccount, false, oid, hashes, directory, tags);
    }

    /**
     * The next version of a known file as it is now on disk, at the place given (e.g. its new
     * place after a rename): the oid and tags of the known file, the size and modification date on
     * disk.
     *
     * @param fileInfo
     *            the known record of the file
     * @throws IllegalArgumentException
     *             if the place does not lie in the folder's base directory
     */
    public static FileInfo modifiedFile(FileInfo fileInfo, Folder folder, Path diskFile,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, String hashes)
    {
        Reject.ifNull(fileInfo, "File is null");
        String relativeName = relativeNameOf(folder, diskFile);
        BasicFileAttributes attrs = readAttributes(diskFile);
        boolean directory = attrs != null ? attrs.isDirectory() : fileInfo.isDiretory();
        return create(folder.getInfo(), relativeName, sizeOf(attrs, directory),
            Math.max(0, fileInfo.getVersion() + 1), dateOf(attrs), modifiedBy, modifiedByAccount,
            false, fileInfo.getOID(), hashes, directory, fileInfo.getTags());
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
     * The next version of the file with other tags (tags separated by FileInfo.TAG_SEPARATOR,
     * null for none), changed by the given node and account; name, size, date and content stay.
     */
    public static FileInfo retagged(FileInfo fileInfo, String tags, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount)
    {
        Reject.ifNull(fileInfo, "File is null");
        return create(fileInfo.getFolderInfo(), fileInfo.getRelativeName(), fileInfo.getSize(),
            Math.max(0, fileInfo.getVersion() + 1), fileInfo.getModifiedDate(), modifiedBy,
            modifiedByAccount, fileInfo.isDeleted(), fileInfo.getOID(), fileInfo.getHashes(),
            fileInfo.isDiretory(), tags);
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
     * The relative name ("/" separated) of the place on disk in the folder's base directory.
     *
     * @throws IllegalArgumentException
     *             if the place does not lie in the base directory
     */
    private static String relativeNameOf(Folder folder, Path diskFile) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(diskFile, "Disk file is null");
        Path base = folder.getLocalBase();
        if (base.getFileSystem() != diskFile.getFileSystem()) {
            throw new IllegalArgumentException(diskFile + " is not on the file system of "
                + folder);
        }
        base = base.toAbsolutePath().normalize();
        Path file = diskFile.toAbsolutePath().normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException(diskFile + " does not lie in " + folder);
        }
        StringBuilder name = new StringBuilder();
        for (Path element : base.relativize(file)) {
            if (element.toString().isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append('/');
            }
            name.append(element);
        }
        return name.toString();
    }

    /** @return the attributes of the file or directory, null if nothing (readable) is there. */
    private static BasicFileAttributes readAttributes(Path diskFile) {
        try {
            return Files.readAttributes(diskFile, BasicFileAttributes.class);
        } catch (IOException e) {
            return null;
        }
    }

    private static long sizeOf(BasicFileAttributes attrs, boolean directory) {
        return attrs == null || directory ? 0 : attrs.size();
    }

    private static Date dateOf(BasicFileAttributes attrs) {
        return attrs == null ? new Date() : new Date(attrs.lastModifiedTime().toMillis());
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
