/*
 * Handles password-recovery requests by username; every outcome ends in a redirect to the login
 * page carrying a translated message in the query string. An unknown account gets a message with
 * the login form hidden, and an account without an activation date gets its registration email
 * resent in the background. LDAP, Shibboleth and RADIUS accounts get a message that recovery is
 * not possible here. Otherwise the PASSWORD_RECOVER template is rendered with a reset URL and
 * mailed to the account's own address.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Servlet for serving the password recover page.
 */
public class PasswordRecoverServlet extends BaseServlet {

    public PasswordRecoverServlet(Controller controller) {
        super(controller);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        ServletUtils.prepareRequest(req);

        // Taken from the "Username" parameter; a blank value redirects without looking up any
        // account.
        String username = req.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            redirectToLogin(resp, null, t(req, "msg.unable_password_email_username_empty"));
            return;
        }

        Account acc = getDAOProvider().getAccountDAO().findByLogin(username.toLowerCase().trim());
        if (acc == null) {
            // An unknown account redirects without a username and with hideLogin set.
            redirectToLogin(resp, null, t(req, "msg.unable_password_recover_account_inactive"), true);
            return;
        }
        // For a never-activated account the registration email is resent instead, with the same
        // message key as a successful recovery.
        if (acc.getActivationDate() == null) {
            sendRegistrationEmailInBackground(acc);
            redirectToLogin(resp, acc, t(req, "msg.password_recover", username));
            return;
        }

        if (acc.authByLDAP()) {
            redirectToLogin(resp, acc, t(req, "msg.unable_password_recover_ldap", username));
            return;
        }

        if (acc.authByShibboleth()) {
            redirectToLogin(resp, acc,
                    t(req, "msg.unable_password_recover_shibboleth", username));
            return;
        }

        if (acc.authByRADIUS()) {
            redirectToLogin(resp, acc,
                t(req, "msg.unable_password_recover_radius", username));
            return;
        }

        if (sendPasswordRecoveryEmail(req, acc)) {
            redirectToLogin(resp, acc, t(req, "msg.password_recover"), true);
        } else {
            redirectToLogin(resp, acc,
                    t(req, "msg.unable_password_recover_error"));
        }

    }

    /**
     * May be called just when password should be sent, but the user did not
     * activated his account
     */
    private void sendRegistrationEmailInBackground(Account acc) {
        // Runs on an IO provider thread so the redirect does not wait for mail; nothing is sent if
        // no AccountService is registered.
        Runnable runner = () -> {
            ServerAccountService accService = (ServerAccountService) ServiceRegistry.getService(
                getController(), AccountService.class);
            if (accService != null) {
                accService.sendRegistrationEmail(acc, true);
            }
        };
        getController().getIOProvider().startIO(runner);
    }

    private boolean sendPasswordRecoveryEmail(HttpServletRequest req,
        Account acc)
    {
        VelocityContext context = new VelocityContext();
        // The skin is resolved from request and account and applied to the context before
        // rendering.
        String tid = skinManager.resolveSkin(req, acc);
        skinManager.applySkinContext(context, tid);
        context.put("resetURL",
            PasswordChangePages.getResetURL(getController(), acc));
        context.put("account", acc);
        // The translator depends on request and account and also supplies the mail subject.
        Translator t = Translator.findOrCreate(req, getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader(), acc);
        context.put("t", t);
        context.put("language", acc.getLanguage());
        context.put("targetName", acc.getDisplayName());
        String text = EmailTemplate.PASSWORD_RECOVER.render(getController(), context, acc);
        // A template that renders to null makes the caller redirect with the error message.
        if (text == null) {
            return false;
        }
        // The reset link is only sent to the account's own address
        String recipient = MailSender.getInstance(getController()).getEmailAddress(acc);
        if (recipient == null) {
            logWarning("Unable to resolve email address of " + acc);
            return false;
        }
        return MailSender.getInstance(getController()).sendMail(recipient, t.get("mail.subject.password_recovery"), text);
    }

    private void redirectToLogin(final HttpServletResponse resp,
        final Account acc, final String msg) throws IOException {
        redirectToLogin(resp, acc, msg, false);
    }

    /**
     * Parameters are appended only for a non-blank message: error always, Username only for a
     * known account, hideLogin only when the flag is set.
     */
    private void redirectToLogin(final HttpServletResponse resp,
        final Account acc, final String msg, boolean hideAddButton) throws IOException {
        String linkBuilder = LinkBuilder.loginPageUrl(getController());
        if (StringUtils.isNotBlank(msg)) {
            linkBuilder += "?error=" + Util.encodeForURL(msg);
            if (acc != null) {
                linkBuilder += "&Username=" + Util.encodeForURL(acc.getUsername());
            }
            if (hideAddButton){
                linkBuilder += "&hideLogin=true";
            }
        }
        logFine("Redirecting to login page. Message: " + msg);
        resp.sendRedirect(linkBuilder);
    }
}
