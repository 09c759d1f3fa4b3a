/*
 * Serves the files of the Outlook add-in below /outlook/ (its task pane page, scripts and icons)
 * from web-resources/outlook/ on the classpath; the manifest has its own servlet, and the
 * manifest template is not handed out. Pages below /outlook/ may be framed by Microsoft 365 (see
 * CspFilter).
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.db.DAOProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OutlookServlet extends ResourceServlet {

    private static final long serialVersionUID = 1L;

    public OutlookServlet(Controller controller) {
        super(resourcesClassLoader(controller), LinkBuilder.WEB_RESOURCES);
    }

    private static ClassLoader resourcesClassLoader(Controller controller) {
        DAOProvider provider = DAOProvider.getInstance(controller);
        return provider != null && provider.getMaintenanceFolderManager() != null
            ? provider.getMaintenanceFolderManager().getResourcesClassLoader()
            : OutlookServlet.class.getClassLoader();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null || pathInfo.endsWith(".template.xml")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        super.doGet(req, resp);
    }
}
