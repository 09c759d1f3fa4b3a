package de.prinonor.powerfolder.server.shop;

import com.stripe.model.Invoice;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.Pair;

import java.util.Collection;

/**
 * Service to handle the batch creation of Stripe invoices.
 */
public interface InvoiceBatchService {

    /** Report of the current run. */
    InvoiceGenerationReport getCurrentReport();

    /** Report of the last run. */
    InvoiceGenerationReport getLastReport();

    /** Cancel the current run. */
    boolean cancelCurrentRun(boolean cancel);

    /**
     * Create invoices for all organizations.
     */
    InvoiceGenerationReport createAllInvoices(int month,
                                              int year,
                                              int invoiceLimit);

    /** A Flag indicating if drafts are currently deleted. */
    boolean isDeletingDrafts();

    /** The progress message in the deletion of drafts. */
    String getDeleteDraftsProgress();

    /** Delete all drafts. */
    int deleteAllDrafts();

    /**
     * Creates an invoice for a single account.
     * @param account The account as invoice owner.
     * @param month The month (1-12) to bill for.
     * @param year The year to bill for.
     * @return A Pair with the generated invoice and the organizations
     *         which are added to this invoice.
     */
    Pair<Invoice, Collection<Organization>> createInvoice(
        Account account,
        int month,
        int year
    );

    /** No limit. */
    int UNLIMITED = Integer.MAX_VALUE;
}
