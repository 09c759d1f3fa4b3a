/*
 * Recounts the storage an account uses (its charged folders and their archives) and applies its
 * quota: an account over its storage size gets its usage disabled, an account back within it is
 * enabled again. Accounts of an organization are charged to the organization instead, which
 * OrganizationReindexer checks. Runs after logins, archive purges and quota changes.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.util.Format;

import java.util.Date;

public class AccountReindexer extends PFComponent {

    public AccountReindexer(Controller controller) {
        super(controller);
    }

    /**
     * Recounts the account's usage and disables or enables its usage by its quota; the account is
     * stored when that changed. Members of an organization go to the organization check.
     */
    public void reindex(Account account) {
        if (account == null) {
            return;
        }
        if (account.isMemberOfOrganization()) {
            new OrganizationReindexer(getController()).reindex(account);
            return;
        }
        OnlineStorageSubscription subscription = account.getOSSubscription();
        AccountDetails details = AccountDetailsUtils.collectDetails(getController(), account);
        if (details.isUnknown()) {
            return;
        }
        boolean over = !subscription.isUnlimited()
            && details.getSpaceUsed() > subscription.getStorageSize();
        if (over == subscription.isDisabledUsage()) {
            return;
        }
        if (over) {
            subscription.setDisabledUsageDate(new Date());
            logInfo(account.getUsername() + ": Usage disabled, "
                + Format.formatBytesShort(details.getSpaceUsed()) + " used of "
                + Format.formatBytesShort(subscription.getStorageSize()));
        } else {
            subscription.setDisabledUsageDate(null);
            logInfo(account.getUsername() + ": Usage enabled again, "
                + Format.formatBytesShort(details.getSpaceUsed()) + " used of "
                + Format.formatBytesShort(subscription.getStorageSize()));
        }
        DAOProvider.getInstance(getController()).getAccountDAO().store(account);
    }
}
