/*
 * Handles the API call that shares a directory of a folder as a subfolder, the counterpart of
 * UnshareAction. It requires folder admin permission, the subfolder-sharing configuration flag and
 * a non-blank subDirPath naming an existing directory. Outcomes: 412 when the feature is off, 409
 * when the directory is shared already, 404 when there is no such directory, 200 with the new
 * subfolder's id on success, and 500 for any other failure.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAction extends AbstractAPIAction {

    public ShareAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest req, HttpServletResponse res) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        Folder folder = ra(req).getFolder2();
        if (folder == null) {
            return false;
        }
        return account.hasPermission(FolderAdminPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res)
        throws IOException, JSONException
    {
        if (!checkPermissions(req, res)) {
            return;
        }
        if (!ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(req, res, 412,
                "Subfolder sharing not activated in config. Set "
                    + ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getConfigKey()
                    + "=true to enable.");
            return;
        }
        Folder folder = ra(req).getFolder2();
        String subDirPath = req.getParameter("subDirPath");
        if (StringUtils.isBlank(subDirPath)) {
            missingParameters(req, res, "subDirPath");
            return;
        }

        logAPI("FolderAPI#share - called by [Account : %s @ %s], Folder : %s, subDirPath : %s",
            getAccount().getDisplayName(), req.getRemoteAddr(), folder, subDirPath);
        try {
            if (ra(req).getSubFolder(false) != null) {
                sendMessageWithStatus(req, res, 409,
                    "Subdirectory is already shared as a subfolder");
                return;
            }
            // Shares the directory at subDirPath: a new subfolder of the top folder.
            Folder subFolder = ra(req).getSubFolder(true);
            if (subFolder == null) {
                notFound(req, res, "Subdirectory");
                return;
            }
            JSONObject obj = new JSONObject();
            obj.put("message", "Subdirectory successfully shared");
            obj.put("id", subFolder.getInfo().getId());
            obj.put("statusCode", 200);
            res.setStatus(200);
            obj.write(res.getWriter());
            res.flushBuffer();
        } catch (de.prinonor.powerfolder.security.SecurityException se) {
            throw se;
        } catch (RuntimeException e) {
            logSevere("Error during share: " + e.getMessage(), e);
            sendMessageWithStatus(req, res, 500, "Server error during share");
        }
    }
}
