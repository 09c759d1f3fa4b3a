/*
 * Exposes an admin-only API action that brings every account whose migration has STARTED up to
 * date: each one is copied again through the Migrator (not the final copy, which
 * MigrationSetActiveAction makes). Accounts in any other migration status are left alone. A
 * pending migration error blocks the call with 412; each copy failure is collected, and the reply
 * is 200 only if every update succeeded.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateAllAction extends AbstractAPIAction {

    private final Migrator migrator;

    public UpdateAllAction(Controller controller, Migrator migrator) {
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
        String migrationError = migrator.getMigrationError();
        if (StringUtils.isNotBlank(migrationError)) {
            sendMessageWithStatus(request, response, 412, migrationError);
            return;
        }

        StringBuilder error = new StringBuilder();
        int updated = 0;
        for (Account account : getDAOProvider().getAccountDAO().findAllAccounts()) {
            if (Migrator.getStatus(account) != Migrator.MigrationStatus.STARTED) {
                continue;
            }
            if (migrator.copyAccount(account, false)) {
                updated++;
            } else {
                error.append(account).append(": Failed to update. Check logs. ");
            }
        }
        logAPI(Level.INFO, "AccountAPI#updateAll - called by [ %s @ %s ] %d accounts updated.",
                getAccount().getDisplayName(), request.getRemoteAddr(), updated);
        if (error.length() > 0) {
            sendMessageWithStatus(request, response, 412, error.toString());
            return;
        }
        sendMessageWithStatus(request, response, 200, "api.data_updated");
    }
}
