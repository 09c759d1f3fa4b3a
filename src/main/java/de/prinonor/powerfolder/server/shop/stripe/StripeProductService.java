/*
 * Reads the Stripe product catalog, meaning active products, their active prices and single
 * products or prices by id. Every failure is passed on to the caller as a StripeException instead
 * of being handled here.
 */
package de.prinonor.powerfolder.server.shop.stripe;

import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.net.RequestOptions;
import com.stripe.param.PriceListParams;
import com.stripe.param.ProductListParams;

import de.prinonor.powerfolder.server.shop.ProductCatalog;

import java.util.List;

public class StripeProductService implements ProductCatalog {

    private final RequestOptions requestOptions;

    public StripeProductService(String apiKey) {
        this.requestOptions = RequestOptions.builder().setApiKey(apiKey).build();
    }

    @Override
    public List<Product> listProducts() throws StripeException {
        // Only active products are listed, and only the single page that this one list request
        // returns (at most 100, the largest page Stripe gives).
        ProductListParams params = ProductListParams.builder()
                .setActive(true).setLimit(100L)
                .build();
        return Product.list(params, requestOptions).getData();
    }

    @Override
    public List<Price> listPrices(String productId) throws StripeException {
        // Only active prices of the given product are returned, from one page of at most 100
        // entries.
        PriceListParams params = PriceListParams.builder()
                .setProduct(productId)
                .setActive(true)
                .setLimit(100L)
                .build();
        return Price.list(params, requestOptions).getData();
    }

    @Override
    public Price getPrice(String priceId) throws StripeException {
        return Price.retrieve(priceId);
    }

    @Override
    public Product getProduct(String id) throws StripeException {
        return Product.retrieve(id);
    }
}
