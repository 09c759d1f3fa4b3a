/*
 * Applies a client's edit to an existing share link. The request's link info names the stored link
 * by OID, and the caller must hold admin permission on that link. Expiration, download limit,
 * password and upload permission are then copied onto the stored link, which is saved before an OK
 * reply is sent. An unknown link is answered with NOT_FOUND and a missing permission with
 * FORBIDDEN, and neither case changes anything.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkChangeReply;
import de.prinonor.powerfolder.message.clientserver.ShareLinkChangeRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

class ShareLinkChangeHandler
        extends AbstractClientRequestHandler
{

    ShareLinkChangeHandler(Controller controller, Member src,
            D2DRequestMessage request)
    {
        super(controller, src, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode code) {
        return new ShareLinkChangeReply(requestCode, code);
    }

    @Override
    void doExecute() {
        if (!validateRequest())
            return;

        final var r = (ShareLinkChangeRequest) request;
        final ShareLinkInfo sli = r.getShareLinkInfo();
        final String oid = sli.getId();
        // A null id skips the lookup, so an absent id and an unknown OID both end in the same
        // NOT_FOUND reply.
        final FileLink sl = oid != null
                ? getDAOProvider().getFileLinkDAO().findByID(oid)
                : null;
        if (sl == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        final Account acc = resolveAccount();
        if (!hasLinkAdminPermission(acc, sl)) {
            var message = "no admin permission on the link of " + sl
                    .getFolderInfo() + '/' + sl.getRelativeName();
            refuse(StatusCode.FORBIDDEN, message);
            return;
        }
        // The folder is read from the current public permission before that permission is
        // overwritten below, falling back to the link's own folder info when there is none. This
        // way the rebuilt permission keeps pointing at the same folder.
        FolderPermission folderPermission = sl.getPublicPermission();
        final FolderInfo fSource = folderPermission != null
                ? folderPermission.getFolder()
                : sl.getFolderInfo();
        sl.setExpirationDate(sli.getExpirationDate());
        sl.setMaxDownloads(sli.getMaxDownloads());
        // A blank password removes protection from the link. A non-blank one is stored only when
        // LoginUtil does not report it as hashed, so a hashed value sent back by the client leaves
        // the stored password unchanged.
        if (StringUtils.isNotBlank(sli.getPassword())) {
            String password = sli.getPassword();
            if (!LoginUtil.isHashed(password)) {
                sl.setPassword(password);
            }
        } else {
            sl.setPassword(null);
        }
        // The old public permission is always replaced. The upload flag only chooses between
        // read-write and read-only on the same folder.
        if (sli.isUploadEnabled()) {
            sl.setPublicPermission(FolderPermission
                    .readWrite(fSource));
        } else {
            sl.setPublicPermission(FolderPermission
                    .read(fSource));
        }

        getDAOProvider().getFileLinkDAO().store(sl);
        sendMessage(new ShareLinkChangeReply(r.getRequestCode(), StatusCode.OK));
    }

}
