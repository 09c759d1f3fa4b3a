/*
 * Serves the ClamAV plugin's status (ClamAVPlugin.statusJson) as JSON at /cmp/clamav/status.
 * Only server admins may read it: others get 401 (not logged in) or 403.
 */
package de.prinonor.clamav;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Same access rule as the report servlet; the body is whatever statusJson returns at the time of
 * the request.
 */
public class ClamAVStatusServlet extends BaseServlet {

    private final ClamAVPlugin plugin;

    public ClamAVStatusServlet(Controller controller, ClamAVPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // A refused request returns before any JSON header is set: 403 for a logged-in user
        // without admin rights, 401 otherwise.
        if (!hasServerAdminPermission()) {
            response.sendError(isLoggedIn()
                ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        ServletUtils.prepareJSONResponse(response);
        ServletUtils.disableCaching(response);
        response.setStatus(HttpServletResponse.SC_OK);
        // The whole status string is built first and written in one call; flushBuffer then commits
        // status, headers and body together.
        response.getWriter().write(plugin.statusJson());
        response.flushBuffer();
    }
}
