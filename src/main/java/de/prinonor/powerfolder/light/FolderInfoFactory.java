/*
 * Makes FolderInfo instances. A lookup by id answers the known (interned) description of the
 * folder when there is one, otherwise a lookup instance that only carries the id (and the name, if
 * given). New top folders and sub folders get version 0 and are interned; a new top folder with the
 * id of a known folder answers the known description. A changed description (name, place or
 * inheritance) keeps the id, gets the next version and is interned as the newest one. A backup folder of an account has an id derived from the
 * account and the folder name, so every device of the account backs up into the same folder.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class FolderInfoFactory {

    private FolderInfoFactory() {
    }

    /**
     * The known description of the folder, or a lookup instance with just the id.
     */
    public static FolderInfo lookupInstance(String folderId) {
        return lookupInstance(folderId, null);
    }

    /**
     * The known description of the folder, or a lookup instance with the id and name.
     */
    public static FolderInfo lookupInstance(String folderId, String name) {
        Reject.ifBlank(folderId, "Folder id is blank");
        FolderInfo known = FolderInfo.knownInstance(folderId);
        if (known != null) {
            return known;
        }
        return new FolderInfo(folderId, name, FolderInfo.LOOKUP_VERSION, null, null, true, null);
    }

    /**
     * A new top folder with a fresh id.
     */
    public static FolderInfo newTopFolder(String name) {
        return newTopFolder(IdGenerator.makeId(), name);
    }

    /**
     * A top folder with the given id and name (version 0), or the known description of the folder
     * with that id.
     */
    public static FolderInfo newTopFolder(String folderId, String name) {
        return new FolderInfo(folderId, name, 0, null, null, true, null).intern();
    }

    /**
     * The top folder of the account named folderName into which the devices of the account back up
     * their data. Its id is made from the account OID and the folder name (ignoring case).
     */
    public static FolderInfo backupFolderOfAccount(String folderName, AccountInfo account) {
        Reject.ifBlank(folderName, "Folder name is blank");
        Reject.ifNull(account, "Account is null");
        Reject.ifBlank(account.getOID(), "Account OID is blank");
        String seed = account.getOID() + "/" + folderName.trim().toLowerCase(Locale.ROOT);
        UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        String folderId = uuid.toString().replace("-", "").toUpperCase(Locale.ROOT);
        return newTopFolder(folderId, folderName);
    }

    /** @return the description of the mounted folder. */
    public static FolderInfo copyFrom(Folder folder) {
        return folder.getInfo();
    }

    /**
     * A new sub folder (fresh id, version 0) of the top folder, at the directory with the relative
     * name locationPath in the top folder, e.g. "Projects/Alpha": name "Alpha", top path
     * "Projects".
     */
    public static FolderInfo newSubFolder(FolderInfo topFolder, String locationPath,
        boolean inheritsPermissions)
    {
        Reject.ifNull(topFolder, "Top folder is null");
        Reject.ifFalse(topFolder.isTopFolder(), topFolder + " is not a top folder");
        String location = FileInfoFactory.normalize(locationPath);
        Reject.ifBlank(location, "Location of the sub folder is blank");
        return new FolderInfo(IdGenerator.makeId(), nameOf(location), 0, topFolder,
            FileInfo.parentOfRelativeName(location), inheritsPermissions, null).intern();
    }

    /**
     * The changed description of the folder: same id, top folder and tags, the given name, top
     * path (ignored for a top folder) and inheritance, and the version after the newest known
     * one.
     */
    public static FolderInfo changedFolder(FolderInfo folderInfo, String name, String topPath,
        boolean inheritsPermissions)
    {
        Reject.ifNull(folderInfo, "Folder is null");
        FolderInfo current = folderInfo.latest();
        Reject.ifTrue(current.isLookupInstance(), current + " is only known by its id");
        String changedTopPath = current.isSubFolder() ? FileInfoFactory.normalize(topPath) : null;
        return new FolderInfo(current.getId(), name, current.getVersion() + 1,
            current.getTopFolder(), changedTopPath, inheritsPermissions, current.getTags()).intern();
    }

    /**
     * The described folder with other tags (separated by FileInfo.TAG_SEPARATOR, null for none):
     * same id, name and place, and the version after the newest known one.
     */
    public static FolderInfo retaggedFolder(FolderInfo folderInfo, String tags) {
        Reject.ifNull(folderInfo, "Folder is null");
        FolderInfo current = folderInfo.latest();
        Reject.ifTrue(current.isLookupInstance(), current + " is only known by its id");
        return new FolderInfo(current.getId(), current.getName(), current.getVersion() + 1,
            current.getTopFolder(), current.getTopPath(), current.inheritsPermissions(),
            tags).intern();
    }

    private static String nameOf(String location) {
        return location.substring(location.lastIndexOf('/') + 1);
    }
}
