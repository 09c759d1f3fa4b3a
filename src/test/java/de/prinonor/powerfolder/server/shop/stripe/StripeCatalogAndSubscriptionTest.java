/*
 * The shop's Stripe catalog and subscription services against the Stripe stand-in: active products
 * and their prices, then a customer's subscription previewed, changed, cancelled and renewed. A
 * customer without a payment method is never charged: the seat change stays pending.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.PriceCreateParams;
import com.stripe.param.ProductCreateParams;
import com.stripe.param.SubscriptionCreateParams;

import de.prinonor.powerfolder.server.shop.StripeStandInProcess;

import java.util.List;

import org.junit.jupiter.api.Test;

class StripeCatalogAndSubscriptionTest {

    @Test
    void listsCatalogAndPreviewsChangesCancelsAndRenewsSubscription() throws Exception {
        // The process points stripe-java at the local Stripe server; closing it points stripe-java
        // back at Stripe's live API base.
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            // An inactive product that the catalog's listing must leave out.
            Product inactive = Product.create(ProductCreateParams.builder().setName("Old plan").setActive(false).build(),
                StripeStandInProcess.options());
            // Metadata values are strings, so the storage size is checked below as "1024", not as
            // a number.
            Product cloud = Product.create(ProductCreateParams.builder().setName("Cloud 1 TB")
                .putMetadata("category", "cloud").putMetadata("storageGB", "1024").build(),
                StripeStandInProcess.options());
            // A monthly price of 500 cents; it is the only price on the product, so the catalog's
            // price list returns it first.
            Price monthly = Price.create(PriceCreateParams.builder().setProduct(cloud.getId()).setCurrency("eur")
                .setUnitAmount(500L).setRecurring(PriceCreateParams.Recurring.builder()
                    .setInterval(PriceCreateParams.Recurring.Interval.MONTH).build()).build(),
                StripeStandInProcess.options());

            StripeProductService catalog = new StripeProductService(StripeStandInProcess.SECRET_KEY);
            List<Product> products = catalog.listProducts();
            // One product: the inactive one is filtered out.
            assertEquals(1, products.size());
            assertEquals(cloud.getId(), products.get(0).getId());
            assertFalse(products.stream().anyMatch(p -> p.getId().equals(inactive.getId())));
            assertEquals(monthly.getId(), catalog.listPrices(cloud.getId()).get(0).getId());
            assertEquals(500L, catalog.getPrice(monthly.getId()).getUnitAmount());
            assertEquals("1024", catalog.getProduct(cloud.getId()).getMetadata().get("storageGB"));

            // A paying customer with 2 seats.
            Customer payer = Customer.create(CustomerCreateParams.builder().setEmail("reseller@mail.example").build(),
                StripeStandInProcess.options());
            // The test card becomes the customer's default payment method, so the invoices of the
            // changes below can be paid at once.
            StripeStandInProcess.payByTestCard(payer.getId());
            // Two seats at 500 cents cost 1000 cents a month.
            Subscription.create(SubscriptionCreateParams.builder().setCustomer(payer.getId())
                .addItem(SubscriptionCreateParams.Item.builder().setPrice(monthly.getId()).setQuantity(2L).build())
                .build(), StripeStandInProcess.options());

            StripeSubscriptionService subscriptions = new StripeSubscriptionService(StripeStandInProcess.SECRET_KEY);
            // The subscription is found by customer id alone, not by subscription id.
            Subscription subscription = subscriptions.getSubscription(payer.getId());
            assertNotNull(subscription);
            SubscriptionItem item = subscription.getItems().getData().get(0);
            assertEquals(2L, item.getQuantity());

            // Previewing the step from 2 to 5 seats: three extra seats for a whole month would be
            // 1500 cents, so a prorated amount for the rest of the period is above 0 and at most
            // 1500.
            Invoice preview = subscriptions.createProrationInvoice(subscription, item.getId(), monthly.getId(), 5L, true);
            assertTrue(preview.getAmountDue() > 0 && preview.getAmountDue() <= 1500L, "" + preview.getAmountDue());

            // No price id is passed; the assertions only cover the new quantity of 5 and the
            // payment.
            Subscription changed = subscriptions.changePlan(subscription, item.getId(), null, 5L, true);
            assertEquals(5L, changed.getItems().getData().get(0).getQuantity());
            // With a default card the change is paid at once, so nothing is left pending and the
            // latest invoice is paid.
            assertNull(changed.getPendingUpdate());
            assertEquals("paid", changed.getLatestInvoiceObject().getStatus());

            // Cancelling only marks the subscription to end at the close of the period; renewing
            // clears that mark again.
            Subscription cancelled = subscriptions.cancelSubscription(changed);
            assertTrue(cancelled.getCancelAtPeriodEnd());
            assertFalse(subscriptions.renewSubscription(cancelled).getCancelAtPeriodEnd());

            // A customer who never paid: billed by invoice, the booked seats wait for payment.
            Customer debtor = Customer.create(CustomerCreateParams.builder().setEmail("debtor@mail.example").build(),
                StripeStandInProcess.options());
            // Billed by invoice with 14 days to pay and without a payment method, so nothing can
            // be charged at once.
            Subscription.create(SubscriptionCreateParams.builder().setCustomer(debtor.getId())
                .setCollectionMethod(SubscriptionCreateParams.CollectionMethod.SEND_INVOICE).setDaysUntilDue(14L)
                .addItem(SubscriptionCreateParams.Item.builder().setPrice(monthly.getId()).setQuantity(1L).build())
                .build(), StripeStandInProcess.options());
            Subscription unpaid = subscriptions.getSubscription(debtor.getId());
            // Asks for 3 seats on the subscription that holds 1.
            Subscription pending = subscriptions.changePlan(unpaid,
                unpaid.getItems().getData().get(0).getId(), null, 3L, true);
            // The quantity stays 1 and a pending update holds the change, because the latest
            // invoice is still open and unpaid.
            assertEquals(1L, pending.getItems().getData().get(0).getQuantity());
            assertNotNull(pending.getPendingUpdate());
            assertEquals("open", pending.getLatestInvoiceObject().getStatus());
        }
    }
}
