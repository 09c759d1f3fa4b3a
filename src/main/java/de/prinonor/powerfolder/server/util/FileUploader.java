/*
 * Stores files received over the web (uploads, documents saved by the online editor) in a folder
 * of this server. The quota is that of the folder's owner: an owner whose subscription is disabled
 * may not receive files, and a file that would take the owner's usage (folders and archives) over
 * the storage size is refused. An existing file of the same name goes to the archive first; the new
 * content takes its place and the folder records the change for the uploading account.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Date;

public class FileUploader extends PFComponent {

    private final FolderInfo folderInfo;
    /** The owner the folder's storage counts against, null for a folder without owner. */
    private final Account owner;
    /** Bytes the owner uses, taken once and raised by each stored file; -1 if not limited. */
    private long spaceUsed = -1;

    /**
     * Prepares uploads into the folder: finds its owner and the owner's current usage.
     *
     * @throws AccountException.AccessDeniedException2
     *             if the owner's subscription is disabled
     * @throws AccountException.AccountStateException
     *             if the owner's current usage cannot be determined
     */
    public FileUploader(Controller controller, FolderInfo folderInfo) throws AccountException {
        super(controller);
        Reject.ifNull(folderInfo, "Folder");
        this.folderInfo = folderInfo;
        this.owner = DAOProvider.getInstance(controller).getAccountDAO()
            .findOwnerOfFolder(folderInfo);
        if (owner == null) {
            return;
        }
        if (owner.getOSSubscription().isDisabled()) {
            throw AccountException.newAccessDeniedException(owner);
        }
        if (!owner.getOSSubscription().isUnlimited()) {
            AccountDetails details = AccountDetailsUtils.collectDetails(controller, owner);
            if (details == null || details.isUnknown()) {
                throw AccountException.newAccountStateException(owner);
            }
            spaceUsed = details.getSpaceUsed();
        }
    }

    /**
     * Stores one file in the folder it names (the folder of this uploader).
     *
     * @see #upload(FileInfo, AccountInfo, Path, Date)
     */
    public static void upload(Controller controller, FileInfo fileInfo, AccountInfo uploadedBy,
        Path tempFile) throws FolderException, AccountException, IOException
    {
        new FileUploader(controller, fileInfo.getFolderInfo()).upload(fileInfo, uploadedBy,
            tempFile, null);
    }

    /**
     * Moves the received file into the folder as the file given, archiving the current version of
     * a file of that name, and records the change.
     *
     * @param uploadedBy
     *            the account the change is credited to, null for none (e.g. a file link upload)
     * @param tempFile
     *            the received content; it is moved away
     * @param lastModified
     *            the modification date to give the file, null for now
     * @throws FolderException
     *             if the folder is not on this server
     * @throws AccountException.AccountLimitException
     *             if the file does not fit into the owner's storage
     */
    public void upload(FileInfo fileInfo, AccountInfo uploadedBy, Path tempFile,
        Date lastModified) throws FolderException, AccountException, IOException
    {
        Reject.ifNull(fileInfo, "File");
        Reject.ifNull(tempFile, "Temp file");
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
            if (plugin != null && plugin.getFolderMounter().mount(folderInfo)) {
                folder = folderInfo.getFolder(getController());
            }
        }
        if (folder == null) {
            throw new FolderException(folderInfo, "Folder not found on this server");
        }

        long size = Files.size(tempFile);
        if (spaceUsed >= 0 && spaceUsed + size > owner.getOSSubscription().getStorageSize()) {
            logInfo("Upload of " + fileInfo.getRelativeName() + " (" + size
                + " bytes) refused: storage of " + owner.getUsername() + " exceeded");
            throw AccountException.newAccountLimitException(owner);
        }

        Path target = folder.getDiskFile(fileInfo);
        Files.createDirectories(target.getParent());
        FileInfo known = folder.getFile(fileInfo);
        if (known != null && !known.isDeleted() && !known.isDiretory()
            && Files.isRegularFile(target))
        {
            folder.getFileArchiver().archive(known, target, false);
        }
        try {
            Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Another file system: copy, the caller removes the temp file.
            Files.copy(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.setLastModifiedTime(target, FileTime.fromMillis(lastModified != null
            ? lastModified.getTime() : System.currentTimeMillis()));
        if (spaceUsed >= 0) {
            spaceUsed += size;
        }

        folder.scanAllParentDirectories(uploadedBy, fileInfo);
        folder.scanChangedFile(uploadedBy, fileInfo);
    }
}
