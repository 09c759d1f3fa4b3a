/*
 * Server implementation of the GroupService: sets the permission of a group on a folder for a
 * caller with admin permission on that folder. Groups cannot own folders. The security service
 * decides whether the change would lock the caller out or leave the folder without admin; the
 * group is stored, a permission snapshot of the folder saved, and the devices of the group's
 * members are told their login changed.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.GroupInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;

import java.util.Collection;

public class ServerGroupService extends AbstractServerService implements GroupService {

    public ServerGroupService(Controller controller) {
        super(controller);
    }

    public boolean setFolderPermissionAllowed(GroupInfo group, FolderInfo folder,
        AccessMode mode)
    {
        Account account = getAccount();
        return account != null && group != null && folder != null
            && account.hasPermission(FolderPermission.admin(folder));
    }

    @Override
    public StatusCode setFolderPermission(GroupInfo groupInfo, FolderInfo folder,
        AccessMode mode)
    {
        if (!setFolderPermissionAllowed(groupInfo, folder, mode)) {
            throw new NotAuthorizedException();
        }
        Account caller = requiresLogin();
        if (mode == AccessMode.OWNER) {
            logWarning(caller.getUsername() + ": Group " + groupInfo + " cannot own " + folder);
            return StatusCode.FORBIDDEN;
        }
        Group group = getDAOProvider().getGroupDAO().getById(groupInfo.getOID());
        if (group == null) {
            return StatusCode.NOT_FOUND;
        }
        // NO_ACCESS (or no mode) takes the group's permission away.
        FolderPermission permission = FolderPermission.get(folder, mode);
        ServerSecurityService securityService =
            (ServerSecurityService) getService(SecurityService.class);
        String refused = securityService.refusesGroupPermission(caller, group, folder,
            permission);
        if (refused != null) {
            logWarning(caller.getUsername() + ": Permission of group " + group.getName()
                + " on " + folder + " not set to " + mode + ": " + refused);
            return StatusCode.FORBIDDEN;
        }
        group.revokeAllFolderPermissions(folder);
        if (permission != null) {
            group.grant(permission);
        }
        getDAOProvider().getGroupDAO().store(group);
        new FolderPermissionSnapshot(folder).save(getController());
        logInfo(caller.getUsername() + ": Set permission of group " + group.getName() + " on "
            + folder + " to " + mode);

        Collection<Account> members = getDAOProvider().getAccountDAO().findAllMembersOf(group);
        new AccountRefresher(getController()).refreshAccounts(members.toArray(new Account[0]));
        return StatusCode.OK;
    }
}
