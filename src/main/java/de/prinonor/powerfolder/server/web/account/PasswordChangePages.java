/*
 * The change password page (/password) and the links to it. A visitor whose password must be
 * changed (the login sends them here) enters login name, current and new password; a visitor
 * coming from the password recovery mail sets a new password with the reset token of the mail's
 * link. Both need a database account, the password policy and matching repetitions; afterwards
 * the account's cached logins are dropped and the visitor goes on to the login page.
 * getChangePasswordUrl and getResetURL build the links (the latter makes the reset token).
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountAuthCache;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordChangePages extends PageServlet {

    /** Path of the page. */
    public static final String PATH = "/password";
    /** Notes of the tokens made for password reset links. */
    static final String RESET_TOKEN_NOTES = "password-reset";
    static final String RESET_TOKEN_PARAM = "resetToken";
    /** A reset link is valid for 2 hours. */
    private static final long RESET_TOKEN_VALIDITY_MS = 2 * 60 * 60 * 1000L;
    /** At most 10 attempts per client in 10 minutes. */
    private static final int MAX_ATTEMPTS = 10;
    private static final long ATTEMPT_WINDOW_MS = 10 * 60 * 1000L;

    public PasswordChangePages(Controller controller) {
        super(controller);
    }

    /** @return the change password page for the account, with its login name as query. */
    public static String getChangePasswordUrl(Controller controller, Account account) {
        Reject.ifNull(account, "Account");
        return LinkBuilder.buildUrl(controller, PATH + "?Username="
            + Util.encodeForURL(account.getUsername()));
    }

    /**
     * Makes a reset token for the account (valid 2 hours) and returns the link to set a new
     * password with it.
     */
    public static String getResetURL(Controller controller, Account account) {
        Reject.ifNull(account, "Account");
        Token token = Token.newAccessToken(RESET_TOKEN_VALIDITY_MS, account.createInfo(), null);
        token.setNotes(RESET_TOKEN_NOTES);
        String secret = token.generateSecret();
        DAOProvider.getInstance(controller).getTokenDAO().store(token);
        return LinkBuilder.buildUrl(controller, PATH + "?" + RESET_TOKEN_PARAM + "="
            + Util.encodeForURL(secret));
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/password.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String resetToken = request.getParameter(RESET_TOKEN_PARAM);
        String username = request.getParameter("Username");
        Token token = StringUtils.isNotBlank(resetToken) ? findResetToken(resetToken) : null;
        getContext().put("required", "true".equals(request.getParameter("required")));
        getContext().put("Username", VelocityTools.escapeXSite(username));
        if (StringUtils.isNotBlank(resetToken)) {
            getContext().put("resetTokenValid", token != null);
            if (token != null) {
                getContext().put(RESET_TOKEN_PARAM, VelocityTools.escapeXSite(resetToken));
            }
        }
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return;
        }
        ServletUtils.checkRateLimit(request, "password-change", MAX_ATTEMPTS, ATTEMPT_WINDOW_MS);

        Account account;
        if (StringUtils.isNotBlank(resetToken)) {
            account = token != null ? getDAOProvider().getAccountDAO()
                .findByOid(token.getAccountInfo().getOID()) : null;
        } else {
            account = findByPassword(username, request.getParameter("oldPassword"));
        }
        if (account == null || !account.authByDatabase()) {
            logWarning("Password change refused for '" + username + "' from "
                + request.getRemoteAddr() + ": " + (StringUtils.isNotBlank(resetToken)
                    ? "reset link invalid or expired" : "wrong login"));
            getContext().put("error", t(request, StringUtils.isNotBlank(resetToken)
                ? "password.reset_link_invalid" : "login.invalid_credentials"));
            return;
        }
        String newPassword = request.getParameter("newPassword");
        if (newPassword == null || !newPassword.equals(request.getParameter("newPasswordRepeat"))) {
            getContext().put("error", t(request, "password.not_matching"));
            return;
        }
        if (!LoginUtil.satisfiesUnixPolicy(newPassword)) {
            getContext().put("error", t(request, "password.invalid"));
            return;
        }
        if (account.passwordMatches(newPassword.toCharArray())) {
            getContext().put("error", t(request, "api.accounts.password_unchanged"));
            return;
        }
        account.setPasswordSalted(newPassword);
        account.setPasswordChangeRequired(false);
        getDAOProvider().getAccountDAO().store(account);
        if (token != null) {
            getDAOProvider().getTokenDAO().delete(token);
        }
        AccountAuthCache.invalidateAccount(account.getOID());
        logInfo(account + ": Password changed on the web from " + request.getRemoteAddr()
            + (token != null ? " with a reset link" : ""));
        response.sendRedirect(LinkBuilder.loginPageUrl(getController()) + "?passwordChanged=true");
    }

    /** @return the account of the login if the password is its current one. */
    private Account findByPassword(String username, String password) {
        if (StringUtils.isBlank(username) || password == null) {
            return null;
        }
        Account account = getDAOProvider().getAccountDAO().findByLogin(username.trim());
        if (account == null) {
            account = getDAOProvider().getAccountDAO().findByUsername(username.trim());
        }
        char[] candidate = password.toCharArray();
        boolean matches = account != null && account.passwordMatches(candidate);
        LoginUtil.clear(candidate);
        return matches ? account : null;
    }

    /** @return the valid reset token of the secret, null if it is none. */
    private Token findResetToken(String secret) {
        String id = Token.extractId(secret);
        Token token = id != null ? getDAOProvider().getTokenDAO().getById(id) : null;
        return token != null && RESET_TOKEN_NOTES.equals(token.getNotes())
            && token.validate(secret) ? token : null;
    }
}
