/*
 * Renames a folder on behalf of a client and maps the outcome to a status. A true result from the
 * folder service answers OK. A false result asks ServerFolderService.renameFailure for the status
 * to send. A SecurityException becomes FORBIDDEN, and an IllegalStateException becomes an internal
 * error.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.FolderRenameReply;
import de.prinonor.powerfolder.message.clientserver.FolderRenameRequest;
import de.prinonor.powerfolder.security.SecurityException;

class FolderRenameHandler extends AbstractClientRequestHandler {
    FolderRenameHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderRenameReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        FolderRenameRequest renameRequest = (FolderRenameRequest) request;
        FolderService folderService = getFolderService();
        // Without a folder service the handler returns, and no reply is sent from here.
        if (folderService == null) {
            return;
        }
        try {
            if (folderService.renameFolder(renameRequest.getFolderInfo(), renameRequest.getName())) {
                replyOk();
            } else {
                // renameFailure receives the same folder and name the rename was tried with, so
                // the status it picks belongs to this request.
                replyWithStatus(ServerFolderService.renameFailure(getController(), renameRequest.getFolderInfo(), renameRequest.getName()));
            }
        } catch (SecurityException e) {
            replyWithStatus(StatusCode.FORBIDDEN);
        } catch (IllegalStateException e) {
            logSevere(e.getClass().getSimpleName() + " thrown during folder " +
                    "creation. Message: " + e.getMessage(), e);
            replyInternalError();
        }
    }
}
