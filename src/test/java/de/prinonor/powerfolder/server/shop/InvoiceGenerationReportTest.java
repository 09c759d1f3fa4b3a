/*
 * The report of an invoicing run: a run that finds no reseller reports itself complete instead of
 * failing on its progress, and a run's counters and amounts come out in its JSON form.
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONWriter;
import org.junit.jupiter.api.Test;

class InvoiceGenerationReportTest {

    @Test
    void runWithoutResellersReportsCompleteAndCountsAmounts() throws Exception {
        InvoiceGenerationReport report = new InvoiceGenerationReport(List.of());
        report.month = 3;
        report.year = 2026;
        report.invoicesTotal = InvoiceBatchService.UNLIMITED;
        report.resellersTotal = 0;
        assertTrue(report.toString().contains("100%"), report.toString());
        assertEquals(100, json(report).getInt("progress"));

        report.resellersTotal = 2;
        report.resellersProcessed.set(2);
        report.invoicesGenerated.set(1);
        report.addAmount(new BigDecimal("25.00"));
        report.invoicesSkipped.set(1);
        report.finishedDate = new Date();
        JSONObject finished = json(report);
        assertEquals("PARTIAL_FINISHED", finished.getString("status"));
        assertEquals(1, finished.getInt("invoicesGenerated"));
        assertEquals(0, new BigDecimal("25.00").compareTo(finished.getBigDecimal("totalAmount")));
    }

    private static JSONObject json(InvoiceGenerationReport report) {
        StringWriter out = new StringWriter();
        report.writeJson(new JSONWriter(out));
        return new JSONObject(out.toString());
    }
}
