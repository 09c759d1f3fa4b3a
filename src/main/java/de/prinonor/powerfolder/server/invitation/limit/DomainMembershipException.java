/*
 * Reports that an account cannot join an organization that is restricted to its domains, because
 * the account's username is not an address in one of them. Admins (also of this organization) see
 * the organization and the account, everyone else a generic translated text.
 */
package de.prinonor.powerfolder.server.invitation.limit;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.util.Translator;

public class DomainMembershipException extends LimitExceededException {

    private final Organization organization;
    private final AccountInfo accountInfo;

    public DomainMembershipException(Organization organization, AccountInfo accountInfo) {
        this.organization = organization;
        this.accountInfo = accountInfo;
    }

    @Override
    public String translatedMessage(Translator translator) {
        return translator.get("maximum_exceeded.account_not_in_domain", accountName(),
            organization.getName());
    }

    /** Simplified message for non-admins. */
    @Override
    public String userMessage(Translator translator) {
        return translator.get("api.account_not_in_domain");
    }

    @Override
    public String getPlainMessage() {
        return organization.getName() + ": " + accountName()
            + " is not in the domains of the organization";
    }

    /** Resolves for org admins of <em>this</em> organization, not just global admins. */
    @Override
    protected boolean isAdmin(Account account) {
        return super.isAdmin(account)
            || (account != null && account.hasPermission(new OrganizationAdminPermission(organization)));
    }

    private String accountName() {
        return accountInfo != null ? accountInfo.getUsername() : "user";
    }
}
