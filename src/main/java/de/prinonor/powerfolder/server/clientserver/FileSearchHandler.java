/*
 * Finds files by key words (matched against names, tags, paths and, through the search index,
 * contents): in one folder the caller may read, or in all folders the caller may read on this
 * server. Files the caller may not read and files in the system directory are left out; at most
 * the requested number of files is sent.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.FileSearchReply;
import de.prinonor.powerfolder.message.clientserver.FileSearchRequest;
import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches files by key words for the calling account and replies with the matches. With a folder
 * id, the read permission on that folder is checked and only that folder is searched; without one,
 * the folder service searches every folder on this server. Either way each hit is then checked
 * again before it is sent: files in the system directory and files whose path the account may not
 * read are dropped. The reply holds at most the requested number of files.
 */
class FileSearchHandler extends AbstractClientRequestHandler {
    FileSearchHandler(Controller controller, Member member, D2DRequestMessage request) {
        super(controller, member, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FileSearchReply(requestCode, statusCode);
    }

    @Override
    void doExecute() {
        if (!validateRequest()) {
            return;
        }
        FileSearchRequest searchRequest = (FileSearchRequest) request;
        Account account = resolveAccount();
        FileInfoCriteria criteria = new FileInfoCriteria();
        // The keyword is trimmed and split on runs of whitespace, so "  tax   report " gives the
        // words "tax" and "report"; a blank keyword gives one empty word.
        criteria.setKeyWords(Arrays.asList(searchRequest.getKeyword().trim().split("\\s+")));
        criteria.setRecursive(true);
        criteria.setMaxResults(searchRequest.getMaxResults());

        List<FileInfo> found;
        if (searchRequest.getFolderId() != null) {
            FolderInfo folderInfo = FolderInfoFactory.lookupInstance(searchRequest.getFolderId());
            if (!checkReadPermission(folderInfo)) {
                return;
            }
            Folder folder = getController().getFolderRepository().getFolder(folderInfo);
            // The folder may be known and readable but not mounted on this server; that case is
            // answered with NOT_FOUND.
            if (folder == null) {
                replyWithStatus(StatusCode.NOT_FOUND);
                return;
            }
            found = folder.searchFiles(criteria);
        } else {
            FolderService folderService = getFolderService();
            if (folderService == null) {
                return;
            }
            found = folderService.searchFilesOnLocalServer(account.createInfo(), criteria,
                searchRequest.getMaxResults());
        }

        List<FileInfo> files = new ArrayList<>();
        for (FileInfo file : found) {
            // The size is checked before each add, so the list never grows past the limit; with a
            // limit of 0 the loop stops at once and an empty OK reply is sent.
            if (files.size() >= searchRequest.getMaxResults()) {
                break;
            }
            // Read permission is checked on each file's relative name, not only on its folder, so
            // an unreadable path inside a readable folder is still dropped.
            if (!isInSystemDirectory(file.getRelativeName())
                && account.hasReadPermissions(file.getFolderInfo(), file.getRelativeName()))
            {
                files.add(file);
            }
        }
        sendMessage(new FileSearchReply(searchRequest.getRequestCode(), StatusCode.OK, files));
    }
}
