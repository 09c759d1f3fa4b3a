/*
 * Base of the organization API's service migration actions: admin only, with the shared Migrator.
 * An organization migrates as its member accounts do; copyMembers copies each member through the
 * migrator and collects the failures.
 */
package de.prinonor.powerfolder.server.web.api.organization;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractOrganizationMigrationAction extends AbstractAPIAction {

    protected final Migrator migrator;

    protected AbstractOrganizationMigrationAction(Controller controller, Migrator migrator) {
        super(controller);
        Reject.ifNull(migrator, "Migrator");
        this.migrator = migrator;
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Copies every member account of the organization. When all are copied, the organization's
     * status moves on as its members' does: STARTED with a first copy, ACTIVE with the final one.
     *
     * @param finalSync
     *            true for the final copy that makes the migration active.
     * @param error
     *            receives one text per account that failed.
     * @return the number of accounts copied.
     */
    protected final int copyMembers(Organization organization, boolean finalSync,
        StringBuilder error)
    {
        int copied = 0;
        int failures = error.length();
        for (Account account : getDAOProvider().getAccountDAO()
            .findAllInOrganization(organization.getOID()))
        {
            if (migrator.copyAccount(account, finalSync)) {
                copied++;
            } else {
                error.append(organization.getName()).append('/').append(account)
                    .append(": Failed to copy. Check logs. ");
            }
        }
        Migrator.MigrationStatus status = Migrator.getMigrationStatus(organization);
        if (error.length() == failures && (finalSync || status == Migrator.MigrationStatus.UNKNOWN
            || status == Migrator.MigrationStatus.PLACEHOLDER))
        {
            Migrator.setMigrationStatus(organization, finalSync ? Migrator.MigrationStatus.ACTIVE
                : Migrator.MigrationStatus.STARTED);
            getDAOProvider().getOrganizationDAO().store(organization);
        }
        return copied;
    }
}
