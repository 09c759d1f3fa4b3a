/*
 * One line of a legacy shop invoice: how many of which article, its short text, and the price of
 * one piece in the invoice currency.
 */
package de.prinonor.powerfolder.pro.register.domain;

import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.math.BigDecimal;

public class Item implements Serializable {

    private static final long serialVersionUID = 100L;

    private final int nPurchases;
    private final String articleNo;
    private final String shortText;
    private final BigDecimal price;
    private final String currencyCode;

    /**
     * @param price
     *            the price of one piece
     */
    public Item(int nPurchases, String articleNo, String shortText, BigDecimal price, String currencyCode) {
        Reject.ifFalse(nPurchases > 0, "Illegal number of purchases: " + nPurchases);
        Reject.ifNull(price, "Price");
        Reject.ifBlank(currencyCode, "Currency code");
        this.nPurchases = nPurchases;
        this.articleNo = articleNo;
        this.shortText = shortText;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public int getNPurchases() {
        return nPurchases;
    }

    public String getArticleNo() {
        return articleNo;
    }

    public String getShortText() {
        return shortText;
    }

    /** @return the price of one piece. */
    public BigDecimal getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return nPurchases + "x " + articleNo + " " + price + " " + currencyCode;
    }
}
