/*
 * The server's recurring clean-ups, run by the plugin. runPeriodic (every 30 seconds) deletes
 * expired tokens and expired share links. runDaily, on the first alive server of the cluster only,
 * purges the login history older than LOGIN_HISTORY_KEEP_HOURS and runs the account tasks over
 * every account: merging duplicate federated accounts (SERVER_FEDERATED_MERGE, in its nightly
 * window), copying last logins into the CRM (when a CRM is set) and, with AUTO_REMOVE_FOLDERS,
 * removing the charged folders of accounts that expired long ago (AccountRemovalReporter).
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.accounts.AccountRemovalReporter;
import de.prinonor.powerfolder.server.accounts.AccountTask;
import de.prinonor.powerfolder.server.accounts.CrmLastLoginUpdater;
import de.prinonor.powerfolder.server.accounts.FederationAccountMerger;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.shop.CrmClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerMaintenance extends PFComponent {

    private final AtomicBoolean dailyRunning = new AtomicBoolean();

    public ServerMaintenance(Controller controller) {
        super(controller);
    }

    /** Deletes expired tokens and expired share links. */
    public void runPeriodic() {
        DAOProvider database = DAOProvider.getInstance(getController());
        if (database == null || getController().isShuttingDown()) {
            return;
        }
        try {
            database.getTokenDAO().deleteExpired();
            int links = database.getFileLinkDAO().removeExpired();
            if (links > 0 && isFine()) {
                logFine("Removed " + links + " expired share links");
            }
        } catch (RuntimeException e) {
            logWarning("Periodic cleanup failed: " + e, e);
        }
    }

    /** The daily jobs; a run still going on when the next one is due is not doubled. */
    public void runDaily() {
        DAOProvider database = DAOProvider.getInstance(getController());
        if (database == null || getController().isShuttingDown()) {
            return;
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        if (plugin != null && plugin.getClusterService() != null
            && !plugin.getClusterService().isFirstAliveServer())
        {
            logFine("Daily maintenance runs on the first alive server of the cluster");
            return;
        }
        if (!dailyRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            purgeLoginHistory(database);
            runAccountTasks(database, createAccountTasks());
        } catch (RuntimeException e) {
            logWarning("Daily maintenance failed: " + e, e);
        } finally {
            dailyRunning.set(false);
        }
    }

    private void purgeLoginHistory(DAOProvider database) {
        Integer keepHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS
            .getValueInt(getController());
        if (keepHours == null || keepHours <= 0) {
            return;
        }
        Date before = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(keepHours));
        database.getLoginHistoryDAO().purgeExpired(before);
    }

    /** @return the account tasks the settings switch on. */
    private List<AccountTask> createAccountTasks() {
        List<AccountTask> tasks = new ArrayList<>();
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController()))
        {
            tasks.add(FederationAccountMerger.createNightly(getController()));
        }
        if (CrmClient.getInstance(getController()).isEnabled()) {
            tasks.add(new CrmLastLoginUpdater(getController()));
        }
        if (ConfigurationServerEntry.AUTO_REMOVE_FOLDERS.getValueBoolean(getController())) {
            tasks.add(new AccountRemovalReporter(getController()));
        }
        return tasks;
    }

    private void runAccountTasks(DAOProvider database, List<AccountTask> tasks) {
        if (tasks.isEmpty()) {
            return;
        }
        long started = System.currentTimeMillis();
        int accounts = 0;
        int changes = 0;
        for (Account account : database.getAccountDAO().findAllAccounts()) {
            if (getController().isShuttingDown()) {
                return;
            }
            accounts++;
            for (AccountTask task : tasks) {
                // As the account, like the login's clean-up: the folder service checks who removes.
                if (AccountContextRunnable.runAsAccount(account, () -> task.cleanUp(account))) {
                    changes++;
                }
            }
        }
        logInfo("Daily account tasks " + tasks.size() + " on " + accounts + " accounts: "
            + changes + " changes, took " + (System.currentTimeMillis() - started) + " ms");
    }
}
