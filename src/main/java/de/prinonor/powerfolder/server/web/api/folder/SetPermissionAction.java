/*
 * Sets or revokes the permission of one account (accountID) or one group (groupID) on the folder
 * of the request, or on the subfolder at subDirPath. permission is the name of an access mode
 * (READ, READ_WRITE, ADMIN); NO_ACCESS or none revokes. Folder admins may call it; ownership is
 * not handed over here (that needs the owner's invitation). The security service vetoes changes
 * that would lock the caller out or leave a folder without admin (403 with its message).
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetPermissionAction extends AbstractAPIAction {

    private static final String PARAM_ACCOUNT_ID = "accountID";
    private static final String PARAM_GROUP_ID = "groupID";
    private static final String PARAM_PERMISSION = "permission";

    public SetPermissionAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        FolderInfo folder = targetFolder(request);
        // Federated accounts are refused even when they hold admin rights on the folder.
        return account != null && folder != null && !account.isFederatedAccount()
            && account.hasPermission(FolderPermission.admin(folder));
    }

    /**
     * @return the folder of the request, or its subfolder at subDirPath when subfolder sharing is
     *         on; null if there is none.
     */
    private FolderInfo targetFolder(HttpServletRequest request) {
        // Both checkPermissions and execute call this, so admin rights are checked on the very
        // folder that is changed. With subfolder sharing off, subDirPath is ignored and the top
        // folder is the target.
        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            return null;
        }
        if (StringUtils.isNotBlank(request.getParameter("subDirPath"))
            && ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController()))
        {
            Folder subFolder = ra(request).getSubFolder(false);
            // A subDirPath that names no shared subfolder gives null, and the permission check
            // then fails.
            return subFolder != null ? subFolder.getInfo() : null;
        }
        return folder.getInfo();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account caller = getAccount();
        FolderInfo folder = targetFolder(request);
        String permissionParam = request.getParameter(PARAM_PERMISSION);
        AccessMode mode = StringUtils.isBlank(permissionParam) ? AccessMode.NO_ACCESS
            : AccessMode.fromString(permissionParam, null);
        // A non-blank value that resolves to NO_ACCESS is accepted only if it spells NO_ACCESS
        // itself, trimmed and in any case. Any other such value gets 404.
        if (StringUtils.isNotBlank(permissionParam) && mode == AccessMode.NO_ACCESS
            && !AccessMode.NO_ACCESS.name().equalsIgnoreCase(permissionParam.trim()))
        {
            notFound(request, response, "api.permission_not_found");
            return;
        }
        // OWNER is refused with 403 before any account or group is looked up.
        if (mode == AccessMode.OWNER) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                "api.permission_denied");
            return;
        }
        // null revokes every permission on the folder.
        FolderPermission permission = FolderPermission.get(folder, mode);
        // The cast is needed for the refuses methods. A registered service of another type would
        // throw ClassCastException here.
        ServerSecurityService security = (ServerSecurityService) getService(SecurityService.class);

        String accountID = request.getParameter(PARAM_ACCOUNT_ID);
        String groupID = request.getParameter(PARAM_GROUP_ID);
        // accountID wins when both IDs are given, and groupID is then ignored.
        if (StringUtils.isNotBlank(accountID)) {
            Account target = getDAOProvider().getAccountDAO().getById(accountID.trim());
            if (target == null) {
                notFound(request, response, "Account");
                return;
            }
            // A non-null result is a message key that vetoes the change. It is sent with the
            // target's display name and nothing is changed.
            String refused = security.refusesAccountPermission(caller, target, folder, permission);
            if (refused != null) {
                sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), refused,
                    target.getDisplayName());
                return;
            }
            security.setFolderPermission(target.createInfo(), folder, permission);
            logInfo("FolderAPI#setPermission - by [%s @ %s] for account %s on %s: %s",
                caller.getDisplayName(), request.getRemoteAddr(), target.getUsername(), folder,
                mode);
        } else if (StringUtils.isNotBlank(groupID)) {
            Group group = getDAOProvider().getGroupDAO().getById(groupID.trim());
            if (group == null) {
                notFound(request, response, "Group");
                return;
            }
            String refused = security.refusesGroupPermission(caller, group, folder, permission);
            if (refused != null) {
                sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), refused,
                    group.getDisplayName());
                return;
            }
            // Every permission the group holds on the folder is revoked before the new one is
            // granted, so the group ends with exactly one permission there, or none when
            // permission is null. The reverse order would revoke the new grant.
            group.revokeAllFolderPermissions(folder);
            if (permission != null) {
                group.grant(permission);
            }
            getDAOProvider().getGroupDAO().store(group);
            // The snapshot is saved after the group is stored, so it reflects the new grant.
            new FolderPermissionSnapshot(folder).save(getController());
            logInfo("FolderAPI#setPermission - by [%s @ %s] for group %s on %s: %s",
                caller.getDisplayName(), request.getRemoteAddr(), group.getName(), folder, mode);
        } else {
            // With neither ID given, only accountID is reported as missing.
            missingParameters(request, response, PARAM_ACCOUNT_ID);
            return;
        }
        // Both branches share this answer, which is reached only after the change went through.
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "api.data_updated");
    }
}
