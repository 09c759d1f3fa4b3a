/*
 * Answers an auto-complete search for accounts that match a keyword, returning at most 10 account
 * infos with all their email addresses. Configuration switches gate the search: a disabled feature
 * gives NOT_FOUND and a too-short keyword gives an empty OK result. Organization-only mode narrows
 * the filter to the caller's organization or, for organization admins without one, to a filter
 * built by AccountFilterFactory. Callers with AdminPermission are never limited to an
 * organization.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.clientserver.AccountSearchReply;
import de.prinonor.powerfolder.message.clientserver.AccountSearchRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class AccountSearchHandler extends AbstractClientRequestHandler {

    AccountSearchHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new AccountSearchReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) return;
        AccountSearchRequest accountSearchRequest = (AccountSearchRequest) request;

        String keyword = accountSearchRequest.getKeyword();
        // When the feature is off the reply is NOT_FOUND, before any account or keyword check.
        if (!ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController())) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        Account account = resolveAccount();
        // The account cannot be null here, because execute refuses anonymous callers before
        // doExecute runs.
        if (account.isFederatedAccount()) {
            refuse(StatusCode.FORBIDDEN, "account search of a federated account");
            return;
        }

        // A blank or short keyword is answered with OK and an empty list, not an error.
        if (!isAutoCompleteInputValid(keyword)) {
            sendMessage(new AccountSearchReply(
                accountSearchRequest.getRequestCode(), StatusCode.OK, new ArrayList<>()));
            return;
        }

        boolean orgOnly = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController());
        boolean isS7Admin = account.hasPermission(AdminPermission.INSTANCE);
        String orgOID = account.getOrganizationOID();
        // In organization-only mode, a caller with no organization who administers none and lacks
        // AdminPermission has nothing to search.
        if (orgOnly && orgOID == null && !account.isAdminOfAnyOrganization() && !isS7Admin) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        AccountFilterModel accountFilterModel = new AccountFilterModel();
        accountFilterModel.setQueryname(keyword.trim());
        accountFilterModel.setMaxResults(10);

        // Example: with organization-only on, a non-admin member of organization X searches only
        // X. A non-admin without an organization, who must administer one to reach this point,
        // gets a factory-built filter with the same trimmed query and a limit of 10.
        if (orgOnly && !isS7Admin && orgOID != null) {
            accountFilterModel.setMemberOfOrganizationOID(orgOID);
        } else if (orgOnly && !isS7Admin) {
            AccountFilterFactory factory = new AccountFilterFactory();
            accountFilterModel = factory.createAccountFilter(account, true, accountFilterModel.getQueryname(), null, 10);
        }

        Collection<AccountInfo> accountList = new ArrayList<>();
        for (Account foundAccount : getDAOProvider().getAccountDAO().findByFilter(accountFilterModel)) {
            AccountInfo accountInfo = foundAccount.createInfo();
            // Puts the secondary emails and the primary email into one set, so duplicates collapse
            // and a null primary is left out.
            Set<String> emails = new HashSet<>(foundAccount.getEmails());
            if (foundAccount.getEmail() != null) {
                emails.add(foundAccount.getEmail());
            }
            accountInfo.setEmails(emails);
            accountList.add(accountInfo);
        }

        sendMessage(new AccountSearchReply(
            accountSearchRequest.getRequestCode(), StatusCode.OK, accountList));
    }
}
