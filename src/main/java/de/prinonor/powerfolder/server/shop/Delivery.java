/*
 * A delivered shop order: what was ordered and the account it was delivered to. Handed to the
 * DeliveryListeners once a cloud account, cloud organization or CMP order is set up.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

public final class Delivery {

    private final OrderDetails order;
    private final Account account;

    public Delivery(OrderDetails order, Account account) {
        Reject.ifNull(order, "Order");
        this.order = order;
        this.account = account;
    }

    public OrderDetails getOrder() {
        return order;
    }

    /** @return the account the order was delivered to, null if it created none. */
    public Account getAccount() {
        return account;
    }
}
