/*
 * Stores invoices as Java-serialized Invoice.pf files and hands out sequential invoice numbers
 * kept in a text file at the folder's base. Each invoice is written under the directory OrderPaths
 * gives for its order number and, when it has a license reference, again under
 * database/orders/<license>, so it can be found by either key. Reading goes through
 * LookAheadObjectInputStream limited to ALLOWED_CLASSES. Before each write the invoice is stamped
 * as created or modified by the current web session account.
 */
package de.prinonor.powerfolder.server.shop.storage;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.server.shop.OrderPaths;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

/**
 * Invoice file store.
 */
public class InvoiceFileStore extends Loggable implements InvoiceStore {
    private static final String CURRENT_NUMBER_FILE = "CurrentInvoiceNumber.txt";

    /**
     * loadInvoice passes this set to LookAheadObjectInputStream; it is built from the invoice
     * domain package prefix plus the audit-field and license-key info classes.
     */
    static final Set<String> ALLOWED_CLASSES = LookAheadObjectInputStream.fileClasses(
        "de.prinonor.powerfolder.pro.register.domain.",
        AuditFields.class.getName(),
        LicenseKey.LicenseKeyInfo.class.getName());
    private Folder folder;

    public static final String ORDERS_DIR = "database/orders";

    public InvoiceFileStore(Folder folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    @Override
    public Invoice findByOrderNumber(String orderNumber) {
        Path invoiceFile = orderPath(orderNumber);
        logFine("Loading invoice by order number " + orderNumber + " from "
                + invoiceFile.toAbsolutePath());
        return loadInvoice(invoiceFile);
    }

    @Override
    public Invoice findByLicenseReference(String license) {
        Path invoiceFile = licenseReferencePath(license);
        logFine("Loading invoice by license reference " + license + " from "
                + invoiceFile.toAbsolutePath());
        return loadInvoice(invoiceFile);
    }

    private Invoice loadInvoice(Path invoiceFile) {
        if (Files.notExists(invoiceFile)) {
            return null;
        }
        // Missing or empty files give null, InvalidClassException is logged and gives null, and
        // any other failure is rethrown as a RuntimeException.
        try (ObjectInputStream in = LookAheadObjectInputStream.openFile(invoiceFile, ALLOWED_CLASSES)) {
            return (Invoice) in.readObject();
        } catch (FileNotFoundException e) {
            // OK
            return null;
        } catch (EOFException e) {
            // OK
            return null;
        } catch (InvalidClassException e) {
            logWarning(invoiceFile + ": Ignoring invoice, unable to read. " + e);
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Error loading invoice: " + e);
        }
    }

    @Override
    public void saveInvoice(Invoice invoice) {
        try {
            Path orderInvoice = orderPath(invoice.getOrderNumber());
            writeInvoice(invoice, orderInvoice);

            if (StringUtils.isNotBlank(invoice.getLicenseReference())) {
                // Also store under the license reference
                Path licenseInvoice = licenseReferencePath(invoice.getLicenseReference());
                writeInvoice(invoice, licenseInvoice);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error storing invoice", e);
        }
    }

    private void writeInvoice(Invoice invoice, Path invoiceFile) {
        try {
            // Stamping depends on this particular file: when the license copy does not yet exist,
            // the invoice is marked created again even if the order copy already existed.
            if (Files.notExists(invoiceFile)) {
                invoice.setCreatedNowBy(WebAuth.getSessionAccount());
            } else {
                invoice.setModifiedNowBy(WebAuth.getSessionAccount());
            }
            // Parent directories are created so the first invoice of an order can be written.
            Files.createDirectories(invoiceFile.getParent());
            logFine("Storing invoice " + invoice.getNumber() + " to "
                    + invoiceFile.toAbsolutePath());

            OutputStream outputStream = Files.newOutputStream(invoiceFile);
            outputStream = new BufferedOutputStream(outputStream);
            ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(invoice);
            out.close();
            outputStream.close();
        } catch (Exception e) {
            throw new RuntimeException("Error storing invoice", e);
        }
    }

    @Override
    public String nextInvoiceNumber(boolean forCreation) {
        try {
            // Returns the stored number; with forCreation true the file is also advanced, so later
            // creating calls get the next number. Example: the file holds R-41; the call returns
            // R-41 and the file then holds R-42.
            String currentNumber = readCurrentNumber();
            if (forCreation) {
                storeCurrentNumber(currentNumber);
            }
            return currentNumber;
        } catch (IOException e) {
            throw new RuntimeException("Unable to get current invoice number",
                e);
        }
    }

    private void storeCurrentNumber(String currentNumber) throws IOException {
        // Takes the text after the first hyphen, trims it and adds one; the prefix is always
        // written as R-.
        String lastNumber = currentNumber.substring(
            currentNumber.indexOf("-") + 1, currentNumber.length());
        int i = Integer.valueOf(lastNumber.trim());
        i++;
        String newNumber = "R-" + i;

        Path currentNumberFile = folder.getLocalBase().resolve(CURRENT_NUMBER_FILE);
        OutputStream os = Files.newOutputStream(currentNumberFile);
        os.write(newNumber.getBytes("UTF-8"));
        os.close();
    }

    private String readCurrentNumber() throws IOException {
        Path currentNumberFile = folder.getLocalBase().resolve
            (CURRENT_NUMBER_FILE);
        if (Files.notExists(currentNumberFile)) {
            // Without a file, numbering starts at R-1; a creating call then writes R-2.
            return "R-1";
        } else {
            InputStream inputStream = Files.newInputStream(currentNumberFile);
            byte[] b = new byte[(int) Files.size(currentNumberFile)];
            inputStream.read(b);
            inputStream.close();
            return new String(b, "UTF-8");
        }
    }

    private Path orderPath(String orderNumber) {
        // The order directory is computed by OrderPaths from the base, the order number and the
        // current date at the moment of the call.
        Path orderDir = OrderPaths.resolveOrderDir(folder.getLocalBase(), orderNumber, new Date());
        return orderDir.resolve("Invoice.pf");
    }

    private Path licenseReferencePath(String license) {
        // Unlike orderPath, this path depends on no date, only on the license reference.
        Path orderDir = folder.getLocalBase().resolve(ORDERS_DIR).resolve(license);
        return orderDir.resolve("Invoice.pf");
    }
}
