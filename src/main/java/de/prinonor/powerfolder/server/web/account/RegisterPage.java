/*
 * The registration page (/register, linked from the login page when server.register.enabled is
 * on; the pricing API sends visitors choosing the free plan here). A visitor enters username,
 * e-mail address and password, and answers the CAPTCHA when one is configured (both CAPTCHA
 * scopes cover registration). The account gets the registration defaults of AccountFactory, waits
 * for its activation and is mailed the activation link, as the account service registers
 * accounts. The page shows the register message of the client deployment. With registration off
 * the page answers 403.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.auth.CaptchaSupport;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.server.web.handler.config.AuthenticationMessagesHandler;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterPage extends PageServlet {

    public RegisterPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/register.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Controller c = getController();
        if (!ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(c)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Registration is disabled");
            return;
        }
        getContext().put("isCaptchaEnabled", CaptchaSupport.isEnabled(c));
        getContext().put("captchaProvider", CaptchaSupport.getProvider(c));
        getContext().put("captchaSiteKey", CaptchaSupport.getSiteKey(c));
        getContext().put("messageRegister", new AuthenticationMessagesHandler(c)
            .getNonEmptyMessage(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey()));
        if ("post".equalsIgnoreCase(request.getMethod())) {
            register(request, response);
        }
    }

    private void register(HttpServletRequest request, HttpServletResponse response) {
        String username = StringUtils.isBlank(request.getParameter("username")) ? ""
            : request.getParameter("username").trim().toLowerCase(Locale.ROOT);
        String email = StringUtils.isBlank(request.getParameter("email")) ? ""
            : request.getParameter("email").trim().toLowerCase(Locale.ROOT);
        String password = request.getParameter("password");
        getContext().put("username", username);
        getContext().put("email", email);
        if (CaptchaSupport.isEnabled(getController())
            && !CaptchaSupport.verifyCaptcha(getController(), request))
        {
            refuse(response, HttpServletResponse.SC_PRECONDITION_FAILED,
                t(request, "login.captcha_failed"));
            return;
        }
        if (!LoginUtil.isValidUsername(getController(), username) || !Util.isValidEmail(email)) {
            refuse(response, HttpServletResponse.SC_BAD_REQUEST,
                t(request, "register.invalid_login"));
            return;
        }
        if (!LoginUtil.satisfiesUnixPolicy(password)) {
            refuse(response, HttpServletResponse.SC_BAD_REQUEST, t(request, "password.invalid"));
            return;
        }
        for (String login : new String[] { username, email }) {
            if (getDAOProvider().getAccountDAO().findByLogin(login) != null) {
                refuse(response, HttpServletResponse.SC_CONFLICT,
                    t(request, "account.account_allready_exists", login));
                return;
            }
        }
        Account account = AccountFactory.createAccountWithDefaults(getController());
        account.setUsername(username);
        account.addEmail(email);
        account.setPasswordSalted(password);
        getDAOProvider().getAccountDAO().store(account);
        logInfo("Registered account " + username + " from " + request.getRemoteAddr()
            + ", waiting for its activation");
        getController().getIOProvider().startIO(() -> ((ServerAccountService) ServiceRegistry
            .getService(getController(), AccountService.class)).sendRegistrationEmail(account,
                true));
        getContext().put("registered", true);
    }

    private void refuse(HttpServletResponse response, int status, String error) {
        response.setStatus(status);
        getContext().put("error", error);
    }
}
