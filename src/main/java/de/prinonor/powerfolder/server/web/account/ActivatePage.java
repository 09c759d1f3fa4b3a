/*
 * The link of the registration mail (/activate?token=..., ServerAccountService.sendRegistrationEmail).
 * A valid, unexpired activation token activates its account and is removed; the page then sends
 * the visitor on to the login. An unknown, expired or other token is refused with 404.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivatePage extends PageServlet {

    public ActivatePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/activate.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) {
        String secret = request.getParameter("token");
        String id = StringUtils.isBlank(secret) ? null : Token.extractId(secret);
        Token token = id != null ? getDAOProvider().getTokenDAO().getById(id) : null;
        Account account = token != null
            && ServerAccountService.ACTIVATION_TOKEN_NOTES.equals(token.getNotes())
            && token.validate(secret) ? getDAOProvider().getAccountDAO()
                .findByOid(token.getAccountInfo().getOID()) : null;
        if (account == null) {
            logWarning("Activation refused from " + request.getRemoteAddr()
                + ": link invalid or expired");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        account.setActivationDate(new Date());
        getDAOProvider().getAccountDAO().store(account);
        getDAOProvider().getTokenDAO().delete(token);
        logInfo(account + ": Activated with the link of the registration mail from "
            + request.getRemoteAddr());
        getContext().put("activated", true);
    }
}
