/*
 * Admin page for payments booked by hand (internal use only). Billing is an outside service that
 * is not rebuilt here, so the page only says that no payment can be booked.
 */
package de.prinonor.powerfolder.server.web.payment;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManualPaymentPage extends PageServlet {

    public ManualPaymentPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "payment/manual.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) {
        requiredAdminPermission();
    }
}
