/*
 * Removes a storage path, chosen by ID and/or path, for a server admin. The resolved entry is
 * passed to the guard's deleteStorage. That call returns null on success, or a reason that is sent
 * back unchanged as a bad request. Success is logged only after the OK reply has been sent.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class DeleteAction extends AbstractStorageAPIAction {
    public DeleteAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        StoragePath storagePath = getStoragePath(request, response);
        if (storagePath == null) {
            return;
        }
        // Deletion always goes by the resolved entry's ID, so a request that names only a path
        // deletes whatever entry findStorage matched.
        String reason = getStorageManager().deleteStorage(storagePath.getID());
        if (reason != null) {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(), reason);
        } else {
            sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "storage.deleted");
            logInfo("StorageAPI#delete - called by [Account : %s] %s", getAccount().getDisplayName(), storagePath);
        }
    }

}
