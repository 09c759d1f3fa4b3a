/*
 * Answers account-info requests in one of two modes, chosen by which ids are blank. With both the
 * account and node id blank, it gathers the caller's own account details, invitations, avatar
 * timestamp, a server host per permitted folder, storage figures and organization name into one
 * AccountInfoReply. With both ids set, it only checks that the account attached to the node
 * matches the given account id. It then replies with a bare OK or an internal error. When exactly
 * one id is set, it replies BAD_REQUEST.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountInfoReply;
import de.prinonor.powerfolder.message.clientserver.AccountInfoRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.util.AvatarCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class AccountInfoHandler
        extends AbstractClientRequestHandler
{

    AccountInfoHandler(Controller controller, Member src, D2DRequestMessage msg)
    {
        super(controller, src, msg);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode code) {
        return new AccountInfoReply(requestCode, code);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        var r = (AccountInfoRequest) request;
        final String accountId = r.getAccountId();
        final String nodeId = r.getNodeId();

        if (StringUtils.isBlank(accountId) && StringUtils.isBlank(nodeId)) {
            // ^ when client requests info from itself
            AccountDetails details;
            try {
                // If the details lookup throws a SecurityException, the handler replies with an
                // internal error and collects nothing else.
                details = getSecurityService().getAccountDetails();
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                replyInternalError();
                return;
            }
            Collection invitations = getSecurityService()
                    .getInvitations();

            // Uses the 256 size variant of the account's avatar. If the file's modification time
            // cannot be read, for example because no avatar exists, the timestamp stays 0 and is
            // sent as is.
            Path path = AvatarCache.getInstance(getController())
                    .getAvatarPath(details.getAccount().getOID(), 256);
            long avatarLastModified = 0;
            try {
                avatarLastModified = Files.getLastModifiedTime(path).toMillis();
            } catch (IOException e) {
                // ignore
            }

            // The whole reply depends on invitations being available; a null collection is
            // answered with SERVICE_UNAVAILABLE instead.
            if (invitations != null) {
                // Maps each folder id to the host part of the web URL of the server that holds
                // that folder's settings. Direct permissions are handled first, then group
                // permissions. A folder reached both ways is looked up again and ends up as a
                // single entry. If the settings, their server or the web URL is absent, the
                // resulting NullPointerException records an empty host for that folder.
                Map<String, String> folderURLs = new HashMap<>();
                for (Permission perm : details.getAccount().getPermissions()) {
                    if (perm instanceof FolderPermission fPerm) {
                        FolderSettings fs = getDAOProvider().getFolderSettingsDAO()
                                .getById(fPerm.getFolder().getId());
                        try {
                            URL url = new URL(fs.getServer().getWebUrl());
                            folderURLs.put(fPerm.getFolder().getId(),
                                    url.getHost());
                        } catch (MalformedURLException e) {
                            replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
                            return;
                        } catch (NullPointerException e) {
                            folderURLs.put(fPerm.getFolder().getId(), "");
                        }
                    }
                }
                for (Group group : details.getAccount().getGroups()) {
                    for (Permission perm : group.getPermissions()) {
                        if (perm instanceof FolderPermission fPerm) {
                            FolderSettings fs = getDAOProvider().getFolderSettingsDAO()
                                    .getById(fPerm.getFolder().getId());
                            try {
                                URL url = new URL(fs.getServer().getWebUrl());
                                folderURLs.put(fPerm.getFolder().getId(),
                                        url.getHost());
                            } catch (MalformedURLException e) {
                                replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
                                return;
                            } catch (NullPointerException e) {
                                folderURLs.put(fPerm.getFolder().getId(), "");
                            }
                        }
                    }
                }

                // The space-used figure includes the archive, so the archive is subtracted to keep
                // used and archive separate. Example: spaceUsed 10 GB, archive 3 GB, storage 50 GB
                // gives used 7, archive 3 and free 40. Free space becomes negative when usage
                // exceeds the subscription size.
                long usedSpace = details.getSpaceUsed() - details
                        .getArchiveSize();
                long archiveSize = details.getArchiveSize();
                long freeSpace = details.getAccount().getOSSubscription()
                        .getStorageSize() - usedSpace - archiveSize;
                Integer maxFolders = details.getAccount().getMaxFolders();
                // A missing folder limit is sent to the client as -1.
                if (maxFolders == null) {
                    maxFolders = -1;
                }
                String orgName = null;
                String orgOID = details.getAccount().getOrganizationOID();
                // The organization name stays null when the account has no organization OID or
                // when that OID no longer resolves.
                if (orgOID != null) {
                    Organization org = getDAOProvider().getOrganizationDAO().getById(orgOID);
                    if (org != null) {
                        orgName = org.getName();
                    }
                }
                sendMessage(new AccountInfoReply(r.getRequestCode(),
                        StatusCode.OK, details.getAccount(), invitations,
                        folderURLs, avatarLastModified, usedSpace, archiveSize,
                        freeSpace, maxFolders, orgName));
            } else {
                replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
            }
        } else if (StringUtils.isNotBlank(accountId) && StringUtils
                .isNotBlank(nodeId)) {
            // ^ when client requests info from another user
            final MemberInfo node = getDAOProvider().getMemberInfoDAO().getById(nodeId);
            final var member = node != null ? node.getNode(getController(), false) : null;
            if (member != null && member.getAccountInfo() != null
                    && member.getAccountInfo().getOID().equals(accountId)) {
                replyOk();
            } else {
                replyInternalError();
            }
        } else {
            // Only one of the two ids: neither question can be answered.
            replyWithStatus(StatusCode.BAD_REQUEST);
        }
    }

}
