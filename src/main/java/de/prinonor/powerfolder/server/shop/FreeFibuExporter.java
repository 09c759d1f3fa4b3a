/*
 * Turns one Euro invoice into a booking record and mails it as an attachment. exportInvoice picks
 * an offset account from the receiver's country code and an account from the payment text, derives
 * a tax rate, fills a Velocity context, renders the FREEFIBU_EDI template, writes it to a temp
 * file and sends it through MailSender. It returns true only when the mail was sent. Disabled
 * exporting, skipped or unknown payment types, and any exception all give false. Once the temp
 * file exists, it is deleted on every path.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

public class FreeFibuExporter extends PFComponent {

    /**
     * Static and public, so one switch turns exporting off for every instance. It is read only
     * after the argument checks.
     */
    public static boolean enabled = true;
    private static final String SENDER_ADDRESS = "accounting@mail.example";
    private MailSender mailSender;

    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public FreeFibuExporter(Controller controller) {
        super(controller);
        mailSender = MailSender.getInstance(getController());
    }

    public boolean exportInvoice(Invoice invoice) {
        Reject.ifNull(invoice, "Invoice");
        // Non-EUR invoices are rejected through Reject before the enabled flag is read, so the
        // check applies even when exporting is off.
        Reject.ifFalse(invoice.getCurrencyCode().equals("EUR"), "cannot handle non-Euro invoices");
        if (!enabled) {
            return false;
        }
        Path tmpFile = null;
        Writer writer = null;
        try {
            VelocityContext context = new VelocityContext();
            AccountCode gegenkontoSchluessel;
            // The code is trimmed and upper-cased before the lookup, so " de" is treated as DE.
            String countryCode = invoice.getReceiver().getCountryCode().trim().toUpperCase();

            //If this is a German address, use account AccountCode.ERLOESE
            //If this is an EU address, use account AccountCode.LIEFERUNG_EU
            //If any other address, use account AccountCode.LIEFERUNG_DRITTLAND
            if ("DE".equals(countryCode)) {
                gegenkontoSchluessel = AccountCode.ERLOESE;
            } else if (EU_COUNTRY_CODES.contains(countryCode)) {
                gegenkontoSchluessel = AccountCode.LIEFERUNG_EU;
            } else {
                gegenkontoSchluessel = AccountCode.LIEFERUNG_DRITTLAND;
            }


            // Method and info are joined and lower-cased so the keyword checks below match
            // anywhere in either field, regardless of case. The first matching branch wins, so the
            // order of the checks matters.
            String paymentString = invoice.getPaymentMethod() + ":" + invoice.getPaymentInfo();
            paymentString = paymentString.toLowerCase();
            AccountCode kontoSchluessel;
            if (paymentString.contains("paypal")) {
                kontoSchluessel = AccountCode.PAYPAL_SALES;
            } else if (paymentString.contains("2checkout")) {
                kontoSchluessel = AccountCode.TWO_CHECKOUT;
            } else if (paymentString.contains("moneybookers") || paymentString.contains("skrill")) {
                kontoSchluessel = AccountCode.MONEYBOOKERS;
            } else if (paymentString.contains("invoice")) {
                //Not exported
                return false;
            } else if (paymentString.contains("avangate")) {
                //Not exported
                return false;
            } else {
                // Any payment text without a known keyword is logged and skipped rather than
                // booked.
                logSevere("Unknown payment method: " + paymentString + " on " + invoice);
                return false;
            }
            CurrencyAmount gesamtsumme = new CurrencyAmount(invoice.getTotalAmount(), invoice.getCurrencyCode());
            BigDecimal betrag = gesamtsumme.getAmount();
            String buchungsart = "SOLL";
            BigDecimal steuersatz = BigDecimal.ZERO;
            BigDecimal taxAmount = invoice.getTaxAmount();
            // A rate is derived only for a non-null, non-zero tax amount; otherwise steuersatz
            // stays zero.
            if (taxAmount != null && taxAmount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal netTotalAmount = invoice.getTotalAmount().subtract(invoice.getTaxAmount());
                // Rate = tax * 100 / (total - tax), rounded half up at the dividend's scale. Total
                // 119.00 and tax 19.00 give 1900.00 / 100.00 = 19.00, later printed as 19. If
                // total equals tax, the divisor is zero and the ArithmeticException is caught
                // below, so nothing is sent.
                steuersatz = invoice.getTaxAmount().multiply(new BigDecimal("100")).divide(netTotalAmount, RoundingMode.HALF_UP);
            }
            if (steuersatz.compareTo(BigDecimal.ZERO) != 0 && gegenkontoSchluessel == AccountCode.LIEFERUNG_EU) {
                //Use Erloese account for EU customers if any VAT is charged
                gegenkontoSchluessel = AccountCode.ERLOESE;
            }
            Date datum = invoice.getDate();
            String nummer = invoice.getNumber();
            // A leading R- is stripped from the invoice number, so R-1234 becomes 1234.
            if (nummer.startsWith("R-")) {
                nummer = nummer.substring(2);
            }
            // text is the number, the receiver's name1 and the upper-cased country code joined by
            // spaces, for example 1234 Example Ltd AT. It is reused for the subject and the
            // attachment name.
            String text = nummer + " "
                + invoice.getReceiver().getName1() + " "
                + invoice.getReceiver().getCountryCode().toUpperCase();
            if (!invoice.getCurrencyCode().equals("EUR")) {
                BigDecimal kurs = gesamtsumme.getAmount().multiply(new BigDecimal("10000"))
                    .divide(betrag, RoundingMode.HALF_UP).divide(new BigDecimal("10000"));

                text += " ("
                    + gesamtsumme.getAmount().setScale(2, RoundingMode.HALF_UP).toString()
                    + " " + gesamtsumme.getCurrencyCode() + " Kurs " + kurs.setScale(4, RoundingMode.HALF_UP).toString() + ")";
            }
            //Remove line breaks
            text = text.replace("\n", "").replace("\r", "");
            // Account numbers, not enum names, go into the template. The amount is rounded half up
            // to 2 decimals and the tax rate to a whole number.
            context.put("kontoSchluessel", kontoSchluessel.getAccountNumber());
            context.put("gegenkontoSchluessel", gegenkontoSchluessel.getAccountNumber());
            context.put("betragEUR", betrag.setScale(2, RoundingMode.HALF_UP).toString());
            context.put("buchungsart", buchungsart);
            context.put("steuersatz", steuersatz.setScale(0, RoundingMode.HALF_UP).toString());
            context.put("datum", isoDateFormat.format(datum));
            context.put("text", text);
            String ediContent = EmailTemplate.FREEFIBU_EDI.render(getController(), context);
            // The subject is text, a slash, the offset account's enum name, the word an, then the
            // account's enum name.
            String subject = text + " / " + gegenkontoSchluessel.name() + " an " + kontoSchluessel.name();
            tmpFile = Files.createTempFile("FreeFIBU_Export", ".ffxml");

            //Write EDI
            writer = Files.newBufferedWriter(tmpFile, Charset.forName("UTF-8"));
            writer.write(ediContent);
            // Flushed before the file is attached, so the mail carries the whole record.
            writer.flush();
            // The attachment name is text with spaces turned into underscores and invalid filename
            // characters removed, plus the .ffxml extension.
            DataSource attachment = MailSender.createAttachment(tmpFile, PathUtils.removeInvalidFilenameChars(text.replace(" ", "_")) + ".ffxml");
            MimeMessage message = mailSender.createMessage(SENDER_ADDRESS, subject, subject, attachment);
            return mailSender.send(message);
        } catch (Exception e) {
            // Every failure, including rendering, file and mail errors, is logged and turned into
            // a false result instead of propagating.
            logSevere("Unable to send transaction: " + e, e);
            return false;
        } finally {
            // The writer is closed and the temp file deleted whether or not sending succeeded; a
            // failed delete is only logged.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //Just ignore if can't close
                }
            }

            if (tmpFile != null) {
                try {
                    Files.delete(tmpFile);
                } catch (IOException e) {
                    logWarning(e.getMessage());
                }
            }
        }
    }

    /**
     * Filled once by the static block below. exportInvoice consults it only for codes other than
     * DE.
     */
    private static Set<String> EU_COUNTRY_CODES = new HashSet<String>();

    static {
        String[] countryCodes = {
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB",
            "GR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO",
            "SE", "SI", "SK"
        };
        EU_COUNTRY_CODES.addAll(Arrays.asList(countryCodes));
    }

    /**
     * Pairs each constant with the integer account number that exportInvoice passes to the
     * template.
     */
    private static enum AccountCode {

        PAYPAL_SALES(1801),
        PAYPAL_PURCHASE(1804),
        TWO_CHECKOUT(1800),
        MONEYBOOKERS(1802),

        ERLOESE(4400),
        LIEFERUNG_DRITTLAND(4120),
        LIEFERUNG_EU(4125),

        KONTOFUEHRUNGSGEBUEHREN(6855);

        private int accountNumber;

        private AccountCode(int accountNumber) {
            this.accountNumber = accountNumber;
        }

        public int getAccountNumber() {
            return accountNumber;
        }

        /**
         * toString yields the number, so string concatenation prints the account number, while the
         * subject line uses name().
         */
        @Override
        public String toString() {
            return String.valueOf(accountNumber);
        }
    }

}
