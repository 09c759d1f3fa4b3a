/*
 * An amount of money in one currency (ISO code such as "EUR").
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.util.Reject;

import java.math.BigDecimal;

/**
 * Keeps an amount and a currency code that the constructor rejects when null or blank; both fields
 * are final and immutable, so an instance never changes once built.
 */
public final class CurrencyAmount {

    private final BigDecimal amount;
    private final String currencyCode;

    public CurrencyAmount(BigDecimal amount, String currencyCode) {
        Reject.ifNull(amount, "Amount");
        Reject.ifBlank(currencyCode, "Currency code");
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent notation and keeps the scale, so new BigDecimal("1E+3")
        // prints as "1000 EUR" and 12.50 as "12.50 EUR".
        return amount.toPlainString() + " " + currencyCode;
    }
}
