/*
 * Exposes an API action that undoes SetExpiredAction: the OS subscription of the target account
 * gets no valid-till date any more (it never expires) and the account is stored. Server admins and
 * org admins of the target may call it.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remove the expiry of the OS subscription of an account.
 */
public class UnsetExpiredAction extends AbstractAccountAPIAction {

    public UnsetExpiredAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        if (hasServerAdminPermission()) {
            return true;
        }
        return isOrgAdminOfTargetAccount(getAccount(), getTargetAccount(request));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account targetAccount = getTargetAccount(request);
        if (targetAccount == null) {
            notFound(request, response, "Account");
            return;
        }
        targetAccount.getOSSubscription().setValidTill(null);
        getDAOProvider().getAccountDAO().store(targetAccount);

        logAPI(Level.INFO, "AccountAPI#unsetExpired - called by [ %s @ %s ] %s.",
                getAccount().getDisplayName(), request.getRemoteAddr(), targetAccount);

        sendMessageWithStatus(request, response, 200, "api.data_updated");
    }
}
