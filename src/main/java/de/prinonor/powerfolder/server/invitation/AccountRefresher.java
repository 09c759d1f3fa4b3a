/*
 * Tells the devices of accounts that their login changed, after a change of permissions,
 * invitations or folders: each connected device logged in with one of the accounts gets its folders
 * mounted (dynamic mounting) and its folder memberships brought in line with the permissions
 * through the security manager, and an AccountStateChanged message, so it fetches its account
 * details again.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;

import java.util.Collection;

public class AccountRefresher extends PFComponent {

    public AccountRefresher(Controller controller) {
        super(controller);
    }

    /**
     * Refreshes the devices of every given account; null entries are skipped.
     */
    public void refreshAccounts(Account... accounts) {
        if (accounts == null) {
            return;
        }
        DAOProvider database = DAOProvider.getInstance(getController());
        if (database == null) {
            return;
        }
        ServerSecurityManager securityManager = ServerSecurityManager.instance(getController());
        for (Account account : accounts) {
            if (account == null) {
                continue;
            }
            Collection<MemberInfo> devices = database.getSessionDAO()
                .findMembersByAccount(account.createInfo());
            int refreshed = 0;
            for (MemberInfo device : devices) {
                Member node = getController().getNodeManager().getNode(device.getId());
                if (node == null || node.isMySelf() || !node.isCompletelyConnected()) {
                    continue;
                }
                if (securityManager != null) {
                    securityManager.nodeAccountStateChanged(node, true);
                } else {
                    node.synchronizeFolderMemberships();
                }
                node.sendMessagesAsynchron(new AccountStateChanged(node.getInfo(), 1));
                refreshed++;
            }
            if (isFine()) {
                logFine(account.getUsername() + ": Refreshed " + refreshed + " connected devices");
            }
        }
    }
}
