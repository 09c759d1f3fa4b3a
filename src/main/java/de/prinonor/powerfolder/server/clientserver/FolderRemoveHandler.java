/*
 * Removes a folder for a caller who may delete it (its owner or whom the delete permission
 * setting allows), with or without its files; any other member of the folder leaves it instead.
 * The folder service of the server hosting the folder does the work; the reply is OK.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.FolderRemoveReply;
import de.prinonor.powerfolder.message.clientserver.FolderRemoveRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

class FolderRemoveHandler extends AbstractClientRequestHandler {
    FolderRemoveHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderRemoveReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        FolderRemoveRequest removeRequest = (FolderRemoveRequest) request;
        FolderInfo folderInfo = removeRequest.getFolderInfo();
        if (!checkReadPermission(folderInfo)) {
            return;
        }
        FolderService folderService = getFolderService(folderInfo);
        if (folderService == null) {
            return;
        }
        Account account = resolveAccount();
        if (getController().getSecurityManager().hasPermission(account,
            FolderPermission.delete(folderInfo)))
        {
            folderService.removeFolder(folderInfo, removeRequest.isDeleteFiles(), true);
            logInfo(account.getUsername() + ": removed " + folderInfo + (removeRequest
                .isDeleteFiles() ? " with its files" : ""));
        } else {
            folderService.leaveFolder(folderInfo);
            logInfo(account.getUsername() + ": left " + folderInfo);
        }
        replyOk();
    }
}
