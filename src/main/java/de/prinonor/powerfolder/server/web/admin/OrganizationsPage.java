/*
 * Renders the organizations admin page for organization administrators and tells the template
 * whether service migration can be offered. Migration is offered only when Migrator reports it as
 * enabled and federated merge is switched off. If both are on, a warning names the config key to
 * change, and the template receives false.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrganizationsPage extends PageServlet {
    private static final long CACHE_TIME_MS = 100L;

    public OrganizationsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/organizations.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        requiredOrganizationAdminPermission();

        boolean migrationEnabled = new Migrator(getController()).isMigrationEnabled();
        // Federated merge overrides migration: with both enabled, the flag is forced to false, so
        // the page never offers both at once.
        if (migrationEnabled && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController())) {
            logWarning("Service migration disabled, not supported when merge in federation is enabled. Please set in config " +
                    ConfigurationEntry.SERVER_FEDERATED_MERGE.getConfigKey() + "=false");
            migrationEnabled = false;
        }
        getContext().put("migrationEnabled", migrationEnabled);
    }

}
