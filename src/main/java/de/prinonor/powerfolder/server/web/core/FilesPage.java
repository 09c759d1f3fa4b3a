/*
 * The start page (web.index.uri), /files: the folders of the account, each linking to
 * /files/<Base64 folder id>. There, the directories and files of the folder at the path after
 * the id, as the account may see them (FolderView): directories link deeper, files to the editor
 * (/open/...) and the download (/download/...). A folder the account may not see answers 404.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.api.folder.FolderView;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.PathUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class FilesPage extends PageServlet {

    public FilesPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/files.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Account account = getAccount();
        if (account == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        VelocityContext vc = getContext();
        String[] segments = request.getRequestURI().split("/", 4);
        if (segments.length < 3 || segments[2].isEmpty()) {
            vc.put("folders", getFolders(account, false, 0));
            return;
        }
        // /files is served here and never routed, so the context takes no folder id from it.
        FolderInfo folderInfo = RequestFolderContext.findFolderInfo(getController(), account,
            segments[2]);
        if (folderInfo != null) {
            PowerFolderServerPlugin.getInstance(getController()).getFolderMounter()
                .mount(folderInfo);
        }
        Folder folder = folderInfo != null ? folderInfo.getFolder(getController()) : null;
        if (folder == null || !FolderView.isVisible(getController(), account, folderInfo)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        String path = PathUtils.normalizePath(context.getRequestRelativePath());
        if (path == null || context.isSystemPath(path)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        vc.put("folder", folderInfo);
        vc.put("folderId", Base64.encodeString(folderInfo.getId()));
        vc.put("path", path);
        vc.put("entries", FolderView.of(folder, account)
            .list(path, null, false, false, null, null).getEntries());
    }
}
