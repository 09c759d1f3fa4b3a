/*
 * Updates the profile of the logged-in account: first name, surname, telephone and email
 * addresses. A null field in the request leaves the stored value unchanged. The account is stored
 * before the emails go to the account service. The email result then decides whether the reply is
 * OK or carries that service's status.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountChangeReply;
import de.prinonor.powerfolder.message.clientserver.AccountChangeRequest;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountDAO;

import java.util.Collection;

class AccountChangeHandler extends AbstractClientRequestHandler {
    AccountChangeHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new AccountChangeReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        AccountChangeRequest accountRequest = (AccountChangeRequest) request;
        String firstname = accountRequest.getFirstname();
        String sirname = accountRequest.getSurname();
        String phoneNumber = accountRequest.getTelephone();
        Collection<String> emails = accountRequest.getEmails();

        // The account to change comes from the security service's account details, not from
        // anything in the request.
        AccountDetails details = getSecurityService().getAccountDetails();
        if (details == null) {
            replyInternalError();
            return;
        }

        Account account = details.getAccount();
        if (account == null) {
            replyInternalError();
            return;
        }

        if (firstname != null) {
            account.setFirstname(firstname);
        }
        if (sirname != null) {
            account.setSurname(sirname);
        }
        if (phoneNumber != null) {
            account.setTelephone(phoneNumber);
        }
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        // A missing account DAO is answered as an internal error, and no change from this request
        // is stored.
        if (accountDAO == null) {
            replyInternalError();
            return;
        }
        // Stored before the email update, so name and phone changes persist even when the email
        // update then answers FORBIDDEN.
        accountDAO.store(account);

        StatusCode status = null;
        if (emails != null) {
            status = getAccountService().updateEmails(account, emails.toArray(new String[0])).getStatus();

        }
        // Only ACCEPTED and FORBIDDEN are passed on; any other email status, and a request without
        // emails (status stays null), end in OK.
        if (status == StatusCode.ACCEPTED || status == StatusCode.FORBIDDEN) {
            replyWithStatus(status);
            return;
        }
        replyOk();
    }
}
