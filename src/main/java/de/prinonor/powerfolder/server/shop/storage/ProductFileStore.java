/*
 * Keeps shop products as one XML file each under database/product inside the given folder, and
 * asks the folder to rescan every file it writes or deletes. Saving goes through XMLEncoder with
 * persistence delegates that rebuild a Product from its OID and a BigDecimal from its text;
 * loading uses XmlObjectReader and copies only known properties onto a new Product. The public
 * methods that touch files directly are synchronized on the store, and the lookup and listing
 * methods all go through listProducts or loadProduct, which turn unreadable files into nulls.
 */
package de.prinonor.powerfolder.server.shop.storage;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.shop.ProductStore;
import de.prinonor.powerfolder.server.util.XmlObjectReader;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ProductStore} based on XML serialization.
 */
public class ProductFileStore implements ProductStore {
    private static final Logger LOGGER = Logger.getLogger(ProductFileStore.class .getName());
    public static final String PRODUCT_DIR = "database/product";

    private Folder folder;
    private Path productDir;

    public ProductFileStore(Folder folder) {
        Reject.ifNull(folder, "Folder");
        this.folder = folder;
        // The directory is only resolved here; saveProduct creates it on first write.
        this.productDir = folder.getLocalBase().resolve(PRODUCT_DIR);
    }

    @Override
    public synchronized void saveProduct(Product product) {
        Reject.ifNull(product, "Product");
        Reject.ifBlank(product.getOID(), "OID is null");

        try {
            // A failure to create the directory is only logged; writeProduct then fails to open
            // the file and logs that too, so saveProduct does not throw on I/O errors.
            Files.createDirectories(productDir);
        } catch (IOException e) {
            LOGGER.fine(e.toString());
        }

        Path productFile = productDir.resolve(fileName(product.getOID()));
        writeProduct(product, productFile);
        // Rescanning makes the folder register the written file as changed.
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, productFile));
    }

    @Override
    public synchronized void deleteProduct(String oid) {
        Reject.ifBlank(oid, "OID is null");
        if (Files.notExists(productDir)) {
            return;
        }

        Path file = productDir.resolve(fileName(oid));
        try {
            // A missing file is only logged at fine level; the rescan still runs so the folder
            // records the current state.
            Files.delete(file);
        } catch (IOException e) {
            LOGGER.fine(e.toString());
        }
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, file));
    }

    @Override
    public synchronized Product findProduct(String oid) {
        if (Files.notExists(productDir)) {
            return null;
        }

        Path xml = productDir.resolve(fileName(oid));
        return loadProduct(xml);
    }

    @Override
    public Product findByArticleNo(String articleNo) {
        // Scans the sorted full list, so the first product in sort order with this article number
        // wins; each call reads every file.
        for (Product p : listProducts()) {
            if (p.getArticleNo().equals(articleNo)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public synchronized List<Product> listProducts() {
        List<Product> products = new ArrayList<>();
        // A missing directory makes newDirectoryStream throw, which yields an empty list. Every
        // entry is parsed, and files that fail to load are skipped.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(productDir)) {
            for (Path xml : dirStream) {
                Product product = loadProduct(xml);
                if (product != null) {
                    products.add(product);
                }
            }
        } catch (IOException e) {
            LOGGER.fine(e.toString());
        }

        // Sorted by Product's natural ordering.
        Collections.sort(products);
        return products;
    }

    @Override
    public List<Product> listVisibleProducts() {
        List<Product> filterProducts = new ArrayList<>();
        for (Product p : listProducts()) {
            if (p.isVisible()) {
                filterProducts.add(p);
            }
        }
        return filterProducts;
    }

    private String fileName(String orderId) {
        // The OID is Base64-encoded, passed through removeInvalidFilenameChars and given .xml;
        // saving, finding and deleting all derive the path this way, so they agree on the file for
        // an OID.
        return PathUtils.removeInvalidFilenameChars(Base64.encodeString(orderId)) + ".xml";
    }

    private Product loadProduct(Path f) {
        if (Files.notExists(f)) {
            return null;
        }
        try {
            return readProduct(f);
        } catch (InvalidObjectException e) {
            LOGGER.warning(f + ": Ignoring product, not written by the server. " + e);
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to load product from file "
                    + f + ". " + e, e);
            return null;
        }
    }

    static Product readProduct(Path f) throws IOException {
        XmlObjectReader r = XmlObjectReader.read(f, Product.class);
        // The Product delegate in registerPersistenceDelegates emits exactly one constructor
        // argument, the OID; any other count means the file was not written by this store.
        if (r.getArgumentCount() != 1) {
            throw new InvalidObjectException("Expected the OID, found "
                    + r.getArgumentCount() + " arguments");
        }
        Product product = new Product(r.getArgument(0, String.class));
        // Each known property is applied by an explicit setter call with its expected type;
        // unknown names are logged and skipped.
        for (String prop : r.getPropertyNames()) {
            switch (prop) {
                case "visible":
                    product.setVisible(r.getPrimitiveProperty(prop, Boolean.class));
                    break;
                case "orderIndex":
                    product.setOrderIndex(r.getPrimitiveProperty(prop, Integer.class));
                    break;
                case "articleNo":
                    product.setArticleNo(r.getObjectProperty(prop, String.class));
                    break;
                case "name":
                    product.setName(r.getObjectProperty(prop, String.class));
                    break;
                case "description":
                    product.setDescription(r.getObjectProperty(prop, String.class));
                    break;
                case "OSSize":
                    product.setOSSize(r.getPrimitiveProperty(prop, Long.class));
                    break;
                case "proLicenses":
                    product.setProLicenses(r.getPrimitiveProperty(prop, Integer.class));
                    break;
                case "price1M":
                    product.setPrice1M(r.getObjectProperty(prop, BigDecimal.class));
                    break;
                case "price12M":
                    product.setPrice12M(r.getObjectProperty(prop, BigDecimal.class));
                    break;
                case "currencyCode":
                    product.setCurrencyCode(r.getObjectProperty(prop, String.class));
                    break;
                default:
                    LOGGER.fine(f
                            + ": Ignoring unknown property " + prop
                            + " of product");
                    break;
            }
        }
        return product;
    }

    private void writeProduct(Product product, Path file) {
        // The encoder closes the output stream when the try block ends; any error is only logged.
        try (XMLEncoder enc = new XMLEncoder(Files.newOutputStream(file))) {
            registerPersistenceDelegates(enc);
            enc.writeObject(product);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to save product ("
                    + product + ") to file "
                    + file + ". " + e, e);
        }
    }

    private void registerPersistenceDelegates(
        XMLEncoder enc) {
        // BigDecimal has no no-argument constructor, so it is written as new BigDecimal(text);
        // toString keeps the scale, so 9.90 stays 9.90.
        enc.setPersistenceDelegate(BigDecimal.class, new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                BigDecimal bd = (BigDecimal) oldInstance;
                return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] { bd.toString() });
            }
        });
        // Product is written as new Product(oid) followed by the properties that differ from a
        // fresh instance, the form readProduct expects.
        enc.setPersistenceDelegate(Product.class, new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                Product p = (Product) oldInstance;
                return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] { p.getOID() });
            }
        });
    }
}
