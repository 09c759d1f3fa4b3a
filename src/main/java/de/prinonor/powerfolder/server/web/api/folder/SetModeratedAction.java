/*
 * Turns moderation of a top folder on or off (moderated=true|false): accounts may then ask to join
 * a moderated folder, and its admins approve or decline the requests. Needs the moderated-folders
 * feature and admin permission on the folder. Subfolders cannot be moderated (400). The flag lives
 * in the folder's settings record.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.util.AdminPermissionChecker;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetModeratedAction extends AbstractAPIAction {

    /**
     * The same name is reported by missingParameters when the value is blank.
     */
    private static final String PARAM_MODERATED = "moderated";

    public SetModeratedAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        // Admin rights on the folder of the request are required whether moderation is switched on
        // or off.
        return account != null && folder != null
            && account.hasPermission(FolderPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // The server switch is checked only after the admin check has passed.
        if (!AdminPermissionChecker.isModerationEnabled(getController())) {
            sendMessageWithStatus(request, response, StatusCode.PRECONDITION_FAILED.getCode(),
                "Moderated folders are disabled on this server");
            return;
        }
        String moderatedParam = request.getParameter(PARAM_MODERATED);
        // A missing value is refused rather than read as false, so a request without the parameter
        // cannot turn moderation off.
        if (StringUtils.isBlank(moderatedParam)) {
            missingParameters(request, response, PARAM_MODERATED);
            return;
        }
        // parseBoolean is true only for "true" in any case. "yes" or "1" give false and switch
        // moderation off.
        boolean moderated = Boolean.parseBoolean(moderatedParam.trim());
        Folder folder = ra(request).getFolder2();
        // Only switching on is refused for a subfolder. moderated=false still passes, so a
        // subfolder's flag can be cleared.
        if (moderated && folder.isSubFolder()) {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(),
                "Only a top folder can be moderated");
            return;
        }
        FolderSettings settings = getDAOProvider().getFolderSettingsDAO().getById(folder.getId());
        // Without a settings record nothing is stored, and the answer is 404.
        if (settings == null) {
            notFound(request, response, "Folder");
            return;
        }
        settings.setModerated(moderated);
        // The modifier and time are stamped before the record is stored, so they are saved with
        // the new flag.
        settings.setModifiedNowBy(getAccount());
        getDAOProvider().getFolderSettingsDAO().store(settings);

        // The log is written after the store, so failed requests leave no entry.
        logAPI("FolderAPI#setModerated - by [%s @ %s], folder: %s, moderated: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, moderated);
        JSONObject obj = new JSONObject();
        obj.put("id", folder.getId());
        obj.put("moderated", moderated);
        obj.put("statusCode", 200);
        obj.write(response.getWriter());
    }
}
