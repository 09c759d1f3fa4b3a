/*
 * Creates a new storage root for a server admin. The "path" parameter is checked, normalised
 * through StoragePath.placeOf and cleared by the guard. The directory is then created on disk, and
 * a disabled StoragePath is stored and announced to the guard. Each failed check sends its own
 * status message and returns, so nothing is persisted unless the directory exists. A path the
 * guard already knows is rejected and left as it is.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.StorageGuard;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class CreateAction extends AbstractStorageAPIAction {
    public CreateAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        // If the caller lacks admin permission, the method returns without writing any reply of
        // its own.
        if (!checkPermissions(request, response)) {
            return;
        }
        String fileName = request.getParameter("path");
        String id = request.getParameter("ID");
        logInfo("StorageAPI#create - called by [Account : %s] path : %s", getAccount().getDisplayName(), fileName);
        if (StringUtils.isBlank(fileName)) {
            sendMessageWithStatus(request, response,
                    StatusCode.NOT_FOUND.getCode(),
                    "storage.path_missing");
            return;
        }

        // Parse the requested path.
        Path newRootPath;
        try {
            // Paths.get throws InvalidPathException when the platform file system rejects the
            // string, and that case is answered as illegal characters.
            newRootPath = Paths.get(fileName);
        } catch (InvalidPathException e) {
            sendMessageWithStatus(request, response,
                    StatusCode.BAD_REQUEST.getCode(),
                    "api.illegal_characters");
            return;
        }

        // Must be a full path.
        if (!newRootPath.isAbsolute()) {
            sendMessageWithStatus(request, response,
                    StatusCode.BAD_REQUEST.getCode(),
                    "storage.path_not_absolute");
            return;
        }

        Path place = StoragePath.placeOf(fileName);
        // When placeOf returns a path, both the directory to create and the name used for the
        // guard check, the lookup and the stored entry switch to it, so all later steps use one
        // value.
        if (place != null) {
            newRootPath = place;
            fileName = place.toString();
        }

        // Check that the location is allowed as a storage root
        StorageGuard storageManager = PowerFolderServerPlugin.getInstance(getController()).getStorageGuard();
        if (!storageManager.isStorageRootAllowed(fileName)) {
            sendMessageWithStatus(request, response, StatusCode.FORBIDDEN.getCode(), "api.permission_denied");
            return;
        }
        StoragePath storagePath = storageManager.findStorage(fileName);
        if (storagePath == null) {
            try {
                // createDirectories also creates missing parent directories, and it does not fail
                // if the directory already exists.
                Files.createDirectories(newRootPath);
            } catch (IOException | SecurityException e) {
                logWarning(fileName + ": Unable to create the storage directory for " + getAccount().getDisplayName() + ". " + e);
                sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(), "storage.path_not_creatable");
                return;
            }
            // The optional "ID" parameter is passed on as given, so it may be null. New roots
            // always start disabled, and EnableAction switches them on.
            storagePath = new StoragePath(fileName, id);
            storagePath.setEnabled(false);
            getStoragePathDAO().store(storagePath);
            // The guard is told only after the entry has been stored through the DAO.
            storageManager.onStorageChanged(storagePath);
            sendMessageWithStatus(request,
                    response,
                    StatusCode.OK.getCode(),
                    "storage.created",
                    fileName);
        } else {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(), "storage.already_exists");
        }
    }
}
