/*
 * Exposes an admin-only API action that copies the accounts of every organization through the
 * Migrator. A pending migration error blocks the call with 412. Each copy failure is collected,
 * and the reply is 200 only if every member of every organization was copied.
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

public class CopyAllAction extends AbstractOrganizationMigrationAction {

    public CopyAllAction(Controller controller, Migrator migrator) {
        super(controller, migrator);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }
        String migrationError = migrator.getMigrationError();
        if (StringUtils.isNotBlank(migrationError)) {
            sendMessageWithStatus(request, response, 412, migrationError);
            return;
        }

        StringBuilder error = new StringBuilder();
        int copied = 0;
        int organizations = 0;
        for (Organization organization : getDAOProvider().getOrganizationDAO()
            .findAll())
        {
            copied += copyMembers(organization, false, error);
            organizations++;
        }
        logAPI(Level.INFO, "OrganizationAPI#copyAll - called by [ %s @ %s ] %d accounts of %d organizations copied.",
                getAccount().getDisplayName(), request.getRemoteAddr(), copied, organizations);
        if (error.length() > 0) {
            sendMessageWithStatus(request, response, 412, error.toString());
            return;
        }
        sendMessageWithStatus(request, response, 200, "api.data_created");
    }
}
