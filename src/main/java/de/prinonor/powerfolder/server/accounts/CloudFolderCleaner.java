/*
 * Removes charged folders that are not being created, have no local folder on this server and are
 * not marked as stored remotely, but only while the cloud service is enabled. isEligible picks
 * accounts with at least one such folder. applyToAccount then re-tests each folder and removes
 * only those that qualify.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

/**
 * Removes charged folders of accounts that are not synced to the cloud.
 */
public class CloudFolderCleaner extends AccountTask {

    public CloudFolderCleaner(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean shouldSkipAccount(Account account) {
        return false;
    }

    @Override
    protected void prepareAccount(Account account) {
    }

    @Override
    protected boolean isEligible(Account account) {
        if (!ConfigurationEntry.SERVER_SYNC_MANDATORY.getValueBoolean(getController())) {
            return false;
        }
        for (FolderInfo fi : account.getFoldersCharged()) {
            if (isUnsyncedCloudFolder(fi)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUnsyncedCloudFolder(FolderInfo folderInfo) {
        // A folder counts as unsynced only when all three conditions hold: no creation in
        // progress, no local Folder instance, and not marked as stored remotely.
        return !ServerFolderService.isBeingCreated(folderInfo)
                && folderInfo.getFolder(getController()) == null
                && !DAOProvider.getInstance(getController()).getFolderSettingsDAO()
                    .isAutoMounted(folderInfo);
    }

    @Override
    protected void applyToAccount(Account account) {
        // Config saves are suspended during the removals and always resumed in finally.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            for (FolderInfo fi : account.getFoldersCharged()) {
                // Re-tested per folder because an account is eligible as soon as one of its
                // folders qualifies.
                if (!isUnsyncedCloudFolder(fi)) {
                    continue;
                }
                logInfo(account +  ": Removing " + fi +
                        ". Not synced to the cloud");
                ServiceRegistry.getService(getController(), FolderService.class)
                    .removeFolder(fi, true, true);
            }
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
        }
    }

}
