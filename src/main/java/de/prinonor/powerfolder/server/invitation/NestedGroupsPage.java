/*
 * Servlet page that requires a login and renders the internal groups template, telling it whether
 * nested groups are enabled in the server configuration.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NestedGroupsPage extends PageServlet {

    private static final long DEFAULT_LIMIT = 100;

    public NestedGroupsPage(Controller controller)
    {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/groups.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        requiresLogin();
        // The flag is read from configuration on each request rather than stored in the servlet.
        getContext().put("nestedGroupsEnabled", ConfigurationServerEntry.NESTED_GROUPS_ENABLED
            .getValueBoolean(getController()));
    }
}
