/*
 * Where the files of one shop order live below a store's base directory:
 * database/orders/<year>/<order number>, the year being that of the order date. An order already
 * stored under another year is found there, so an order keeps its directory when it is looked up
 * or saved again in a later year.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.server.shop.storage.InvoiceFileStore;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Date;

public final class OrderPaths {

    private OrderPaths() {
    }

    /**
     * @param base
     *            the base directory of the store
     * @param orderNumber
     *            the order number; characters not allowed in file names are dropped
     * @param date
     *            the order date, which chooses the year directory of a new order
     * @return the directory of the order, existing or not.
     */
    public static Path resolveOrderDir(Path base, String orderNumber, Date date) {
        Reject.ifNull(base, "Base");
        Reject.ifBlank(orderNumber, "Order number");
        Reject.ifNull(date, "Date");
        String dirName = PathUtils.removeInvalidFilenameChars(orderNumber.trim());
        Reject.ifTrue(dirName.isEmpty() || dirName.startsWith("."), "Illegal order number: " + orderNumber);
        Path ordersDir = base.resolve(InvoiceFileStore.ORDERS_DIR);
        if (Files.isDirectory(ordersDir)) {
            try (DirectoryStream<Path> years = Files.newDirectoryStream(ordersDir,
                p -> p.getFileName().toString().matches("\\d{4}")))
            {
                for (Path year : years) {
                    if (Files.isDirectory(year.resolve(dirName))) {
                        return year.resolve(dirName);
                    }
                }
            } catch (IOException e) {
                // Unreadable orders dir: the order goes where its date puts it.
            }
        }
        int year = date.toInstant().atZone(ZoneId.systemDefault()).getYear();
        return ordersDir.resolve(String.valueOf(year)).resolve(dirName);
    }
}
