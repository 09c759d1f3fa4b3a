/*
 * Servlet of the storage API (server admins): the storage roots folders are placed on, with the
 * primary path and the select policy. It registers the storage actions (getAll, create, delete,
 * disable, enable, setPolicy) and answers GET and POST alike through callAction.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.storage.CreateAction;
import de.prinonor.powerfolder.server.web.api.storage.DeleteAction;
import de.prinonor.powerfolder.server.web.api.storage.DisableAction;
import de.prinonor.powerfolder.server.web.api.storage.EnableAction;
import de.prinonor.powerfolder.server.web.api.storage.GetAllAction;
import de.prinonor.powerfolder.server.web.api.storage.SetPolicyAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageAPIServlet extends AbstractAPIServlet {

    public StorageAPIServlet(Controller controller) {
        super(controller);
        addAction(new GetAllAction(controller));
        addAction(new CreateAction(controller));
        addAction(new DeleteAction(controller));
        addAction(new DisableAction(controller));
        addAction(new EnableAction(controller));
        addAction(new SetPolicyAction(controller));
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
