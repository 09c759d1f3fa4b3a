/*
 * Creates a folder for the requesting member and reports whether that member can read it
 * afterwards. After creation, an empty FileList for the new folder is passed through the member's
 * handleMessage. The reply is then CREATED when the member's account has read permission on the
 * folder, and CONFLICT when it does not.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.message.FileList;
import de.prinonor.powerfolder.message.clientserver.FolderCreateReply;
import de.prinonor.powerfolder.message.clientserver.FolderCreateRequest;
import de.prinonor.powerfolder.security.FolderPermission;

class FolderCreateHandler extends AbstractClientRequestHandler {
    FolderCreateHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderCreateReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        FolderCreateRequest folderCreateRequest = (FolderCreateRequest) request;
        try {
            getFolderService().createFolder(folderCreateRequest.getFolderInfo());
            // A file list with no FileInfo entries for the new folder goes through the member's
            // own message handling, so the folder starts out with an empty listing for that
            // member.
            FileList fl = new FileList
                    (folderCreateRequest.getFolderInfo(), new FileInfo[0], 0);
            member.handleMessage(fl, null);
        } catch (IllegalStateException e) {
            logSevere(e.getClass().getSimpleName() + " thrown during folder " +
                    "creation. Message: " + e.getMessage(), e);
            replyInternalError();
            return;
        }
        AccountInfo ai = member.getAccountInfo();
        if (getSecurityService().hasPermission
                (ai, FolderPermission.read(folderCreateRequest.getFolderInfo()))) {
            replyWithStatus(StatusCode.CREATED);
        } else {
            replyWithStatus(StatusCode.CONFLICT);
        }
    }
}
