/*
 * Admin page of the accounts (/admin/account): a search over the accounts (parameter "filter")
 * and, with an account's OID as "ID", that account's details for editing through the accounts
 * API. Server admins see every account, organization admins the accounts of the organizations
 * they administer.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountPage extends PageServlet {

    /** Accounts listed per search. */
    static final int PAGE_SIZE = 100;

    public AccountPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/account.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Account admin = requiredOrganizationAdminPermission();
        String id = request.getParameter("ID");
        if (StringUtils.isNotBlank(id)) {
            Account account = getDAOProvider().getAccountDAO().findByOid(id);
            if (account == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (!mayAdminister(admin, account)) {
                throw new SecurityException("Permission denied for " + admin.getUsername());
            }
            getContext().put("editAccount", account);
            return;
        }
        String filter = request.getParameter("filter");
        AccountFilterModel filterModel = new AccountFilterModel();
        filterModel.applyFromQuery(filter);
        if (admin.hasPermission(AdminPermission.INSTANCE)) {
            filterModel.setMaxResults(PAGE_SIZE);
        }
        List<Account> accounts = new ArrayList<>();
        for (Account account : getDAOProvider().getAccountDAO().findByFilter(filterModel)) {
            if (accounts.size() >= PAGE_SIZE) {
                break;
            }
            if (mayAdminister(admin, account)) {
                accounts.add(account);
            }
        }
        getContext().put("filter", filter);
        getContext().put("accounts", accounts);
    }

    /** @return true for a server admin, or an admin of the account's organization. */
    static boolean mayAdminister(Account admin, Account account) {
        if (admin.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        return account.isMemberOfOrganization() && admin.hasPermission(
            OrganizationAdminPermission.of(account.getOrganizationOID()));
    }
}
