/*
 * Makes FolderInfo instances. A lookup by id answers the known (interned) description of the
 * folder when there is one, otherwise a lookup instance that only carries the id (and the name, if
 * given). New top folders get version 0 and are interned; a new top folder with the id of a known
 * folder answers the known description. A backup folder of an account has an id derived from the
 * account and the folder name, so every device of the account backs up into the same folder.
 */
package de.prinonor.powerfolder.light;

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
}
