/*
 * The priced items of one Stripe invoice, built up line by line: each addItem becomes the
 * parameter map of one Stripe invoice item (quantity, unit price in cents as unit_amount_decimal,
 * currency EUR, description). The invoice service completes these maps in place (period, tax
 * behaviour, invoice, customer) before it creates the items. Notes become the invoice description.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingPlan {

    /** Currency of every item: the reseller prices are in euros. */
    public static final String CURRENCY = "eur";

    private final List<Map<String, Object>> invoiceItems = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();

    /**
     * @see #addItem(int, String, String)
     */
    public void addItem(int quantity, int unitPriceCents, String text) {
        addItem(quantity, String.valueOf(unitPriceCents), text);
    }

    /**
     * Adds one item line.
     *
     * @param quantity
     *            how many units, at least 1
     * @param unitPriceCents
     *            the price of one unit in cents, e.g. "1250" for 12.50 EUR; may have decimals
     * @param text
     *            the line text on the invoice
     */
    public void addItem(int quantity, String unitPriceCents, String text) {
        Reject.ifFalse(quantity > 0, "Illegal quantity: " + quantity);
        Reject.ifBlank(unitPriceCents, "Unit price");
        BigDecimal price = new BigDecimal(unitPriceCents.trim());
        Reject.ifTrue(price.signum() < 0, "Negative unit price: " + unitPriceCents);
        Map<String, Object> item = new HashMap<>();
        item.put("quantity", (long) quantity);
        item.put("unit_amount_decimal", price.toPlainString());
        item.put("currency", CURRENCY);
        item.put("description", text);
        invoiceItems.add(item);
    }

    /** @return true if no item was added. */
    public boolean isEmpty() {
        return invoiceItems.isEmpty();
    }

    /** Adds a note to the invoice description, e.g. the list of end customers. */
    public void addNote(String note) {
        if (StringUtils.isNotBlank(note)) {
            notes.add(note.trim());
        }
    }

    /**
     * @return the parameter maps of the invoice items, in the order added; the plan's own list and
     *         maps, so changes by the caller stay in the plan.
     */
    public List<Map<String, Object>> getInvoiceItems() {
        return invoiceItems;
    }

    /** @return the notes as the invoice description, one paragraph each, or null without notes. */
    public String getDescription() {
        return notes.isEmpty() ? null : String.join("\r\n\r\n", notes);
    }
}
