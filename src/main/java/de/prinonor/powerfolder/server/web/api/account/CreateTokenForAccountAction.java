/*
 * Exposes an API action by which a server admin, or an org admin of the target account, issues a
 * login token for the target account (e.g. for a service that works in its name). The lifetime is
 * the optional validitySeconds parameter, else the web token lifetime the token policy gives the
 * account. Tokens for server admins are refused. Answers {token, username, validitySeconds}; the
 * secret is shown only now, the token itself is stored.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.TokenPolicy;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a login token for the target account.
 */
public class CreateTokenForAccountAction extends AbstractAccountAPIAction {

    private static final String PARAM_VALIDITY = "validitySeconds";

    public CreateTokenForAccountAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account ourAccount = getAccount();
        if (ourAccount == null || ourAccount.isFederatedAccount()) {
            return false;
        }
        if (hasServerAdminPermission()) {
            return true;
        }
        return isOrgAdminOfTargetAccount(ourAccount, getTargetAccount(request));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account targetAccount = getTargetAccount(request);
        if (targetAccount == null) {
            notFound(request, response, "Account");
            return;
        }
        if (targetAccount.hasPermission(AdminPermission.INSTANCE)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(),
                "api.permission_denied");
            return;
        }
        if (!targetAccount.isValid()) {
            sendMessageWithStatus(request, response, StatusCode.PRECONDITION_FAILED.getCode(),
                "Account is not valid: " + targetAccount.getUsername());
            return;
        }

        long validitySeconds;
        String requested = request.getParameter(PARAM_VALIDITY);
        if (StringUtils.isNotBlank(requested)) {
            try {
                validitySeconds = Long.parseLong(requested.trim());
            } catch (NumberFormatException e) {
                sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(),
                    "Parameter '" + PARAM_VALIDITY + "' must be a number");
                return;
            }
        } else {
            validitySeconds = TokenPolicy.lifetimeForAccount(getController(),
                ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS, targetAccount);
        }
        if (validitySeconds <= 0) {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(),
                "Parameter '" + PARAM_VALIDITY + "' must be positive");
            return;
        }

        Token token = Token.newAccessToken(validitySeconds * 1000L, targetAccount.createInfo(),
            null);
        String secret = token.generateSecret();
        getDAOProvider().getTokenDAO().store(token);

        logAPI(Level.INFO, "AccountAPI#createTokenForAccount - called by [ %s @ %s ] for %s: token %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), targetAccount, token.getId());

        JSONObject json = new JSONObject();
        json.put("token", secret);
        json.put("username", targetAccount.getUsername());
        json.put("validitySeconds", validitySeconds);
        response.setStatus(StatusCode.CREATED.getCode());
        json.write(response.getWriter());
    }
}
