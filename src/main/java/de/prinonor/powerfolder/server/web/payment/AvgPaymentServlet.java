/*
 * Payment notification endpoint of one provider: a PaymentNotificationServlet stand-in.
 */
package de.prinonor.powerfolder.server.web.payment;

import de.prinonor.powerfolder.Controller;

public class AvgPaymentServlet extends PaymentNotificationServlet {

    public AvgPaymentServlet(Controller controller) {
        super(controller);
    }
}
