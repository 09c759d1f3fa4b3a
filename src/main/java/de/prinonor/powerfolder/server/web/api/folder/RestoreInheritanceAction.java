/*
 * Restores the permission inheritance of a subfolder at the request of a folder admin, the
 * counterpart of InterruptInheritanceAction: the subfolder again takes the permissions of its top
 * folder. execute checks admin rights and the feature switch, resolves the subfolder and hands the
 * change to the security service obtained for that subfolder. On success it answers with a JSON
 * confirmation. Failures other than security exceptions become a 500 message.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin check runs on the folder the request names, not on the subfolder found later, and
 * execute calls checkPermissions itself, so the check holds even when execute is reached directly.
 */
public class RestoreInheritanceAction extends AbstractAPIAction {

    public RestoreInheritanceAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        // Without an account there is nothing to check rights against, so the check fails before
        // the folder is looked up.
        if (account == null) {
            return false;
        }
        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            return false;
        }
        // Admin rights on this folder are what let the caller act on any of its shared subfolders.
        return account.hasPermission(FolderAdminPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        // On a failed check execute returns and writes no response of its own.
        if (!checkPermissions(request, response)) {
            return;
        }
        // This switch is read only after the admin check, so a caller without rights never sees
        // the 412 message.
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            sendMessageWithStatus(request, response, 412,
                "Permission inheritance interruption is not enabled on this server.");
            return;
        }
        Folder folder = ra(request).getFolder2();
        String subDirPath = request.getParameter("subDirPath");
        // The raw subDirPath is logged before the subfolder is resolved, so requests that end in
        // 404 or 500 are logged too.
        logAPI("FolderAPI#restoreInheritance - by [%s @ %s], folder: %s, subDirPath: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, subDirPath);

        try {
            // With false the subfolder is only looked up. ShareAction makes the same call before
            // it shares a directory with true.
            Folder subFolder = ra(request).getSubFolder(false);
            if (subFolder == null) {
                notFound(request, response, "Subfolder");
                return;
            }
            FolderInfo subFolderInfo = subFolder.getInfo();
            SecurityService security = ServiceRegistry.getSecurityService(getController(),
                subFolderInfo);
            // A null service means no node serves this subfolder, so nothing can be changed and
            // the answer is 500.
            if (security == null) {
                sendMessageWithStatus(request, response, 500, "Folder not hosted / not reachable");
                return;
            }
            security.restoreInheritance(subFolderInfo);

            JSONObject obj = new JSONObject();
            obj.put("message", "Permission inheritance restored");
            obj.put("id", subFolderInfo.getId());
            obj.put("statusCode", 200);
            response.setStatus(200);
            obj.write(response.getWriter());
            response.flushBuffer();
        } catch (de.prinonor.powerfolder.security.SecurityException se) {
            throw se;
        } catch (Exception e) {
            // Exception also covers IOException and JSONException raised while the confirmation is
            // written, so those end in the same 500 message.
            logSevere("Error during restoreInheritance: " + e.getMessage(), e);
            sendMessageWithStatus(request, response, 500, "Server error during restoreInheritance");
        }
    }
}
