/*
 * DAO contract over Stripe Invoice objects, built on GenericDAO. It adds queries for draft, open,
 * overdue and per-customer invoices, the lookup of a customer's invoice for a month, plus factory
 * methods that build an invoice for a customer for a month from a BillingPlan or from webhook
 * data. The constants are plain values available to implementations: a draft status, two
 * collection modes, a monthly interval and a due-days count.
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

    /** @return the customer's invoice for the month (1-12) of the year, null if none. */
    Invoice findInvoice(Customer customer,
                        int month,
                        int year);

    // Create invoice methods
    Invoice createInvoiceForPlan(Customer customer,
                                 int month,
                                 int year,
                                 BillingPlan plan);

    Invoice createFromWebhook(Map<String, Object> intent,
                              List<Map<String, Object>> chargeList);

    /** @return the customer's open invoices due more than the given number of days ago. */
    List<Invoice> findOverdueInvoices(String customerId,
                                      int days);

    List<Invoice> findByCustomerId(String customerId);
}
