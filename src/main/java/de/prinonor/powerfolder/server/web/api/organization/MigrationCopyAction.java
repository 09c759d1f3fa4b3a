/*
 * Exposes an admin-only API action that copies the accounts of one organization (OID in the id
 * parameter) through the Migrator. A pending migration error blocks the call with 412. Each copy
 * failure is collected, and the reply is 200 only if every member was copied.
 */
package de.prinonor.powerfolder.server.web.api.organization;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationCopyAction extends AbstractOrganizationMigrationAction {

    public MigrationCopyAction(Controller controller, Migrator migrator) {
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

        StringBuilder error = new StringBuilder();
        int copied = copyMembers(organization, false, error);
        logAPI(Level.INFO, "OrganizationAPI#migrationCopy - called by [ %s @ %s ] %s: %d accounts copied.",
                getAccount().getDisplayName(), request.getRemoteAddr(), organization, copied);
        if (error.length() > 0) {
            sendMessageWithStatus(request, response, 412, error.toString());
            return;
        }
        sendMessageWithStatus(request, response, 200, "api.data_created");
    }
}
