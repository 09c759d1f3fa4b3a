/*
 * Servlet of the files API: operations on the entries of a folder's directory, addressed like the
 * web interface's file view (/api/files/<folder>/<path>, the folder by the Base64 form of its id).
 * It registers the file actions (rename) and answers GET and POST alike through callAction.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.file.RenameAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilesAPIServlet extends AbstractAPIServlet {

    public FilesAPIServlet(Controller controller) {
        super(controller);
        addAction(new RenameAction(controller));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        callAction(req, resp);
    }
}
