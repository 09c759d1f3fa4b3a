/*
 * Answers an AccountInfoRequest. For the caller's own account: the account, the invitations to it,
 * the host of the server of each of its folders (by folder id), when its avatar last changed, the
 * storage used, taken by the archive and free, the folder limit (-1 for none) and the name of its
 * organization. A check of another node's account answers with the status alone.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.Collection;
import java.util.Map;

public class AccountInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Account account;
    private final Collection<FolderPermission> invitations;
    private final Map<String, String> folderServers;
    private final long avatarLastModified;
    private final long usedSpace;
    private final long archiveSize;
    private final long freeSpace;
    private final Integer maxFolders;
    private final String organizationName;

    public AccountInfoReply(String requestCode, StatusCode statusCode) {
        this(requestCode, statusCode, null, null, null, 0, 0, 0, 0, null, null);
    }

    public AccountInfoReply(String requestCode, StatusCode statusCode, Account account,
        Collection<FolderPermission> invitations, Map<String, String> folderServers,
        long avatarLastModified, long usedSpace, long archiveSize, long freeSpace,
        Integer maxFolders, String organizationName)
    {
        super(requestCode, statusCode);
        this.account = account;
        this.invitations = invitations;
        this.folderServers = folderServers;
        this.avatarLastModified = avatarLastModified;
        this.usedSpace = usedSpace;
        this.archiveSize = archiveSize;
        this.freeSpace = freeSpace;
        this.maxFolders = maxFolders;
        this.organizationName = organizationName;
    }

    public Account getAccount() {
        return account;
    }

    /** @return the permissions the account is invited to */
    public Collection<FolderPermission> getInvitations() {
        return invitations;
    }

    /** @return the host name of the server of each folder, by folder id ("" when unknown) */
    public Map<String, String> getFolderServers() {
        return folderServers;
    }

    /** @return when the avatar last changed (ms since 1970), 0 for none */
    public long getAvatarLastModified() {
        return avatarLastModified;
    }

    /** @return the bytes the folders take, without the archive */
    public long getUsedSpace() {
        return usedSpace;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    /** @return the bytes left of the storage subscription; negative when over it */
    public long getFreeSpace() {
        return freeSpace;
    }

    /** @return the most folders the account may have, -1 for no limit */
    public Integer getMaxFolders() {
        return maxFolders;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
