/*
 * An invoice of the legacy shop, stored Java-serialized by the invoice file store and printed by
 * the invoice PDF writer: number, order number and date, the receiver's address, the items, an
 * optional discount and tax, the payment method with its details, the licence it delivered and
 * who created and changed it. The total is the sum of the items less the discount plus the tax.
 */
package de.prinonor.powerfolder.pro.register.domain;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Invoice implements Serializable, Auditable {

    private static final long serialVersionUID = 100L;

    private final String number;
    private final String orderNumber;
    private final Date date;
    private final Address receiver;
    private final List<Item> items;
    private final String currencyCode;
    private BigDecimal discountAmount;
    private BigDecimal taxAmount;
    private String paymentMethod;
    private String paymentInfo;
    private String licenseReference;
    private final AuditFields auditFields = new AuditFields();

    /**
     * @param number
     *            the invoice number, e.g. "R-42"
     * @param items
     *            the lines, all in the invoice currency
     */
    public Invoice(String number, String orderNumber, Date date, Address receiver, List<Item> items,
        String currencyCode)
    {
        Reject.ifBlank(number, "Number");
        Reject.ifBlank(orderNumber, "Order number");
        Reject.ifNull(date, "Date");
        Reject.ifNull(receiver, "Receiver");
        Reject.ifNull(items, "Items");
        Reject.ifBlank(currencyCode, "Currency code");
        for (Item item : items) {
            Reject.ifFalse(currencyCode.equals(item.getCurrencyCode()),
                "Item in " + item.getCurrencyCode() + " on a " + currencyCode + " invoice");
        }
        this.number = number;
        this.orderNumber = orderNumber;
        this.date = new Date(date.getTime());
        this.receiver = receiver;
        this.items = new ArrayList<>(items);
        this.currencyCode = currencyCode;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    public Address getReceiver() {
        return receiver;
    }

    public Collection<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isDiscount() {
        return discountAmount != null && discountAmount.signum() != 0;
    }

    /** @return the discount as a positive amount, null if none. */
    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public boolean isTax() {
        return taxAmount != null && taxAmount.signum() != 0;
    }

    /** @return the tax included in the total, null if none. */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /** @return the sum of the items (price times pieces) less the discount plus the tax. */
    public BigDecimal getTotalAmount() {
        BigDecimal total = BigDecimal.ZERO;
        for (Item item : items) {
            total = total.add(item.getPrice().multiply(BigDecimal.valueOf(item.getNPurchases())));
        }
        if (isDiscount()) {
            total = total.subtract(discountAmount);
        }
        if (isTax()) {
            total = total.add(taxAmount);
        }
        return total;
    }

    /** @return how it was paid, e.g. "PayPal" or "Invoice". */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /** @return details of the payment, e.g. a transaction id or bank details; may span lines. */
    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPayment(String paymentMethod, String paymentInfo) {
        this.paymentMethod = paymentMethod;
        this.paymentInfo = paymentInfo;
    }

    /** @return the licence key the order delivered, null if none. */
    public String getLicenseReference() {
        return licenseReference;
    }

    public void setLicenseReference(String licenseReference) {
        this.licenseReference = licenseReference;
    }

    @Override
    public void setCreatedNowBy(Account createdBy) {
        auditFields.setCreatedNowBy(createdBy);
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        auditFields.setModifiedNowBy(modifiedBy);
    }

    @Override
    public String toString() {
        return "Invoice " + number + " (order " + orderNumber + ", " + getTotalAmount() + " " + currencyCode + ")";
    }
}
