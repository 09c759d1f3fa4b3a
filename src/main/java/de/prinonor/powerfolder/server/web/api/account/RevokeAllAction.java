/*
 * Exposes an API action that removes every permission a target account has on a folder or
 * subfolder. Server admins pass checkPermissions at once. Other callers need admin rights on the
 * folder, and the folder's owner can never be de-shared this way. execute parses the folder again,
 * consults the security service, and stores a null permission for the target on that folder.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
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
 * De-Share a folder: revokes all permissions of the target account on a
 * folder or subfolder.
 */
public class RevokeAllAction extends AbstractAccountAPIAction {
    /**
     * Package-visible, unlike the parameter names, so other code in this package can share the
     * reply key.
     */
    static final String API_DATA_DELETED = "api.data_deleted";
    private static final String PARAM_FOLDER_ID = "folderID";
    private static final String PARAM_PATH = "path";

    public RevokeAllAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        Account ourAccount = getAccount();
        if (ourAccount == null || ourAccount.isFederatedAccount()) {
            return false;
        }
        // Server admins return before the folder and target are checked; execute still validates
        // both and answers the missing-parameter or not-found message.
        if (hasServerAdminPermission()) {
            return true;
        }
        // On null getFolderInfo has already written the error reply, so false just ends the
        // request.
        FolderInfo folder = getFolderInfo(request, response);
        if (folder == null) {
        	return false;
        }
        Account targetAccount = getTargetAccount(request);
        if (targetAccount == null) {
            return false;
        }
        // The owner rule applies only to non-admin callers; a server admin has already returned
        // true above.
        if (targetAccount.hasOwnerPermission(folder)) {
            // The owner can't be de-shared
            return false;
        }
        return ourAccount.hasAdminPermission(folder);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        // The account whose permissions get revoked
        Account targetAccount = getTargetAccount(request);
        // Our account
        Account ourAccount = getAccount();

        // This check matters mostly for server admins, because other callers already fail in
        // checkPermissions when the target is missing.
        if (Objects.isNull(targetAccount)) {
            notFound(request, response, "account");
            return;
        }

        FolderInfo folder = getFolderInfo(request, response);
        if (folder == null) {
        	return;
        }

        // Remember the previous permission of the target account for the log
        FolderPermission oldPermission = targetAccount.getPermissionFor(folder);

        final ServerSecurityService securityService = (ServerSecurityService) getService(SecurityService.class);
        // check permission
        String refused = securityService.refusesAccountPermission(
                ourAccount, targetAccount, folder, null);

        if (refused != null) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                    refused, targetAccount.getDisplayName());
            return;
        }
        securityService.setFolderPermission(targetAccount.createInfo(),
                folder, null);

        logInfo("AccountsAPI#revokeAll - permission revoked by [Account: %s @ %s] for Account: %s, Folder: %s, Old permission: %s",
                ourAccount.getDisplayName(), request.getRemoteAddr(),
                targetAccount.getUsername(), folder.getName(),
                oldPermission != null ?
                		oldPermission.getMode().name() : "NONE");

        // The reply is always 200, even when the target held no permission before; that case only
        // shows as NONE in the log.
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(),	API_DATA_DELETED);
    }

    /**
     * Extract the Folder at the path in the request the parameter.
     * @param request
     * @param response
     * @return The folderinfo or null
     * @throws IOException
     */
    @Nullable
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

}
