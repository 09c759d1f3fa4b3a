/*
 * Base class for the storage HTTP API actions. The constructor fetches the storage path DAO and
 * creates a JSON converter, and both are kept for the life of each action instance. getStoragePath
 * turns the request's "ID" and "path" parameters into a stored entry. When it returns null it has
 * already sent the not-found reply, so a subclass must just return. The StorageGuard is not
 * cached: it is fetched from the server plugin on every call.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.db.StoragePathDAO;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.StorageGuard;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.JSONConverter;
import de.prinonor.powerfolder.util.json.StoragePathJSONConverter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractStorageAPIAction extends AbstractAPIAction {
    private final StoragePathDAO dao;
    private final JSONConverter<StoragePath> converter;

    protected AbstractStorageAPIAction(Controller controller) {
        super(controller);
        dao = getDAOProvider().getStoragePathDAO();
        converter = new StoragePathJSONConverter(controller);
    }

    protected StoragePathDAO getStoragePathDAO() {
        return dao;
    }

    protected JSONConverter<StoragePath> getConverter() {
        return converter;
    }

    /**
     * An ID takes priority. A "path" parameter given alongside it only confirms the match: the
     * entry is kept if the path equals its stored path exactly, or if the entry isAt the place
     * derived from that path. Any other path discards the entry. With no ID, the path alone goes
     * to the guard's findStorage. If both parameters are blank, nothing is looked up and the
     * request ends as not found.
     */
    protected StoragePath getStoragePath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter("ID");
        String fileName = request.getParameter("path");
        StoragePath path = null;
        if (StringUtils.isNotBlank(id)) {
            path = dao.getById(id);
            if (path != null && StringUtils.isNotBlank(fileName)
                    && !fileName.equals(path.getPath())
                    && !path.isAt(StoragePath.placeOf(fileName))) {
                path = null;
            }
        } else if (StringUtils.isNotBlank(fileName)) {
            path = getStorageManager().findStorage(fileName);
        }
        // Every unresolved case, including an unknown ID and a mismatching path, gets the same
        // NOT_FOUND reply.
        if (path == null) {
            sendMessageWithStatus(request, response,
                    StatusCode.NOT_FOUND.getCode(),
                    "Storage path not found");
            return null;
        }
        return path;
    }

    protected StorageGuard getStorageManager() {
        return PowerFolderServerPlugin.getInstance(getController()).getStorageGuard();
    }
}
