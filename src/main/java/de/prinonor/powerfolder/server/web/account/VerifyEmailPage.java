/*
 * The page a browser lands on after following an address verification link: the accounts API
 * (AccountsAPIServlet.sendVerifyResult) puts the outcome's message and whether it succeeded in the
 * session and redirects here. The page shows that outcome once and takes it off the session.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VerifyEmailPage extends PageServlet {

    public VerifyEmailPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/verify_email.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        getContext().put("verifyMessage", session.getAttribute("verifyEmail.message"));
        getContext().put("verifySuccessful", session.getAttribute("verifyEmail.successful"));
        session.removeAttribute("verifyEmail.message");
        session.removeAttribute("verifyEmail.successful");
    }
}
