/*
 * Payment notification endpoint of one provider: a PaymentNotificationServlet stand-in.
 */
package de.prinonor.powerfolder.server.web.payment;

import de.prinonor.powerfolder.Controller;

public class PaymentIpnServlet extends PaymentNotificationServlet {

    public PaymentIpnServlet(Controller controller) {
        super(controller);
    }
}
