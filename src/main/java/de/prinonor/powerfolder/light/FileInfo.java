/*
 * Light, immutable description of one version of a file in a folder, as the folder database and
 * the node protocol carry it: folder, relative name ("dir/sub/file.txt", "/" separated, "" for the
 * base directory), size, version, modification date, the node and account that made the change,
 * a deleted flag, an object id, content hashes and tags. Directories are DirectoryInfo instances.
 * A lookup instance (version -1, made by FileInfoFactory) only names a file to look it up. Two
 * infos are equal when folder and relative name are; versions are compared with the explicit
 * methods. Instances are made by FileInfoFactory. The members taking a repository, folder or
 * controller find the file's mounted folder, its place on disk, its records and its lock.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class FileInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Marks the modifying account of a file restored from an archive whose account is not known.
     * Compared by identity.
     */
    public static final AccountInfo UNKNOWN_FROM_ARCHIVE = new AccountInfo(null, "Unknown (from archive)");

    /**
     * Separator of the tags in the tag text.
     */
    public static final String TAG_SEPARATOR = ",";

    private final FolderInfo folderInfo;
    private final String relativeName;
    private final long size;
    private final int version;
    private final Date modifiedDate;
    private final MemberInfo modifiedBy;
    private final AccountInfo modifiedByAccount;
    private final boolean deleted;
    private final String oid;
    private final String hashes;
    private final String tags;

    FileInfo(FolderInfo folderInfo, String relativeName, long size, int version, Date modifiedDate,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, boolean deleted, String oid,
        String hashes, String tags)
    {
        Reject.ifNull(folderInfo, "Folder is null");
        Reject.ifNull(relativeName, "Relative name is null");
        this.folderInfo = folderInfo;
        this.relativeName = relativeName;
        this.size = size;
        this.version = version;
        this.modifiedDate = modifiedDate != null ? new Date(modifiedDate.getTime()) : null;
        this.modifiedBy = modifiedBy;
        this.modifiedByAccount = modifiedByAccount;
        this.deleted = deleted;
        this.oid = oid;
        this.hashes = hashes;
        this.tags = tags;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public String getRelativeName() {
        return relativeName;
    }

    /**
     * The last element of the relative name, e.g. "file.txt" for "dir/file.txt".
     */
    public String getFilenameOnly() {
        return relativeName.substring(relativeName.lastIndexOf('/') + 1);
    }

    /**
     * The extension of the file name without the dot, e.g. "txt" for "dir/file.txt"; null when the
     * name has none (also for names starting with their only dot, like ".profile").
     */
    public String getExtension() {
        String fileName = getFilenameOnly();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : null;
    }

    /**
     * The directory holding this file or directory: the base directory for an entry at the top of
     * the folder, and the base directory itself for the base directory (never null). E.g.
     * "a/b/c.txt" and "a/b/c" give "a/b".
     */
    public DirectoryInfo getDirectory() {
        return FileInfoFactory.lookupDirectory(folderInfo, parentOfRelativeName(relativeName));
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    public Date getModifiedDate() {
        return modifiedDate != null ? new Date(modifiedDate.getTime()) : null;
    }

    public MemberInfo getModifiedBy() {
        return modifiedBy;
    }

    public AccountInfo getModifiedByAccount() {
        return modifiedByAccount;
    }

    /**
     * The modifying account, or null when it is not known (none, or UNKNOWN_FROM_ARCHIVE).
     */
    public AccountInfo getModifiedByKnownAccount() {
        return modifiedByAccount == UNKNOWN_FROM_ARCHIVE ? null : modifiedByAccount;
    }

    public String getOID() {
        return oid;
    }

    public String getHashes() {
        return hashes;
    }

    /**
     * The tags as one text, separated by TAG_SEPARATOR; null when there are none.
     */
    public String getTags() {
        return tags;
    }

    /**
     * The tags one by one, trimmed, without empty ones.
     */
    public List<String> getTagsList() {
        if (tags == null || tags.isBlank()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String tag : tags.split(TAG_SEPARATOR)) {
            if (!tag.isBlank()) {
                list.add(tag.trim());
            }
        }
        return list;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDiretory() {
        return false;
    }

    public boolean isFile() {
        return !isDiretory();
    }

    /**
     * True for the base directory of the folder (relative name "").
     */
    public boolean isBaseDirectory() {
        return isDiretory() && relativeName.isEmpty();
    }

    public boolean isLookupInstance() {
        return version < 0;
    }

    /**
     * True when the other info has the same version, modification date and size.
     */
    public boolean isVersionDateAndSizeIdentical(FileInfo other) {
        return other != null && version == other.version && size == other.size
            && Objects.equals(modifiedDate, other.modifiedDate);
    }

    // Folder, disk and locks -------------------------------------------------

    /** @return the mounted folder of the file, null if it is not mounted here. */
    public Folder getFolder(FolderRepository repository) {
        return repository.getFolder(folderInfo);
    }

    /**
     * @return the place of the file on disk, null if its folder is not mounted here.
     * @throws IllegalArgumentException
     *             if the relative name leaves the folder
     */
    public Path getDiskFile(FolderRepository repository) {
        Folder folder = getFolder(repository);
        return folder != null ? folder.getDiskFile(this) : null;
    }

    /**
     * @return this node's record of the file in its mounted folder, null if the folder is not
     *         mounted here or has no record of the file.
     */
    public FileInfo getLocalFileInfo(FolderRepository repository) {
        Folder folder = getFolder(repository);
        return folder != null ? folder.getFile(this) : null;
    }

    /**
     * @param folder
     *            the folder holding the file (its own folder, or another folder of the tree in
     *            which it lies)
     * @return the record of the file with the highest version the folder knows, this node's own or
     *         one another member reported (this node's on equal versions); null if there is none.
     */
    public FileInfo getNewestVersion(Folder folder) {
        FolderInfo target = folder.getInfo();
        String name = target.equals(folderInfo) ? relativeName
            : FolderInfo.relativeNameIn(target, folderInfo, relativeName);
        if (name == null) {
            return null;
        }
        FileInfo lookup = FileInfoFactory.lookupInstance(target, name);
        FileInfoDAO dao = folder.getDAO();
        FileInfo newest = dao.find(lookup, null);
        for (String domain : dao.getDomains()) {
            FileInfo candidate = dao.find(lookup, domain);
            if (candidate != null
                && (newest == null || candidate.getVersion() > newest.getVersion()))
            {
                newest = candidate;
            }
        }
        return newest;
    }

    /** @return true if the file is locked (known for files of folders mounted here). */
    public boolean isLocked(Controller controller) {
        return controller.getFolderRepository().getLocking().isLocked(this);
    }

    /** @return the lock on the file, null if it is not locked. */
    public Lock getLock(Controller controller) {
        return controller.getFolderRepository().getLocking().getLock(this);
    }

    /**
     * Locks the file for the account on this node, replacing an earlier lock.
     *
     * @return true if locked; false if the folder is not mounted here
     */
    public boolean lock(Controller controller, AccountInfo account) {
        return controller.getFolderRepository().getLocking().lock(this, account);
    }

    /** Removes the lock on the file, by an unknown account. */
    public boolean unlock(Controller controller) {
        return unlock(controller, null);
    }

    /**
     * Removes the lock on the file.
     *
     * @param by
     *            the account removing the lock, null if unknown
     * @return true if the file is not locked anymore; false if the folder is not mounted here
     */
    public boolean unlock(Controller controller, AccountInfo by) {
        return controller.getFolderRepository().getLocking().unlock(this, by);
    }

    /**
     * Path helper: the parent of a relative name, "" when it has none. E.g. "a/b/c.txt" gives
     * "a/b", "c.txt" gives "".
     */
    public static String parentOfRelativeName(String relativeName) {
        Reject.ifNull(relativeName, "Relative name is null");
        int slash = relativeName.lastIndexOf('/');
        return slash > 0 ? relativeName.substring(0, slash) : "";
    }

    /**
     * True when the relative name stays inside its folder: not absolute (no leading / or \, no
     * drive letter), no ".." element (with / or \ as separators) and no NUL or other control
     * character. "" and trailing separators are allowed.
     */
    public static boolean isSafeRelativeName(String relativeName) {
        if (relativeName == null) {
            return false;
        }
        if (relativeName.startsWith("/") || relativeName.startsWith("\\")) {
            return false;
        }
        if (relativeName.length() >= 2 && relativeName.charAt(1) == ':'
            && Character.isLetter(relativeName.charAt(0)))
        {
            return false;
        }
        for (int i = 0; i < relativeName.length(); i++) {
            if (Character.isISOControl(relativeName.charAt(i))) {
                return false;
            }
        }
        for (String element : relativeName.split("[/\\\\]")) {
            if ("..".equals(element.trim())) {
                return false;
            }
        }
        return true;
    }

    public String toDetailString() {
        return (isDiretory() ? "Directory '" : "File '") + relativeName + "' in " + folderInfo
            + " (version " + version + ", size " + size + ", modified " + modifiedDate + " by "
            + modifiedBy + " / " + modifiedByAccount + (deleted ? ", deleted" : "")
            + (isLookupInstance() ? ", lookup instance" : "") + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) obj;
        return relativeName.equals(other.relativeName) && folderInfo.equals(other.folderInfo);
    }

    @Override
    public int hashCode() {
        return 31 * folderInfo.hashCode() + relativeName.hashCode();
    }

    @Override
    public String toString() {
        return relativeName + " in " + folderInfo;
    }
}
