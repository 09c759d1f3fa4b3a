/*
 * Exposes an admin-only API action that moves one account's migration from STARTED to active.
 * Checks run in a fixed order: the account must exist, the migrator must hold no error, the status
 * must be exactly STARTED, and the sync percentage must reach 100. Only then does copyAccount run
 * with its flag set to true. Every refusal is answered with 412 and a readable message.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationSetActiveAction extends AbstractAPIAction {

    private final Migrator migrator;

    public MigrationSetActiveAction(Controller controller, Migrator migrator) {
        super(controller);
        Reject.ifNull(migrator, "Migrator");
        this.migrator = migrator;
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }

        // Unlike MigrationCopyAction, id here is the account's DAO ID, so it matches at most one
        // account.
        String accountID = request.getParameter("id");
        if (StringUtils.isBlank(accountID)) {
            missingParameters(request, response, "id");
            return;
        }
        var account = getDAOProvider().getAccountDAO().getById(accountID);
        if (account == null) {
            notFound(request, response, "Account");
            return;
        }

        String migrationError = migrator.getMigrationError();
        if (StringUtils.isNotBlank(migrationError)) {
            sendMessageWithStatus(request, response, 412, migrationError);
            return;
        }

        var migrationStatus = Migrator.getStatus(account);
        // ACTIVE and FINISHED are logged only as info, since nothing is left to do for them.
        if (migrationStatus == Migrator.MigrationStatus.ACTIVE
            || migrationStatus == Migrator.MigrationStatus.FINISHED) {
            var error = account.getDisplayName() + ": Not required to set to ACTIVE. Already: "
                + migrationStatus;
            logInfo(error);
            sendMessageWithStatus(request, response, 412, error);
            return;
        }

        // Any status other than STARTED is refused and logged as a warning, including a missing
        // status if getStatus returns null.
        if (migrationStatus != Migrator.MigrationStatus.STARTED) {
            var error = account.getDisplayName() + ": Wrong migration status. Required: STARTED. Found: "
                + migrationStatus;
            logWarning(error);
            sendMessageWithStatus(request, response, 412, error);
            return;
        }

        double upToDate = migrator.getMigrationPercentage(account);
        // Below 100 percent, for example 99.5, the request is refused and the formatted percentage
        // is reported.
        if (upToDate < 100.0) {
            var error = account.getDisplayName() + ": Unable to set to ACTIVE. Not fully synced: "
                + migrator.formatSyncPercentage(account, true) + "%";
            logWarning(error);
            sendMessageWithStatus(request, response, 412, error);
            return;
        }

        // true marks this as the final copy, in contrast to the false passed by
        // MigrationCopyAction.
        boolean success = migrator.copyAccount(account, true);
        if (!success) {
            // On failure the status is set back to STARTED and stored, so a later call passes the
            // STARTED check again and can retry.
            Migrator.setStatus(account, Migrator.MigrationStatus.STARTED);
            getDAOProvider().getAccountDAO().store(account);
            var error = account.getDisplayName() + ": Final migration sync failed. Check logs for details";
            logWarning(error);
            sendMessageWithStatus(request, response, 412, error);
            return;
        }
        logAPI(Level.INFO, "AccountAPI#migrationSetActive - called by [ %s @ %s ] %s.",
                getAccount().getDisplayName(), request.getRemoteAddr(), account);
        sendMessageWithStatus(request, response, 200, "api.data_created");

    }
}
