/*
 * Rescans a folder on disk at a user's request, e.g. after files were changed outside the server.
 * With subDirPath only that directory is scanned, otherwise the whole folder; the scan runs in the
 * background. Needs write permission at the directory. Answers 200 once the scan is started.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScanAction extends AbstractAPIAction {

    public ScanAction(Controller controller) {
        super(controller);
    }

    private static String directory(HttpServletRequest request) {
        String path = PathUtils.normalizePath(request.getParameter("subDirPath"));
        return path != null ? path : "";
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        return account != null && folder != null
            && account.hasWritePermissions(folder.getInfo(), directory(request));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        String path = directory(request);
        Folder requested = ra(request).getFolder2();
        // A directory inside an interrupted subfolder is scanned by that subfolder.
        Folder folder = FolderPaths.servingFolder(getController(), requested, path);
        String inFolder = FolderPaths.fileAt(getController(), requested, path).getRelativeName();
        logAPI("FolderAPI#scan - by [%s @ %s], folder: %s, directory: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, inFolder);

        if (StringUtils.isBlank(inFolder)) {
            getController().getIOProvider().startIO(folder::scanLocalFiles);
        } else {
            DirectoryInfo dirInfo = FileInfoFactory.lookupDirectory(folder.getInfo(), inFolder);
            Path diskDir = folder.getDiskFile(dirInfo);
            if (!Files.isDirectory(diskDir)) {
                notFound(request, response, "Directory");
                return;
            }
            getController().getIOProvider().startIO(() -> folder.scanDirectory(dirInfo, diskDir));
        }
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "Scan started");
    }
}
