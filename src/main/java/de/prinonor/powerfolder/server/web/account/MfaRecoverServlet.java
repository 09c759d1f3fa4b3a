/*
 * Lets a user whose second factor is lost disable MFA with a recovery phrase. Non-POST requests
 * render the recovery template with the username prefilled, or redirect to /login when none is
 * given. POST requests are rate-limited, look up the account, check the phrase, clear both the
 * two-factor token and the stored recovery phrase, and store the account.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Servlet to recover account by recovery phrase if MFA authentication is lost.
 * Resets MFA parameters for the account.
 *
 */
public class MfaRecoverServlet extends PageServlet {

    public MfaRecoverServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/account_recover.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            processRecovery(request, response);
        }
        else {
            showRecoveryForm(request, response);
        }
    }

    private void showRecoveryForm(HttpServletRequest request,
                                  HttpServletResponse response)
            throws IOException{
        final VelocityContext ctx = getContext();
        // The form is prefilled from "Username", while processRecovery reads "username".
        String usernamePrefill = request.getParameter("Username");

        if (usernamePrefill == null) {
            logInfo("MFA recovery page accessed without username. Redirecting to login.");
            response.sendRedirect("/login");
            return;
        }

        logInfo(usernamePrefill + ": MFA recovery page accessed.");
        ctx.put("prefillUsername", usernamePrefill);
    }

    private void processRecovery(HttpServletRequest request,
                                 HttpServletResponse response)
        throws IOException {

        // Keyed "mfa-recover": at most 5 attempts per 60,000 ms, one minute.
        ServletUtils.checkRateLimit(request, "mfa-recover", 5, 1000 * 60);

        String username = request.getParameter("username");
        String recoveryPhrase = request.getParameter("recoveryPhrase");

        if (StringUtils.isBlank(username) ||
            StringUtils.isBlank(recoveryPhrase)) {
            logWarning("Invalid MFA recovery request. Missing username or recovery phrase.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // The login is lowercased and trimmed first, so " User1 " is looked up as "user1".
        Account acc = getDAOProvider().getAccountDAO().findByLogin(
                username.toLowerCase().trim());
        if (acc == null) {
            logWarning(username + ": MFA recovery failed. Account not found.");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // A wrong phrase answers 400, an unknown account 404.
        if (!acc.recoveryPhraseMatches(recoveryPhrase.toCharArray())) {
            logWarning(username + ": MFA recovery failed. Invalid recovery phrase.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Both are cleared, so the same phrase cannot be used again after success.
        acc.setTwoFactorAuthenticationToken(null);
        acc.setEncodedRecoveryPhrase(null);
        getDAOProvider().getAccountDAO().store(acc);

        logInfo(username + ": MFA recovery successful. MFA disabled for account.");

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
}
