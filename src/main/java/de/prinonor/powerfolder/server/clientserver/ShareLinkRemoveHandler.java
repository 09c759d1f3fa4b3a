/*
 * Removes a share link, found by its id, for a caller with admin permission on the linked file;
 * the folder service of the server hosting the folder removes it. NOT_FOUND when there is no
 * such link.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.message.clientserver.ShareLinkRemoveReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkRemoveRequest;

/**
 * Handles a ShareLinkRemoveRequest. Unlike the info request, the link can be found only by its id.
 */
class ShareLinkRemoveHandler extends AbstractClientRequestHandler {
    ShareLinkRemoveHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkRemoveReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        ShareLinkRemoveRequest removeRequest = (ShareLinkRemoveRequest) request;
        FileLink link = getDAOProvider().getFileLinkDAO().findByID(removeRequest.getId());
        // Whether the link exists is checked before any permission check, so a missing link gets
        // NOT_FOUND.
        if (link == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        // Admin permission is checked on the linked file, using the folder and relative name
        // stored in the link.
        if (!hasLinkAdminPermission(resolveAccount(), link)) {
            refuse(StatusCode.FORBIDDEN, "no admin permission on the link of "
                + link.getFolderInfo() + '/' + link.getRelativeName());
            return;
        }
        // The removal goes through the folder service for the link's folder, not through the DAO.
        // When there is no service, this method returns without replying.
        FolderService folderService = getFolderService(link.getFolderInfo());
        if (folderService == null) {
            return;
        }
        // The file info is rebuilt from the stored folder and relative name, and it identifies the
        // link to the folder service.
        folderService.removeFileLink(FileInfoFactory.lookupInstance(link.getFolderInfo(),
            link.getRelativeName()));
        // OK is sent once removeFileLink returns; its outcome is not checked here.
        replyOk();
    }
}
