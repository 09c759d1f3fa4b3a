/*
 * Interrupts the permission inheritance of a subfolder at the request of a folder admin. execute
 * checks admin rights and a feature switch, then maps the mode parameter to an interrupt mode and
 * logs the call. It resolves the subfolder and hands the change to the security service obtained
 * for that subfolder. On success it answers with a JSON confirmation. Failures other than security
 * exceptions become a 500 message.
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
 * <b>General:</b> REST API to interrupt the permission inheritance of a
 * subfolder, via the security service of the server hosting the folder.
 */
public class InterruptInheritanceAction extends AbstractAPIAction {

    public InterruptInheritanceAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request,
                                    HttpServletResponse response)
    {
        Account account = getAccount();
        if (account == null) {
            return false;
        }

        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            return false;
        }
        // Only an account holding folder admin rights on the resolved folder passes; a missing
        // account or unknown folder yields false.
        return account.hasPermission(FolderAdminPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response) throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }

        // Checked after permissions and before any parameter is read; a disabled feature is
        // answered with status 412.
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            sendMessageWithStatus(request, response, 412,
                    "Permission inheritance interruption is not enabled on this server.");
            return;
        }

        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            missingParameters(request, response, "folder");
            return;
        }

        String subDirPath = request.getParameter("subDirPath");
        String interruptMode = request.getParameter("mode");

        // anything other than these defaults to adopting a snapshot.
        SecurityService.InheritanceInterruptMode mode;
        // Matching ignores case, so "Discard" or "ARCHIVED" select their modes too, and a missing
        // parameter becomes ADOPT_SNAPSHOT.
        if ("discard".equalsIgnoreCase(interruptMode)) {
            mode = SecurityService.InheritanceInterruptMode.DISCARD;
        } else if ("archived".equalsIgnoreCase(interruptMode)) {
            mode = SecurityService.InheritanceInterruptMode.RESTORE_ARCHIVED;
        } else {
            mode = SecurityService.InheritanceInterruptMode.ADOPT_SNAPSHOT;
        }

        // Cannot be null here, because checkPermissions already returned false for a missing
        // account.
        Account account = getAccount();
        logAPI("FolderAPI#interruptInheritance - by [%s @ %s], folder: %s, subDirPath: %s, mode: %s",
                account.getDisplayName(),
                request.getRemoteAddr(),
                folder,
                subDirPath,
                mode);

        try {
            Folder subFolder = ra(request).getSubFolder(true);
            // A missing subfolder is answered with not-found before any security service is
            // contacted.
            if (subFolder == null) {
                notFound(request, response, "Subfolder");
                return;
            }

            FolderInfo subFolderInfo = subFolder.getInfo();
            SecurityService security = ServiceRegistry.getSecurityService(getController(), subFolderInfo);
            // A null service means none could be obtained for this subfolder; 500 is sent and
            // nothing is changed.
            if (security == null) {
                sendMessageWithStatus(request, response, 500, "Folder not hosted / not reachable");
                return;
            }

            // The success JSON is written only after this returns; an exception here skips it and
            // is handled by the catch blocks below.
            security.interruptInheritance(subFolderInfo, mode);

            JSONObject obj = new JSONObject();
            obj.put("message", "Permission inheritance interrupted");
            obj.put("id", subFolderInfo.getId());
            obj.put("statusCode", 200);
            obj.write(response.getWriter());

            response.setStatus(200);
            response.flushBuffer();
        } catch (de.prinonor.powerfolder.security.SecurityException se) {
            throw se;
        } catch (Exception e) {
            logSevere("Error during interruptInheritance: " + e.getMessage(), e);
            sendMessageWithStatus(request, response, 500, "Server error during interruptInheritance");
        }
    }
}
