/*
 * Moves a subfolder to another place inside its top folder. The subfolder is the one at
 * subDirPath of the request's folder, or the request's folder itself when that is a subfolder;
 * newLocation is its new folder-relative place in the top folder. The folder service hosting it
 * does the move (write permission at both places). Answers 200 with the subfolder's id, 404 for
 * no subfolder, 409 if the move did not happen (e.g. not hosted here).
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveAction extends AbstractAPIAction {

    private static final String PARAM_NEW_LOCATION = "newLocation";

    public MoveAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        FolderInfo subFolder = subFolder(request);
        return account != null && subFolder != null
            && account.hasWritePermissions(subFolder, "");
    }

    private FolderInfo subFolder(HttpServletRequest request) {
        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            return null;
        }
        if (StringUtils.isBlank(request.getParameter("subDirPath"))) {
            return folder.isSubFolder() ? folder.getInfo() : null;
        }
        Folder subFolder = ra(request).getSubFolder(false);
        return subFolder != null ? subFolder.getInfo() : null;
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        FolderInfo subFolder = subFolder(request);
        String newLocation = PathUtils.normalizePath(request.getParameter(PARAM_NEW_LOCATION));
        if (StringUtils.isBlank(newLocation)) {
            missingParameters(request, response, PARAM_NEW_LOCATION);
            return;
        }
        logAPI("FolderAPI#move - by [%s @ %s], subfolder: %s, newLocation: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), subFolder, newLocation);

        FolderService folderService = getFolderService(subFolder);
        if (folderService == null || !folderService.moveSubFolder(subFolder, newLocation)) {
            sendMessageWithStatus(request, response, StatusCode.CONFLICT.getCode(),
                "Unable to move the subfolder to " + newLocation);
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("message", "Subfolder moved");
        obj.put("id", subFolder.getId());
        obj.put("location", newLocation);
        obj.put("statusCode", 200);
        obj.write(response.getWriter());
    }
}
