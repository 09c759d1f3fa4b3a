/*
 * Registers a new account for a client that is not logged in, with an email address as username
 * and a password. FORBIDDEN when registration is off, CONFLICT when the address already has an
 * account, CREATED when the account service registered it (it is active after the confirmation
 * mail sent to the address).
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.CreateAccountReply;
import de.prinonor.powerfolder.message.clientserver.CreateAccountRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Util;

class AccountCreateHandler extends AbstractClientRequestHandler {
    AccountCreateHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    boolean allowsAnonymous() {
        return true;
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new CreateAccountReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        CreateAccountRequest createRequest = (CreateAccountRequest) request;
        if (!ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController())) {
            refuse(StatusCode.FORBIDDEN, "registration is off");
            return;
        }
        String username = createRequest.getEmail().trim().toLowerCase();
        if (!Util.isValidEmail(username)) {
            refuse(StatusCode.BAD_REQUEST, "not an email address: " + username);
            return;
        }
        if (getDAOProvider().getAccountDAO().findByUsername(username) != null) {
            refuse(StatusCode.CONFLICT, "account " + username + " exists");
            return;
        }
        AccountService accountService = getAccountService();
        if (accountService == null) {
            return;
        }
        Account account = accountService.register(username, createRequest.getPassword());
        if (account == null) {
            refuse(StatusCode.CONFLICT, "account " + username + " exists");
            return;
        }
        logInfo(member.getNick() + ": registered account " + account.getUsername());
        replyWithStatus(StatusCode.CREATED);
    }
}
