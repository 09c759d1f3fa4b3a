/*
 * DAO contract over Stripe Invoice objects, built on GenericDAO. It adds queries for draft, open,
 * overdue and per-customer invoices, plus factory methods that build an invoice for a customer
 * from a month offset and duration, optionally for a BillingPlan or from webhook data. The
 * constants are plain values available to implementations: a draft status, two collection modes, a
 * monthly interval and a due-days count.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;

import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;
import java.util.Map;

/**
 * DAO for Stripe {@link Invoice} objects.
 */
public interface InvoiceDao extends GenericDAO<Invoice> {
    String STATUS_DRAFT = "draft";
    String COLLECTION_CHARGE_AUTOMATICALLY = "charge_automatically";
    String COLLECTION_SEND_INVOICE = "send_invoice";
    String INTERVAL_MONTH = "month";
    int DUE_DAYS = 45;

    // ---------------------------- Query helpers ----------------------------
    InvoiceCollection getDraftInvoices();
    InvoiceCollection getOpenInvoices();

    // Create invoice methods
    Invoice createInvoice(Customer customer,
                          int offsetFromNow,
                          int durationMonths);

    Invoice createInvoiceForPlan(Customer customer,
                                 int offsetFromNow,
                                 int durationMonths,
                                 BillingPlan plan);

    Invoice createFromWebhook(Map<String, Object> intent,
                              List<Map<String, Object>> chargeList);

    List<Invoice> findOverdueInvoices(String paymentType,
                                      int monthOffset);

    List<Invoice> findByCustomerId(String customerId);
}
