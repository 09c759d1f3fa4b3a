/*
 * Rewrites the modifier account stored in file metadata so it matches the current account record
 * from the account DAO. start() registers a listener for newly created folders, then walks every
 * folder once on an IO thread; each folder created later gets its own walk. AccountChangeListener
 * works from the other side: when accounts are updated it walks only those accounts' folders and
 * rewrites the files they modified. Subfolders that inherit permissions from a resolvable top
 * folder are skipped by the full walk and by the new-folder listener.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.AccountListener;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;

/**
 * Iterates on all folders and updates the account stored as modifier of the files to
 * the current data of that account.
 */
public class AccountMetadataUpdater extends PFComponent {

    /**
     * Kept so stop() removes the same instance; it stays null until start() runs, which stop()
     * checks before removing.
     */
    private FolderRepositoryListener folderRepositoryListener;

    public AccountMetadataUpdater(Controller controller) {
        super(controller);
    }

    public void start() {
        // Registered before the full walk begins, so a folder created while the walk runs still
        // gets its own task.
        folderRepositoryListener = new FolderCreatedListener();
        getController().getFolderRepository().addFolderRepositoryListener(folderRepositoryListener);
        // start() returns at once; the walk over all folders runs later as an IO task.
        getController().getIOProvider().startIO(() -> {
            long startedAt = System.currentTimeMillis();
            int folderCount = getController().getFolderRepository().getFoldersCount();
            int filesCount = 0;
            int changed = 0;
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                changed += updateAccountMetadata(folder);
                // Counts the known items of every folder, including inherited subfolders that
                // updateAccountMetadata skipped, so the logged item total can exceed the items
                // actually examined.
                filesCount += folder.getKnownItemCount();
            }
            // Duration is whole seconds by integer division, so a 900 ms walk logs 0.
            logInfo("Updated account metadata for " + folderCount + " folders, " + filesCount + " items, " + changed +
                    " updated. Took " + ((System.currentTimeMillis() - startedAt) / 1000) + " seconds");
        });

    }

    public void stop() {
        if (folderRepositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(folderRepositoryListener);
        }
    }

    /**
     * @return true if the given folder does inherit permissions of a parent top folder
     */
    private static boolean isInheritedSubFolder(Folder folder) {
        // A subfolder whose top folder cannot be resolved is treated as standalone and processed
        // itself.
        return folder.isSubFolder() && folder.getInfo().inheritsPermissions() && folder.getTopFolder() != null;
    }

    /**
     * Update the modifying account of all files in the given folder.
     *
     * @return the number of db updates
     */
    private int updateAccountMetadata(Folder folder) {
        Reject.ifNull(folder, "Folder");
        if (isInheritedSubFolder(folder)) {
            return 0;
        }
        int changed = 0;
        AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
        for (FileInfo fInfo : folder.getDAO().findAllFiles(null)) {
            // Files with no modifier, or a blank modifier OID, have no account to refresh against.
            if (fInfo.getModifiedByAccount() == null || StringUtils.isBlank(fInfo.getModifiedByAccount().getOID())) {
                continue;
            }
            Account actualAccount = accountDAO.findByOID(fInfo.getModifiedByAccount().getOID());
            // An OID with no stored account behind it leaves the file as it is.
            if (actualAccount == null) {
                continue;
            }
            AccountInfo trusted = actualAccount.createInfo();
            try {
                FileInfo newFInfo = FileInfoFactory.changeModifiedAccount(fInfo, trusted);
                // Reference comparison: getting the same instance back means nothing differed, so
                // the file is neither written nor counted.
                if (newFInfo == fInfo) {
                    continue;
                }
                folder.changeModifiedAccountFor(newFInfo);
                changed++;
                if (isFiner()) {
                    logFiner(trusted + " change for " + newFInfo.toDetailString());
                }
            } catch (RuntimeException e) {
                logWarning(fInfo + ": " + e);
            }
        }
        return changed;
    }

    /**
     * Action: Set account of file update when new folder is created.
     */
    private class FolderCreatedListener extends FolderRepositoryAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            // Same skip test as the walk itself, applied here so no task is queued that would
            // return 0 at once.
            if (isInheritedSubFolder(e.getFolder())) {
                return;
            }
            getController().getIOProvider().startIO(() -> updateAccountMetadata(e.getFolder()));
        }
    }

    /**
     * Rewrites the files last modified by accounts when those accounts are updated; deletion and
     * removal events leave stored metadata unchanged.
     */
    public static class AccountChangeListener extends PFComponent implements AccountListener {

        public AccountChangeListener(Controller c) {
            super(c);
        }

        private void updateAccountFiles(Account account) {
            FileInfo newFInfo;
            AccountInfo trusted = account.createInfo();
            Collection<FolderInfo> folders = account.getFolders();
            for (FolderInfo folderInfo : folders) {
                Folder folder = folderInfo.getFolder(getController());
                // Skips folders not loaded on this controller, and inherited subfolders whose top
                // folder is also among the account's folders; an inherited subfolder whose top
                // folder is not listed is still walked.
                if (folder == null
                        || isInheritedSubFolder(folder) && folders.contains(folder.getTopFolder().getInfo())) {
                    continue;
                }
                for (FileInfo fInfo : folder.getDAO().findAllFiles(null)) {
                    // Only files whose stored modifier equals the updated account's info are
                    // candidates; every other file is left untouched.
                    if (!trusted.equals(fInfo.getModifiedByAccount())) {
                        continue;
                    }
                    try {
                        newFInfo = FileInfoFactory.changeModifiedAccount(fInfo, trusted);
                        // Unlike the full walk, rewrites here are not counted.
                        if (newFInfo == fInfo) {
                            continue;
                        }
                        folder.changeModifiedAccountFor(newFInfo);
                        if (isFiner()) {
                            logFiner(trusted + " change for " + newFInfo.toDetailString());
                        }
                    } catch (RuntimeException e) {
                        logWarning(fInfo + ": " + e);
                    }
                }
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void accountsUpdated(Account... accounts) {
            // Accounts are handled one after another on the delivering thread, each walking all of
            // its folders.
            for (Account account : accounts) {
                updateAccountFiles(account);
            }
        }

        @Override
        public void accountLoggedIn(Account account) {
        }

        @Override
        public void accountsRemoved(Account... accounts) {
        }
    }
}
