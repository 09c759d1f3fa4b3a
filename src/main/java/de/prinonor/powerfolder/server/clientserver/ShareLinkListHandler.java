/*
 * Lists share links: those of one folder for a caller with admin permission on it, or, without
 * a folder id, all links the caller made. Links on paths the caller no longer administers are
 * left out.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkListReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkListRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Handles a ShareLinkListRequest. The folder id decides which lookup is made, and every link found
 * is then filtered by the caller's admin permission before the list is sent.
 */
class ShareLinkListHandler extends AbstractClientRequestHandler {
    ShareLinkListHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkListReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        ShareLinkListRequest listRequest = (ShareLinkListRequest) request;
        // The account is resolved once and used twice: for the lookup by account and for the
        // permission check on each link.
        Account account = resolveAccount();
        Collection<FileLink> links;
        if (listRequest.getFolderId() != null) {
            FolderInfo folder = FolderInfoFactory.lookupInstance(listRequest.getFolderId());
            // With a folder id, admin permission on the whole folder is checked first. When it
            // fails, this method sends nothing and returns.
            if (!checkAdminPermission(folder)) {
                return;
            }
            links = getDAOProvider().getFileLinkDAO().findByFolder(folder);
        } else {
            // Without a folder id, the links the account made are listed, from any folder.
            links = getDAOProvider().getFileLinkDAO().findByAccount(account);
        }
        // The server info is fetched once and shared by every link converted in the loop.
        ServerInfo server = PowerFolderServerPlugin.getServerInfo(getController());
        List<ShareLinkInfo> infos = new ArrayList<>();
        for (FileLink link : links) {
            // Links from both lookups are filtered again, so a link the caller made on a path it
            // no longer administers is left out. For example, 5 links of which 2 are on such paths
            // give 3 entries.
            if (hasLinkAdminPermission(account, link)) {
                infos.add(link.toShareLinkInfo(server));
            }
        }
        // An empty list is still answered with OK.
        sendMessage(new ShareLinkListReply(listRequest.getRequestCode(), StatusCode.OK, infos));
    }
}
