package de.prinonor.powerfolder.server.shop.storage;

import de.prinonor.powerfolder.pro.register.domain.Invoice;

/**
 * Data store for invoices.
 */
public interface InvoiceStore {

    /**
     * Stores the invoice.
     */
    void saveInvoice(Invoice invoice);

    /**
     * Provides the invoice by order number.
     *
     * @return the invoice or null if not found.
     */
    Invoice findByOrderNumber(String orderNumber);

    /**
     * Provides the invoice by license reference.
     *
     * @return the invoice or null if not found.
     */
    Invoice findByLicenseReference(String license);

    /**
     * @param createNumber
     *            true to put the number to next number internally
     * @return the next invoice number to use.
     */
    String nextInvoiceNumber(boolean createNumber);
}
