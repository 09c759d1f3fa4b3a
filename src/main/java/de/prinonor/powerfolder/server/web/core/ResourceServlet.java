/*
 * Serves the static web resources (styles, scripts, images, fonts, skins, translations, plain
 * HTML pages) from the classpath below a root directory, through the class loader the web
 * interface reads its resources with, so branded copies win over the bundled ones. Answers GET
 * and HEAD with the file's type and browser caching (long when the URL carries a version mark),
 * 404 for anything that is not a file below the root.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.pro.mime.MimeTypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /** One day, or a year for URLs with a version mark. */
    private static final int MAX_AGE_SECONDS = 24 * 60 * 60;
    private static final int MAX_AGE_VERSIONED_SECONDS = 365 * 24 * 60 * 60;

    private final transient ClassLoader classLoader;
    private final String root;

    public ResourceServlet(ClassLoader classLoader, String root) {
        this.classLoader = classLoader;
        this.root = root;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
        URL resource = findResource(path);
        if (resource == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URLConnection connection = resource.openConnection();
        String type = MimeTypeResolver.getMimeType(path);
        resp.setContentType(type != null ? type : "application/octet-stream");
        if (type != null && (type.startsWith("text/") || type.endsWith("javascript")
            || type.endsWith("json") || type.endsWith("xml")))
        {
            resp.setCharacterEncoding("UTF-8");
        }
        resp.setHeader("Cache-Control", "public, max-age="
            + (req.getParameter("v") != null ? MAX_AGE_VERSIONED_SECONDS : MAX_AGE_SECONDS));
        long length = connection.getContentLengthLong();
        if (length >= 0) {
            resp.setContentLengthLong(length);
        }
        if ("HEAD".equals(req.getMethod())) {
            connection.getInputStream().close();
            return;
        }
        try (InputStream in = connection.getInputStream()) {
            OutputStream out = resp.getOutputStream();
            in.transferTo(out);
        }
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        URL resource = findResource(req.getServletPath()
            + (req.getPathInfo() != null ? req.getPathInfo() : ""));
        if (resource == null) {
            return -1;
        }
        try {
            URLConnection connection = resource.openConnection();
            long modified = connection.getLastModified();
            connection.getInputStream().close();
            return modified > 0 ? modified / 1000 * 1000 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** @return the resource of the request path, null if it is none or leaves the root. */
    private URL findResource(String path) {
        if (path == null || path.isEmpty() || path.endsWith("/") || path.contains("..")
            || path.contains("\\") || path.contains("//"))
        {
            return null;
        }
        URL url = classLoader.getResource(root + path);
        if (url == null) {
            return null;
        }
        // Directories of exploded class paths come as file URLs with a listing.
        if ("file".equals(url.getProtocol())
            && new java.io.File(url.getPath()).isDirectory())
        {
            return null;
        }
        return url;
    }
}
