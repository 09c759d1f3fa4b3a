/*
 * Sends the avatar image of an account in the requested size (the avatar cache keeps a small
 * and a large one) with the time it last changed. NOT_FOUND when the account has no avatar.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AvatarReply;
import de.prinonor.powerfolder.message.clientserver.AvatarRequest;
import de.prinonor.powerfolder.server.util.AvatarCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class AvatarHandler extends AbstractClientRequestHandler {
    AvatarHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new AvatarReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        AvatarRequest avatarRequest = (AvatarRequest) request;
        Path path;
        try {
            path = AvatarCache.getInstance(getController())
                .getAvatarPath(avatarRequest.getAccountId(), avatarRequest.getSize());
        } catch (IllegalArgumentException e) {
            // An id that names a path outside the avatar storage.
            refuse(StatusCode.BAD_REQUEST, e.getMessage());
            return;
        }
        if (Files.notExists(path)) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        try {
            byte[] image = Files.readAllBytes(path);
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            sendMessage(new AvatarReply(avatarRequest.getRequestCode(), StatusCode.OK, image,
                lastModified));
        } catch (IOException e) {
            logWarning("Unable to read avatar " + path + ". " + e);
            replyInternalError();
        }
    }
}
