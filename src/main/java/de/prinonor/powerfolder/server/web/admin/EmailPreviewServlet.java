/*
 * Exposes the email template preview and editing actions as one API servlet. The constructor
 * registers actions for rendering, checking for customization, restoring defaults, reading and
 * saving sources and styles, and sending a test email. GET and POST requests both go to
 * AbstractAPIServlet.callAction, which picks among the registered actions.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.AbstractAPIServlet;
import de.prinonor.powerfolder.server.web.api.emailpreview.EmailPreviewHelper;
import de.prinonor.powerfolder.server.web.api.emailpreview.GetSourceAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.GetStylesAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.IsCustomizedAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RenderAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RestoreAllAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RestoreDefaultAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SaveSourceAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SaveStylesAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SendTestEmailAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailPreviewServlet extends AbstractAPIServlet {

    public EmailPreviewServlet(Controller controller) {
        super(controller);

        // A single EmailPreviewHelper is shared by the render action and the test-email action.
        // The other actions take only the controller.
        EmailPreviewHelper helper = new EmailPreviewHelper(controller);
        addAction(new RenderAction(controller, helper));
        addAction(new IsCustomizedAction(controller));
        addAction(new RestoreDefaultAction(controller));
        addAction(new RestoreAllAction(controller));
        addAction(new GetSourceAction(controller));
        addAction(new SaveSourceAction(controller));
        addAction(new GetStylesAction(controller));
        addAction(new SaveStylesAction(controller));
        addAction(new SendTestEmailAction(controller, helper));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST are handled the same way, so every action can be reached with either
        // method.
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callAction(req, resp);
    }
}
