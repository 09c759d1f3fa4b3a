/*
 * Enables a storage path for a server admin. The flag is flipped, the entry is stored, and the
 * guard is asked to check the storage and refresh its primary choice. An entry that is already
 * enabled is left untouched but still gets the same OK reply, so repeated calls do nothing
 * further.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.StorageGuard;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class EnableAction extends AbstractStorageAPIAction {
    public EnableAction(Controller controller) {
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
        if (storagePath.isDisabled()) {
            // The order matters: the enabled flag is persisted first, then the guard checks this
            // storage, and only then does refreshPrimary run, so it sees the updated entry.
            storagePath.setEnabled(true);
            getStoragePathDAO().store(storagePath);
            StorageGuard storageManager = PowerFolderServerPlugin.getInstance(getController()).getStorageGuard();
            storageManager.checkStorage(storagePath);
            storageManager.refreshPrimary();
        }
        sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "storage.enable");
        logInfo("StorageAPI#enable - called by [Account : %s] %s", getAccount().getDisplayName(), storagePath);
    }
}
