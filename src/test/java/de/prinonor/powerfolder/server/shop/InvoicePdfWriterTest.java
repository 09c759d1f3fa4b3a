/*
 * The legacy invoice PDF: the bundled one-page template stamped with the receiver, the numbers,
 * every item row (also those after the 7th) and the totals below the last row.
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class InvoicePdfWriterTest {

    @Test
    void drawsAllItemsAndTotalsOnTheTemplatePage() throws Exception {
        Address receiver = new Address();
        receiver.setName1("Example Ltd");
        receiver.setStreet1("1 Example Road");
        receiver.setZipCode("EX1 2AB");
        receiver.setCity("Exampleton");
        receiver.setCountry("United Kingdom");
        receiver.setCountryCode("GB");
        List<Item> items = new ArrayList<>();
        // Twenty rows, far past the seventh, each with a numbered description so the loop further
        // down can look for every row by its text.
        for (int i = 1; i <= 20; i++) {
            items.add(new Item(i, "ART-" + i, "Article number " + i, new BigDecimal("10.00"), "EUR"));
        }
        Invoice invoice = new Invoice("R-42", "O-4711", new Date(), receiver, items, "EUR");
        invoice.setPayment("Invoice", "Please pay within 14 days.");

        // createPdf returns the whole document as bytes, which the com.lowagie PdfReader parses
        // straight from memory without writing a file.
        byte[] pdf = new InvoicePdfWriter(invoice).createPdf();

        PdfReader reader = new PdfReader(pdf);
        // Exactly one page: all twenty rows and the totals must fit on the template page instead
        // of spilling onto a second page.
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // INVOICE comes from the bundled template, not from the invoice data, so finding it shows
        // the rows were stamped over the template rather than onto a blank page.
        assertTrue(text.contains("INVOICE"), "template page: " + text);
        assertTrue(text.contains("Example Ltd"), text);
        assertTrue(text.contains("Invoice No. R-42"), text);
        assertTrue(text.contains("O-4711"), text);
        for (int i = 1; i <= 20; i++) {
            assertTrue(text.contains("Article number " + i), "item " + i + " missing: " + text);
        }
        // 2100.00 equals 10.00 times 1+2+…+20 = 210, which is the sum the totals give when each
        // row's first constructor argument counts as its quantity.
        assertTrue(text.contains("2100.00 EUR"), text);
        assertTrue(text.contains("Please pay within 14 days."), text);
    }
}
