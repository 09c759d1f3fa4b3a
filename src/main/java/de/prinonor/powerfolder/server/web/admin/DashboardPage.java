/*
 * The admin dashboard (/admin/dashboard): what the server holds and how it runs (accounts,
 * organizations, folders, cluster nodes, licence, uptime, a newer release). Server admins and
 * organization creators see it; organization admins when the dashboard is enabled for them.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardPage extends PageServlet {

    public DashboardPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/dashboard.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Account account = requiresLogin();
        boolean serverAdmin = account.hasPermission(AdminPermission.INSTANCE);
        // && binds tighter than ||, so an organization admin passes only when the org-admin
        // dashboard setting is also on. Server admins and organization creators pass regardless of
        // that setting.
        boolean allowed = serverAdmin
            || account.hasPermission(OrganizationCreatePermission.INSTANCE)
            || account.isAdminOfAnyOrganization() && ConfigurationServerEntry
                .WEB_DASHBOARD_ORG_ADMIN_ENABLED.getValueBoolean(getController());
        if (!allowed) {
            throw new SecurityException("Permission denied for " + account.getUsername());
        }
        getContext().put("serverAdmin", serverAdmin);
        // The warning flag is true only for the exact parameter value "true"; any other value, or
        // none, gives false.
        getContext().put("adminMFAWarning", "true".equals(request.getParameter("adminMFAWarning")));
        // Anyone who is not a server admin stops here with just the two flags; all counts, licence
        // and release data below are for server admins only.
        if (!serverAdmin) {
            return;
        }
        getContext().put("accountsTotal", getDAOProvider().getAccountDAO().countTotal());
        getContext().put("organizations", getDAOProvider().getOrganizationDAO().findAll().size());
        getContext().put("folders", getController().getFolderRepository().getFolders().size());
        // Whole hours by integer division of milliseconds: 5,400,000 ms gives 1.
        getContext().put("uptimeHours", getController().getUptime() / (60 * 60 * 1000L));
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        // Without the server plugin, server info, online nodes and the new release version stay
        // out of the context. Without a cluster service, onlineNodes is put as null.
        if (plugin != null) {
            getContext().put("serverInfo", plugin.getServerInfo());
            getContext().put("onlineNodes", plugin.getClusterService() != null
                ? plugin.getClusterService().getOnlineNodes() : null);
            getContext().put("newReleaseVersion", plugin.getNewReleaseVersion());
        }
        // Without licence limits, licensed is false and every key field is null. The user limit is
        // given only for a key that is user-limited; otherwise it is null.
        LicenseLimits limits = LicenseLimits.getInstance(getController());
        LicenseKey key = limits != null ? limits.getLicenseKey() : null;
        getContext().put("licensed", limits != null && limits.isValid());
        getContext().put("licenseEmail", key != null ? key.getEmail() : null);
        getContext().put("licenseValidTo", key != null ? key.getValidTo() : null);
        getContext().put("licenseMaxUsers", key != null && key.isUserLimited()
            ? key.getMaxUsers() : null);
    }
}
