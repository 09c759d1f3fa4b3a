/*
 * The folder calls a server node answers, locally and by remote method call: creating, moving,
 * copying, renaming, removing and leaving folders, invitations, sync profiles, archive versions
 * and restores, public file links and upload forms, hosting lookups, file search, sizes and
 * statistics, and storage path checks. Each method is reachable remotely only if the
 * implementation has a public boolean <method>Allowed companion with the same parameters.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.ArchiveMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface FolderService {

    // Create, move, rename ***************************************************

    void createFolder(FolderInfo folder);

    void createFolder(FolderInfo folder, SyncProfile syncProfile);

    /**
     * @param basedir
     *            the directory to create the folder in, null for the default place
     */
    void createFolder(FolderInfo folder, SyncProfile syncProfile, String basedir,
        boolean considerEncryption);

    void createFolder(FolderInfo folder, SyncProfile syncProfile, Path basedir,
        boolean considerEncryption);

    /** @return true if the sub folder was moved to the new location in its top folder */
    boolean moveSubFolder(FolderInfo subFolder, String newLocation);

    /** @return true if the directory tree source was copied to target in the folder */
    boolean copyTree(FolderInfo topFolder, String source, String target);

    /** @return true if the folder was renamed */
    boolean renameFolder(FolderInfo folder, String name);

    // Invitations ************************************************************

    @Deprecated
    void sendInvitationEmail(SendInvitationEmail sendEmail);

    @Deprecated
    void sendInvitationEmail(SendInvitationEmail sendEmail, boolean synchronous);

    @Deprecated
    void inviteUser(Invitation invitation, String username);

    /** @return a new invitation of the caller for the permission, not yet sent */
    Invitation createInvitation(FolderPermission permission);

    void sendInvitation(Invitation invitation, boolean synchronous);

    // Remove, leave, replicate ***********************************************

    void removeFolder(FolderInfo folder, boolean deleteFiles, boolean deleteFolders);

    void leaveFolder(FolderInfo folder);

    void replicateFolder(FolderInfo folder, int versions, boolean considerEncryption);

    // Sync profiles **********************************************************

    SyncProfile getSyncProfile(FolderInfo folder);

    void setSyncProfile(FolderInfo folder, SyncProfile syncProfile);

    void setSyncProfileOfAllFolders(SyncProfile syncProfile);

    void setDefaultSynchronizedFolder(FolderInfo folder);

    // Hosting and search *****************************************************

    /** @return the server nodes hosting the folders */
    Collection<MemberInfo> getHostingServers(FolderInfo... folders);

    List<FileInfo> searchFilesOnLocalServer(AccountInfo account, FileInfoCriteria criteria,
        int maxResults);

    /** @return the values of the field starting with prefix and how often each occurs */
    Map<String, Integer> suggestValuesOnLocalServer(AccountInfo account, String field,
        String prefix, int maxResults);

    boolean isHostedOnThisServer(FolderInfo folder);

    boolean isHostedOnThisService(FolderInfo folder);

    boolean isHostedInFederation(FolderInfo folder);

    boolean isHostedInCloud(FolderInfo folder);

    // Archive ****************************************************************

    List<FileInfo> getArchivedFilesInfos(FileInfo file);

    @Deprecated
    FileInfo restore(FileInfo file, boolean revertCurrent) throws IOException;

    /** @return the restored file, named restoreName */
    FileInfo restore(FileInfo file, String restoreName) throws IOException;

    void setArchiveMode(FolderInfo folder, int versions);

    void setArchiveMode(FolderInfo folder, ArchiveMode archiveMode, int versions);

    ArchiveMode getArchiveMode(FolderInfo folder);

    int getVersionsPerFile(FolderInfo folder);

    boolean purgeArchive(FolderInfo folder);

    boolean purgeFromArchive(FileInfo file);

    // Links, upload forms, encryption ****************************************

    /** @return the link of a new upload directory in the folder */
    String prepareFileLink(FolderInfo folder, String filenameHint, String comment,
        char[] password, Date expiration);

    boolean isEncrypted(FolderInfo folder);

    boolean encrypt(FolderInfo folder, Account account);

    String getWebDAVURL(FolderInfo folder);

    String getOwnerDisplayname(FolderInfo folder);

    String getDownloadLink(FileInfo file);

    String getFileLink(FileInfo file);

    void removeFileLink(FileInfo file);

    List<FileLink> getAll(FileLinkFilterModel model);

    String getUploadForm(FolderInfo folder);

    void storeUploadForm(FolderInfo folder, String form);

    // Sizes and statistics ***************************************************

    long[] calculateSizes(Collection<FolderInfo> folders);

    Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(Collection<FolderInfo> folders);

    Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(Collection<FolderInfo> folders);

    // Administration *********************************************************

    boolean isStoragePathCorrect(FolderInfo folder, Account accountAffected);

    void correctStoragePath(FolderInfo folder, Account accountAffected, boolean noDryRun);

    void logDiffFiles(FolderInfo folder, MemberInfo remoteMember1, MemberInfo remoteMember2);
}
