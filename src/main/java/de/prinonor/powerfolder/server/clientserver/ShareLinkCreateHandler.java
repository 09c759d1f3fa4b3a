/*
 * Creates or updates the public share link of one file or folder path for a client that holds
 * admin permission on it, and answers with the link's details. doExecute runs its checks in order:
 * request validation, a required folder id, a refusal for paths in the system directory, then the
 * account's admin permission on that folder and path. Only then does it obtain the link through
 * the folder service and copy the requested expiry, download limit, password and access mode onto
 * the stored FileLink entity. It persists the entity and replies CREATED with the ShareLinkInfo
 * built from it and the server's info.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkCreateReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkCreateRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.LoginUtil;

class ShareLinkCreateHandler extends AbstractClientRequestHandler {
    ShareLinkCreateHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    /**
     * Supplies a ShareLinkCreateReply carrying only the request code and a status; the success
     * path below builds its own reply that also carries the link details.
     */
    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ShareLinkCreateReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }

        ShareLinkCreateRequest createRequest = (ShareLinkCreateRequest) request;
        ShareLinkInfo shareLinkInfo = createRequest.getShareLinkInfo();
        // Without a folder id there is no folder to look up, so the request is answered
        // BAD_REQUEST before any lookup happens.
        if (shareLinkInfo.getFolderId() == null) {
            replyWithStatus(StatusCode.BAD_REQUEST);
            return;
        }

        FolderInfo folder = FolderInfoFactory.lookupInstance(shareLinkInfo.getFolderId());
        // A missing path is treated as an empty one.
        String path = shareLinkInfo.getFileRelativePath();
        if (path == null) {
            path = "";
        }
        // This check comes before the account is resolved, so even an admin cannot put a link into
        // the system directory; control characters in the path are replaced by "?" in the refusal
        // text.
        if (isInSystemDirectory(path)) {
            refuse(StatusCode.FORBIDDEN, "share link into the system directory of " + folder + ", " + path.replaceAll("\\p{Cntrl}", "?"));
            return;
        }

        Account account = resolveAccount();
        if (account != null && account.hasAdminPermission(folder, path)) {
            FileInfo fileInfo = FileInfoFactory.lookupInstance(folder, path);

            try {
                // The returned link is not used; a SecurityException from this call answers
                // FORBIDDEN, and the entity is then read back through the file-link DAO.
                getFolderService().getFileLink(fileInfo);
            } catch (SecurityException e) {
                replyWithStatus(StatusCode.FORBIDDEN);
                return;
            }

            FileLink fileLinkEntity = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
            // A missing entity after the folder service call is answered as an internal error, and
            // nothing is stored.
            if (fileLinkEntity == null) {
                replyInternalError();
                return;
            }
            fileLinkEntity.setExpirationDate(shareLinkInfo.getExpirationDate());
            fileLinkEntity.setMaxDownloads(shareLinkInfo.getMaxDownloads());
            // A password that LoginUtil reports as already hashed is not written, so the entity
            // keeps whatever password it had before.
            if (!LoginUtil.isHashed(shareLinkInfo.getPassword())) {
                fileLinkEntity.setPassword(shareLinkInfo.getPassword());
            }
            // Upload-enabled links get read-write public permission on the whole folder; all
            // others get read-only.
            if (shareLinkInfo.isUploadEnabled()) {
                fileLinkEntity.setPublicPermission(FolderPermission.readWrite(folder));
            } else {
                fileLinkEntity.setPublicPermission(FolderPermission.read(folder));
            }
            getDAOProvider().getFileLinkDAO().store(fileLinkEntity);

            ServerInfo server = PowerFolderServerPlugin.getServerInfo(getController());
            ShareLinkInfo info = fileLinkEntity.toShareLinkInfo(server);
            ShareLinkCreateReply createReply = new ShareLinkCreateReply(createRequest.getRequestCode(), StatusCode.CREATED, info);
            sendMessage(createReply);
        } else {
            refuse(StatusCode.FORBIDDEN, "no admin permission on " + folder + "/" + path);
        }
    }
}
