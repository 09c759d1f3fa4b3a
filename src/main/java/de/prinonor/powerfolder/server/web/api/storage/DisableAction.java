/*
 * Disables a storage path, chosen by ID and/or path, for a server admin, through the guard's
 * disableStorage. A null result means success and gets an OK reply plus a log line. Any other
 * result is sent back as the bad-request message. Resolution failures are answered inside
 * getStoragePath.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class DisableAction extends AbstractStorageAPIAction {
    public DisableAction(Controller controller) {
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
        // The entry's ID is used, not the raw request parameters, so a path-only request also
        // works.
        String reason = getStorageManager().disableStorage(storagePath.getID());
        if (reason != null) {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(), reason);
        } else {
            sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "storage.disable");
            logInfo("StorageAPI#disable - called by [Account : %s] %s", getAccount().getDisplayName(), storagePath);
        }
    }
}
