/*
 * The legacy shop's file stores in a synced folder: invoices saved by order number (in the year
 * directory of the order) and by licence, found again, also from an earlier year, with running
 * invoice numbers; products saved as XML, listed in their order, filtered, found and deleted.
 */
package de.prinonor.powerfolder.server.shop.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopFileStoresTest {

    /** Not under the temp dir: the server's storage guard refuses folder bases there. */
    private Path dir;

    @BeforeEach
    void createDir() throws Exception {
        // createDirectories makes target/guarded-dirs first; the absolute path fixes the location
        // no matter how it is resolved later.
        dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "guarded-dirs")
            .toAbsolutePath()), "shop");
    }

    @Test
    void storesInvoicesAndProductsInTheFolder() throws Exception {
        Path config = dir.resolve("shop.config");
        // Port 0 lets the controller take a free port. Backslashes become forward slashes because
        // in this key=value format a backslash is read as an escape, which would break Windows
        // paths.
        Files.writeString(config, "net.port=0\nfolders.base.dir=" + dir.resolve("base").toString().replace("\\", "/")
            + "\n");
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        // The controller is shut down even when an assertion fails, so it does not keep running
        // past the test.
        try {
            storeInFolder(controller);
        } finally {
            controller.shutdown();
        }
    }

    private void storeInFolder(Controller controller) throws Exception {
        Path base = dir.resolve("base").resolve("Shop");
        Folder folder = controller.getFolderRepository().createFolder(FolderInfoFactory.newTopFolder("Shop"),
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));

        InvoiceFileStore invoices = new InvoiceFileStore(folder);
        // false only shows the next number; true takes it: false gives R-1, true gives R-1 and
        // takes it, true gives R-2, then false shows R-3 without taking it.
        assertEquals("R-1", invoices.nextInvoiceNumber(false));
        assertEquals("R-1", invoices.nextInvoiceNumber(true));
        assertEquals("R-2", invoices.nextInvoiceNumber(true));
        assertEquals("R-3", invoices.nextInvoiceNumber(false));

        Address receiver = new Address();
        receiver.setName1("Example GmbH");
        receiver.setCountryCode("DE");
        // The invoice uses R-2, the last number that was taken.
        Invoice invoice = new Invoice("R-2", "O-100", new Date(), receiver,
            List.of(new Item(1, "CLOUD-1TB", "Cloud 1 TB", new BigDecimal("9.90"), "EUR")), "EUR");
        invoice.setLicenseReference("LIC-9");
        invoices.saveInvoice(invoice);
        // The order directory is named by the year of today's date, because the invoice is dated
        // now.
        Path orderFile = base.resolve("database/orders").resolve(String.valueOf(Year.now().getValue()))
            .resolve("O-100/Invoice.pf");
        assertTrue(Files.exists(orderFile), orderFile.toString());
        assertEquals("R-2", invoices.findByOrderNumber("O-100").getNumber());
        // The licence lookup returns the same invoice; its total is the one item's price of 9.90.
        assertEquals(new BigDecimal("9.90"), invoices.findByLicenseReference("LIC-9").getTotalAmount());
        // An unknown order number gives null.
        assertNull(invoices.findByOrderNumber("O-404"));

        // An order stored in an earlier year is still found by its number.
        Path earlier = base.resolve("database/orders/2020/O-100");
        Files.createDirectories(earlier.getParent());
        // Moving the order directory into 2020 makes it an order of an earlier year; the lookup
        // must search the other year directories, not only the current one.
        Files.move(orderFile.getParent(), earlier);
        assertEquals("R-2", invoices.findByOrderNumber("O-100").getNumber());

        ProductFileStore products = new ProductFileStore(folder);
        // Saved in order index 2, 1, 3 so the listing cannot just follow the save order.
        products.saveProduct(product("p-2", "CLOUD-5TB", 2, true));
        products.saveProduct(product("p-1", "CLOUD-1TB", 1, true));
        products.saveProduct(product("p-3", "OLD", 3, false));
        // The expected list follows order index 1, 2, 3.
        assertEquals(List.of("CLOUD-1TB", "CLOUD-5TB", "OLD"),
            products.listProducts().stream().map(Product::getArticleNo).toList());
        // p-3 is saved as invisible, so two of the three products are visible.
        assertEquals(2, products.listVisibleProducts().size());
        assertEquals("p-2", products.findByArticleNo("CLOUD-5TB").getOID());
        Product loaded = products.findProduct("p-1");
        // Price and currency come back from the stored XML unchanged.
        assertEquals(new BigDecimal("9.90"), loaded.getPrice1M());
        assertEquals("EUR", loaded.getCurrencyCode());
        products.deleteProduct("p-1");
        assertNull(products.findProduct("p-1"));
        // Deleting p-1 leaves the other two products.
        assertEquals(2, products.listProducts().size());
    }

    private static Product product(String oid, String articleNo, int orderIndex, boolean visible) {
        Product product = new Product(oid);
        product.setArticleNo(articleNo);
        // The name is set to the article number; the test only tells products apart by OID and
        // article number.
        product.setName(articleNo);
        product.setOrderIndex(orderIndex);
        product.setVisible(visible);
        product.setPrice1M(new BigDecimal("9.90"));
        product.setCurrencyCode("EUR");
        return product;
    }
}
