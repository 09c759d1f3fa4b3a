/*
 * Exposes an admin-only API action that copies accounts through a Migrator. The id parameter is
 * used as a query name, so one call may copy several matching accounts. A pending migration error
 * in the migrator blocks the call with 412. Each copy failure is collected, and the reply is 200
 * only if every account was copied.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationCopyAction extends AbstractAPIAction {

    /**
     * Supplied by the caller and never null, because the constructor rejects null.
     */
    private final Migrator migrator;

    public MigrationCopyAction(Controller controller, Migrator migrator) {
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

        // id is a query name for AccountFilterModel, not an account ID, so it can match more than
        // one account.
        String accountName = request.getParameter("id");
        if (StringUtils.isBlank(accountName)) {
            missingParameters(request, response, "id");
            return;
        }

        // Any migration error already held by the migrator stops the call before an account is
        // looked up.
        String migrationError = migrator.getMigrationError();
        if (StringUtils.isNotBlank(migrationError)) {
            sendMessageWithStatus(request, response, 412, migrationError);
            return;
        }

        AccountFilterModel filter = new AccountFilterModel();
        filter.setQueryname(accountName);
        List<Account> accounts = migrator.findAccounts(filter);
        if (accounts.isEmpty()) {
            notFound(request, response, "Account");
            return;
        }

        StringBuilder error = new StringBuilder();
        // Every match is attempted even after a failure; with two accounts where the second fails,
        // the reply is 412 with text such as "<account>: Failed to copy. Check logs. ".
        for (Account account : accounts) {
            // false is the flag that MigrationSetActiveAction passes as true for its final sync
            // copy.
            boolean success = migrator.copyAccount(account, false);
            if (!success) {
                error.append(account).append(": Failed to copy. Check logs. ");
            }
        }
        // The call is logged whether or not the copies succeeded.
        logAPI(Level.INFO, "AccountAPI#migrationCopy - called by [ %s @ %s ] %s.",
                getAccount().getDisplayName(), request.getRemoteAddr(), accounts);
        if (error.length() > 0) {
            sendMessageWithStatus(request, response, 412, error.toString());
            return ;
        }
        sendMessageWithStatus(request, response, 200, "api.data_created");
    }
}
