/*
 * Collects the progress and results of one run that generates invoices for a month and year across
 * resellers and organizations, and renders them as JSON or a one-line summary. Counters updated
 * from several threads are AtomicIntegers, while the amount and organization lists change through
 * synchronized methods. Each organization moves from the remaining list to the processed list as
 * it is handled. A run counts as running until finishedDate is set, and cancelled overrides every
 * other status. readObject repairs fields missing from older serialized forms.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.Format;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Report about an invoice generation round.
 */
public class InvoiceGenerationReport implements Serializable {

    /**
     * Turns the fraction of processed resellers into a whole percent.
     */
    private static final long PERCENT_FACTOR = 100L;

    /**
     * Checked first in writeJson and toString, so a cancelled run reports CANCELLED even after
     * finishedDate is set.
     */
    boolean cancelled = false;
    Date startedDate;
    /**
     * Null while the run is going on; the remaining and blocked name lists are written to JSON
     * only once this is set.
     */
    Date finishedDate;

    int month;
    int year;

    //////////////
    // Invoices //
    //////////////

    AtomicInteger invoicesGenerated = new AtomicInteger();
    AtomicInteger invoicesSkipped = new AtomicInteger();
    AtomicInteger invoicesWithAmount = new AtomicInteger();
    /**
     * Integer.MAX_VALUE means no limit, which toString shows by leaving out the /total part.
     */
    int invoicesTotal;

    /**
     * Changed only through synchronized addAmount, because BigDecimal is immutable and the field
     * itself is reassigned.
     */
    BigDecimal totalAmount = BigDecimal.ZERO;

    ///////////////
    // Resellers //
    ///////////////

    AtomicInteger resellersProcessed = new AtomicInteger();
    AtomicInteger resellersFailed = new AtomicInteger();
    /**
     * Starts at 1 so the progress division works before the real reseller count is set.
     */
    int resellersTotal = 1;

    ///////////////////
    // Organizations //
    ///////////////////

    Collection<Organization> processedOrganizations;
    Collection<Organization> remainingOrganizations;
    Collection<Organization> blockedOrganizations;

    public InvoiceGenerationReport(Collection<Organization> organizations) {
        // Copies the given organizations into a new list, so markProcessed never changes the
        // caller's collection.
        remainingOrganizations = Collections
                .synchronizedCollection(new LinkedList<>(organizations));
        this.processedOrganizations = Collections
                .synchronizedCollection(new LinkedList<>());
        blockedOrganizations = Collections
                .synchronizedCollection(new LinkedList<>());
        startedDate = new Date();
    }

    /**
     * Fills in collections and counters missing from an older serialized
     * form.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (processedOrganizations == null) {
            processedOrganizations = Collections
                    .synchronizedCollection(new LinkedList<>());
        }
        if (remainingOrganizations == null) {
            remainingOrganizations = Collections
                    .synchronizedCollection(new LinkedList<>());
        }
        if (blockedOrganizations == null) {
            blockedOrganizations = Collections
                    .synchronizedCollection(new LinkedList<>());
        }
        if (resellersFailed == null) {
            resellersFailed = new AtomicInteger();
        }
    }

    boolean isInvoicesUnlimited() {
        return invoicesTotal == Integer.MAX_VALUE;
    }

    synchronized void addAmount(BigDecimal amount) {
        totalAmount = totalAmount.add(amount);
    }

    synchronized void markProcessed(Collection<Organization> organizations) {
        // Expects organizations taken from the remaining list; getOrganizationsTotal then stays at
        // the initial organization count.
        processedOrganizations.addAll(organizations);
        remainingOrganizations.removeAll(organizations);
    }

    synchronized void addBlockedOrganization(Organization organization) {
        blockedOrganizations.add(organization);
    }

    /** Whole percent of the resellers processed; a run without resellers has nothing left. */
    private int getProgressPercent() {
        return resellersTotal > 0
                ? resellersProcessed.intValue() * (int) PERCENT_FACTOR / resellersTotal
                : (int) PERCENT_FACTOR;
    }

    int getOrganizationsTotal() {
        // Blocked organizations are tracked separately and are not added to this total.
        return processedOrganizations.size() + remainingOrganizations.size();
    }

    /**
     * Renders this report as a JSON object.
     *
     * @param jsonWriter receives the report
     * @throws JSONException if rendering fails
     */
    public void writeJson(JSONWriter jsonWriter) throws JSONException {
        jsonWriter.object();

        jsonWriter.key("object").value("InvoiceGenerationReport");
        // Status precedence is cancelled, then running, then organizations left uncharged, then
        // partial when any invoice was skipped or any reseller failed, and otherwise finished.
        if (cancelled) {
            jsonWriter.key("status").value("CANCELLED");
        } else if (finishedDate == null) {
            jsonWriter.key("status").value("RUNNING");
            // Integer percent: 3 of 8 resellers gives 300 / 8 = 37.
            jsonWriter.key("progress").value(getProgressPercent());
        } else if (!remainingOrganizations.isEmpty()) {
            jsonWriter.key("status").value("UNCHARGED_REMAINING");
        } else if (invoicesSkipped.intValue() > 0
                || resellersFailed.intValue() > 0) {
            jsonWriter.key("status").value("PARTIAL_FINISHED");
        } else {
            jsonWriter.key("status").value("FINISHED");
        }
        jsonWriter.key("month").value(month);
        jsonWriter.key("year").value(year);

        jsonWriter.key("started")
                .value(Format.formatDateShort(startedDate, false));
        if (finishedDate != null) {
            jsonWriter.key("finished")
                    .value(Format.formatDateShort(finishedDate, false));
        }

        jsonWriter.key("invoicesGenerated").value(invoicesGenerated);
        jsonWriter.key("invoicesSkipped").value(invoicesSkipped);
        jsonWriter.key("invoicesWithAmount").value(invoicesWithAmount);
        jsonWriter.key("totalAmount").value(totalAmount);

        jsonWriter.key("resellersProcessed").value(resellersProcessed);
        jsonWriter.key("resellersTotal").value(resellersTotal);

        jsonWriter.key("resellersFailed").value(resellersFailed);

        jsonWriter.key("organizationsProcessed")
                .value(processedOrganizations.size());
        jsonWriter.key("organizationsTotal").value(getOrganizationsTotal());
        jsonWriter.key("organizationsRemaining")
                .value(remainingOrganizations.size());
        jsonWriter.key("organizationsBlocked")
                .value(blockedOrganizations.size());
        if (!remainingOrganizations.isEmpty() && finishedDate != null) {
            jsonWriter.key("organizationsRemainingList");
            jsonWriter.array();
            // Each entry is an object holding only the organization name.
            for (Organization remaining : remainingOrganizations) {
                jsonWriter.object().key("name").value(remaining.getName())
                        .endObject();
            }
            jsonWriter.endArray();
        }
        if (!blockedOrganizations.isEmpty() && finishedDate != null) {
            jsonWriter.key("organizationsBlockedList");
            jsonWriter.array();
            for (Organization blocked : blockedOrganizations) {
                jsonWriter.object().key("name").value(blocked.getName())
                        .endObject();
            }
            jsonWriter.endArray();
        }

        jsonWriter.endObject();
    }

    @Override
    public String toString() {
        // The same integer percent as the JSON progress, computed whatever the status.
        int percent = getProgressPercent();
        String status = cancelled
                ? "CANCELLED"
                : (finishedDate == null
                        ? "RUNNING"
                        : "FINISHED at "
                                + Format.formatDateShort(finishedDate));
        return "InvoiceGenerationReport{" + status + ", " + month + "-" + year
                + ", " + percent + "%, " + resellersProcessed + "/"
                + resellersTotal + " reseller, " + resellersFailed + " failed, "
                + processedOrganizations.size() + "/" + getOrganizationsTotal()
                + " organizations, " + invoicesGenerated
                + (isInvoicesUnlimited() ? "" : "/" + invoicesTotal)
                + " invoices, " + totalAmount + " EUR}";
    }

}
