/*
 * Deletes every charged folder of an account once its subscription, or for non-pro accounts its
 * last activity, lies more than REPORT_LIMIT days back. Each account's removals are recorded in a
 * report file named by the day. It plugs into AccountTask through its hooks: no account is skipped
 * or prepared, isEligible applies the expiry rule and applyToAccount performs the removal. The
 * static appendReportLine is shared and serialized on the class lock.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes the charged folders of accounts that expired more than
 * {@value #REPORT_LIMIT} days ago and writes each removal to a report file.
 */
public class AccountRemovalReporter extends AccountTask {

    /**
     * Grace period, in days, after the relevant date before an account qualifies.
     */
    private static final int REPORT_LIMIT = 182;
    private static final Logger LOGGER = Logger
        .getLogger(AccountRemovalReporter.class.getName());
    public static final String REPORT_FILE_PREFIX = "ReportAccountsRemove";

    public AccountRemovalReporter(Controller controller)
    {
        super(controller);
    }

    @Override
    public boolean shouldSkipAccount(Account account) {
        return false;
    }

    @Override
    protected void prepareAccount(Account account) {
    }

    @Override
    public boolean isEligible(Account account) {
        return isSubscriptionExpired(account);
    }

    @Override
    protected void applyToAccount(Account account) {
        removeChargedFolders(account);
    }

    protected final void removeChargedFolders(Account account) {
        int removedFolders = 0;
        // Config saves are suspended for the batch of removals and resumed in finally, even when a
        // removal throws. An exception then propagates and the report is skipped.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            for (FolderInfo folder : account.getFoldersCharged()) {
                ServiceRegistry.getService(getController(), FolderService.class)
                    .removeFolder(folder, true, true);
                removedFolders ++;
            }
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
        }
        // Accounts without charged folders leave no report line.
        if (removedFolders > 0) {
            String msg = "Removed " + removedFolders + " folders of "
                    + account.getUsername() + ", valid till " + account.getOSSubscription().getValidTill()
                    + ", disabled at " + account.getOSSubscription().getDisabledUsageDate();
            logInfo(msg);
            appendReportLine(msg);
        }
    }

    private boolean isSubscriptionExpired(Account account) {
        Date when = null;
        // A set valid-till date takes precedence over everything else, even for pro users.
        if (account.getOSSubscription().getValidTill() != null) {
            when = new Date(account.getOSSubscription().getValidTill().getTime()
                            + TimeUnit.DAYS.toMillis(REPORT_LIMIT));
        } else if (account.getOSSubscription().getDisabledUsageDate() != null
            && !account.isProUser())
        {
            // The disabled usage date counts only for non-pro accounts. A pro account with only
            // that date falls to the last branch and is never eligible.
            when = new Date(account.getOSSubscription().getDisabledUsageDate()
                                .getTime()
                            + TimeUnit.DAYS.toMillis(REPORT_LIMIT));
        } else {
            if (account.isProUser()) {
                return false;
            }
            // The base date is the later of registration and last login. Example: registered 300
            // days ago and last login 100 days ago gives a due date 82 days from now, so the
            // account is not yet eligible.
            Date registerDate = account.getRegisterDate();
            if (registerDate != null && account.getLastLoginDate() != null
                    && account.getLastLoginDate().after(registerDate)) {
                registerDate = account.getLastLoginDate();
            }
            if (registerDate != null) {
                when = new Date(
                        registerDate.getTime() + TimeUnit.DAYS
                            .toMillis(REPORT_LIMIT));
            } else {
                // Without any date the due point is 182 days ahead of now, so the check below is
                // always false.
                when = new Date(
                        System.currentTimeMillis() + TimeUnit.DAYS
                            .toMillis(REPORT_LIMIT));
            }
        }
        // Strictly after: an account becomes eligible only once the due instant has passed.
        return new Date().after(when);
    }

    /**
     * Synchronized on the class so that concurrent callers do not interleave writes to the same
     * file.
     */
    public static synchronized void appendReportLine(String line) {
        try {
            LOGGER.info(line);
            // One report file per day in the debug directory, named from the prefix and the
            // current date in the pattern yyyy-MM-dd.
            String reportFile = REPORT_FILE_PREFIX + "-"
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                    + "-log.txt";
            try (OutputStream os = Files.newOutputStream(
                LoggingManager.getDebugDir().resolve(reportFile), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
                OutputStreamWriter out = new OutputStreamWriter(os)) {
                // Each line is stamped with the short formatted time and ends with a newline.
                out.append(Format.formatDateShort(new Date(), false));
                out.append(' ');
                out.append(line);
                out.append('\n');
                // Closing the writer flushes its buffered characters; without it the line could stay
                // unwritten.
                out.close();
                os.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to append to report file", e);
            // I/O failures are logged and rethrown unchecked, so a failed report also fails the
            // removal step that called it.
            throw new RuntimeException(
                    "Unable to append to report file. " + e, e);
        }
    }
}
