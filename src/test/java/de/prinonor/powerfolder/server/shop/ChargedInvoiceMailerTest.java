/*
 * The mail for an invoice Stripe charged from the customer's card, against the Stripe stand-in and
 * GreenMail: it goes out once with the amount, the billed month and the invoice link, and the
 * invoice is marked so that no second mail follows; an unpaid invoice gets no mail.
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceItem;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.InvoiceCreateParams;
import com.stripe.param.InvoiceItemCreateParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.MailSender;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses an SMTP test server on a free port, a Stripe process run by StripeStandInProcess, and a
 * controller configured from a file with an H2 database, so the mailer reads real Stripe invoices
 * and sends real mail.
 */
class ChargedInvoiceMailerTest {

    @TempDir
    Path dir;

    @Test
    void mailsChargedInvoiceOnceAndNotUnpaidOnes() throws Exception {
        GreenMail smtpServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtpServer.start();
        Path config = dir.resolve("shop.config");
        // net.port=0 takes a free port; the base dir and the H2 database both lie in the temp dir.
        Files.writeString(config, "net.port=0\nfolders.base.dir=" + slashes(dir.resolve("base"))
            + "\ndatabase.url=jdbc:h2:" + slashes(dir.resolve("db")) + "\n");
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        DAOProvider database = new DAOProvider();
        // The Stripe process is closed by try-with-resources before the finally block shuts down
        // the controller and database.
        try (StripeStandInProcess stripe = StripeStandInProcess.start()) {
            database.init(controller);
            ConfigurationServerEntry.MAIL_SMTP_HOST.setValue(controller, "127.0.0.1:" + smtpServer.getSmtp().getPort());
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.setValue(controller, "billing@mail.example");
            // The server's start made the mail sender, which keeps the settings it read until told.
            MailSender.getInstance(controller).reloadSettings();
            // The account is not stored; its address is the recipient, and language en selects the
            // English subject checked below.
            Account anna = new Account("oid-anna", "anna@mail.example");
            anna.setLanguage("en");

            Customer payer = customer("anna@mail.example");
            // The customer gets a test card so the automatically charged invoice can be paid.
            StripeStandInProcess.payByTestCard(payer.getId());
            // pay() charges the card, and status paid is the condition for the mail.
            Invoice charged = invoice(payer, InvoiceCreateParams.CollectionMethod.CHARGE_AUTOMATICALLY).pay();
            assertEquals("paid", charged.getStatus());

            // True means the mail was sent; the last argument is null here.
            assertTrue(ChargedInvoiceMailer.sendChargedInvoiceEmail(controller, anna, charged.getId(), null));
            assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtpServer.getReceivedMessages()[0];
            assertEquals("anna@mail.example", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
            assertEquals("Your invoice has been charged", mail.getSubject());
            String text = (String) mail.getContent();
            assertTrue(text.contains("November 2025"), text);
            // The item's amount of 1500 is in cents, which the mail shows as 15.00 EUR.
            assertTrue(text.contains("15.00 EUR"), text);
            // The invoice link is built from the Stripe process's base URL and the invoice id.
            assertTrue(text.contains(stripe.getUrl() + "/invoices/" + charged.getId()), text);
            // The mailer writes pf_charged_mail_sent into the invoice metadata on Stripe, which is
            // why the next call sends nothing.
            assertNotNull(Invoice.retrieve(charged.getId(), StripeStandInProcess.options()).getMetadata()
                .get("pf_charged_mail_sent"));
            // Marked: no second mail.
            assertFalse(ChargedInvoiceMailer.sendChargedInvoiceEmail(controller, anna, charged.getId(), null));

            // Never paid: no mail.
            Customer debtor = customer("debtor@mail.example");
            // The invoice is finalized but never paid, so it stays open.
            Invoice unpaid = invoice(debtor, InvoiceCreateParams.CollectionMethod.CHARGE_AUTOMATICALLY)
                .finalizeInvoice(StripeStandInProcess.options());
            assertEquals("open", unpaid.getStatus());
            assertFalse(ChargedInvoiceMailer.sendChargedInvoiceEmail(controller, anna, unpaid.getId(),
                "debtor@mail.example"));
            // Gives a wrongly sent mail half a second to arrive before the count is checked.
            Thread.sleep(500);
            assertEquals(1, smtpServer.getReceivedMessages().length);
        } finally {
            controller.shutdown();
            database.shutdown();
            smtpServer.stop();
        }
    }

    /**
     * The options point the Stripe library at the test process.
     */
    private static Customer customer(String email) throws Exception {
        return Customer.create(CustomerCreateParams.builder().setEmail(email).build(), StripeStandInProcess.options());
    }

    /** A draft invoice of 15 EUR for November 2025. */
    private static Invoice invoice(Customer customer, InvoiceCreateParams.CollectionMethod collection)
        throws Exception
    {
        // The month metadata is what the mail renders as the billed month.
        Invoice invoice = Invoice.create(InvoiceCreateParams.builder().setCustomer(customer.getId())
            .setCollectionMethod(collection).putMetadata("month", "11-2025").build(), StripeStandInProcess.options());
        InvoiceItem.create(InvoiceItemCreateParams.builder().setCustomer(customer.getId()).setInvoice(invoice.getId())
            .setAmount(1500L).setCurrency("eur").setDescription("Cloud").build(), StripeStandInProcess.options());
        // The invoice is fetched again after the item is added, so the returned object includes
        // the item.
        return Invoice.retrieve(invoice.getId(), StripeStandInProcess.options());
    }

    /**
     * The path goes into a config file and a JDBC URL with forward slashes only, also on Windows.
     */
    private static String slashes(Path path) {
        return path.toString().replace("\\", "/");
    }
}
