/*
 * The security calls a server node answers, locally and by remote method call: login with
 * password or token and logout, the caller's account details, one-time passwords and access
 * tokens, the accounts of nodes, permission queries, invitations and join requests, folder
 * permissions and their inheritance by sub folders, and the server hosting an account. Each
 * method is reachable remotely only if the implementation has a public boolean <method>Allowed
 * companion with the same parameters.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SecurityService {

    /**
     * What becomes of the permissions of a sub folder whose inheritance from its top folder is
     * interrupted.
     */
    enum InheritanceInterruptMode {
        /** The sub folder starts without the inherited permissions. */
        DISCARD,
        /** The permissions archived when inheritance was last restored come back. */
        RESTORE_ARCHIVED,
        /** The permissions inherited now become the sub folder's own. */
        ADOPT_SNAPSHOT
    }

    // Login ******************************************************************

    /** @return true if the calling node is now logged in with the account */
    boolean login(String username, char[] password);

    /** @return true if the calling node is now logged in with the account */
    boolean login(String username, byte[] password);

    /**
     * Logs in with an access token.
     *
     * @return true if the calling node is now logged in with the token's account
     */
    boolean login(String token);

    void logout();

    boolean isLoggedIn();

    /** @return the account of the caller with its space figures */
    AccountDetails getAccountDetails();

    /** @return a new one-time password of the caller's account */
    String requestOTP();

    /** @return a new access token of the caller's account for the calling device */
    String requestToken();

    /** @return the access tokens of the iOS app and its extensions, by device id */
    Map<String, String> requestTokensIOS();

    String requestWebDAVToken();

    // Accounts and permissions ***********************************************

    /** @return the account each node is logged in with, as far as the caller may see it */
    Map<MemberInfo, AccountInfo> getAccountInfos(Collection<MemberInfo> nodes);

    Collection<MemberInfo> searchNodes(String query);

    boolean hasPermission(AccountInfo account, Permission permission);

    List<Boolean> hasPermissions(AccountInfo account, List<Permission> permissions);

    /** @return the accounts with a permission on the folder */
    Map<AccountInfo, FolderPermission> getFolderPermissions(FolderInfo folder);

    /** @return the accounts and groups with a permission on the folder */
    Map<D2DObject, FolderPermission> getAllFolderPermissions(FolderInfo folder);

    /** @return the caller's permission on a folder not owned yet: the first claimant owns it */
    FolderPermission obtainFolderPermission(FolderInfo folder);

    void setFolderPermission(AccountInfo account, FolderInfo folder, FolderPermission permission);

    void interruptInheritance(FolderInfo subFolder, InheritanceInterruptMode mode);

    void restoreInheritance(FolderInfo subFolder);

    // Invitations and join requests ******************************************

    /** @return the permissions the caller is invited to */
    Collection<FolderPermission> getInvitations();

    /** @return the invited accounts of the folder and their permissions */
    Map<AccountInfo, FolderPermission> getInvitations(FolderInfo folder);

    void acceptInvitation(Invitation invitation);

    void declineInvitation(Invitation invitation);

    void requestJoin(Invitation invitation);

    boolean approveJoinRequest(Invitation invitation, Collection<String> groupIds,
        String comment, boolean grantDirectAccess);

    boolean declineJoinRequest(Invitation invitation, String comment);

    // Servers ****************************************************************

    /** @return the server hosting the account with the username */
    ServerInfo getHostingService(String username);

    void notifyAccountStateChanged(Account... accounts);
}
