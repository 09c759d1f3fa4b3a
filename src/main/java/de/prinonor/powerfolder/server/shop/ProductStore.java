/*
 * Store of the shop's own product list (legacy shop, before Stripe products): save, delete, find
 * by OID or article number, and list all or the visible ones in their sort order.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.domain.Product;

import java.util.List;

public interface ProductStore {

    /** Stores the product, replacing one with the same OID. */
    void saveProduct(Product product);

    /** Deletes the product with the OID; an unknown OID is no error. */
    void deleteProduct(String oid);

    /** @return the product with the OID, null if none. */
    Product findProduct(String oid);

    /** @return the first product with the article number, null if none. */
    Product findByArticleNo(String articleNo);

    /** @return all products, sorted. */
    List<Product> listProducts();

    /** @return the products shown in the shop, sorted. */
    List<Product> listVisibleProducts();
}
