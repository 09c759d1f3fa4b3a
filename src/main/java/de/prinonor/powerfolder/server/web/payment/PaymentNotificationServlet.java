/*
 * Stand-in for the endpoints where payment providers report payments (billing is an outside
 * service that is not rebuilt here). Every notification is logged and refused, so nothing counts
 * as paid through them; the shop's billing runs through the Stripe API.
 */
package de.prinonor.powerfolder.server.web.payment;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaymentNotificationServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(PaymentNotificationServlet.class.getName());

    private final transient Controller controller;

    public PaymentNotificationServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOG.info(controller.getConfigName() + ": payment notification refused: "
            + req.getMethod() + " " + req.getRequestURI());
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Payment notifications are not accepted");
    }
}
