/*
 * Reports that an organization's storage blocks an action, in one of two modes chosen at
 * construction: adding a particular account through the public constructor, or the organization's
 * storage lying below its members' quotas through forBelowQuotas, which leaves the account null.
 * Every message method checks the belowQuotas flag first, so each mode has its own translated text
 * and its own plain English text, while non-admins always get one shared generic text. The widened
 * admin check lets admins of this organization receive the detailed text through messageFor.
 */
package de.prinonor.powerfolder.server.invitation.limit;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.util.Translator;

public class StorageLimitException extends LimitExceededException {

    private final Organization organization;
    private final AccountInfo accountInfo;

    /** Sentinel for the below-quotas check — see {@link #forBelowQuotas}. */
    private final boolean belowQuotas;

    public StorageLimitException(Organization organization, AccountInfo accountInfo) {
        // Adding-an-account mode; accountInfo may be null, in which case the messages name a
        // generic user.
        this(organization, accountInfo, false);
    }

    private StorageLimitException(Organization organization, AccountInfo accountInfo, boolean belowQuotas) {
        this.organization = organization;
        this.accountInfo = accountInfo;
        this.belowQuotas = belowQuotas;
    }

    /**
     * The organization's storage is below the quotas of its members.
     */
    public static StorageLimitException forBelowQuotas(Organization organization) {
        return new StorageLimitException(organization, null, true);
    }

    @Override
    public String translatedMessage(Translator translator) {
        if (belowQuotas) {
            return translator.get("maximum_exceeded.org_storage_below_quotas",
                    organization.getName());
        }
        // Without an account the literal text "user" is used, e.g. the plain text "Sales: Storage
        // limit exceeded while adding user".
        String displayName = "user";
        if (accountInfo != null) {
            displayName = accountInfo.getDisplayName();
        }
        return translator.get("maximum_exceeded.exception_max_users_reached_with_size",
                displayName, organization.getName());
    }

    /** Simplified message for non-admins. */
    @Override
    public String userMessage(Translator translator) {
        return translator.get("maximum_exceeded.org_storage_exceeded_user");
    }

    @Override
    public String getPlainMessage() {
        if (belowQuotas) {
            return organization.getName() + ": Storage below the quotas of its members";
        }
        String displayName = "user";
        if (accountInfo != null) {
            displayName = accountInfo.getDisplayName();
        }
        return organization.getName() + ": Storage limit exceeded while adding " + displayName;
    }

    /** Resolves for org admins of <em>this</em> organization, not just global admins. */
    @Override
    protected boolean isAdmin(Account account) {
        // The global admin check runs first; otherwise a new OrganizationAdminPermission for this
        // organization is built on each call, and a null account is never treated as admin.
        return super.isAdmin(account)
                || (account != null && account.hasPermission(new OrganizationAdminPermission(organization)));
    }
}
