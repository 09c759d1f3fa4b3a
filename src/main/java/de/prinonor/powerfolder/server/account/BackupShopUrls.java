/*
 * Holds URL prefixes for a shop admin page; an order id or a customer search query is appended to
 * them.
 */
package de.prinonor.powerfolder.server.account;

public class BackupShopUrls {
    public static final String ORDER_URL_PREFIX = "https://shop.example/backup-shop/admin/index.php?ToDo=viewOrders&orderId=";
    public static final String CUSTOMER_SEARCH_URL_PREFIX = "https://shop.example/backup-shop/admin/index.php?ToDo=viewCustomers&searchQuery=";
}
