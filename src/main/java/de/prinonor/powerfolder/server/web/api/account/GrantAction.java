/*
 * Exposes an API action that grants one folder permission to a target account, either on a top
 * folder or on a subfolder chosen by a path. checkPermissions decides from the caller's rights and
 * the requested access mode whether the request may proceed, and execute calls it again before
 * doing any work. Both methods resolve the folder with getFolderInfo and the permission with
 * getFolderPermissionFromRequest, so the same parameters are parsed twice per request. The
 * security service has the last say through refusesAccountPermission before setFolderPermission
 * stores the change, and the reply distinguishes a new grant from an update.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * Grants a permission on a folder or subfolder to the target account.
 */
public class GrantAction extends AbstractAccountAPIAction {
    /**
     * folderID is required; permission must be the exact name of an AccessMode constant; path is
     * optional and narrows the top folder to a subfolder.
     */
    private static final String PARAM_FOLDER_ID = "folderID";
    private static final String PARAM_PERMISSION = "permission";
    private static final String PARAM_PATH = "path";

    public GrantAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        Account ourAccount = getAccount();
        // Requests with no logged-in account, and federated accounts, are refused before any
        // parameter is read.
        if (ourAccount == null || ourAccount.isFederatedAccount()) {
            return false;
        }
        
        // On failure getFolderInfo has already written the missing-parameter or not-found reply,
        // so returning false just stops here.
        FolderInfo topFolder = getFolderInfo(request, response);
        if (topFolder == null) {
            return false;
        }
        
        // A missing or unknown permission yields null, which is not a FolderOwnerPermission, so it
        // only needs folder admin rights here; execute then answers with the missing-parameter
        // message.
        FolderPermission permission = getFolderPermissionFromRequest(request, topFolder);
        if (!(permission instanceof FolderOwnerPermission)) {
            return ourAccount.hasAdminPermission(topFolder);
        }
        // Ownership is only granted on top folders, whatever the caller's rights.
        if (topFolder.isSubFolder()) {
            return false;
        }
        // For an owner grant, any one of these passes: the caller owns the folder, the caller is
        // org admin of the target, or the caller is a server admin.
        if (ourAccount.hasOwnerPermission(topFolder)) {
            return true;
        }
        Account targetAccount = getTargetAccount(request);
        if (isOrgAdminOfTargetAccount(ourAccount, targetAccount)) {
            return true;
        }
        return hasServerAdminPermission();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        // The account that will get the permission granted
        Account targetAccount = getTargetAccount(request);
        // Our account
        Account ourAccount = getAccount();

        // Checked after checkPermissions because the owner path is the only one there that looks
        // at the target account.
        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "Account");
            return;
        }

        FolderInfo topFolder = getFolderInfo(request, response);
        if (topFolder == null) { // then the parameter folderID or the subfolder is not found and an error is already written.
            return;
        }

        // Re-parsed rather than reused from checkPermissions; for example "owner" fails
        // Enum.valueOf, while "OWNER" resolves.
        FolderPermission folderPermission = getFolderPermissionFromRequest(request, topFolder);
        if (folderPermission == null) {
            missingParameters(request, response, "permission");
            return;
        }

        /*
         * Remember the previous permission of the target account to report
         * whether the permission was created or updated.
         */
        FolderPermission oldPermission = targetAccount.getPermissionFor(topFolder);
        // Decides the reply below: 200 with api.data_updated when the target already had a
        // permission on this folder, otherwise 201 with api.data_created.
        boolean alreadyHave = oldPermission != null;

        final ServerSecurityService securityService = (ServerSecurityService) getService(SecurityService.class);

        // check permission
        String refused = securityService.refusesAccountPermission(
                ourAccount, targetAccount, topFolder, folderPermission);

        // A non-null result is the message key of the refusal; it is sent as 403 with the target's
        // display name as argument, and nothing is changed.
        if (refused != null) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                    refused, targetAccount.getDisplayName());
            return;
        }
        securityService.setFolderPermission(targetAccount.createInfo(),
                topFolder, folderPermission);

        // The old mode is logged as NONE when the target had no permission on the folder before.
        logInfo("AccountsAPI#grant - permission changed by [Account: %s @ %s] for Account: %s, Folder: %s, Old permission: %s, New permission: %s",
                ourAccount.getDisplayName(), request.getRemoteAddr(),
                targetAccount.getUsername(), topFolder.getName(),
                alreadyHave ? oldPermission.getMode().name() : "NONE",
                folderPermission.getMode().name());

        if (alreadyHave) {
            sendMessageWithStatus(request, response, StatusCode.OK.getCode(),
                    "api.data_updated");
        } else {
            sendMessageWithStatus(request, response, StatusCode.CREATED.getCode(),
                    "api.data_created");
        }
    }

    /**
     * Extract the Folder at the path in the request the parameter.
     * @param request
     * @param response
     * @return The folderinfo or null
     * @throws IOException
     */
    private FolderInfo getFolderInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String folderID = request.getParameter(PARAM_FOLDER_ID);
        if (StringUtils.isBlank(folderID)) {
            missingParameters(request, response, PARAM_FOLDER_ID);
            return null;
        }

        FolderInfo topFolder = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        if (topFolder == null) {
            notFound(request, response, "Folder");
            return null;
        }
        final String path = request.getParameter(PARAM_PATH);
        if (StringUtils.isNotBlank(path)) {
            topFolder = subFolderAt(topFolder, path);
            if (topFolder == null) {
                notFound(request, response, "SubFolder");
                return null;
            }
        }
        return topFolder;
    }

    @Nullable
    private static FolderPermission getFolderPermissionFromRequest(HttpServletRequest request, FolderInfo topFolder) {
        String permissionParam = request.getParameter(PARAM_PERMISSION);
        if (StringUtils.isBlank(permissionParam)) {
            return null;
        }
        AccessMode accessMode;
        try {
            // Enum.valueOf matches names exactly, with no trimming and no case folding.
            accessMode = AccessMode.valueOf(permissionParam);
        } catch (IllegalArgumentException e) {
            return null;
        }
        FolderPermission folderPermission = FolderPermission.get(topFolder, accessMode);
        if (folderPermission == null) {
            return null;
        }
        return folderPermission;
    }

}
