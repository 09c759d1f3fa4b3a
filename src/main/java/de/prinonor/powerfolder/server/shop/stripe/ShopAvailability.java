/*
 * Whether the shop (billing through Stripe) can be used: the Stripe library must be on the
 * classpath, and for a server its Stripe secret key (stripe.api.secret.key) must be set.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

public final class ShopAvailability {

    private static final String STRIPE_CLASS = "com.stripe.Stripe";

    private ShopAvailability() {
    }

    /** @return true if the Stripe library is on the classpath. */
    public static boolean isAvailable() {
        try {
            Class.forName(STRIPE_CLASS, false, ShopAvailability.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** @return true if the Stripe library is present and the server has a Stripe secret key. */
    public static boolean isAvailable(Controller controller) {
        return controller != null && isAvailable()
            && ConfigurationServerEntry.STRIPE_API_SECRET_KEY.hasNonBlankValue(controller);
    }
}
