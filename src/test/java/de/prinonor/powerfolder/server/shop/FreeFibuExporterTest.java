/*
 * The FreeFibu booking export of a paid Euro invoice: the booking record is rendered, written to a
 * file and mailed to accounting as an .ffxml attachment that holds the whole record (GreenMail).
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Builds a paid invoice in memory and lets the exporter mail its booking record to an SMTP test
 * server; the controller gets only the mail settings.
 */
class FreeFibuExporterTest {

    @Test
    void mailsTheWholeBookingRecordToAccounting() throws Exception {
        GreenMail smtpServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtpServer.start();
        try {
            // No config file is loaded; setting the two mail entries is enough for the exporter to
            // send.
            Controller controller = new Controller();
            ConfigurationServerEntry.MAIL_SMTP_HOST.setValue(controller, "127.0.0.1:" + smtpServer.getSmtp().getPort());
            ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.setValue(controller, "shop@mail.example");

            Address receiver = new Address();
            receiver.setName1("Example GmbH");
            receiver.setCountry("Deutschland");
            receiver.setCountryCode("DE");
            // Midnight in the system zone, so the booking date renders as the same calendar day in
            // any zone.
            Date date = Date.from(LocalDate.of(2026, 3, 15).atStartOfDay(ZoneId.systemDefault()).toInstant());
            // Two items at 50.00 EUR each make a net amount of 100.00.
            Invoice invoice = new Invoice("R-1234", "O-77", date, receiver,
                List.of(new Item(2, "CLOUD-1TB", "Cloud 1 TB", new BigDecimal("50.00"), "EUR")), "EUR");
            invoice.setTaxAmount(new BigDecimal("19.00"));
            invoice.setPayment("PayPal", "Transaction 4711");

            // True means the record was rendered, written and mailed.
            assertTrue(new FreeFibuExporter(controller).exportInvoice(invoice));

            assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtpServer.getReceivedMessages()[0];
            // No accounting recipient is set in this test, so the expected address is the one the
            // exporter uses without that setting.
            assertEquals("accounting@mail.example", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
            // The subject takes the invoice number without its R- prefix, the receiver's name and
            // country code, and the PayPal payment.
            assertEquals("1234 Example GmbH DE / ERLOESE an PAYPAL_SALES", mail.getSubject());
            // Body part 1 is the attachment that holds the record.
            BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
            // The file name joins the same parts as the subject, with spaces turned into
            // underscores.
            assertEquals("1234_Example_GmbH_DE.ffxml", attachment.getFileName());
            String record = new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(record.contains("<datum>2026-03-15</datum>"), record);
            assertTrue(record.contains("<konto>1801</konto>"), record);
            assertTrue(record.contains("<gegenkonto>4400</gegenkonto>"), record);
            // 119.00 is the net 100.00 plus 19.00 tax.
            assertTrue(record.contains("<betrag>119.00</betrag>"), record);
            // The rate of 19 is the tax of 19.00 on the net of 100.00.
            assertTrue(record.contains("<steuersatz>19</steuersatz>"), record);
            // The record ends with its closing tag, so the attachment holds the whole record and
            // not a cut-off part.
            assertTrue(record.trim().endsWith("</buchungen>"), record);
        } finally {
            smtpServer.stop();
        }
    }
}
