/*
 * The monthly reseller invoicing of the running server (Stripe stand-in, GreenMail, H2), through
 * the invoice batch service as an admin calls it: the run bills each reseller's organizations into
 * one Stripe invoice and reports it; a reseller with an overdue invoice gets its organization
 * blocked and a warning mail; the drafts of the run are deleted. The automatic run fires on the
 * first of each month and bills the month before.
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceItem;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.InvoiceCreateParams;
import com.stripe.param.InvoiceItemCreateParams;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.util.Waiter;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerInvoiceServiceTest {

    /**
     * JUnit makes a fresh directory for each test; the server keeps its data there, so runs share
     * no state.
     */
    @TempDir
    Path dir;

    @Test
    void monthlyRunBillsResellersBlocksOverdueAndDeletesDrafts() throws Exception {
        // A dynamic port lets several test runs mail at once; the chosen port is passed to the
        // server as mail.smtp.host further down.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // The Stripe process starts first because the server's config needs its URL.
        // Try-with-resources closes them in reverse order, so the server stops before Stripe does.
        try (StripeStandInProcess stripe = StripeStandInProcess.start();
            TestServer server = TestServer.start(dir, Map.of(
                "stripe.api.secret.key", StripeStandInProcess.SECRET_KEY,
                "stripe.api.base.url", stripe.getUrl(),
                "mail.smtp.host", "127.0.0.1:" + smtp.getSmtp().getPort(),
                "mail.default.from.email", "billing@mail.example")))
        {
            // Only the first account is created with the flag set; the reseller gets false. The
            // admin's account context is what every later call to the batch service runs under.
            Account admin = server.createAccount("billing-admin", "Billing-Admin1!", true);
            Account reseller = server.createAccount("reseller@mail.example", "Reseller-Pw1!", false);
            // This address is the one the Stripe customer is created with, and the warning mail is
            // expected to arrive at it.
            reseller.addEmail("reseller@mail.example");
            reseller.grant(OrganizationCreatePermission.INSTANCE);
            // A customer with 5 users and 3 TB, serviced all of last month.
            LocalDate month = LocalDate.now().withDayOfMonth(1).minusMonths(1);
            Organization customerOrg = new Organization();
            customerOrg.setName("12345-Kunde A");
            customerOrg.setMaxUsers(5);
            customerOrg.getOSSubscription().setStorageSizeGB(3072);
            // A start at the epoch means the subscription covered every day of last month, so a
            // full month is billed.
            customerOrg.getOSSubscription().setValidFrom(new Date(0));
            server.db().getOrganizationDAO().store(customerOrg);
            reseller.grant(new OrganizationAdminPermission(customerOrg));
            // The account is stored after the grant so the organization admin permission is
            // persisted and the run can reach the organization through this reseller.
            server.db().getAccountDAO().store(reseller);
            // The accountOID metadata links this Stripe customer to the reseller account.
            Customer customer = Customer.create(CustomerCreateParams.builder()
                .setEmail("reseller@mail.example").setName("Reseller GmbH")
                .putMetadata("accountOID", reseller.getOID()).build(),
                StripeStandInProcess.options());

            InvoiceBatchService invoicing = ServiceRegistry.getService(server.controller(),
                InvoiceBatchService.class);
            // Called outside any account context, the run is refused with a RuntimeException
            // before anything is billed.
            assertThrows(RuntimeException.class, () -> invoicing.createAllInvoices(
                month.getMonthValue(), month.getYear(), InvoiceBatchService.UNLIMITED),
                "only admins start a run");

            // The call hands back a report while the run continues; the loop below polls
            // getCurrentReport until it returns null, for at most 30 seconds.
            InvoiceGenerationReport started = AccountContextRunnable.runAsAccount(admin,
                () -> invoicing.createAllInvoices(month.getMonthValue(), month.getYear(),
                    InvoiceBatchService.UNLIMITED));
            assertNotNull(started);
            Waiter waiter = new Waiter(30_000);
            while (AccountContextRunnable.runAsAccount(admin, invoicing::getCurrentReport) != null
                && !waiter.isTimeout())
            {
                waiter.waitABit();
            }
            // The finished run is fetched through getLastReport; if the wait timed out, the
            // finishedDate check fails.
            InvoiceGenerationReport report = AccountContextRunnable.runAsAccount(admin,
                invoicing::getLastReport);
            assertNotNull(report.finishedDate, "run finished");
            assertEquals(1, report.resellersTotal);
            assertEquals(1, report.invoicesGenerated.get());
            assertTrue(report.remainingOrganizations.isEmpty(), "the organization was billed");
            // One starter (2 users, 1 TB), 2 extra users at the standard price, one at the price
            // of the 5-step, and 2 extra TB.
            Invoice invoice = server.db().getInvoiceDAO().findInvoice(customer,
                month.getMonthValue(), month.getYear());
            assertNotNull(invoice);
            // Amounts in cents: 1250 + 1250 + 525 + 5000 = 8025, i.e. 80.25 EUR, which must match
            // the report's total.
            assertEquals(1250 + 2 * 625 + 525 + 2 * 2500, invoice.getTotal().longValue());
            // toPlainString shows the scale as stored, so this also checks that the total keeps
            // two decimal places and is not written in exponent form.
            assertEquals("80.25", report.totalAmount.toPlainString(), "the cents are reported");

            // An invoice due 60 days ago blocks the reseller's organization at the next billing.
            Invoice overdue = Invoice.create(InvoiceCreateParams.builder()
                .setCustomer(customer.getId())
                .setCollectionMethod(InvoiceCreateParams.CollectionMethod.SEND_INVOICE)
                .setDueDate(Instant.now().minus(60, ChronoUnit.DAYS).getEpochSecond()).build(),
                StripeStandInProcess.options());
            // The item of 1000 cents gives the overdue invoice an amount; it is attached to that
            // invoice by id.
            InvoiceItem.create(InvoiceItemCreateParams.builder().setCustomer(customer.getId())
                .setInvoice(overdue.getId()).setAmount(1000L).setCurrency("eur")
                .setDescription("Earlier month").build(), StripeStandInProcess.options());
            // Finalizing turns the draft into an open invoice whose due date already lies 60 days
            // in the past.
            overdue.finalizeInvoice(StripeStandInProcess.options());
            // A second billing of the same reseller and month returns no new invoice as its first
            // element, yet the same call still blocks the organization and sends the warning.
            var second = AccountContextRunnable.runAsAccount(admin,
                () -> invoicing.createInvoice(reseller, month.getMonthValue(), month.getYear()));
            assertNull(second.getFirst(), "no second invoice for the same month");
            // Reloaded from the database, because the block is written there, not into the
            // customerOrg object held by the test.
            Organization blocked = server.db().getOrganizationDAO().getById(customerOrg.getOID());
            // Blocked means the subscription has an end date that is not after now.
            assertTrue(blocked.getOSSubscription().getValidTill() != null
                && !blocked.getOSSubscription().getValidTill().after(new Date()), "blocked");
            // Waits up to 10 seconds for one message, since the mail may arrive after the call has
            // returned.
            assertTrue(smtp.waitForIncomingEmail(10_000, 1), "overdue warning mailed");
            assertEquals("reseller@mail.example",
                smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());

            // The run's invoice is still a draft; deleting all drafts removes it.
            assertEquals(1, (int) AccountContextRunnable.runAsAccount(admin,
                invoicing::deleteAllDrafts));
            // Drafts are deleted while the call above has already returned the count 1, so the
            // test polls isDeletingDrafts for at most 10 seconds.
            waiter = new Waiter(10_000);
            while (AccountContextRunnable.runAsAccount(admin, invoicing::isDeletingDrafts)
                && !waiter.isTimeout())
            {
                waiter.waitABit();
            }
            // Processed drafts over all drafts: the one draft of this run was handled.
            assertEquals("1/1", AccountContextRunnable.runAsAccount(admin,
                invoicing::getDeleteDraftsProgress));
            // The month's invoice is gone, so the run's only invoice was that draft.
            assertNull(server.db().getInvoiceDAO().findInvoice(customer,
                month.getMonthValue(), month.getYear()));
        } finally {
            // GreenMail is stopped in finally because it is started outside the
            // try-with-resources.
            smtp.stop();
        }
    }

    @Test
    void scheduledRunFiresOnTheFirstAndBillsThePreviousMonth() {
        LocalDate newYear = LocalDate.of(2027, 1, 1);
        // From the last day of the year the next run falls into the next year.
        assertEquals(newYear, ServerInvoiceService.firstOfNextMonth(LocalDate.of(2026, 12, 31)));
        // On the first itself the next run is a month later, not the same day.
        assertEquals(newYear, ServerInvoiceService.firstOfNextMonth(LocalDate.of(2026, 12, 1)));
        // Going back from 1 January crosses into December of the year before.
        assertEquals(LocalDate.of(2026, 12, 1), ServerInvoiceService.previousMonth(newYear));
        ZonedDateTime lastSecond = ZonedDateTime.of(2026, 12, 31, 23, 59, 59, 0, ZoneOffset.UTC);
        // From 23:59:59 UTC to midnight is 1000 ms; 2000 ms means the run fires at 00:00:01.
        assertEquals(2000, ServerInvoiceService.millisUntil(lastSecond, newYear),
            "fires one second after midnight");
    }
}
