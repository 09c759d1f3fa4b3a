/*
 * Exposes an API action that replaces the set of folders an account can access with the list given
 * as JSON in the folders parameter. First each list item becomes an Entry; an unknown folder ID or
 * bad permission aborts the request before anything changes, and refusesSubFolderOwnership can
 * block the request with 403. Then, inside one session, each entry is applied: owner changes on
 * existing folders, grants, or creating new top folders. Every folder the target held before but
 * that was not matched by an entry is revoked. The target account is stored when something
 * changed, and the caller's own account is stored too after an ownership change on a new folder.
 */
package de.prinonor.powerfolder.server.web.api.account;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.web.dtos.FolderDto;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;

/**
 * Sets the folders and permissions of an account from a JSON list.
 */
public class SaveFoldersToAccountAction extends AbstractAccountAPIAction {
    /**
     * Reply keys, package-visible so other code in this package can reuse them.
     */
    static final String API_FOLDER_NOT_FOUND = "api.folder_not_found";
    static final String API_PERMISSION_NOT_FOUND = "api.permission_not_found";
    static final String API_PERMISSION_DENIED = "api.permission_denied";

    public SaveFoldersToAccountAction(Controller controller) {
        super(controller);
    }

    /**
     * Returns true when any entry would leave the target short of the owner permission that
     * grantsSubFolderOwnership asks about.
     */
    private boolean refusesSubFolderOwnership(
            Account targetAccount, List<Entry> entries) {
        for (Entry entry : entries) {
            FolderOwnerPermission topOwnerPermission;
            // Only existing folders requested as OWNER produce a permission; every other entry
            // passes null to grantsSubFolderOwnership.
            if (entry.folderInfo() != null && entry.accessMode() == AccessMode.OWNER) {
                topOwnerPermission = FolderPermission.owner(entry.folderInfo());
            } else {
                topOwnerPermission = null;
            }
            if (ServerSecurityService
                    .grantsSubFolderOwnership(getController(), topOwnerPermission)
                    && !targetAccount.hasPermission(topOwnerPermission)) {
                logWarning(entry.folderInfo()
                        + ": a subfolder keeps the owner of its top folder, not granted to "
                        + targetAccount);
                // One refusing entry is enough to refuse the whole request.
                return true;
            }
        }
        return false;
    }

    /**
     * @return if the logged in account has the permission to set the folders on another account.
     */
    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account ourAccount = getAccount();
        if (Objects.isNull(ourAccount)) {
            return false;
        }
        if (ourAccount.isFederatedAccount()) {
            return false;
        }
        final Account targetAccount = getTargetAccount(request);
        // A null target also lands in this branch; it passes only for a server admin, and execute
        // then answers not found.
        if (!Objects.equals(ourAccount, targetAccount)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // Org admins are allowed only for targets that are organization members, and
            // isOrgAdminOfTargetAccount decides the rest.
            if (ourAccount.isAdminOfAnyOrganization() && targetAccount != null
                    && targetAccount.isMemberOfOrganization()) {
                return isOrgAdminOfTargetAccount(ourAccount, targetAccount);
            }
            return false;
        } else {
            // Editing one's own folder list through this action is restricted to server admins.
            return hasServerAdminPermission();
        }
    }

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }

        Account ourAccount = getAccount();
        final Account targetAccount = getTargetAccount(request);
        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        boolean changed = false;
        boolean ownerShipChange = false;
        logInfo("AccountsAPI#saveFoldersToAccount - called by [Account : %s @ %s] for %s, Permissions : %s",
                ourAccount.getDisplayName(), request.getRemoteAddr(),
                targetAccount,
                targetAccount.getPermissions().size());
        // Current folders of the target account; those not listed in the request get revoked
        Collection<FolderInfo> foldersToRevoke = new HashSet<>(
                targetAccount.getFolders());

        Gson gson = new Gson();

        String foldersJson = request.getParameter("folders");
        // folders is a JSON array of FolderDto; a missing parameter makes Gson return null, which
        // is answered as a missing parameter.
        List<FolderDto> folders = gson.fromJson(foldersJson,
                new TypeToken<ArrayList<FolderDto>>() {}.getType());

        if (folders == null) {
            missingParameters(request, response, "folders");
            return;
        }

        List<Entry> entries = new ArrayList<>();
        for (FolderDto folderDto : folders) {

            String folderID = folderDto.getFolderID();

            FolderInfo folderInfo = null;

            // A non-blank ID must name an existing folder; one unknown ID aborts the whole request
            // before any change.
            if (StringUtils.isNotBlank(folderID)) {
                // A blank ID means a new folder is to be created
                folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
                if (null == folderInfo) {
                    logAPI("Could not find folder with ID %s", folderID);
                    sendMessageWithStatus(request, response, 404, API_FOLDER_NOT_FOUND);
                    return;
                }
            } else if (StringUtils.isBlank(folderDto.getFolderName())) {
                // Ignore
                continue;
            }

            AccessMode accessMode;
            try {
                // Trimmed and upper-cased, so " owner " resolves to OWNER; a null permission also
                // lands in the catch and gets the same 404.
                accessMode = AccessMode
                        .valueOf(folderDto.getPermission().trim().toUpperCase());
            } catch (Exception e) {
                sendMessageWithStatus(request, response, 404, API_PERMISSION_NOT_FOUND);
                return;
            }
            // The new name is kept only when no existing folder was found, so each Entry has
            // either a folderInfo or a name.
            entries.add(new Entry(folderInfo,
                    folderInfo == null ? folderDto.getFolderName() : null,
                    accessMode));
        }

        // Checked before the session opens, so a refusal changes nothing.
        if (refusesSubFolderOwnership(targetAccount, entries)) {
            sendMessageWithStatus(request, response, 403, API_PERMISSION_DENIED);
            return;
        }

        Session session = null;
        try {

            session = getDAOProvider().getDatabaseManager().beginSession();

            for (Entry entry : entries) {
                AccessMode accessMode = entry.accessMode();

                if (entry.folderInfo() != null) {
                    FolderInfo folderInfo = entry.folderInfo();
                    // Preexisting folder
                    FolderOwnerPermission ownerPermission = FolderPermission.owner(
                            folderInfo);
                    // Only an AdminPermission holder or the current owner may hand ownership of an
                    // existing folder to someone else.
                    boolean ourFolder = ourAccount.hasPermission(AdminPermission.INSTANCE)
                            || ourAccount.hasPermission(ownerPermission);
                    boolean theirFolder = targetAccount.hasPermission(
                            ownerPermission);

                    if (AccessMode.OWNER == accessMode) {
                        // If the target already owns it, or the caller may not transfer it, the
                        // OWNER entry changes nothing but still keeps the folder off the revoke
                        // list.
                        if (ourFolder && !theirFolder) {
                            // Switch ownership. But only if we actually
                            // own the Folder (or are sysadmin)
                            Account prevOwner = getDAOProvider().getAccountDAO()
                                    .findOwnerOfFolder(folderInfo);

                            // The previous owner is demoted to admin and stored at once,
                            // separately from the store of the target below.
                            if (prevOwner != null) {
                                // Convert original owner to Admin
                                prevOwner.revoke(ownerPermission);
                                prevOwner.grant(FolderPermission.admin(
                                        folderInfo));
                                getDAOProvider().getAccountDAO().store(prevOwner);
                            } else {
                                logInfo(folderInfo + ": No previous owner, ownership goes to " + targetAccount);
                            }

                            targetAccount.grant(ownerPermission);
                            changed = true;
                        } // Else don't process ownership change
                    } else {
                        FolderPermission permission = FolderPermission.get(
                                folderInfo, accessMode);
                        // A target that owns the folder keeps ownership; a lower mode in the
                        // request never downgrades it.
                        if (theirFolder) {
                            // Remove from the default revoke list
                            foldersToRevoke.remove(folderInfo);
                            continue;
                        } else if (!targetAccount.equals(ourAccount)
                                && (ourFolder || ourAccount.hasPermission(permission))) {
                            targetAccount.grant(permission);
                            changed = true;
                        }
                    }
                    foldersToRevoke.remove(folderInfo);
                } else {
                    //New folder: create folder & set permission
                    FolderInfo folderInfo = FolderInfoFactory.newTopFolder(entry.newFolderName());
                    // If a folder with this name already exists, the entry is skipped without any
                    // change.
                    if (!getDAOProvider().getFolderInfoDAO().exists(folderInfo)) {
                        // New folder, add it
                        getService(FolderService.class)
                                .createFolder(folderInfo, null);

                        if (AccessMode.OWNER == accessMode) {
                            FolderOwnerPermission permission = FolderPermission.owner(
                                    folderInfo);

                            // Un-owner ourselves
                            ourAccount.revoke(permission);

                            // Either WE or THEY become owner
                            if (ourAccount.equals(targetAccount)) {
                                ourAccount.grant(permission);
                            } else {
                                targetAccount.grant(permission);
                            }
                            // Only this branch changes the caller's own account, so only it
                            // triggers the extra store below.
                            ownerShipChange = true;
                        } else {
                            FolderPermission permission = FolderPermission.get(
                                    folderInfo, accessMode);
                            targetAccount.grant(permission);
                        }
                        changed = true;
                    }
                }
            }

            // What ever was not processed yet is now removed

            if (0 < foldersToRevoke.size()) {
                for (FolderInfo folderToRevoke : foldersToRevoke) {
                    // deSharing their folder probably not a good idea
                    if (!ourAccount.equals(targetAccount)
                            && !targetAccount.hasPermission(
                            FolderPermission.owner(folderToRevoke))) {
                        targetAccount.revokeAllFolderPermission(folderToRevoke);
                    }
                }
                // Set whenever the set is non-empty, even if every folder in it was skipped above.
                changed = true;
            }

            if (changed) {
                getDAOProvider().getAccountDAO().store(targetAccount);
                if (ownerShipChange) {
                    // On ownership change store changed our account
                    // (only in that case)
                    getDAOProvider().getAccountDAO().store(ourAccount);
                }
                getDAOProvider().getDatabaseManager().commit(session);
                sendMessageWithStatus(request, response, 200, "api.data_updated");
            } else {
                getDAOProvider().getDatabaseManager().commit(session);
                sendMessageWithStatus(request, response, 200, "api.data_unchanged");
            }
            // The reply follows the commit; an exception anywhere in the block rolls back the session.
        } catch (Exception e) {
            logWarning(e.toString(), e);
            getDAOProvider().getDatabaseManager().rollback(session);
            sendMessageWithStatus(request, response, 500, "api.server_error");
        }
    }

    /**
     * Holds one parsed list item: an existing folderInfo, or a null folderInfo and the name of a
     * new top folder, with the requested mode.
     */
    private record Entry(FolderInfo folderInfo, String newFolderName, AccessMode accessMode) {}
}
