/*
 * Tells a client which server nodes host the folders it asks about, so it connects to them. Only
 * folders the caller may read are looked up; the folder service answers with the servers of the
 * folders (and a further server of the cluster when there is one).
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.FolderServerNodesReply;
import de.prinonor.powerfolder.message.clientserver.FolderServerNodesRequest;
import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class FolderServerNodesHandler extends AbstractClientRequestHandler {
    FolderServerNodesHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FolderServerNodesReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        FolderServerNodesRequest nodesRequest = (FolderServerNodesRequest) request;
        Account account = resolveAccount();
        List<FolderInfo> readable = new ArrayList<>();
        for (FolderInfo folder : nodesRequest.getFolders()) {
            if (folder != null && account.hasReadPermissions(folder, "")) {
                readable.add(folder);
            }
        }
        if (readable.isEmpty()) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }
        FolderService folderService = getFolderService();
        if (folderService == null) {
            return;
        }
        Collection<MemberInfo> nodes = folderService.getHostingServers(
            readable.toArray(new FolderInfo[0]));
        sendMessage(new FolderServerNodesReply(nodesRequest.getRequestCode(), StatusCode.OK,
            new ArrayList<>(nodes)));
    }
}
