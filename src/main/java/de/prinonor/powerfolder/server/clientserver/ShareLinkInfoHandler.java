/*
 * Sends the details of one share link: found by its id, or as the link of a file or directory
 * (folder id and path). Only for callers with admin permission on the linked file; NOT_FOUND
 * when there is no such link.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfoReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfoRequest;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

/**
 * Handles a ShareLinkInfoRequest. createReply gives the typed reply that carries only a status
 * code, while doExecute builds the full OK reply with the link's details.
 */
class ShareLinkInfoHandler extends AbstractClientRequestHandler {
    ShareLinkInfoHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkInfoReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        ShareLinkInfoRequest infoRequest = (ShareLinkInfoRequest) request;
        FileLink link;
        // When the request has an id, only the id is used to find the link, and any folder id and
        // path in the request are ignored.
        if (infoRequest.getId() != null) {
            link = getDAOProvider().getFileLinkDAO().findByID(infoRequest.getId());
        } else {
            // Without an id, the link is looked up through the file info made from the folder id
            // plus the relative path inside that folder.
            FolderInfo folder = FolderInfoFactory.lookupInstance(infoRequest.getFolderId());
            link = getDAOProvider().getFileLinkDAO().findByFileInfo(
                FileInfoFactory.lookupInstance(folder, infoRequest.getFileRelativePath()));
        }
        // Whether the link exists is checked before any permission check, so a missing link always
        // gets NOT_FOUND, whoever asks.
        if (link == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        // Permission is checked against the link's own folder and relative name, which are read
        // from the stored link and not taken from the request.
        if (!hasLinkAdminPermission(resolveAccount(), link)) {
            refuse(StatusCode.FORBIDDEN, "no admin permission on the link of "
                + link.getFolderInfo() + '/' + link.getRelativeName());
            return;
        }
        // The reply's request code comes from the request, and the link is converted with this
        // server's info so the details match the server that answers.
        sendMessage(new ShareLinkInfoReply(infoRequest.getRequestCode(), StatusCode.OK,
            link.toShareLinkInfo(PowerFolderServerPlugin.getServerInfo(getController()))));
    }
}
