/*
 * Rebuilds the search index of a folder from its files, e.g. after the index got out of step.
 * The rebuild runs in the background. Needs admin permission on the folder. Answers 200 once the
 * rebuild is started (or already running), 412 if the folder has no search index.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RebuildIndexAction extends AbstractAPIAction {

    public RebuildIndexAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        return account != null && folder != null
            && account.hasPermission(FolderPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        Folder folder = ra(request).getFolder2();
        LuceneIndexManager index = folder.getSearchIndexManager();
        if (index == null) {
            sendMessageWithStatus(request, response, StatusCode.PRECONDITION_FAILED.getCode(),
                "The folder has no search index");
            return;
        }
        logAPI("FolderAPI#rebuildIndex - by [%s @ %s], folder: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder);
        if (!index.isRebuilding()) {
            index.rebuildIndex();
        }
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "Index rebuild started");
    }
}
