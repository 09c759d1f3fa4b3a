/*
 * Generates monthly Stripe invoices for reseller accounts and blocks the organizations of
 * resellers with overdue invoices. An admin call or the self-rearming first-of-month schedule
 * enters runCreateAllInvoices, which snapshots the unexpired organizations into a report and then
 * bills each reseller on IO threads through generateInvoice. For one reseller, generateInvoice
 * finds its organizations, its Stripe customer and its overdue invoices, then has
 * createStripeInvoice turn the organizations into priced items via buildInvoiceItems. The running
 * report is shared state: only one run may exist at a time, and when it ends the report becomes
 * the last report and is saved in Java and JSON form. A separate background task deletes all draft
 * invoices and reports its progress.
 */
package de.prinonor.powerfolder.server.shop;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.clientserver.AbstractServerService;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.shop.stripe.StripeCustomerService;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.IdPrefixParser;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Pair;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Waiter;

import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Every public operation has a matching ...Allowed method that only checks for admin permission,
 * while the operation itself calls requiredAdminPermission before doing any work.
 */
public class ServerInvoiceService extends AbstractServerService implements
    InvoiceBatchService {

    /**
     * Maximum number of invoice tasks started concurrently on the IO provider.
     */
    private static final int MAX_CONCURRENT_INVOICE_IO = 12;

    /**
     * Classes allowed when loading the stored generation report.
     */
    static final Set<String> ALLOWED_DESERIALIZATION_CLASSES =
        LookAheadObjectInputStream.fileClasses(
            InvoiceGenerationReport.class.getName(),
            "de.prinonor.powerfolder.security.",
            "org.hibernate.collection.PersistentBag",
            "org.hibernate.collection.internal.AbstractPersistentCollection",
            "org.hibernate.collection.internal.PersistentBag",
            "org.hibernate.collection.internal.PersistentList");

    /**
     * Relative path inside the license system folder. The serialized report is stored here, and
     * its JSON copy sits beside it with ".json" appended.
     */
    private static final String REPORT_FILE_PATH =
        "license_keys/reports/InvoiceGenerationReport";

    /**
     * Storage package billed as a single item for partners. createStripeInvoice chooses one: a
     * starter organization forces ONE_TB_FREE, and unlimited-user organizations pick FIFTY_GB_FREE
     * or ONE_TB_PAYED depending on the storage they use.
     */
    private enum PartnerPlan {
        ONE_TB_FREE(0, 1024), FIFTY_GB_FREE(0, 50), ONE_TB_PAYED(1250, 1024);

        private final int price;
        private final int storageGB;

        PartnerPlan(int price, int storageGB) {
            this.price = price;
            this.storageGB = storageGB;
        }

        public int getPrice() {
            return price;
        }

        public int getStorageGB() {
            return storageGB;
        }

        /**
         * Converts GB to bytes using binary units, so 50 GB is 53,687,091,200 bytes and 1024 GB is
         * 1,099,511,627,776 bytes.
         */
        public long getStorageBytes() {
            return 1024L * 1024 * 1024 * storageGB;
        }

        public String getStorageText() {
            return Format.formatBytesShort(getStorageBytes());
        }

    }

    /**
     * Unit prices are passed as strings to BillingPlan.addItem, while PartnerPlan prices are ints.
     */
    public static final String PRICE_STARTER_PACKAGE = "1250";
    public static final String PRICE_ADDITIONAL_TERABYTE = "2500";
    public static final String PRICE_EXTRA_ACCOUNT = "625";

    /**
     * Cheaper per-account prices for the graduated tiers that buildInvoiceItems uses once the
     * account count reaches 5 or 50.
     */
    private static final String PRICE_EXTRA_ACCOUNT_5_STEP = "525";
    private static final String PRICE_EXTRA_ACCOUNT_50_STEP = "425";
    /**
     * 2 Account in Starter Paket
     */
    private static final int INCLUDED_ACCOUNTS_STARTER = 2;

    /**
     * Storage included with each organization. Only each full 1024 GB above this amount counts as
     * one additional terabyte.
     */
    private static final int FREE_STORAGE_GB = 1024;

    /**
     * currentReport is non-null exactly while a generation run is in progress and acts as the lock
     * against a second run. lastReport caches the finished report, loaded lazily from disk.
     */
    private InvoiceGenerationReport currentReport;
    private InvoiceGenerationReport lastReport;
    /**
     * Non-null while the draft deletion task runs. The task resets it to null as its last step.
     */
    private Runnable deleteDraftsTask = null;
    /**
     * Progress counters for draft deletion, read together as "deleted/total".
     */
    private final AtomicInteger deletedDraftCount = new AtomicInteger();
    private final AtomicInteger draftTotal = new AtomicInteger();

    public ServerInvoiceService(Controller controller) {
        super(controller);
    }

    private InvoiceDao getStripeDao() {
        return getDAOProvider().getInvoiceDAO();
    }

    private boolean isAdminAccount() {
        Account account = getAccount();
        return account != null
            && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Permission probe for getCurrentReport. It returns false instead of throwing when the caller
     * is not an admin.
     */
    public boolean getCurrentReportAllowed() {
        return isAdminAccount();
    }

    @Override
    public InvoiceGenerationReport getCurrentReport() {
        requiredAdminPermission();
        return currentReport;
    }

    public boolean getLastReportAllowed() {
        return isAdminAccount();
    }

    @Override
    public InvoiceGenerationReport getLastReport() {
        requiredAdminPermission();
        // When nothing has run since startup, the report is read from disk on first use. A failed
        // load stays null, so the next call tries again.
        if (lastReport == null) {
            lastReport = loadLastReport();
        }
        return lastReport;
    }

    public boolean cancelCurrentRunAllowed(boolean cancel) {
        return isAdminAccount();
    }

    @Override
    public boolean cancelCurrentRun(boolean cancel) {
        requiredAdminPermission();
        InvoiceGenerationReport report = currentReport;
        if (report == null) {
            return false;
        }
        // Only sets a flag. The dispatch loop checks it before each reseller, and tasks already
        // started still finish.
        report.cancelled = cancel;
        return true;
    }

    public boolean createAllInvoicesAllowed(int month, int year,
        int invoiceLimit) {
        return isAdminAccount();
    }

    /**
     * Batch create all invoices for resellers and corporates.
     *
     * @param month
     *            the month to bill for
     * @param year
     *            the year to bill for
     * @param invoiceLimit
     *            stop after this many invoices
     * @return the new report, or null if a run is already in progress
     */
    @Override
    public InvoiceGenerationReport createAllInvoices(int month, int year,
        int invoiceLimit) {

        requiredAdminPermission();
        return runCreateAllInvoices(month, year, invoiceLimit);
    }

    /**
     * Core generation logic, without the admin permission check. Used both by
     * the admin-triggered batch run and the automatic first-of-month run.
     *
     * @param month
     *            the month to bill for
     * @param year
     *            the year to bill for
     * @param invoiceLimit
     *            stop after this many invoices
     * @return the new report, or null if a run is already in progress
     */
    private synchronized InvoiceGenerationReport runCreateAllInvoices(
        final int month, final int year, final int invoiceLimit)
    {
        // Returns null while another run's report is still set. Because the method is
        // synchronized, two callers cannot both pass this check before currentReport is assigned.
        if (currentReport != null) {
            return null;
        }

        // Precompute billable Organizations
        Collection<Organization> remainingOrganizations = new LinkedList<>();
        for (Organization org : getDAOProvider().getOrganizationDAO().findAll())
        {
            // Only organizations with unexpired subscriptions count as billable. At the end, any
            // of them that no reseller run handed to markProcessed are reported as uncharged.
            if (org.getOSSubscription().isExpired()) {
                continue;
            }
            remainingOrganizations.add(org);
        }
        InvoiceGenerationReport report =
            new InvoiceGenerationReport(remainingOrganizations);
        currentReport = report;
        currentReport.month = month;
        currentReport.year = year;
        // The limit is compared to invoicesGenerated after each dispatch, so the automatic run
        // passes Integer.MAX_VALUE to bill everyone.
        currentReport.invoicesTotal = invoiceLimit;

        AccountFilterModel afm = new AccountFilterModel();
        // Resellers are the accounts that hold OrganizationCreatePermission, processed in
        // ascending username order.
        afm.setFilterByPermission(
            new String[]{OrganizationCreatePermission.INSTANCE.getId()});
        afm.setSortingProperty("username");
        afm.setSortingAscending(true);
        final Collection<Account> resellers =
            getDAOProvider().getAccountDAO().findByFilter(afm);
        currentReport.resellersTotal = resellers.size();

        logInfo("Creating invoices for " + month + "-" + year + ". Found "
            + resellers.size() + " resellers");

        AtomicInteger concurrentIOTasks = new AtomicInteger();

        // Invoice for each
        getController().getIOProvider().startIO(() -> {
            // The whole loop runs on one IO thread, so this method returns the report right away
            // while billing continues in the background.
            for (Account account1 : resellers) {
                try {
                    if (report.cancelled) {
                        logInfo("Stopping generation of invoices");
                        break;
                    } else {
                        Runnable billTask = () -> {
                            // The counter is raised inside the task, so it counts tasks that are
                            // actually running, not tasks that have been submitted.
                            concurrentIOTasks.incrementAndGet();
                            try {
                                report.resellersProcessed
                                    .incrementAndGet();
                                Pair<Invoice, Collection<Organization>> result =
                                    generateInvoice(account1,
                                        report.month, report.year);
                                // A null result means no customer or no invoice. A null invoice
                                // with organizations means an invoice for that month already
                                // existed, which counts as skipped.
                                if (result != null) {
                                    if (result.getFirst() == null) {
                                        report.invoicesSkipped
                                            .incrementAndGet();
                                    } else {
                                        report.invoicesGenerated
                                            .incrementAndGet();
                                        // Stripe totals are in the smallest currency unit, so
                                        // dividing by 100 converts them to the amount added to the
                                        // report total. Only positive totals count toward
                                        // invoicesWithAmount.
                                        BigDecimal amount = new BigDecimal(
                                            result.getFirst().getTotal()
                                                .longValue())
                                            .divide(new BigDecimal(100), 2,
                                                RoundingMode.HALF_UP);
                                        report.addAmount(amount);
                                        if (amount.compareTo(BigDecimal.ZERO)
                                            > 0)
                                        {
                                            report.invoicesWithAmount
                                                .incrementAndGet();
                                        }
                                    }
                                    if (result.getSecond() != null) {
                                        report
                                            .markProcessed(result.getSecond());
                                    }
                                }
                            } catch (RuntimeException e3) {
                                // Any runtime failure of one reseller, including a failed Stripe
                                // customer lookup, is counted and logged, and the loop moves on to
                                // the next reseller.
                                report.resellersFailed.incrementAndGet();
                                logWarning(describeAccount(account1, null)
                                    + ": Invoice not created: " + e3.getMessage(),
                                    e3);
                            } finally {
                                concurrentIOTasks.decrementAndGet();
                            }
                        };
                        // Throttle: while fewer than 12 tasks are running, the task goes to a new
                        // IO thread. Otherwise it runs inline on the loop thread, which also holds
                        // back further dispatching until it is done.
                        if (concurrentIOTasks.intValue()
                            < MAX_CONCURRENT_INVOICE_IO)
                        {
                            getController().getIOProvider().startIO(billTask);
                        } else {
                            billTask.run();
                        }

                        // The limit is checked against the generated count after dispatching.
                        // Tasks still running may push the final count past the limit.
                        if (report.invoicesGenerated.intValue() >= report.invoicesTotal)
                        {
                            break;
                        }
                    }
                } catch (RuntimeException e2) {
                    logWarning(describeAccount(account1, null) + ": "
                        + e2.getMessage(), e2);
                }
            }

            // Wait at most 1 hour for concurrent IO
            try {
                // The pause gives tasks that were just submitted time to raise concurrentIOTasks,
                // so the wait below does not see zero too early.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }
            // Polls until no task is running or 3,600,000 ms (one hour) have passed. Tasks still
            // running after the timeout keep updating this report object.
            Waiter waiter = new Waiter(1 * 60 * 60 * 1000);
            while (concurrentIOTasks.intValue() > 0 && !waiter.isTimeout()) {
                waiter.waitABit();
            }

            boolean limitReached =
                report.invoicesGenerated.intValue() >= report.invoicesTotal;
            // The uncharged-organizations warning only makes sense after a complete run with no
            // limit. After a cancel or a reached limit the list is cleared, because unvisited
            // resellers would show up as false leftovers.
            if (!report.cancelled && !limitReached) {
                logInfo("Create invoices completed. " + report);
                if (report.isInvoicesUnlimited()
                    && !report.remainingOrganizations.isEmpty())
                {
                    // Issue warning about remaining organizations
                    String remaining = "";
                    for (Organization org : report.remainingOrganizations)
                    {
                        if (StringUtils.isNotBlank(remaining)) {
                            remaining += ", ";
                        }
                        remaining += org.getName();
                    }
                    logWarning(
                        "The following "
                            + report.remainingOrganizations.size()
                            + " organizations remain uncharged: " + remaining);
                }
            } else {
                logInfo("Create invoices stopped. " + report);
                report.remainingOrganizations.clear();
            }
            report.finishedDate = new Date();

            // Clearing currentReport ends the run and lets the next createAllInvoices start. The
            // report is saved afterwards, from lastReport.
            lastReport = report;
            currentReport = null;

            storeReport(lastReport);
        });

        return report;
    }

    private InvoiceGenerationReport loadLastReport() {
        FileInfo reportFile = FileInfoFactory.lookupInstance(
            getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder().getInfo(),
            REPORT_FILE_PATH);
        Path reportPath = reportFile.getDiskFile(getController()
            .getFolderRepository());
        if (Files.notExists(reportPath)) {
            return null;
        }
        // Deserialization is limited to ALLOWED_DESERIALIZATION_CLASSES. Any error, including a
        // missing or rejected class, is logged and treated as no report.
        try (ObjectInputStream ois = LookAheadObjectInputStream.openFile(
            reportPath, ALLOWED_DESERIALIZATION_CLASSES))
        {
            return (InvoiceGenerationReport) ois.readObject();
        } catch (Exception e) {
            logWarning(reportPath
                + ": Unable to load InvoiceGenerationReport. " + e);
            return null;
        }
    }

    private void storeReport(InvoiceGenerationReport report) {
        Folder licenseFolder = getDAOProvider().getMaintenanceFolderManager()
            .getMaintenanceFolder();
        // Store java format
        FileInfo reportFile = FileInfoFactory
            .lookupInstance(licenseFolder.getInfo(), REPORT_FILE_PATH);
        Path reportPath = reportFile.getDiskFile(getController()
            .getFolderRepository());
        // The folder watcher ignores events while the file is written, and scanChangedFile then
        // registers the change explicitly. The finally block re-enables the watcher even if
        // writing fails.
        licenseFolder.getFolderWatcher().setIngoreAll(true);
        try {
            // Creates the reports directory on first use. The JSON file below relies on this
            // directory already existing.
            if (Files.notExists(reportPath.getParent())) {
                Files.createDirectories(reportPath.getParent());
            }
            try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
                Files.newOutputStream(reportPath)))) {
                oos.writeObject(report);
                licenseFolder.scanChangedFile(reportFile);
            }
        } catch (Exception e) {
            logWarning("Unable to store InvoiceGenerationReport to " + reportPath + ". " + e);
        } finally {
            licenseFolder.getFolderWatcher().setIngoreAll(false);
        }
        // Store json format
        FileInfo reportJsonFile = FileInfoFactory
            .lookupInstance(licenseFolder.getInfo(), REPORT_FILE_PATH + ".json");
        Path reportJsonPath = reportJsonFile.getDiskFile(getController()
            .getFolderRepository());
        licenseFolder.getFolderWatcher().setIngoreAll(true);
        try (Writer writer = Files.newBufferedWriter(reportJsonPath)) {
            JSONWriter json =  new JSONWriter(writer);
            report.writeJson(json);
            licenseFolder.scanChangedFile(reportJsonFile);
        } catch (Exception e) {
            logWarning("Unable to store InvoiceGenerationReport in JSON format to " + reportJsonPath + ". " + e);
        } finally {
            licenseFolder.getFolderWatcher().setIngoreAll(false);
        }
    }

    /**
     * Arms the automatic invoice generation: a one-shot task that runs on the
     * 1st day of the following month (server timezone). The next run is
     * re-armed after every run.
     */
    public void scheduleAutoCreateAll() {
        // The system default zone decides where the month boundary falls. For any day of a month,
        // including the 1st itself, the target is the 1st of the following month.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        LocalDate firstOfNextMonth = firstOfNextMonth(now.toLocalDate());
        long delayMs = millisUntil(now, firstOfNextMonth);
        // Fires once. runAutoCreateAll re-arms the schedule in its finally block, which keeps the
        // cycle going.
        getController().schedule(() -> runAutoCreateAll(firstOfNextMonth),
            delayMs);
        logInfo("Automatic invoice generation scheduled for "
            + firstOfNextMonth + " in " + (delayMs / 60_000) + " minutes");
    }

    /**
     * Fired on the first day of a month. Re-arms itself after every run.
     * Billing itself is only triggered on the first alive server in the
     * cluster and only if enabled by configuration.
     *
     * @param firstOfMonth
     *            the day this run was planned for. If fired before that day,
     *            nothing is billed.
     */
    private void runAutoCreateAll(LocalDate firstOfMonth) {
        try {
            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            // If the scheduler fires before the planned day, nothing is billed. Re-arming from
            // today then targets the same 1st again, because firstOfNextMonth of a day in the
            // previous month is that 1st.
            if (isDateBefore(today, firstOfMonth)) {
                logWarning("Automatic invoice generation: fired on " + today
                    + ", planned for " + firstOfMonth
                    + " - nothing billed, planned anew");
                return;
            }
            if (!ConfigurationServerEntry.STRIPE_INVOICE_AUTO_CREATE_ENABLED
                .getValueBoolean(getController()))
            {
                logFine("Automatic invoice generation is disabled by config");
                return;
            }
            // A null invoice DAO means Stripe is not configured, and that case is skipped before
            // any cluster check.
            if (getStripeDao() == null) {
                logFine("Automatic invoice generation skipped: Stripe is not configured");
                return;
            }
            // Only the first alive cluster server bills, so that several servers cannot each
            // create the month's invoices.
            if (!PowerFolderServerPlugin.getInstance(getController())
                .getClusterService().isFirstAliveServer())
            {
                logFine("Automatic invoice generation skipped: not the first alive cluster server");
                return;
            }
            // A run planned for the 1st bills the month before it. For a January 1st run,
            // minusMonths gives December of the previous year.
            LocalDate billingMonth = previousMonth(firstOfMonth);
            logInfo("Automatic invoice generation: starting run for "
                + billingMonth.getMonthValue() + "-" + billingMonth.getYear());
            if (runCreateAllInvoices(billingMonth.getMonthValue(),
                billingMonth.getYear(), Integer.MAX_VALUE) == null)
            {
                logWarning("Automatic invoice generation: a generation run is already in progress");
            }
        } catch (RuntimeException e) {
            logSevere("Automatic invoice generation failed: " + e.getMessage(),
                e);
        } finally {
            // Always re-arm, so a failure never disables future runs
            scheduleAutoCreateAll();
        }
    }

    static LocalDate firstOfNextMonth(LocalDate today) {
        return today.withDayOfMonth(1).plusMonths(1);
    }

    static boolean isDateBefore(LocalDate a, LocalDate b) {
        return a.isBefore(b);
    }

    static LocalDate previousMonth(LocalDate firstOfMonth) {
        return firstOfMonth.minusMonths(1);
    }

    /**
     * Margin of one second so that the run fires after local midnight of the 1st, which keeps
     * isDateBefore from rejecting it as early.
     */
    static long millisUntil(ZonedDateTime now, LocalDate firstOfNextMonth) {
        // Adds one second of margin
        return Duration.between(now, firstOfNextMonth.atStartOfDay(
            now.getZone())).toMillis() + 1000;
    }

    public boolean isDeletingDraftsAllowed() {
        return isAdminAccount();
    }

    @Override
    public boolean isDeletingDrafts() {
        requiredAdminPermission();
        return deleteDraftsTask != null;
    }

    public boolean getDeleteDraftsProgressAllowed() {
        return isAdminAccount();
    }

    @Override
    public String getDeleteDraftsProgress() {
        requiredAdminPermission();
        // Reads both counters without a lock, so the string is a snapshot of progress; for
        // example, "3/10" means three drafts of ten have been deleted.
        return deletedDraftCount + "/" + draftTotal;
    }

    public boolean deleteAllDraftsAllowed() {
        return isAdminAccount();
    }

    /**
     * Deletes all draft invoices in the background.
     *
     * @return -1 if already deleting, otherwise the number of drafts to
     *         delete
     */
    @Override
    public synchronized int deleteAllDrafts() {
        requiredAdminPermission();
        // Returns -1 while an earlier deletion task is still running.
        if (deleteDraftsTask != null) {
            return -1;
        }
        InvoiceCollection invoices = getStripeDao().getDraftInvoices();
        final Collection<Invoice> drafts = new ArrayList<>();
        // Auto-paging walks every page of draft invoices on the calling thread. Only those with
        // status "draft" are kept, and their count becomes draftTotal.
        for (Invoice invoice : invoices.autoPagingIterable()) {
            if (invoice.getStatus().equals("draft")) {
                drafts.add(invoice);
            }
        }
        deletedDraftCount.set(0);
        draftTotal.set(drafts.size());

        logInfo("Deleting " + drafts.size() + " draft invoices");
        deleteDraftsTask = () -> {
            for (Invoice invoice : drafts) {
                // A failed delete does not raise deletedDraftCount, so after errors the progress
                // stays below the total.
                try {
                    getStripeDao().delete(invoice);
                    deletedDraftCount.incrementAndGet();
                } catch (RuntimeException e) {
                    // Continue clean up process
                    logWarning(invoice.getId() + ": Delete failed. "
                        + e.getMessage(), e);
                }
            }
            deleteDraftsTask = null;
        };
        getController().getIOProvider().startIO(deleteDraftsTask);
        return drafts.size();
    }

    public boolean createInvoiceAllowed(Account account, int month, int year)
    {
        return isAdminAccount();
    }

    /**
     * Creates 1 invoice for the month to bill, including payment collection.
     * Also checks for overdue invoices of this reseller.
     * 
     * @param account
     *            the reseller account.
     * @param month
     *            the month to bill for.
     * @param year
     *            the year to bill for.
     * @return null if no invoice was created
     */
    @Override
    public Pair<Invoice, Collection<Organization>> createInvoice(
        Account account, int month, int year)
    {
        requiredAdminPermission();
        return generateInvoice(account, month, year);
    }

    /**
     * Core invoice generation logic, without the admin permission check. Used
     * by both the admin-triggered and the automatic batch run.
     */
    private Pair<Invoice, Collection<Organization>> generateInvoice(
        final Account account, final int month, final int year)
    {
        // Organizations are collected before the customer lookup. The returned pair always carries
        // them, so the batch marks them processed even when the invoice is skipped as a duplicate.
        Collection<Organization> orgsOfReseller =
            findResellerOrganizations(account, month, year);
        // Find customer
        Customer customer;
        try {
            customer = getDAOProvider().getCustomerDAO().findCustomer(account);
        } catch (StripeException e1) {
            // Turns the checked Stripe error into a runtime exception, which the batch counts as a
            // failed reseller.
            throw new IllegalStateException("Stripe customer lookup failed: "
                + e1.getMessage(), e1);
        }
        if (customer == null) {
            logWarning(describeAccount(account, null) + ": Customer not found");
            return null;
        }
        linkCustomerMetadata(account, customer);

        // Overdue checking and blocking run before the duplicate check, so they happen on every
        // run, even for customers already invoiced this month.
        blockOverdueOrganizations(customer, account, orgsOfReseller);

        // Skip if an invoice for this month already exists
        if (getStripeDao().findInvoice(customer, month, year) != null)
        {
            logInfo(describeAccount(account, customer)
                + ": Not creating duplicate invoice for " + month + "-" + year
                + " - already existing");
            return new Pair<>(null, orgsOfReseller);
        }

        Invoice invoice =
            createStripeInvoice(customer, month, year, orgsOfReseller);

        if (invoice == null) {
            logInfo(describeAccount(account, customer)
                + ": Did not create invoice for " + month + "-" + year);
            return null;
        } else {
            String message = describeAccount(account, customer)
                + ": Created invoice for " + month + "-" + year
                + " total amount: " + (invoice.getTotal().longValue() / 100.0)
                + " " + invoice.getCurrency().toUpperCase();

            // Stripe's charge_automatically collection method charges the stored payment method.
            // Other methods send the invoice to the customer.
            boolean chargeAutomatically =
                "charge_automatically".equalsIgnoreCase(invoice
                    .getCollectionMethod());

            // Pay/Charge the invoice / send invoice
            boolean workflowRequiresFinalization =
                !StripeCustomerService.wantsInvoiceDrafts(customer);

            try {
                // A true auto_advance flag means Stripe will finalize and collect on its own, so
                // nothing is triggered here.
                boolean finalizedAndCollecting =
                    invoice.getAutoAdvance() != null
                        && invoice.getAutoAdvance().booleanValue();

                if (workflowRequiresFinalization) {
                    if (chargeAutomatically) {
                        // Trigger charging
                        invoice.pay();
                        message += " -> Payment succeeded.";
                    } else if (invoice.getTotal().longValue() == 0) {
                        // Also finalize 0€ invoice
                        invoice.sendInvoice();
                        message += " -> Invoice sent.";
                    } else if (finalizedAndCollecting) {
                        message += " -> Invoice sending later.";
                    } else {
                        message += " -> Invoice created.";
                    }
                } else {
                    message += " -> Invoice created.";
                }

            } catch (StripeException e) {
                // Ignore charge error and send invoice instead
                if (workflowRequiresFinalization && chargeAutomatically) {
                    try {
                        invoice.sendInvoice();
                    } catch (StripeException e2) {
                        message += " -> Payment FAILED: " + e + " and " + e2;
                    }
                } else {
                    message += " -> Payment FAILED: " + e;
                }
            }
            logInfo(message);
            // Payment errors are only written to the log message. The invoice is still returned as
            // generated.
            return new Pair<>(invoice, orgsOfReseller);
        }
    }

    /**
     * Creates the Stripe invoice for the given organizations of a customer.
     * 
     * @param customer
     *            the customer in stripe.
     * @param month
     *            the month to bill for.
     * @param year
     *            the year to bill for.
     * @param orgsToBill
     *            the organization for which the invoice should be created.
     * 
     * @return the created invoice or null if none was created.
     */
    private Invoice createStripeInvoice(Customer customer, int month, int year,
        Collection<Organization> orgsToBill)
    {
        Reject.ifNull(orgsToBill, "Organizations");
        PartnerPlan partnerPlan = null;
        int nStarters = 0;
        int nAdditionalTB = 0;
        int nAdditionalAccounts = 0;

        String endCustomerList = "";
        // Organizations not serviced in the billed month, or serviced for less than a day, add
        // nothing.
        for (Organization corporate : orgsToBill) {
            if (!corporate.getOSSubscription()
                .isServicedInMonth(month, year))
            {
                // Skip organizations which do not have a service in given month
                continue;
            }
            if (!corporate.getOSSubscription().isServicedMoreThanOneDay()) {
                logInfo(customer.getName()
                    + ": " + corporate.getName()
                    + " not charged, was services less than 24 hours.");
                continue;
            }

            // Unlimited-user organizations choose the partner plan by usage: at most 50 GB is the
            // free plan, more is the paid 1 TB plan. When several apply, the last one wins, and a
            // starter overrides them at the end.
            if (corporate.isUnlimitedUsers()) {
                long bytesUsed =
                    getDAOProvider().getOrganizationDAO().getUsedStorage(
                        corporate.getOID());
                if (bytesUsed <= PartnerPlan.FIFTY_GB_FREE.getStorageBytes())
                {
                    // FREE PLAN
                    partnerPlan = PartnerPlan.FIFTY_GB_FREE;
                } else {
                    // Payed storage of 1 TB
                    partnerPlan = PartnerPlan.ONE_TB_PAYED;
                }
            } else {
                // Example: 5 max users and a 3072 GB subscription give one starter, 3 additional
                // accounts and (3072-1024)/1024 = 2 additional TB. With fewer than 2 max users
                // there is no starter, and all users count as additional accounts.
                int accounts = corporate.getMaxUsers();
                // Determine included starter from each corp
                if (accounts >= INCLUDED_ACCOUNTS_STARTER) {
                    nStarters++;
                    accounts -= INCLUDED_ACCOUNTS_STARTER;
                }
                // Count additional Accounts
                nAdditionalAccounts += accounts;
                // Less than the free storage (or an unlimited value below 0) adds no terabyte.
                int extraStorageGB = Math.max(0, corporate.getOSSubscription()
                    .getStorageSizeGB() - FREE_STORAGE_GB);
                nAdditionalTB += extraStorageGB / 1024;

                // Append extra customer
                endCustomerList +=
                    IdPrefixParser.extractSuffix(corporate.getName()) + "\r\n";
            }
        }
        if (nStarters > 0) {
            partnerPlan = PartnerPlan.ONE_TB_FREE;
        }

        BillingPlan bp =
            buildInvoiceItems(partnerPlan, nStarters, nAdditionalTB,
                nAdditionalAccounts);

        // With no items, for example when no organization was serviced, no Stripe invoice is
        // created and null is returned.
        if (bp.isEmpty()) {
            return null;
        }

        if (StringUtils.isNotBlank(endCustomerList)) {
            bp.addNote("Endkunden:\r\n" + endCustomerList.trim());
        }
        return getStripeDao().createInvoiceForPlan(customer, month, year, bp);
    }

    /**
     * Maps billing information to the invoice items.
     *
     * @return the BillingPlan for the invoice items
     */
    private BillingPlan buildInvoiceItems(PartnerPlan partnerPlan,
        int nStarter2Accounts, int nAdditionalTB, int nAdditionalAccounts)
    {
        // Negative counts are rejected with an exception before any item is built.
        Reject.ifFalse(nStarter2Accounts >= 0, "illegal nStarter: "
            + nStarter2Accounts);
        Reject.ifFalse(nAdditionalTB >= 0, "illegal nAdditionalTB: "
            + nAdditionalTB);
        Reject.ifFalse(nAdditionalAccounts >= 0,
            "illegal nAdditionalAccounts: " + nAdditionalAccounts);

        BillingPlan bp = new BillingPlan();
        // A single partner package item is added at the plan's own price, and its description
        // includes the plan's storage text.
        if (partnerPlan != null) {
            bp.addItem(1, partnerPlan.getPrice(), "Drive Partner Paket (interne Nutzerkonten, "
                + partnerPlan.getStorageText() + " Speicher)");
        }

        if (nStarter2Accounts > 0) {
            bp.addItem(nStarter2Accounts, PRICE_STARTER_PACKAGE,
                "Drive Starter Paket (2 Nutzerkonten, 1TB Speicher)");
        }
        if (nAdditionalTB > 0) {
            bp.addItem(nAdditionalTB, PRICE_ADDITIONAL_TERABYTE,
                "Drive 1TB zusätzlicher Speicher");
        }
        // Counting includes starter and additional accounts
        int nAccounts = nAdditionalAccounts + INCLUDED_ACCOUNTS_STARTER;
        int accounts5Step = 0;
        int accounts50Step = 0;
        int standardAccounts;
        // Below 5 accounts in total, every additional account is billed at the standard price; for
        // example, 2 additional accounts give 4 in total, and both are standard.
        if (nAccounts < 5) {
            standardAccounts = nAdditionalAccounts;// all non starter accounts are
                                                   // standard priced
        } else if (nAccounts < 50) {
            standardAccounts = INCLUDED_ACCOUNTS_STARTER;
            accounts5Step = nAdditionalAccounts - standardAccounts;
        } else {
            standardAccounts = INCLUDED_ACCOUNTS_STARTER;
            accounts5Step = 45;
            accounts50Step =
                nAdditionalAccounts - standardAccounts - accounts5Step;
        }
        if (standardAccounts > 0) {
            bp.addItem(standardAccounts, PRICE_EXTRA_ACCOUNT,
                "Drive zusätzliches Nutzerkonto");
        }
        if (accounts5Step > 0) {
            bp.addItem(accounts5Step, PRICE_EXTRA_ACCOUNT_5_STEP,
                "Drive zusätzliches Nutzerkonto (5er Staffel)");
        }
        if (accounts50Step > 0) {
            bp.addItem(accounts50Step, PRICE_EXTRA_ACCOUNT_50_STEP,
                "Drive zusätzliches Nutzerkonto (50er Staffel)");
        }
        return bp;
    }

    /**
     * Checks if the reseller has due or overdue invoices and blocks its
     * organizations if yes. Does nothing if the reseller has no unpaid
     * invoices.
     * 
     * @param customer
     *            the customer in stripe.
     * @param account
     *            the PF account of the reseller.
     * @param orgsOfReseller
     *            the organizations of the reseller.
     */
    private void blockOverdueOrganizations(Customer customer, Account account,
        Collection<Organization> orgsOfReseller)
    {
        try {
            // Asks the DAO for this customer's overdue invoices with the threshold 45. An empty
            // list means nothing is blocked and no mail is sent.
            List<Invoice> dueInvoices =
                getStripeDao().findOverdueInvoices(customer.getId(), 45);

            if (dueInvoices.isEmpty()) {
                logFine(describeAccount(account, customer)
                    + ": Reseller has no due invoices.");
                return;
            }

            // Log due invoice details
            StringBuilder invoiceDetails = new StringBuilder();
            for (Invoice invoice : dueInvoices) {
                if (invoiceDetails.length() > 0) {
                    invoiceDetails.append(", ");
                }
                // Lists each invoice by its number, or by its ID while it has no number, together
                // with the amount due converted from the smallest currency unit.
                invoiceDetails
                    .append(invoice.getNumber() != null ? invoice.getNumber()
                        : invoice.getId());
                invoiceDetails
                    .append(" (")
                    .append(invoice.getAmountDue().longValue() / 100.0)
                    .append(" ")
                    .append(invoice.getCurrency().toUpperCase())
                    .append(")");
            }

            logInfo(describeAccount(account, customer) + ": Found "
                + dueInvoices.size() + " due invoice(s): "
                + invoiceDetails.toString());

            // Block organizations: end subscription now.
            // If the reseller has multiple organizations, skip those it is a
            // member of. If it has a single organization, block that one.
            OrganizationDAO orgDAO = getDAOProvider().getOrganizationDAO();
            Date now = new Date();
            // A reseller with several organizations keeps those it belongs to and blocks the rest.
            // With a single organization, that one is blocked, even if the reseller is a member.
            boolean excludeAccountOrg = orgsOfReseller.size() > 1;
            for (Organization org : orgsOfReseller) {
                if (org.isMember(account) && excludeAccountOrg) {
                    continue; // skip the reseller's own organizations
                }
                // Skip already expired organizations
                // (avoid double-blocking)
                if (org.getOSSubscription().getValidTill() != null
                    && org.getOSSubscription().getValidTill()
                        .before(new Date()))
                {
                    continue;
                }
                // Blocking means the subscription ends now, with a dated note, a JSON marker, and
                // storage before it is logged.
                org.getOSSubscription().setValidTill(
                    now);
                org.addNotesWithDate(
                    "Blocked. Missing payment by "
                        + customer.getName());
                markBlockedByInvoice(org);
                orgDAO.store(org);
                logInfo(describeAccount(account, customer) + ": Blocked "
                    + org.getName());
                // Blocked organizations are added to the running report only during a batch run. A
                // single createInvoice call outside a run records nothing.
                if (currentReport != null) {
                    currentReport.addBlockedOrganization(org);
                }
            }

            // Send warning email to reseller
            sendOverdueWarning(account, customer);
        } catch (Exception e) {
            // Every failure here is only logged, so invoice generation for the reseller still
            // continues.
            String message =
                describeAccount(account, customer)
                    + ": Failed to check due invoices. " + e.getMessage();
            logSevere(message, e);
        }
    }

    private void sendOverdueWarning(Account account, Customer customer) {

        EmailTemplate emailTemplate = EmailTemplate.OVERDUE_INVOICE_WARNING;
        VelocityContext context = new VelocityContext();

        final Translator t = Translator.findOrCreate(null, getDAOProvider()
            .getMaintenanceFolderManager().getResourcesClassLoader(), account);
        context.put("t", t);
        context.put("language", account.getLanguage());
        context.put("username", account.getDisplayName());

        // Link to the Stripe billing portal
        String portalUrl =
            StripeCustomerService.createPortalLink(account, customer,
                getWebBaseUrl());
        // Without a portal link no mail is sent, since the template needs portalUrl.
        if (portalUrl == null) {
            logWarning("Could not generate Stripe portal URL for reseller: "
                + account.getUsername());
            return;
        }
        context.put("portalUrl", portalUrl);

        MailSender mailSender = MailSender.getInstance(getController());
        // The subject comes from the translator for the account's language, and the body from the
        // Velocity template filled with the context above.
        mailSender.sendMail(mailSender.getEmailAddress(account), t
            .get("mail.invoice_due.subject"), emailTemplate.render(
            getController(), context, account));
        logInfo(describeAccount(account, customer)
            + ": Sent overdue invoice warning email");
    }

    private String getWebBaseUrl() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }

    private Collection<Organization> findResellerOrganizations(Account account,
        int month, int year)
    {
        // Find organization to bill
        OrganizationDAO orgDao = getDAOProvider().getOrganizationDAO();
        // A set, so organizations found by more than one of the queries below are billed once.
        Collection<Organization> orgsOfReseller = new HashSet<>();

        // Find organizations where the reseller is admin
        OrganizationFilterModel ofm = new OrganizationFilterModel();
        // First query: organizations that name this account as an admin.
        ofm.setAdminAccountOID(account.getOID());
        orgsOfReseller.addAll(orgDao.search(ofm));
        logInfo(describeAccount(account, null) + ": Admin of "
            + orgsOfReseller);

        if (account.getOID() != null) {
            // Find also the reseller is member of
            ofm = new OrganizationFilterModel();
            ofm.setOrgOIDs(Collections.singletonList(account.getOID()));
            orgsOfReseller.addAll(orgDao.search(ofm));
            logInfo(describeAccount(account, null) + ": Member of "
                + orgDao.search(ofm));

            // When an organization with the account's OID exists, the prefix of its name selects
            // further organizations whose names start with that prefix.
            Organization org = orgDao.getById(account.getOID());
            if (org != null) {
                String orgName = org.getName();
                String prefixResellerOrg = IdPrefixParser.extractPrefix(orgName);

                if (prefixResellerOrg != null
                    && prefixResellerOrg.length() > 4)
                {
                    ofm = new OrganizationFilterModel();
                    ofm.setName(prefixResellerOrg);
                }

                // Organizations whose name starts with the reseller prefix
                List<Organization> orgWithPrefix1 = orgDao.search(ofm)
                    .stream().filter(o -> prefixResellerOrg != null
                        && o.getName().startsWith(prefixResellerOrg))
                    .collect(Collectors.toList());

                orgsOfReseller.addAll(orgWithPrefix1);

                logInfo(describeAccount(account, null) + ": By prefix "
                    + orgWithPrefix1);
            }
        }
        logInfo(describeAccount(account, null) + ": Final orgs of reseller "
            + orgsOfReseller);
        return orgsOfReseller;
    }

    private void linkCustomerMetadata(Account account, Customer customer) {
        // Check Metadata
        String customerAccountOID =
            customer.getMetadata().get("accountOID");
        String customerOrgOID =
            customer.getMetadata().get("organizationOID");
        // Stripe is only updated when the email or either metadata OID is missing. A complete
        // customer causes no write.
        if (StringUtils.isBlank(customer.getEmail())
            || StringUtils.isBlank(customerAccountOID)
            || StringUtils.isBlank(customerOrgOID))
        {
            Map<String, Object> update = new HashMap<>();
            if (StringUtils.isBlank(customerAccountOID)
                || StringUtils.isBlank(customerOrgOID))
            {
                // Replaces the metadata with freshly built values whenever either OID is blank.
                update.put("metadata", buildCustomerMetadata(account));
                logInfo(describeAccount(account, customer)
                    + ": Linking customer (ID=" + customer.getId()
                    + ") to reseller account (OID=" + account.getOID() + ")");
            } else if (!customerAccountOID.equals(account.getOID())) {
                logWarning(describeAccount(account, customer)
                    + ": Mismatch of accountOID. Reseller account OID="
                    + account.getOID() + ". Customer accountOID="
                    + customerAccountOID);
            }
            if (StringUtils.isBlank(customer.getEmail())) {
                update.put("email", account.getEmail());
                logInfo(describeAccount(account, customer)
                    + ": Setting customer email");
            }
            // One update call sends the metadata and the email changes together.
            getDAOProvider().getCustomerDAO().updateCustomer(customer.getId(),
                update);
        }
    }

    private Map<String, String> buildCustomerMetadata(Account account) {
        Map<String, String> map = new HashMap<>();
        // organizationOID and DebitorNr are only set when the account's organization is found.
        // Without them the customer stays incomplete and is linked again on the next run.
        map.put("accountOID", account.getOID());
        if (account.isMemberOfOrganization()) {
            Organization org =
                getDAOProvider().getOrganizationDAO().getById(
                    account.getOrganizationOID());
            if (org != null) {
                map.put("organizationOID", org.getOID());

                String orgPrefix = IdPrefixParser.extractPrefix(org.getName());
                if (StringUtils.isNotBlank(orgPrefix)) {
                    map.put("DebitorNr", orgPrefix);
                }
            }
        }
        return map;
    }

    private String describeAccount(Account account, Customer customer) {
        String desc = "";
        if (customer != null) {
            desc += describeCustomer(customer);
            // Appends the account email only when it differs from the customer description's
            // trailing email, which avoids repeating it.
            if (account != null && account.getEmail() != null
                && !desc.endsWith(account.getEmail()))
            {
                desc += "/";
                desc += account.getEmail();
            }
        } else {
            // Without a customer the result is "OrgName/email", or "/email" when the account has
            // no organization.
            Organization org = null;
            if (account != null && account.isMemberOfOrganization()) {
                org =
                    getDAOProvider().getOrganizationDAO().getById(
                        account.getOrganizationOID());
            }
            if (org != null) {
                desc += org.getName();
            }
            if (account != null) {
                desc += "/";
                desc += account.getEmail();
            }
        }
        return desc;
    }

    private String describeCustomer(Customer customer) {
        if (customer == null) {
            return null;
        } else {
            // A missing DebitorNr shows up as the text "null" in the prefix.
            return customer.getMetadata().get("DebitorNr") + "-"
                + customer.getName() + "/" + customer.getEmail();
        }
    }

    /**
     * Adds blocking metadata to an organization for later tracking.
     * 
     * @param org
     *            the organization being blocked
     */
    private void markBlockedByInvoice(Organization org) {
        try {
            JSONObject json = org.getJSONObject();
            // Marks the organization so that blocks caused by unpaid invoices can be found later,
            // together with the short-formatted day of the block.
            json.put("blockedByInvoice", true);
            json.put("blockedByInvoiceDate",
                Format.formatDateShort(new Date()));
            org.setJSONObject(json);
        } catch (JSONException e) {
            logWarning("Failed to add blocking metadata to organization "
                + org.getName() + ": " + e.getMessage(), e);
        }
    }
}
