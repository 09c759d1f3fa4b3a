/*
 * Manages Stripe subscriptions for the shop, covering lookup of a customer's active subscription,
 * proration previews, plan and quantity changes, and cancel or renew at period end. Every request
 * uses the RequestOptions built from the given secret key, and errors are passed on as
 * StripeException. A caller typically gets the subscription with getSubscription, previews a
 * change with createProrationInvoice and applies it with changePlan using the same item id, price
 * and quantity.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import com.stripe.exception.StripeException;
import com.stripe.model.Invoice;
import com.stripe.model.Subscription;
import com.stripe.net.RequestOptions;
import com.stripe.param.InvoiceCreatePreviewParams;
import com.stripe.param.SubscriptionListParams;
import com.stripe.param.SubscriptionUpdateParams;

import de.prinonor.powerfolder.server.shop.SubscriptionService;
import de.prinonor.powerfolder.util.StringUtils;

public class StripeSubscriptionService implements SubscriptionService {

    private final RequestOptions requestOptions;

    public StripeSubscriptionService(String stripeSecretKey) {
        requestOptions = RequestOptions.builder().setApiKey(stripeSecretKey).build();
    }

    @Override
    public Subscription getSubscription(String customerId) throws StripeException {
        // Stays null when the customer has no active subscription with items.
        Subscription result = null;
        SubscriptionListParams params =
                SubscriptionListParams.builder()
                        .setCustomer(customerId)
                        .setStatus(SubscriptionListParams.Status.ACTIVE)
                        .setLimit(10L)
                        .build();
        // Only up to 10 active subscriptions are checked; the first one that has at least one item
        // wins, in Stripe's list order.
        for (Subscription subscription : Subscription.list(params, requestOptions).getData()) {
            if (subscription.getItems() != null && !subscription.getItems().getData().isEmpty()) {
                // Use the first active subscription that has items
                result = subscription;
                break;
            }
        }
        return result;
    }

    @Override
    public Invoice createProrationInvoice(Subscription subscription, String planItemId, String newPlanPriceId, long newQuantity, boolean invoiceNow) throws StripeException {

        // The item id picks the subscription item being changed; the price is only replaced when a
        // non-blank new price id is given, otherwise just the quantity changes.
        InvoiceCreatePreviewParams.SubscriptionDetails.Item.Builder builder =
                InvoiceCreatePreviewParams.SubscriptionDetails.Item.builder()
                        .setId(planItemId)
                        .setQuantity(newQuantity);
        if (StringUtils.isNotBlank(newPlanPriceId)) {
            builder.setPrice(newPlanPriceId);
        }
        // Builds a preview of the invoice that this item change would produce; createPreview does
        // not change the subscription.
        InvoiceCreatePreviewParams invoiceParams = InvoiceCreatePreviewParams.builder()
                .setCustomer(subscription.getCustomer())
                .setSubscription(subscription.getId())
                .setSubscriptionDetails(
                        InvoiceCreatePreviewParams.SubscriptionDetails.builder().addItem(
                                builder.build())
                                .setProrationBehavior(
                                        invoiceNow ?
                                                InvoiceCreatePreviewParams.SubscriptionDetails.ProrationBehavior.ALWAYS_INVOICE :
                                                InvoiceCreatePreviewParams.SubscriptionDetails.ProrationBehavior.CREATE_PRORATIONS
                                )
                                .setProrationDate(System.currentTimeMillis() / 1000)
                                .build()
                )
                .build();

        // With invoiceNow the preview shows prorations billed at once (ALWAYS_INVOICE), otherwise
        // prorations left for the next regular invoice (CREATE_PRORATIONS).
        return Invoice.createPreview(invoiceParams, requestOptions);
    }

    @Override
    public Subscription changePlan(Subscription subscription, String subscriptionItemId, String newPlanPriceId, long newQuantity, boolean prorate) throws StripeException {
        // The item is addressed by id, with the new quantity and, if given, the new price.
        SubscriptionUpdateParams.Item.Builder builder = SubscriptionUpdateParams.Item
                        .builder()
                        .setId(subscriptionItemId)
                        .setQuantity(newQuantity);
        if (StringUtils.isNotBlank(newPlanPriceId)) {
            builder.setPrice(newPlanPriceId);
        }
        // prorate true bills the proration immediately; false only creates proration items for the
        // next invoice.
        SubscriptionUpdateParams.Builder paramsBuilder = SubscriptionUpdateParams.builder()
                .addItem(builder.build())
                .setProrationBehavior(
                        prorate ?
                                SubscriptionUpdateParams.ProrationBehavior.ALWAYS_INVOICE :
                                SubscriptionUpdateParams.ProrationBehavior.CREATE_PRORATIONS
                );
        // When billing at once, a failed payment leaves the update pending instead of applying it,
        // and the latest invoice is expanded so the caller can read it from the returned
        // subscription.
        if (prorate) {
            paramsBuilder.setPaymentBehavior(SubscriptionUpdateParams.PaymentBehavior.PENDING_IF_INCOMPLETE);
            paramsBuilder.addExpand("latest_invoice");
        }
        return subscription.update(paramsBuilder.build(), requestOptions);
    }

    @Override
    public Subscription cancelSubscription(Subscription subscription) throws StripeException {
        // Sets cancel_at_period_end, so the subscription stays active until the end of the current
        // period instead of ending now.
        SubscriptionUpdateParams params = SubscriptionUpdateParams.builder().setCancelAtPeriodEnd(true).build();
        return subscription.update(params, requestOptions);
    }

    @Override
    public Subscription renewSubscription(Subscription subscription) throws StripeException {
        // Clears cancel_at_period_end, undoing a pending cancelSubscription while the period is
        // still running.
        SubscriptionUpdateParams params = SubscriptionUpdateParams.builder().setCancelAtPeriodEnd(false).build();
        return subscription.update(params, requestOptions);
    }

}
