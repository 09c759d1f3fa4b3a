/*
 * Base of the account API actions that work on a target account: the account named by the
 * request (id in any letter case, else name/username, else one of the emails parameters), as the
 * accounts API names it. It also tells whether a caller administers the organization of the
 * target account.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractAccountAPIAction extends AbstractAPIAction {

    protected AbstractAccountAPIAction(Controller controller) {
        super(controller);
    }

    /**
     * @return the account the request names, null if it names none or an unknown one. Lookups run
     *         in the order id (id, ID, Id, iD), name (name, else username; lowercased) and each of
     *         the emails (trimmed, lowercased); the first hit wins.
     */
    protected final Account getTargetAccount(HttpServletRequest request) {
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        String id = null;
        for (String param : new String[]{"id", "ID", "Id", "iD"}) {
            id = request.getParameter(param);
            if (id != null) {
                break;
            }
        }
        if (StringUtils.isNotBlank(id)) {
            Account account = accountDAO.getById(id);
            if (account != null) {
                return account;
            }
        }
        String name = request.getParameter("name");
        if (name == null) {
            name = request.getParameter("username");
        }
        if (StringUtils.isNotBlank(name)) {
            Account account = accountDAO.findByUsername(name.toLowerCase());
            if (account != null) {
                return account;
            }
        }
        String[] emails = request.getParameterValues("emails");
        if (emails != null) {
            for (String email : emails) {
                Account account = accountDAO.findByLogin(email.trim().toLowerCase());
                if (account != null) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * @return true if the caller is an organization admin of the organization the target account
     *         is a member of; false if either is null or the target is in no organization.
     */
    protected final boolean isOrgAdminOfTargetAccount(Account caller, Account target) {
        if (caller == null || target == null || !target.isMemberOfOrganization()) {
            return false;
        }
        return caller.hasPermission(OrganizationAdminPermission.of(target.getOrganizationOID()));
    }
}
