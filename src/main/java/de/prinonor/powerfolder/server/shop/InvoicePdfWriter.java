/*
 * Renders one invoice as PDF bytes by stamping page 1 of a classpath template onto a new A4 page
 * and drawing text blocks over it at fixed page coordinates. The constructor fixes the invoice and
 * three Helvetica fonts. createPdf then calls the write methods in a set order: receiver and
 * header fields, column headers, one row per item, totals, then payment. Each write method builds
 * a newline-joined string and places it in its own ColumnText rectangle on the shared direct
 * content, so blocks never flow into one another. Item rows reuse the header x positions 35, 135
 * and 365, and the item index moves each row down.
 */
package de.prinonor.powerfolder.server.shop;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import de.prinonor.powerfolder.pro.register.domain.Address;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

/**
 * PDF Invoice writing utility class using iText.
 */
public class InvoicePdfWriter {

    private static final String COUNTRY_NAME = "Deutschland";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
        "dd.MM.yyyy");

    /**
     * These margins only configure the Document. Every block is drawn with absolute coordinates in
     * points from the bottom-left page corner, so changing a margin moves no text, except where
     * MARGIN_LEFT, CONTENT_BOTTOM, MARGIN_BOTTOM or SUMMARY_TOP are reused directly as
     * coordinates.
     */
    private static final float MARGIN_LEFT = 35;
    private static final float MARGIN_RIGHT = 60;
    private static final float MARGIN_TOP = 280;
    private static final float MARGIN_BOTTOM = 100;
    private static final float CONTENT_BOTTOM = 100;
    /**
     * SUMMARY_TOP minus 100 gives 230, the lower y bound of both totals columns, which reach up to
     * 390, the same bound the item rows use; with more rows both bounds move down alike.
     */
    private static final float SUMMARY_TOP = 330;

    /**
     * The single invoice read by every write method; it is fixed at construction.
     */
    private final Invoice invoice;

    // Fonts
    private final Font regularFont;
    private final Font boldFont;
    private final Font titleFont;

    public InvoicePdfWriter(Invoice invoice) {
        Reject.ifNull(invoice, "Invoice is null");
        // Rejecting an empty item list here means createPdf always draws at least one item row.
        Reject.ifTrue(invoice.getItems().isEmpty(), "Invoice without items");
        this.invoice = invoice;

        // Two 9-point fonts for body text and headings, plus an 11-point bold font used only for
        // the invoice number line.
        regularFont = FontFactory.getFont(
            FontFactory.HELVETICA, 9, Font.NORMAL);
        boldFont = FontFactory.getFont(
            FontFactory.HELVETICA, 9, Font.BOLD);
        titleFont = FontFactory.getFont(
            FontFactory.HELVETICA, 11, Font.BOLD);
    }

    /** Create the PDF as byte array. */
    public byte[] createPdf()
        throws IOException, DocumentException {
        // Load template of PDF from classpath
        InputStream inStream =
            Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("ecommerce/Invoice_Template.pdf");
        // Failing here keeps PdfReader from receiving a null stream when the template is not on
        // the classpath.
        if (inStream == null) {
            throw new IllegalStateException(
                "Invoice Template pdf not found in classpath");
        }
        PdfReader pdfReader;
        try {
            pdfReader = new PdfReader(inStream);
        } finally {
            inStream.close();
        }

        try {
            Document document = createDocument();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The writer must be bound to the document before open(), and all drawing must happen
            // between open() and close(). close() completes the PDF in the byte buffer, which is
            // why toByteArray is read only afterwards.
            PdfWriter pdfWriter = PdfWriter.getInstance(document, os);
            document.open();
            // Only the first template page is imported. addTemplate with the identity matrix (1, 0,
            // 0, 1, 0, 0) places it unscaled at the origin, underneath all text drawn afterwards.
            PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, 1);
            pdfWriter.getDirectContent().addTemplate(page, 1, 0, 0, 1, 0, 0);

            // Header
            writeReceiverAddress(pdfWriter.getDirectContent());
            writeOrderNumber(pdfWriter.getDirectContent());
            writeDate(pdfWriter.getDirectContent());
            writeInvoiceNumber(pdfWriter.getDirectContent());

            // Items
            writeArticleHeader(pdfWriter.getDirectContent());
            writeDescriptionHeader(pdfWriter.getDirectContent());
            writePriceHeader(pdfWriter.getDirectContent());
            // index counts items from zero and is the only input that shifts a row down, by 12
            // points per item.
            int index = 0;
            for (Item item : invoice.getItems()) {
                writeItemQuantity(pdfWriter.getDirectContent(), item, index);
                writeItemDescription(pdfWriter.getDirectContent(), item, index);
                writeItemPrice(pdfWriter.getDirectContent(), item, index);
                index++;
            }

            // Total
            writeTotalLabels(pdfWriter.getDirectContent());
            writeTotalValues(pdfWriter.getDirectContent());
            writePaymentHeader(pdfWriter.getDirectContent());
            writePaymentMethod(pdfWriter.getDirectContent());

            document.close();
            return os.toByteArray();
        } finally {
            pdfReader.close();
        }
    }

    private void
        writeReceiverAddress(PdfContentByte c)
            throws DocumentException {

        // Print out address
        Address add = invoice.getReceiver();
        String content = add.getName1();
        if (!StringUtils.isBlank(add.getName2())) {
            content = appendLine(content, add.getName2());
        }
        content = appendLine(content, "");
        content = appendLine(content, add.getStreet1());
        content = appendLine(content, add.getStreet2());
        content = appendLine(content, add.getStreet3());
        // Appended directly rather than through appendLine, so an empty line always separates the
        // street lines from the city line.
        content += "\n";
        content = appendLine(content, add.getCityAndZip());
        if (!StringUtils.isBlank(add.getState())) {
            content = appendLine(content, add.getState());
        }
        // The country line is dropped when it matches COUNTRY_NAME ignoring case, so DEUTSCHLAND
        // prints no country line, while any other non-blank country is printed.
        if (!COUNTRY_NAME.equalsIgnoreCase(add.getCountry())) {
            content = appendLine(content, add.getCountry());
        }
        if (!StringUtils.isBlank(add.getEmail())) {
            content = appendLine(content, add.getEmail());
        }

        Phrase p = new Phrase(content, regularFont);
        ColumnText ct = new ColumnText(c);
        // The address sits in its own box, x 35 to 340 and y 600 to 730, with 15-point leading,
        // above the order-number and date fields.
        ct.setSimpleColumn(p,
            MARGIN_LEFT, 600, 340, 730, 15, Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writeOrderNumber(PdfContentByte c)
            throws DocumentException {
        // appendLine yields the label on one line and the number on the next, for example Order
        // Number followed by R-42; a blank number leaves only the label.
        String content = appendLine("Order Number", invoice.getOrderNumber());
        writeParagraph(c, content, regularFont, MARGIN_LEFT, 390, 500, 590);
    }

    private void
        writeDate(PdfContentByte c) throws DocumentException {
        String date;
        synchronized (DATE_FORMAT) {
            date = DATE_FORMAT.format(invoice.getDate());
        }
        String content =
            appendLine("Date", date);
        // Same y range as the order number but starting at x 365, so the date prints to the right
        // of it on the same lines.
        writeParagraph(c, content, regularFont, 365, 390, 500, 590);
    }

    private void writeInvoiceNumber(PdfContentByte c)
        throws DocumentException {
        String content = "Invoice No. " + invoice.getNumber();
        // The top bound of 540 is 50 points below the 590 used by the order number and date, so
        // the larger title appears beneath those fields.
        writeParagraph(c, content, titleFont, MARGIN_LEFT, 390, 500, 540);
    }

    /**
     * Write line 1: Article header descriptions.
     */
    private void
        writeArticleHeader(PdfContentByte c)
            throws DocumentException {
        // Only the spaces inside the string separate the # and Article No. labels. This block,
        // Description at x 135 and Price at x 365 all start at y 500, 15 points above the first
        // item row.
        String content = "#   Article No.";
        Phrase p = new Phrase(content, boldFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, MARGIN_LEFT, 390, 540, 500, 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writeDescriptionHeader(PdfContentByte c)
            throws DocumentException {
        String content = "Description";
        Phrase p = new Phrase(content, boldFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, 135, 390, 540, 500, 15, Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writePriceHeader(PdfContentByte c)
            throws DocumentException {
        String content = "Price";
        Phrase p = new Phrase(content, boldFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, 365, 390, 540, 500, 15, Element.ALIGN_LEFT);
        ct.go();
    }

    /**
     * Write the item lines, one row per item.
     */
    private void writeItemQuantity(PdfContentByte c, Item item, int index)
        throws DocumentException {
        // Quantity and article number share one string, so 3 purchases of article A1 print as 3x
        // A1.
        String content = item.getNPurchases() + "x  "
            + item.getArticleNo();
        Phrase p = new Phrase(content, regularFont);
        ColumnText ct = new ColumnText(c);
        // The top bound 485 - index * 12 moves each row 12 points down: index 0 starts at 485 and
        // index 2 at 461, while the bottom bound stays at 390 for the rows that fit above it.
        ct.setSimpleColumn(p, MARGIN_LEFT, itemRowBottom(index), 540, itemRowTop(index), 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    private void writeItemDescription(PdfContentByte c, Item item, int index)
        throws DocumentException {
        String content = item.getShortText();
        Phrase p = new Phrase(content, regularFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, 135, itemRowBottom(index), 540, itemRowTop(index), 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    private void writeItemPrice(PdfContentByte c, Item item, int index)
        throws DocumentException {
        // The line total is unit price times purchase count in BigDecimal, printed at its natural
        // scale: a price of 9.90 bought 3 times yields 29.70, followed by the currency code.
        String content = item.getPrice().multiply(
            new BigDecimal(item.getNPurchases())) + " "
            + item.getCurrencyCode();
        Phrase p = new Phrase(content, regularFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, 365, itemRowBottom(index), 540, itemRowTop(index), 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writeTotalLabels(PdfContentByte c)
            throws DocumentException {

        // Total description
        String content = "";
        // Discount and tax lines are added only when their flags are set. writeTotalValues checks
        // the same flags in the same order, so each label faces its amount, and Total amount is
        // always the last line in both columns.
        if (invoice.isDiscount()) {
            content += "Extra Discount\n";
        }
        if (invoice.isTax()) {
            content += "Tax (19%)\n";
        }
        content += "Total amount";
        Phrase p = new Phrase(content, boldFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, 135, totalsTop(), 540, totalsBottom(), 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writeTotalValues(PdfContentByte c)
            throws DocumentException {

        // Total price
        String content = "";
        // The discount value is printed with a minus sign placed in front of it.
        if (invoice.isDiscount()) {
            content += "-" + invoice.getDiscountAmount() + " "
                + invoice.getCurrencyCode() + "\n";
        }
        if (invoice.isTax()) {
            content += invoice.getTaxAmount() + " "
                + invoice.getCurrencyCode() + "\n";
        }
        content += invoice.getTotalAmount()
            + " " + invoice.getCurrencyCode();
        Phrase pr = new Phrase(content, boldFont);
        ColumnText ctr = new ColumnText(c);
        ctr.setSimpleColumn(pr, 365, totalsTop(), 540, totalsBottom(), 15,
            Element.ALIGN_LEFT);
        ctr.go();
    }

    /**
     * Write payment
     */
    private void
        writePaymentHeader(PdfContentByte c)
            throws DocumentException {
        Phrase p = new Phrase("Payment method", regularFont);
        ColumnText ct = new ColumnText(c);
        // The header box spans y 250 to 290. The method block below starts at y 270 and runs down
        // to MARGIN_BOTTOM (100). Both are placed relative to CONTENT_BOTTOM, so changing it moves
        // both.
        ct.setSimpleColumn(p, MARGIN_LEFT, CONTENT_BOTTOM + 190, 540,
            CONTENT_BOTTOM + 150, 15, Element.ALIGN_LEFT);
        ct.go();
    }

    private void
        writePaymentMethod(PdfContentByte c)
            throws DocumentException {
        String content = invoice.getPaymentMethod();
        // Payment info is split on newlines. StringTokenizer treats consecutive newlines as one
        // delimiter, and whitespace-only lines become empty after trim and are dropped by
        // appendLine, so no blank line reaches the PDF.
        if (StringUtils.isNotBlank(invoice.getPaymentInfo())) {
            StringTokenizer nizer =
                new StringTokenizer(invoice.getPaymentInfo(), "\n");
            String line;
            while (nizer.hasMoreTokens()) {
                line = nizer.nextToken().trim();
                if (line.length() > 70) {
                    // A line longer than 70 characters is split once, at the first space at or
                    // after index 70. For an 85-character line whose first such space is at index
                    // 74, the first part keeps characters 0 to 73 and the second part starts at
                    // 75. The second part is not checked again.
                    int indexOfSpace = line.indexOf(" ", 70);
                    if (indexOfSpace < 0) {
                        // No space to break the line at
                        content = appendLine(content, line);
                        continue;
                    }
                    String firstLine = line.substring(0, indexOfSpace);
                    String secondLine =
                        line.substring(indexOfSpace + 1, line.length());
                    content = appendLine(content, firstLine);
                    content = appendLine(content, secondLine);
                } else {
                    content = appendLine(content, line);
                }
            }
        }
        Phrase p = new Phrase(content, regularFont);
        ColumnText ct = new ColumnText(c);
        ct.setSimpleColumn(p, MARGIN_LEFT, CONTENT_BOTTOM + 170, 540,
            MARGIN_BOTTOM, 15, Element.ALIGN_LEFT);
        ct.go();
    }

    // Util methods *****************************************************

    /** The top of an item row: index 0 starts at 485, each further row 12 points lower. */
    private static float itemRowTop(int index) {
        return 485 - index * 12;
    }

    /**
     * The bottom of an item row: the common line 390 while the row fits above it, else one line
     * below its top, so rows after the 7th are drawn too.
     */
    private static float itemRowBottom(int index) {
        return Math.min(390, itemRowTop(index) - 15);
    }

    /** The top of the totals: 390, or below the last item row when the rows reach further. */
    private float totalsTop() {
        return Math.min(390, itemRowTop(invoice.getItems().size()) - 6);
    }

    /** The bottom of the totals: 230, or lower by as much as the totals top moved down. */
    private float totalsBottom() {
        return SUMMARY_TOP - 100 - (390 - totalsTop());
    }

    private static Document createDocument() {
        // The template page is laid onto this A4 page. The margins affect only flow content added
        // to the Document, and this class adds none.
        Document document = new Document(PageSize.A4);
        document.setMargins(MARGIN_LEFT, MARGIN_RIGHT, MARGIN_TOP,
            MARGIN_BOTTOM);
        return document;
    }

    private Paragraph createParagraph(String text, Font font) {
        // font.getCalculatedLeading(1.2f) sets the paragraph leading to 1.2 times the font size, for example
        // 10.8 for the 9-point fonts.
        return new Paragraph(font.getCalculatedLeading(1.2f), text, font);
    }

    /**
     * Used by the header fields. It wraps text in a Paragraph and draws it in the rectangle from
     * lower-left (llx, lly) to upper-right (urx, ury), left aligned with 15-point leading.
     */
    private void writeParagraph(PdfContentByte content, String text, Font font,
        float llx, float lly, float urx, float ury)
        throws DocumentException {

        Paragraph paragraph = createParagraph(text, font);
        ColumnText ct = new ColumnText(content);
        ct.setSimpleColumn(paragraph, llx, lly, urx, ury, 15,
            Element.ALIGN_LEFT);
        ct.go();
    }

    /**
     * Adds a newline only when the new part is not blank and otherwise returns c unchanged, so
     * optional address parts never leave empty lines.
     */
    private static String appendLine(String c, String content) {
        if (StringUtils.isBlank(content)) {
            return c;
        }
        return c + "\n" + nullToEmpty(content);
    }

    private static String nullToEmpty(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

}
