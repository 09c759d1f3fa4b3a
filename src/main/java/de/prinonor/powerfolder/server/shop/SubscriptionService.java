/*
 * Contract for reading and changing Stripe subscriptions: fetch by id, build a proration invoice
 * from the new and previous price, change an item's price and quantity, cancel, or renew. Every
 * method can throw StripeException, and the mutating ones return a Subscription.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.exception.StripeException;
import com.stripe.model.Invoice;
import com.stripe.model.Subscription;

/**
 * Centralized operations on {@link Subscription} objects.
 */
public interface SubscriptionService {
    /**
     * Retrieve a subscription by identifier.
     */
    Subscription getSubscription(String subscriptionId) throws StripeException;

    Invoice createProrationInvoice(Subscription subscription, String priceId,
        String previousPriceId, long previousBalance, boolean autoAdvance)
        throws StripeException;

    /**
     * Change the price of an existing subscription item.
     */
    Subscription changePlan(Subscription subscription, String itemId,
        String priceId, long quantity, boolean downgradeOnly)
        throws StripeException;
    
    Subscription cancelSubscription(Subscription subscription) throws StripeException;

    Subscription renewSubscription(Subscription subscription) throws StripeException;
}
