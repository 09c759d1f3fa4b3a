/*
 * Wraps the Stripe invoice API for the shop's InvoiceDao, using one RequestOptions built from the
 * configured or given secret key for every request. Each remote call catches RateLimitException,
 * waits via Waiter.waitRandom(1000) and calls the same method again, while other StripeException
 * failures are logged and turned into null or an empty result. createInvoiceForPlan builds the
 * invoice and item parameters for one billing month and hands them to createFromWebhook, which
 * creates the invoice, attaches the items and re-reads it. findInvoice finds an existing invoice
 * for a month through the "month" metadata value that createInvoiceForPlan writes, so both must
 * use the same key format.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import com.stripe.Stripe;
import com.stripe.exception.RateLimitException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;
import com.stripe.model.InvoiceItem;
import com.stripe.model.InvoiceSearchResult;
import com.stripe.net.RequestOptions;
import com.stripe.param.InvoiceListParams;
import com.stripe.param.InvoiceSearchParams;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.shop.BillingPlan;
import de.prinonor.powerfolder.server.shop.InvoiceDao;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StripeInvoiceService extends PFComponent implements InvoiceDao {

    /**
     * Days until payment is due for invoices sent by email, used only when the customer has no
     * default payment method or source.
     */
    private static final int DUE_DAYS2 = 14;
    /**
     * Carries the API key for each request that passes it, so calls are independent of the global
     * Stripe key.
     */
    private final RequestOptions requestOptions;

    public Object getInvoice(String invoiceId) {
        // Delegates to getById, so an unknown id or a failed request yields null.
        return getById(invoiceId);
    }

    /**
     * Reads the secret key from the server configuration of the given controller.
     */
    public StripeInvoiceService(Controller controller) {
        super(controller);
        String apiKey = ConfigurationServerEntry.STRIPE_API_SECRET_KEY.getValue(getController());
        requestOptions = RequestOptions.builder().setApiKey(apiKey).build();
        // The calls made without request options (pay, send, delete, invoice items, tax ids,
        // portal and checkout sessions, the charged-invoice mail) use the global key.
        Stripe.apiKey = apiKey;
        // A Stripe stand-in instead of api.stripe.com, for all calls.
        String apiBase = ConfigurationServerEntry.STRIPE_API_BASE_URL.getValue(getController());
        if (StringUtils.isNotBlank(apiBase)) {
            Stripe.overrideApiBase(apiBase.trim());
        }
    }

    /**
     * Builds the service from a raw key with no controller, as the command-line check does; a
     * Stripe stand-in is named by the system property of the server's setting.
     */
    public StripeInvoiceService(String apiKey) {
        super(null);
        requestOptions = RequestOptions.builder().setApiKey(apiKey).build();
        String apiBase = System.getProperty(ConfigurationServerEntry.STRIPE_API_BASE_URL.getConfigKey());
        if (StringUtils.isNotBlank(apiBase)) {
            Stripe.overrideApiBase(apiBase.trim());
        }
    }

    /**
     * Returns the retrieved invoice, or null when Stripe reports any error other than rate
     * limiting.
     */
    @Override
    public Invoice getById(String id) {
        Invoice result;
        try {
            result = Invoice.retrieve(id, requestOptions);
        } catch (RateLimitException e) {
            // Rate limiting is retried by recursion after a random wait, with no retry count.
            Waiter.waitRandom(1000);
            return getById(id);
        } catch (StripeException e) {
            logWarning(id + ": getById failed. " + e);
            result = null;
        }
        return result;
    }

    @Override
    public void store(Invoice invoice) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void delete(Invoice i) {
        Reject.ifNull(i, "Invoice");
        try {
            // The invoice is deleted through its own instance call, and a non-rate-limit failure
            // is only logged, so callers are not told whether it worked.
            i.delete();
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            delete(i);
        } catch (StripeException e) {
            logWarning(i.getId() + ": delete failed. " + e);
        }
    }

    @Override
    public InvoiceCollection getDraftInvoices() {
        Map<String, Object> params = new HashMap<>();
        // Restricts the list to invoices whose status is draft.
        params.put("status", InvoiceDao.STATUS_DRAFT);
        InvoiceCollection invoices;
        try {
            invoices = Invoice.list(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return getDraftInvoices();
        } catch (StripeException ex) {
            logWarning("getDrafts failed: " + ex.getMessage(), ex);
            // On failure an empty collection is returned rather than null, so callers can iterate
            // without a check.
            invoices = new InvoiceCollection();
        }
        return invoices;
    }

    @Override
    public InvoiceCollection getOpenInvoices() {
        Map<String, Object> params = new HashMap<>();
        // Restricts the list to finalized invoices that are not paid yet.
        params.put("status", "open");
        InvoiceCollection invoices;
        try {
            invoices = Invoice.list(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return getOpenInvoices();
        } catch (StripeException ex) {
            logWarning("getOpen failed: " + ex.getMessage(), ex);
            invoices = new InvoiceCollection();
        }
        return invoices;
    }

    /**
     * @param customer
     * @param month
     * @param year
     * @return the already existing invoice for the month or <code>null</code> if none was found
     */
    @Override
    public Invoice findInvoice(Customer customer, int month, int year) {
        Reject.ifNull(customer, "customer");
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " +
                year);

        // Month without a leading zero, then the year: month 3 gives "3-" followed by the year,
        // the same value createInvoiceForPlan stores under metadata "month".
        String monthCurrent = month + "-" + year;
        // Check if invoice for time range already exists.
        InvoiceSearchParams params = InvoiceSearchParams.builder().setQuery("metadata['month']:'" + monthCurrent + "'" +
                " AND customer:'" + customer.getId() + "'").build();
        InvoiceSearchResult invoiceSearchResult;
        try {
            invoiceSearchResult = Invoice.search(params, requestOptions);
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findInvoice(customer, month, year);
        } catch (StripeException e) {
            // Search errors also return null, the same result as when no invoice matches.
            logWarning(e.getMessage(), e);
            return null;

        }
        // An empty result returns null, so the caller learns no invoice exists yet for this
        // customer and month.
        if (invoiceSearchResult.getData().size() == 0) {
            return null;
        }
        // Duplicates are only logged, and the first hit in Stripe's search order is returned.
        if (invoiceSearchResult.getData().size() > 1) {
            logWarning(customer.getEmail() + ": Found " +
                    invoiceSearchResult.getData().size() + " already existing invoices for month " + monthCurrent);
        }
        return invoiceSearchResult.getData().get(0);
    }

    @Override
    public List<Invoice> findOverdueInvoices(String customerId,
                                             int days) {
        try {
            InvoiceListParams params = InvoiceListParams.builder()
                    .setCustomer(customerId)
                    .setStatus(InvoiceListParams.Status.OPEN)
                    .build();

            // autoPagingIterable fetches further pages while iterating, so every open invoice of
            // the customer is checked, not just the first page.
            Iterable<Invoice> invoices = Invoice.list(params, requestOptions).autoPagingIterable();
            // Invoices whose effective due moment lies before now minus the given number of days
            // count as overdue; days = 0 compares against the current instant.
            Instant thresholdDate = Instant.now().minus(days, ChronoUnit.DAYS);

            List<Invoice> overDueInvoices = new ArrayList<>();
            for (Invoice invoice : invoices) {
                // Stripe timestamps are epoch seconds, hence Instant.ofEpochSecond below.
                Long dueDate = invoice.getDueDate();
                if (dueDate == null) {
                    logInfo("Invoice " +
                            (invoice.getNumber() != null ? invoice.getNumber() : invoice.getId()) +
                            " has no due date (status: " + invoice.getStatus() +
                            ", collection_method: " + invoice.getCollectionMethod() +
                            "). Using effective_at/created as fallback.");
                    // Without a due date, effective_at is used, and if that is also missing the
                    // creation time.
                    dueDate = invoice.getEffectiveAt();
                }
                if (dueDate == null) {
                    dueDate = invoice.getCreated();
                }
                // The comparison is strict: with days = 30, an invoice due 31 days ago is
                // included, one due 29 days ago is not.
                if (dueDate != null && Instant.ofEpochSecond(dueDate).isBefore(thresholdDate)) {
                    overDueInvoices.add(invoice);
                }
            }

            return overDueInvoices;
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findOverdueInvoices(customerId, days);
        } catch (StripeException e) {
            logWarning("Failed to fetch open invoices for customer " + customerId + ": " + e.getMessage(), e);
            // List.of() is immutable, so callers must not add to the returned list on this path.
            return List.of();
        }
    }

    @Override
    public List<Invoice> findByCustomerId(String customerId)
    {
        try {
            InvoiceListParams params = InvoiceListParams.builder()
                    .setCustomer(customerId)
                    .build();
            // getData returns only the first page of the list response, unlike the paging loop in
            // findOverdueInvoices.
            return Invoice.list(params, requestOptions).getData();
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            return findByCustomerId(customerId);
        } catch (StripeException e) {
            logWarning("Failed to fetch invoices for customer " + customerId + ": " + e.getMessage(), e);
            return List.of();
        }
    }

    @Override
    public Invoice createInvoiceForPlan(Customer customer, int month, int year, BillingPlan billingPlan) {

        Reject.ifNull(customer, "Customer");
        Reject.ifNull(billingPlan, "Invoice items");
        Reject.ifFalse(month >= 1 && month <= 12, "Illegal month: " + month);
        Reject.ifFalse(year >= 2020 && year <= 3000, "Illegal year: " +
                year);

        // These item maps are changed in place here (period, tax_behavior) and again in
        // createFromWebhook (invoice, customer), so the billing plan's own maps carry these keys
        // afterwards.
        List<Map<String, Object>> invoiceItems = billingPlan.getInvoiceItems();
        String description = billingPlan.getDescription();

        Map<String, Object> params = new HashMap<>();
        params.put("customer", customer.getId());

        // Without a default payment method and without a default source nothing can be charged, so
        // the invoice is sent to the customer with a due date instead.
        if (customer.getInvoiceSettings().getDefaultPaymentMethod() == null && customer.getDefaultSource() == null) {
            params.put("collection_method", "send_invoice");
            params.put("days_until_due", DUE_DAYS2);
            // auto_advance is false for customers that want drafts, so Stripe leaves the invoice
            // as a draft instead of finalizing it.
            params.put("auto_advance", !StripeCustomerService.wantsInvoiceDrafts(customer));
            Map<String, Object> paymentSettings = new HashMap<>();
            // Payment method types come from configuration, with customer_balance always appended.
            paymentSettings.put("payment_method_types", getPaymentTypes());
            params.put("payment_settings", paymentSettings);
        } else {
            // Invoices are automatically charged - Debit
            params.put("collection_method", "charge_automatically");
        }

        if (StringUtils.isNotBlank(description)) {
            params.put("description", description);
        }
        // Stripe calculates tax automatically, which fits the exclusive tax_behavior set on items
        // below.
        params.put("automatic_tax", Collections.singletonMap("enabled", true));

        Month monthM = Month.of(month);
        Locale locale;
        // The address country code is passed as a language tag for the month name, falling back to
        // "de" when no country is known.
        if (customer.getAddress() != null && StringUtils.isNotBlank(customer.getAddress().getCountry())) {
            locale = Locale.forLanguageTag(customer.getAddress().getCountry());
        } else {
            locale = Locale.forLanguageTag("de");
        }
        // Full month name in that locale, shown with the year in the first custom field.
        String monthName = monthM.getDisplayName(TextStyle.FULL, locale);

        List<Map<String, Object>> customFields = new ArrayList<>();
        Map<String, Object> customField1 = new HashMap<>();
        customField1.put("name", "Leistungsmonat");
        customField1.put("value", monthName + " " + year);
        customFields.add(customField1);

        // The second custom field is added only when the customer metadata holds a non-blank
        // DebitorNr.
        String debitorNr = customer.getMetadata().get("DebitorNr");
        if (StringUtils.isNotBlank(debitorNr)) {
            Map<String, Object> customField2 = new HashMap<>();
            customField2.put("name", "Kundennummer");
            customField2.put("value", debitorNr);
            customFields.add(customField2);
        }
        params.put("custom_fields", customFields);

        // This value is what findInvoice searches for to detect an existing invoice for the
        // month.
        Map<String, String> metaData = Collections.singletonMap("month", month + "-" +
                year);
        params.put("metadata", metaData);

        YearMonth ym = YearMonth.of(year, monthM);

        LocalDate startDate = ym.atDay(1);
        LocalDate endDate = ym.atEndOfMonth();

        Map<String, Object> period = new HashMap<>();
        // Both bounds are midnight UTC in epoch seconds; for month 2 of a leap year start is the
        // 1st and end the 29th at 00:00, so the end marks the start of the last day.
        period.put("start", startDate.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
        period.put("end", endDate.atStartOfDay().toEpochSecond(ZoneOffset.UTC));

        for (Map<String, Object> invoiceItemRequest : invoiceItems) {
            // Only filled in when absent, so a plan can supply its own period or tax behavior per
            // item.
            if (!invoiceItemRequest.containsKey("period")) {
                invoiceItemRequest.put("period", period);
            }
            if (!invoiceItemRequest.containsKey("tax_behavior")) {
                invoiceItemRequest.put("tax_behavior", "exclusive");
            }
        }
        // Creation, item attachment and cleanup on failure all happen in createFromWebhook.
        return createFromWebhook(params, invoiceItems);
    }

    private String[] getPaymentTypes() {
        String paymentTypes = ConfigurationServerEntry.STRIPE_DEFAULT_PAYMENT_TYPES.getValue(getController());
        // Always offer customer_balance
        if(!paymentTypes.contains("customer_balance")){
            paymentTypes += ", customer_balance";
        }
        // Splits on commas with optional following spaces: "card, sepa_debit" becomes card,
        // sepa_debit, customer_balance.
        return paymentTypes.split(",\\s*");
    }

    /**
     * Creates a Stripe invoice and adds the given invoice items to it.
     *
     * @param params Invoice creation parameters.
     * @param invoiceItems Invoice item parameters, may be null.
     * @return Newly created invoice or null if request fails.
     */
    @Override
    public Invoice createFromWebhook(Map<String, Object> params,
                                     List<Map<String, Object>> invoiceItems) {
        // invoiceItems may be null, in which case only the bare invoice is created and returned
        // without a re-read.
        Reject.ifNull(params, "Params");

        Invoice newInvoice = null;
        Invoice reReadedInvoice;
        try {
            newInvoice = Invoice.create(params, requestOptions);
            if (newInvoice != null && invoiceItems != null) {
                for (Map<String, Object> invoiceItemRequest : invoiceItems) {
                    // Each item request is tied to the new invoice and its customer before
                    // creation, which also alters the caller's maps.
                    invoiceItemRequest.put("invoice", newInvoice.getId());
                    invoiceItemRequest.put("customer", newInvoice.getCustomer());
                    // Items are created one by one; a failure on a later item leaves the earlier
                    // ones attached until the cleanup below deletes the invoice.
                    InvoiceItem.create(invoiceItemRequest);
                }
                // Re-read to make sure its up to date
                reReadedInvoice = getById(newInvoice.getId());
                if (reReadedInvoice != null) {
                    newInvoice = reReadedInvoice;
                }
            }
            return newInvoice;
        } catch (RateLimitException e) {
            Waiter.waitRandom(1000);
            // The retry repeats the whole call, including Invoice.create.
            return createFromWebhook(params, invoiceItems);
        } catch (StripeException e) {
            // Best-effort cleanup: a partly built invoice is deleted, and a failing delete is
            // ignored so the original error is what gets logged.
            try {
                if (newInvoice != null) {
                    newInvoice.delete();
                }
            } catch (StripeException ex) {
                // Ignore
            }
            logWarning("create failed. " + e);
            return null;
        }
    }
}
