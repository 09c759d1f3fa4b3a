/*
 * Answers the root of the web interface by sending the browser to the start page
 * (WEB_INDEX_URI, the files view by default); the authentication gate in front sends visitors who
 * are not logged in to the login page first.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final transient Controller controller;

    public IndexServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Mapped as the default servlet ("/", servlet path "/" at the root, as WebDavFilter
        // reads it): paths no other servlet serves are not found.
        if (!"/".equals(req.getServletPath())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.sendRedirect(LinkBuilder.buildUrl(controller,
            ConfigurationServerEntry.WEB_INDEX_URI.getValue(controller)));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }
}
