/*
 * Reports that an organization's own user cap blocks an action, carrying the cap and the
 * organization. Admins, including admins of this organization through the widened isAdmin, see the
 * organization name and the cap, and everyone else gets a generic translated text. The
 * organization must be non-null, because every message and the permission check read it.
 */
package de.prinonor.powerfolder.server.invitation.limit;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.util.Translator;

public class OrganizationMaxUsersException extends LimitExceededException {

    private final int maxUsers;
    private final Organization organization;

    public OrganizationMaxUsersException(int maxUsers, Organization organization) {
        this.maxUsers = maxUsers;
        this.organization = organization;
    }

    @Override
    public String translatedMessage(Translator translator) {
        return translator.get("maximum_exceeded.exception_max_users_reached_in_org", organization.getName(), maxUsers);
    }

    /** Simplified message for non-admins. */
    @Override
    public String userMessage(Translator translator) {
        return translator.get("maximum_exceeded.org_max_users_reached_user");
    }

    @Override
    public String getPlainMessage() {
        // Example: a cap of 25 in an organization named "Sales" gives "Sales: Maximum number of
        // users (25) reached".
        return organization.getName() + ": Maximum number of users (" + maxUsers + ") reached";
    }

    /** Resolves for org admins of <em>this</em> organization, not just global admins. */
    @Override
    protected boolean isAdmin(Account account) {
        return super.isAdmin(account)
                || (account != null && account.hasPermission(new OrganizationAdminPermission(organization)));
    }
}
