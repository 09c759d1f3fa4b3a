/*
 * Serves the branding stylesheet every page links (/branding/web.css): the web.css an admin put
 * into the branding directory of the server's resources folder, inline as text/css and
 * revalidated on each use, or an empty stylesheet while there is none, so pages load without an
 * error either way.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BrandingCssServlet extends FileDownloadServlet {

    /**
     * @param folder
     *            the folder holding the resources directory.
     * @param subPath
     *            the directory within the folder the request path is resolved in.
     */
    public BrandingCssServlet(Controller controller, Folder folder, String subPath,
        boolean notFoundAsNoContent)
    {
        super(controller, folder, subPath, notFoundAsNoContent);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        Path path = resolvePath(req);
        resp.setContentType("text/css");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        if (path == null || !Files.isRegularFile(path)) {
            resp.setContentLength(0);
            return;
        }
        resp.setContentLengthLong(Files.size(path));
        try (OutputStream out = resp.getOutputStream()) {
            StreamUtils.copyToStream(path, out);
        }
    }
}
