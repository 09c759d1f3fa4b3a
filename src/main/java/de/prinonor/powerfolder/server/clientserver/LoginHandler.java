/*
 * Logs the connection of a client in, with username and password or with an access token. The
 * only request served without a login. The security service authenticates the member the request
 * came from (it is the current member while the handler runs); the reply is OK with the account
 * now logged in, or UNAUTHORIZED when the login failed for any reason.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.LoginReply;
import de.prinonor.powerfolder.message.clientserver.LoginRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;

class LoginHandler extends AbstractClientRequestHandler {
    LoginHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    boolean allowsAnonymous() {
        return true;
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new LoginReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        LoginRequest loginRequest = (LoginRequest) request;
        SecurityService securityService = getSecurityService();
        if (securityService == null) {
            return;
        }
        boolean loggedIn;
        try {
            loggedIn = loginRequest.getToken() != null
                ? securityService.login(loginRequest.getToken())
                : securityService.login(loginRequest.getUsername(), loginRequest.getPassword());
        } catch (SecurityException e) {
            // Expired, not activated or unknown accounts are refused like a wrong password.
            refuse(StatusCode.UNAUTHORIZED, "login failed. " + e.getMessage());
            return;
        }
        // The account bound to the member by the login; looked up again, since the handler's
        // own lookup ran before the login.
        ServerSecurityManager ssm = ServerSecurityManager.instance(getController());
        Account account = loggedIn && ssm != null ? ssm.accountOf(member) : null;
        if (account == null) {
            refuse(StatusCode.UNAUTHORIZED, "login failed");
            return;
        }
        logInfo(member.getNick() + ": logged in as " + account.getUsername());
        sendMessage(new LoginReply(loginRequest.getRequestCode(), StatusCode.OK,
            account.createInfo()));
    }
}
