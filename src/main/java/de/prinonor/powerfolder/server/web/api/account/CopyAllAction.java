/*
 * Exposes an admin-only API action that copies every account of this server through the Migrator,
 * as MigrationCopyAction does for the accounts of one query. A pending migration error in the
 * migrator blocks the call with 412. Each copy failure is collected, and the reply is 200 only if
 * every account was copied.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyAllAction extends AbstractAPIAction {

    private final Migrator migrator;

    public CopyAllAction(Controller controller, Migrator migrator) {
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

        Collection<Account> accounts = getDAOProvider().getAccountDAO().findAllAccounts();
        StringBuilder error = new StringBuilder();
        int copied = 0;
        for (Account account : accounts) {
            if (migrator.copyAccount(account, false)) {
                copied++;
            } else {
                error.append(account).append(": Failed to copy. Check logs. ");
            }
        }
        logAPI(Level.INFO, "AccountAPI#copyAll - called by [ %s @ %s ] %d of %d accounts copied.",
                getAccount().getDisplayName(), request.getRemoteAddr(), copied, accounts.size());
        if (error.length() > 0) {
            sendMessageWithStatus(request, response, 412, error.toString());
            return;
        }
        sendMessageWithStatus(request, response, 200, "api.data_created");
    }
}
