/*
 * The shop's Stripe invoice service, set up from the server settings (secret key and the base URL
 * of the Stripe stand-in), against the stand-in: a reseller's billing plan becomes a draft invoice
 * for a month that is found again for that month, draft and open invoices are told apart, overdue
 * invoices are found and drafts deleted. A customer with a card is charged automatically.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.Stripe;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceItem;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.InvoiceCreateParams;
import com.stripe.param.InvoiceItemCreateParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.shop.BillingPlan;
import de.prinonor.powerfolder.server.shop.StripeStandInProcess;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

class StripeInvoiceServiceTest {

    @Test
    void billsPlanForMonthFindsOverdueAndDeletesDrafts() throws Exception {
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            Customer customer = Customer.create(CustomerCreateParams.builder().setEmail("reseller@mail.example")
                .setName("Reseller GmbH").putMetadata("DebitorNr", "12345")
                .setAddress(CustomerCreateParams.Address.builder().setCountry("DE").build()).build(),
                StripeStandInProcess.options());

            // Only the settings point the service (and stripe-java) at the stand-in.
            Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
            Stripe.apiKey = null;
            Controller controller = new Controller();
            ConfigurationServerEntry.STRIPE_API_SECRET_KEY.setValue(controller, StripeStandInProcess.SECRET_KEY);
            ConfigurationServerEntry.STRIPE_API_BASE_URL.setValue(controller, stripe.getUrl());
            ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.setValue(controller, "card, sepa_debit");
            StripeInvoiceService invoices = new StripeInvoiceService(controller);
            assertEquals(stripe.getUrl(), Stripe.getApiBase());

            BillingPlan plan = new BillingPlan();
            plan.addItem(2, "1250", "Drive Starter Paket (2 Nutzerkonten, 1TB Speicher)");
            plan.addItem(1, 2500, "Drive 1TB zusätzlicher Speicher");
            plan.addNote("Endkunden:\r\n12345-Kunde A");
            Invoice draft = invoices.createInvoiceForPlan(customer, 3, 2026, plan);
            assertEquals("draft", draft.getStatus());
            assertEquals("send_invoice", draft.getCollectionMethod());
            assertEquals(5000L, draft.getTotal());
            assertEquals(2, draft.getLines().getData().size());
            assertEquals("3-2026", draft.getMetadata().get("month"));
            assertEquals("März 2026", draft.getCustomFields().get(0).getValue());
            assertEquals("12345", draft.getCustomFields().get(1).getValue());
            assertEquals(List.of("card", "sepa_debit", "customer_balance"),
                draft.getPaymentSettings().getPaymentMethodTypes());
            assertTrue(draft.getDescription().startsWith("Endkunden:"));

            assertEquals(draft.getId(), invoices.findInvoice(customer, 3, 2026).getId());
            assertNull(invoices.findInvoice(customer, 4, 2026));
            assertEquals(draft.getId(), invoices.getById(draft.getId()).getId());

            // An open invoice due 60 days ago is overdue, one due in 14 days is not.
            Invoice old = openInvoice(customer, InvoiceCreateParams.builder()
                .setDueDate(Instant.now().minus(60, ChronoUnit.DAYS).getEpochSecond()));
            openInvoice(customer, InvoiceCreateParams.builder().setDaysUntilDue(14L));
            List<Invoice> overdue = invoices.findOverdueInvoices(customer.getId(), 45);
            assertEquals(1, overdue.size());
            assertEquals(old.getId(), overdue.get(0).getId());
            assertEquals(2, invoices.getOpenInvoices().getData().size());
            assertEquals(1, invoices.getDraftInvoices().getData().size());

            invoices.delete(draft);
            assertEquals(0, invoices.getDraftInvoices().getData().size());
            assertEquals(2, invoices.findByCustomerId(customer.getId()).size());

            // A customer with a card is billed to be charged automatically; paying charges it.
            StripeStandInProcess.payByTestCard(customer.getId());
            Customer paying = Customer.retrieve(customer.getId(), StripeStandInProcess.options());
            Invoice charged = invoices.createInvoiceForPlan(paying, 4, 2026, plan);
            assertEquals("charge_automatically", charged.getCollectionMethod());
            assertEquals("paid", charged.pay().getStatus());
        }
    }

    /** An unpaid invoice of 10 EUR sent to the customer. */
    private static Invoice openInvoice(Customer customer, InvoiceCreateParams.Builder params) throws Exception {
        Invoice invoice = Invoice.create(params.setCustomer(customer.getId())
            .setCollectionMethod(InvoiceCreateParams.CollectionMethod.SEND_INVOICE).build(),
            StripeStandInProcess.options());
        InvoiceItem.create(InvoiceItemCreateParams.builder().setCustomer(customer.getId()).setInvoice(invoice.getId())
            .setAmount(1000L).setCurrency("eur").setDescription("Earlier month").build(), StripeStandInProcess.options());
        return invoice.finalizeInvoice(StripeStandInProcess.options());
    }
}
