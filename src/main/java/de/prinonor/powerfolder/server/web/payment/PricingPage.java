/*
 * The plans page of the shop (/pricing), open to visitors too: its script shows the plan table of the pricing API
 * (/wapi/pricing getAll) with a checkout button per price, which starts a Checkout session there
 * and follows the link it answers. The payment service sends the browser back here, with
 * session_id after a checkout and canceled=true when it was left; the page then says which.
 * Without the shop (no Stripe key) the page answers 404, as the pricing API refuses its table.
 */
package de.prinonor.powerfolder.server.web.payment;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PricingPage extends PageServlet {

    public PricingPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/pricing.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!ShopAvailability.isAvailable(getController())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        getContext().put("checkoutDone",
            StringUtils.isNotBlank(request.getParameter("session_id")));
        getContext().put("checkoutCanceled", "true".equals(request.getParameter("canceled")));
    }
}
