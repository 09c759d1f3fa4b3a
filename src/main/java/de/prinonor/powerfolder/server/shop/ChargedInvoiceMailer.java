/*
 * Emails a customer the invoice that Stripe collected by charging the saved payment method, and
 * attaches the PDF when it can be downloaded. The async entry point hands the work to the
 * controller's IO provider. The worker re-reads the invoice with its payments expanded and skips
 * it if it is not charged automatically, already carries the sent marker in its metadata, or has
 * no charged amount. Otherwise it renders the template, downloads the PDF to a temp file, sends
 * the mail, deletes the file and writes the marker. A process-wide set of invoice ids keeps two
 * threads from mailing the same invoice at once.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.exception.StripeException;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceLineItem;
import com.stripe.model.InvoicePayment;
import com.stripe.param.InvoiceRetrieveParams;
import com.stripe.param.InvoiceUpdateParams;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Sends the invoice email for invoices that Stripe collects by charging the
 * saved payment method.
 */
public final class ChargedInvoiceMailer {

    private static final Logger LOG = Logger
        .getLogger(ChargedInvoiceMailer.class.getName());
    /**
     * Metadata key written after a successful send; any non-blank value under it makes hasMailSent
     * skip the invoice on later retrievals.
     */
    private static final String MAIL_SENT_KEY = "pf_charged_mail_sent";
    /**
     * Used as both the connect timeout and the read timeout of the PDF download.
     */
    private static final int TIMEOUT_MILLIS = 5_000;
    /**
     * Matches metadata months such as 11-2024 or 3-2024: one or two month digits, a dash and a
     * four digit year; the range 1 to 12 is checked separately in invoiceMonth.
     */
    private static final Pattern MONTH_YEAR_PATTERN = Pattern
        .compile("(\\d{1,2})-(\\d{4})");
    /**
     * Only payments of these types count in getPaidAmount; payments of any other type on the
     * invoice are ignored.
     */
    private static final Set<String> CHARGE_PAYMENT_TYPES = Set.of("payment_intent", "charge");
    /**
     * Ids currently being processed in this JVM; add returns false for a second concurrent call,
     * and the finally block removes the entry so a failed attempt can run again later.
     */
    private static final Set<String> inProgressInvoiceIds = ConcurrentHashMap.newKeySet();

    private ChargedInvoiceMailer() {
    }

    public static boolean isChargeAutomatically(Invoice invoice) {
        return invoice != null && "charge_automatically"
            .equalsIgnoreCase(invoice.getCollectionMethod());
    }

    /**
     * Expects a non-null invoice; only whether a non-blank marker is present matters, not the
     * timestamp stored under it.
     */
    static boolean hasMailSent(Invoice invoice) {
        return invoice.getMetadata() != null && StringUtils
            .isNotBlank(invoice.getMetadata().get(MAIL_SENT_KEY));
    }

    /**
     * Retrieves the invoice from Stripe and sends the charged invoice email
     * asynchronously.
     */
    public static void sendChargedInvoiceEmailAsync(Controller controller,
            Account account, String invoiceId, String email) {
        // Missing inputs return silently without scheduling anything; a blank email is allowed and
        // is later replaced by the account's own address.
        if (controller == null || account == null
                || StringUtils.isBlank(invoiceId)) {
            return;
        }
        // Returns at once and discards the worker's boolean result, so outcomes are visible only
        // in the log.
        controller.getIOProvider().startIO(
            () -> sendChargedInvoiceEmail(controller, account, invoiceId, email));
    }

    static boolean sendChargedInvoiceEmail(Controller controller,
            Account account, String invoiceId, String email) {
        // Claims the invoice id before any remote call; the finally below releases it on every
        // path, exceptions included.
        if (!inProgressInvoiceIds.add(invoiceId)) {
            return false;
        }
        try {
            Invoice invoice;
            try {
                // Expanding payments lets getPaidAmount sum the individual payments instead of
                // falling back to the invoice's amount paid.
                invoice = Invoice.retrieve(invoiceId,
                    InvoiceRetrieveParams.builder().addExpand("payments")
                        .build(), null);
            } catch (StripeException e) {
                LOG.warning(account + ": Charged invoice " + invoiceId
                    + " could not be read, no email sent. " + e);
                return false;
            }

            // Both checks use the freshly retrieved invoice, so a marker written by an earlier run
            // is seen here.
            if (!isChargeAutomatically(invoice) || hasMailSent(invoice)) {
                return false;
            }
            // Amounts are in the currency's smallest unit; an invoice settled only by payment
            // types outside CHARGE_PAYMENT_TYPES sums to 0 and is skipped.
            if (getPaidAmount(invoice) <= 0) {
                // Nothing paid by a charge, no email
                return false;
            }
            return deliverChargedInvoiceEmail(controller, account, invoice,
                email);
        } finally {
            inProgressInvoiceIds.remove(invoiceId);
        }
    }

    private static boolean deliverChargedInvoiceEmail(Controller controller,
            Account account, Invoice invoice, String email) {
        String invoiceUrl = invoice.getHostedInvoiceUrl();
        // The hosted link is required because the template context always receives it; the PDF is
        // optional.
        if (StringUtils.isBlank(invoiceUrl)) {
            LOG.warning(account + ": Charged invoice " + invoice.getId()
                + " has no link, no email sent");
            return false;
        }
        MailSender mailSender = MailSender.getInstance(controller);
        // A non-blank explicit address wins over the one MailSender looks up for the account.
        String to = StringUtils.isNotBlank(email) ? email
            : mailSender.getEmailAddress(account);
        if (StringUtils.isBlank(to)) {
            LOG.warning(account
                + ": No email address, no charged invoice email sent");
            return false;
        }

        Translator translator = Translator.findOrCreate(null,
            DAOProvider.getInstance(controller).getMaintenanceFolderManager()
                .getResourcesClassLoader(), account);
        VelocityContext mailContext = new VelocityContext();
        mailContext.put("t", translator);
        mailContext.put("language", account.getLanguage());
        mailContext.put("username", account.getDisplayName());
        mailContext.put("invoiceUrl", invoiceUrl);
        // Both values come from the helpers below: 1500 paid in eur gives 15.00 EUR, and metadata
        // month 11-2024 gives November 2024 in an English locale.
        mailContext.put("invoiceAmount", formatAmount(invoice));
        mailContext.put("invoicePeriod",
            formatInvoiceMonth(invoice, localeOf(account)));
        String subject = translator.get("mail.invoice_charged.subject");
        String body = EmailTemplate.INVOICE_CHARGED.render(controller,
            mailContext, account);

        // Null when the PDF URL is not an https Stripe URL or the download fails; the mail then
        // goes out with the link only.
        Path pdf = downloadInvoicePdf(account, invoice);
        try {
            if (!sendInvoiceEmail(mailSender, to, subject, body, pdf,
                invoice)) {
                LOG.warning(account
                    + ": Could not send the charged invoice email for "
                    + invoice.getId());
                return false;
            }
        } finally {
            // Runs whether or not sending succeeded, so the temp file is removed after every
            // attempt.
            deleteQuietly(pdf);
        }
        // Runs only after a successful send; a failed send leaves the invoice unmarked, so a later
        // call can try again.
        markMailSent(account, invoice);
        LOG.info(account + ": Sent charged invoice email for "
            + invoice.getId() + (pdf == null ? " without the PDF"
                : " with the invoice PDF"));
        return true;
    }

    private static boolean sendInvoiceEmail(MailSender mailSender, String to,
            String subject, String body, Path pdf, Invoice invoice) {
        // Tries the attachment first; if building or sending that message fails, it falls through
        // to a plain mail so the customer still gets the link.
        if (pdf != null) {
            MimeMessage message = mailSender.createMessage(to, subject, body,
                MailSender.createAttachment(pdf, invoicePdfFileName(invoice)));
            if (message != null && mailSender.send(message)) {
                return true;
            }
            LOG.warning(invoice.getId()
                + ": Could not send the invoice PDF, sending the link only");
        }
        return mailSender.sendMail(to, subject, body);
    }

    static String invoicePdfFileName(Invoice invoice) {
        // Prefers the invoice number, then the Stripe id, then unknown; number ABC-0001 gives
        // Invoice-ABC-0001.pdf.
        String identifier = StringUtils.isNotBlank(invoice.getNumber())
            ? invoice.getNumber()
            : invoice.getId();
        return "Invoice-"
            + (StringUtils.isBlank(identifier) ? "unknown" : identifier)
            + ".pdf";
    }

    /**
     * Accepts only https URLs on a stripe.com host.
     */
    static boolean isStripeUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            // The host must end with .stripe.com, so files.stripe.com passes while the bare host
            // stripe.com and a name such as notstripe.com fail.
            String host = parsed.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(parsed.getProtocol())
                && host.endsWith(".stripe.com");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * @return the downloaded PDF file, or null if it could not be fetched
     */
    private static Path downloadInvoicePdf(Account account, Invoice invoice) {
        String pdfUrl = invoice.getInvoicePdf();
        // Any URL that is not an https Stripe URL yields null before a temp file is created.
        if (!isStripeUrl(pdfUrl)) {
            return null;
        }
        Path temp = null;
        try {
            // The file already exists after this call, which is why downloadFile copies with
            // REPLACE_EXISTING; without it Files.copy would fail.
            temp = Files.createTempFile("pf_invoice_", ".pdf");
            if (downloadFile(pdfUrl, temp)) {
                return temp;
            }
            LOG.warning(account + ": Could not download the PDF of invoice "
                + invoice.getId());
        } catch (IOException e) {
            LOG.warning(account + ": Could not download the PDF of invoice "
                + invoice.getId() + ". " + e);
        }
        // Reached on every failure; it removes the empty or partly written temp file and does
        // nothing if creating the file failed and temp is still null.
        deleteQuietly(temp);
        return null;
    }

    private static boolean downloadFile(String url, Path target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            try {
                // Any status other than 200 counts as a failure, and the body is then not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, target,
                        StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Disconnects on every path once the connection is open, including after a non-200
                // status.
                connection.disconnect();
            }
            // An empty body counts as a failed download, so no zero-byte attachment is sent.
            return Files.size(target) > 0;
        } catch (IOException e) {
            // Also covers a malformed URL and any read error; callers only ever see false.
            return false;
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            // A leftover temp file is logged at fine level and otherwise ignored.
            LOG.fine(path + ": Could not remove. " + e);
        }
    }

    private static void markMailSent(Account account, Invoice invoice) {
        try {
            // Stores the send time in milliseconds; hasMailSent only needs the value to be
            // non-blank.
            invoice
                .update(InvoiceUpdateParams
                    .builder().putMetadata(MAIL_SENT_KEY,
                        String.valueOf(System.currentTimeMillis()))
                    .build());
        } catch (Exception e) {
            // The email has already gone out, so a failure here is logged rather than thrown, and
            // the caller still reports success.
            LOG.log(Level.WARNING,
                account + ": Sent the charged invoice email for "
                    + invoice.getId()
                    + " but could not mark it, a second one is possible. "
                    + e.getMessage(), e);
        }
    }

    /**
     * Sums the paid payments of type payment_intent or charge. Falls back to
     * the amount paid of the invoice if the payments are not available.
     */
    static long getPaidAmount(Invoice invoice) {
        // Payments are absent when they were not expanded; the invoice's total amount paid is then
        // used, or 0 if that is unknown.
        if (invoice.getPayments() == null
            || invoice.getPayments().getData() == null) {
            return invoice.getAmountPaid() == null ? 0 : invoice
                .getAmountPaid();
        }
        long paid = 0;
        for (InvoicePayment payment : invoice.getPayments().getData()) {
            // Example: a paid payment_intent of 1000, a paid charge of 500 and an open
            // payment_intent of 200 sum to 1500.
            if ("paid".equals(payment.getStatus())
                && payment.getAmountPaid() != null
                && payment.getPayment() != null
                && CHARGE_PAYMENT_TYPES
                    .contains(payment.getPayment().getType())) {
                paid += payment.getAmountPaid();
            }
        }
        return paid;
    }

    static String formatAmount(Invoice invoice) {
        // Upper-cased because Currency.getInstance expects an upper-case ISO code; null stays null
        // and gives no suffix.
        String currency = invoice.getCurrency() == null ? null
            : invoice.getCurrency().toUpperCase(Locale.ROOT);
        // The paid amount in minor units becomes the unscaled value: 1500 with EUR at 2 digits
        // gives 15.00, and with JPY at 0 digits gives 1500.
        BigDecimal amount = BigDecimal.valueOf(getPaidAmount(invoice),
            currencyFractionDigits(currency));
        return amount.toPlainString() + (currency == null ? "" : " " + currency);
    }

    private static int currencyFractionDigits(String currency) {
        // Missing or unknown codes default to 2 digits; Math.max guards against
        // getDefaultFractionDigits returning -1 for codes without minor units.
        if (currency == null) {
            return 2;
        }
        try {
            return Math.max(0,
                Currency.getInstance(currency).getDefaultFractionDigits());
        } catch (IllegalArgumentException e) {
            return 2;
        }
    }

    static Locale localeOf(Account account) {
        String language = account.getLanguage();
        // An account language such as de_DE becomes the tag de-DE; a blank language falls back to
        // English.
        return StringUtils.isBlank(language) ? Locale.ENGLISH
            : Locale.forLanguageTag(language.replace('_', '-'));
    }

    /**
     * @return the month the invoice bills, e.g. 'November 2024'
     */
    static String formatInvoiceMonth(Invoice invoice, Locale locale) {
        YearMonth month = invoiceMonth(invoice);
        if (month == null) {
            // An empty string lets the template render without a period.
            return "";
        }
        return month.getMonth().getDisplayName(TextStyle.FULL, locale) + " "
            + month.getYear();
    }

    private static YearMonth invoiceMonth(Invoice invoice) {
        String metadataMonth = invoice.getMetadata() == null ? null
            : invoice.getMetadata().get("month");
        // The metadata month wins when valid; 11-2024 gives November 2024, while 13-2024 or
        // non-matching text falls through to the period start.
        if (metadataMonth != null) {
            Matcher matcher = MONTH_YEAR_PATTERN
                .matcher(metadataMonth.trim());
            int monthNumber = matcher.matches()
                ? Integer.parseInt(matcher.group(1))
                : 0;
            if (monthNumber >= 1 && monthNumber <= 12) {
                return YearMonth.of(Integer.parseInt(matcher.group(2)),
                    monthNumber);
            }
        }
        // Falls back first to the period start of the first line item, then to the invoice period
        // start; both are epoch seconds read in UTC.
        Long periodStart = invoiceLinePeriodStart(invoice);
        if (periodStart == null) {
            periodStart = invoice.getPeriodStart();
        }
        if (periodStart == null) {
            return null;
        }
        return YearMonth.from(Instant.ofEpochSecond(periodStart)
            .atZone(ZoneOffset.UTC).toLocalDate());
    }

    private static Long invoiceLinePeriodStart(Invoice invoice) {
        if (invoice.getLines() == null || invoice.getLines().getData() == null
            || invoice.getLines().getData().isEmpty()) {
            return null;
        }
        // Only the first line item is considered, even when the invoice has several.
        InvoiceLineItem line = invoice.getLines().getData().get(0);
        return line.getPeriod() == null ? null
            : line.getPeriod().getStart();
    }
}
