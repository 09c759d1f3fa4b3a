/*
 * Sends a thumbnail of a file the caller may read, made (or taken from the folder's thumbnail
 * cache) by the avatar cache in the requested size. NOT_FOUND when the folder is not on this
 * server or the file does not exist, INTERNAL_SERVER_ERROR when no image can be made of it.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.ThumbnailReply;
import de.prinonor.powerfolder.message.clientserver.ThumbnailRequest;
import de.prinonor.powerfolder.server.util.AvatarCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class ThumbnailHandler extends AbstractClientRequestHandler {
    ThumbnailHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ThumbnailReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        ThumbnailRequest thumbnailRequest = (ThumbnailRequest) request;
        String path = thumbnailRequest.getFileRelativePath();
        if (isInSystemDirectory(path) || !FileInfo.isSafeRelativeName(path)) {
            refuse(StatusCode.FORBIDDEN, "thumbnail of " + path.replaceAll("\\p{Cntrl}", "?"));
            return;
        }
        FolderInfo folder = FolderInfoFactory.lookupInstance(thumbnailRequest.getFolderId());
        if (!checkReadPermission(folder, path)) {
            return;
        }
        if (getController().getFolderRepository().getFolder(folder) == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        FileInfo file = FileInfoFactory.lookupInstance(folder, path);
        Path thumbnail;
        try {
            thumbnail = AvatarCache.getInstance(getController())
                .getThumbnail(file, thumbnailRequest.getSize());
        } catch (FileNotFoundException e) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        } catch (IOException e) {
            logWarning("Unable to make a thumbnail of " + file + ". " + e);
            replyInternalError();
            return;
        }
        try {
            if (Files.notExists(thumbnail) || Files.size(thumbnail) == 0) {
                // The image could not be read, so none was made.
                replyInternalError();
                return;
            }
            sendMessage(new ThumbnailReply(thumbnailRequest.getRequestCode(), StatusCode.OK,
                Files.readAllBytes(thumbnail)));
        } catch (IOException e) {
            logWarning("Unable to read thumbnail " + thumbnail + ". " + e);
            replyInternalError();
        }
    }
}
