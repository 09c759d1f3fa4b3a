/*
 * Serves auto-complete of group names. A disabled feature switch yields NOT_FOUND, and federated
 * accounts are refused. A keyword that fails validation yields an empty OK list. Otherwise the
 * trimmed keyword builds a group filter, either scoped to the caller through AccountFilterFactory
 * when the org-only switch is on, or matching by name alone. At most ten matching groups are
 * returned as info objects.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.GroupSearchReply;
import de.prinonor.powerfolder.message.clientserver.GroupSearchRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;

import java.util.ArrayList;
import java.util.Collection;

class GroupSearchHandler
        extends AbstractClientRequestHandler
{

    GroupSearchHandler(Controller controller, Member src,
            D2DRequestMessage request)
    {
        super(controller, src, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode code) {
        return new GroupSearchReply(requestCode, code);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        final var r = (GroupSearchRequest) request;
        final String queryName = r.getKeyword();
        // The feature switch is checked before the account is resolved, so a disabled feature
        // answers NOT_FOUND to every caller.
        if (!ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED
                .getValueBoolean(getController())) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        Account acc = resolveAccount();
        if (acc.isFederatedAccount()) {
            refuse(StatusCode.FORBIDDEN, "group search of a federated account");
            return;
        }
        // Invalid input is not treated as an error: the client gets an OK reply with an empty
        // list.
        if (!isAutoCompleteInputValid(queryName)) {
            sendMessage(new GroupSearchReply(r.getRequestCode(), StatusCode.OK,
                    new ArrayList<>()));
            return;
        }
        final String filter = queryName.trim();
        GroupFilterModel filterModel;
        // With the org-only switch on, the filter is built from the calling account, so results
        // depend on who asks. Otherwise only the name is filtered.
        if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED
                .getValueBoolean(getController())) {
            AccountFilterFactory factory = new AccountFilterFactory();
            filterModel = factory.createGroupFilter(acc, filter);
        } else {
            filterModel = new GroupFilterModel();
            filterModel.setQueryname(filter);
        }
        // The cap is set after either branch, so both paths return at most ten groups.
        filterModel.setMaxResults(10);
        final Collection infos = new ArrayList<>();
        final Collection<Group> groups = getDAOProvider().getGroupDAO()
                .getGroups(filterModel);
        for (Group group : groups) {
            infos.add(group.createInfo());
        }
        sendMessage(new GroupSearchReply(r.getRequestCode(), StatusCode.OK,
                infos));
    }

}
