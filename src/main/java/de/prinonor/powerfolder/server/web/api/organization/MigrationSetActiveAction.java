/*
 * Exposes an admin-only API action that moves the migration of one organization (OID in the id
 * parameter) from STARTED to active. Checks run in a fixed order: the organization must exist,
 * the migrator must hold no error, the organization's status must be exactly STARTED, and every
 * member whose migration has started must be fully synced. Only then does the final copy of each
 * member run. Every refusal is answered with 412 and a readable message.
 */
package de.prinonor.powerfolder.server.web.api.organization;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationSetActiveAction extends AbstractOrganizationMigrationAction {

    public MigrationSetActiveAction(Controller controller, Migrator migrator) {
        super(controller, migrator);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }
        String organizationID = request.getParameter("id");
        if (StringUtils.isBlank(organizationID)) {
            missingParameters(request, response, "id");
            return;
        }
        Organization organization = getDAOProvider().getOrganizationDAO().getById(organizationID);
        if (organization == null) {
            notFound(request, response, "Organization");
            return;
        }
        String migrationError = migrator.getMigrationError();
        if (StringUtils.isNotBlank(migrationError)) {
            sendMessageWithStatus(request, response, 412, migrationError);
            return;
        }

        Migrator.MigrationStatus status = Migrator.getMigrationStatus(organization);
        if (status != Migrator.MigrationStatus.STARTED) {
            String error = organization.getName()
                + ": Wrong migration status. Required: STARTED. Found: " + status;
            logWarning(error);
            sendMessageWithStatus(request, response, 412, error);
            return;
        }
        for (Account account : getDAOProvider().getAccountDAO()
            .findAllInOrganization(organization.getOID()))
        {
            if (Migrator.getStatus(account) == Migrator.MigrationStatus.STARTED
                && migrator.getMigrationPercentage(account) < 100.0)
            {
                String error = organization.getName() + ": Unable to set to ACTIVE. "
                    + account.getDisplayName() + " not fully synced: "
                    + migrator.formatSyncPercentage(account, true) + "%";
                logWarning(error);
                sendMessageWithStatus(request, response, 412, error);
                return;
            }
        }

        StringBuilder error = new StringBuilder();
        int copied = copyMembers(organization, true, error);
        if (error.length() > 0) {
            logWarning(error.toString());
            sendMessageWithStatus(request, response, 412, error.toString());
            return;
        }
        logAPI(Level.INFO, "OrganizationAPI#migrationSetActive - called by [ %s @ %s ] %s: %d accounts.",
                getAccount().getDisplayName(), request.getRemoteAddr(), organization, copied);
        sendMessageWithStatus(request, response, 200, "api.data_created");
    }
}
