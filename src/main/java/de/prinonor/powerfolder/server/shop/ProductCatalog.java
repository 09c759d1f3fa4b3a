/*
 * Read-only lookup of Stripe products and prices: list all products, list the prices of one
 * product, or fetch a single product or price by id. Each call can throw StripeException.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Product;

import java.util.List;

public interface ProductCatalog {

    /** Returns the Stripe products. */
    List<Product> listProducts() throws StripeException;

    /** Returns all prices for the provided product. */
    List<Price> listPrices(String productId) throws StripeException;

    /** Returns a specific price. */
    Price getPrice(String priceId) throws StripeException;

    /** Returns a specific product. */
    Product getProduct(String productId) throws StripeException;

}
