/*
 * Serves the ClamAV plugin's scan history (ClamAVPlugin.writeReportCsv) as a CSV download at
 * /cmp/clamav/report. Only server admins may read it: others get 401 (not logged in) or 403.
 */
package de.prinonor.clamav;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only the plugin reference; every GET writes a fresh CSV from it, so nothing is cached
 * between requests.
 */
public class ClamAVReportServlet extends BaseServlet {

    static final String FILENAME = "clamav-report.csv";

    private final ClamAVPlugin plugin;

    public ClamAVReportServlet(Controller controller, ClamAVPlugin plugin) {
        super(controller);
        // Rejecting null here means doGet can call the plugin without a check.
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // The check runs before any header is set, so a refused request gets only the error
        // status: 403 when logged in without admin rights, 401 when not logged in.
        if (!hasServerAdminPermission()) {
            response.sendError(isLoggedIn()
                ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        ServletUtils.disableCaching(response);
        // The encoding is set before getWriter is called, since a writer already obtained keeps
        // its earlier encoding.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("text/csv; charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + FILENAME + "\"");
        response.setStatus(HttpServletResponse.SC_OK);
        plugin.writeReportCsv(response.getWriter());
        response.flushBuffer();
    }
}
