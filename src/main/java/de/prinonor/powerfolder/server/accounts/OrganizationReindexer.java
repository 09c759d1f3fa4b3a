/*
 * Recounts the storage an organization uses (the folders of its members, archives included) and
 * applies the organization's storage size: when it is exceeded every member gets its usage
 * disabled, when it is kept again the members disabled for usage are enabled. An account of no
 * organization is checked against its own quota by AccountReindexer.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Format;

import java.util.Date;

public class OrganizationReindexer extends PFComponent {

    public OrganizationReindexer(Controller controller) {
        super(controller);
    }

    /** @return true if the account belongs to an organization that exists. */
    public boolean isOrganizationMember(Account account) {
        return findOrganization(account) != null;
    }

    /**
     * Checks the usage the account counts against: its organization's, or its own quota if it
     * belongs to none.
     */
    public void reindex(Account account) {
        if (account == null) {
            return;
        }
        Organization organization = findOrganization(account);
        if (organization == null) {
            if (!account.isMemberOfOrganization()) {
                new AccountReindexer(getController()).reindex(account);
            }
            return;
        }
        reindex(organization);
    }

    /**
     * Recounts the organization's usage and disables or enables the usage of its members; members
     * whose state changed are stored.
     */
    public void reindex(Organization organization) {
        if (organization == null) {
            return;
        }
        DAOProvider database = DAOProvider.getInstance(getController());
        OnlineStorageSubscription subscription = organization.getOSSubscription();
        long used = database.getOrganizationDAO().getUsedStorage(organization.getOID());
        boolean over = !subscription.isUnlimited() && subscription.getStorageSize() > 0
            && used > subscription.getStorageSize();
        int changed = 0;
        for (Account member : database.getAccountDAO().findAllInOrganization(organization.getOID())) {
            OnlineStorageSubscription memberSubscription = member.getOSSubscription();
            if (over == memberSubscription.isDisabledUsage()) {
                continue;
            }
            memberSubscription.setDisabledUsageDate(over ? new Date() : null);
            database.getAccountDAO().store(member);
            changed++;
        }
        if (changed > 0) {
            logInfo(organization.getName() + ": Usage " + (over ? "disabled" : "enabled again")
                + " for " + changed + " members, " + Format.formatBytesShort(used) + " used of "
                + Format.formatBytesShort(subscription.getStorageSize()));
        }
    }

    private Organization findOrganization(Account account) {
        if (account == null || !account.isMemberOfOrganization()) {
            return null;
        }
        return DAOProvider.getInstance(getController()).getOrganizationDAO()
            .findByOID(account.getOrganizationOID());
    }
}
