/*
 * Exposes an API action that ends an account's OS subscription by setting its valid-till date to
 * the current time and storing the account. Server admins and org admins of the target may call
 * it.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Set the OS subscription of an account to expired.
 */
public class SetExpiredAction extends AbstractAccountAPIAction {

    public SetExpiredAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        if (hasServerAdminPermission()) {
            return true;
        }
        // Reached only for callers who are not server admins; isOrgAdminOfTargetAccount decides
        // the rest.
        final Account ourAccount = getAccount();
        final Account targetAccount = getTargetAccount(request);
        return isOrgAdminOfTargetAccount(ourAccount, targetAccount);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account targetAccount = getTargetAccount(request);
        // A missing target is reported as not found only after the permission check has passed.
        if (targetAccount == null) {
            notFound(request, response, "Account");
            return;
        }
        // Setting the date to the moment of the call makes the subscription count as expired from
        // now on, instead of deleting it.
        targetAccount.getOSSubscription().setValidTill(new Date());
        getDAOProvider().getAccountDAO().store(targetAccount);

        logAPI(Level.INFO, "AccountAPI#setExpired - called by [ %s @ %s ] %s.",
                getAccount().getDisplayName(), request.getRemoteAddr(), targetAccount);

        sendMessageWithStatus(request, response, 200, "api.data_created");
    }

}
