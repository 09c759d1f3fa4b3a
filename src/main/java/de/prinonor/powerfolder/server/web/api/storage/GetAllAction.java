/*
 * Returns every stored storage path as JSON for a server admin, together with the primary folders
 * base directory and the current select policy. The output has the shape {"primaryPath":...,
 * "policy":..., "ResultSet":{"Result":[...]}}, where each item comes from the shared StoragePath
 * converter. The JSON is written straight to the response writer and then flushed.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.util.Convert;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllAction extends AbstractStorageAPIAction {
    public GetAllAction(Controller controller) {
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
        // The encoding must be set before getWriter is called, because after that the servlet
        // container ignores it.
        response.setCharacterEncoding(Convert.UTF8.toString());
        response.setContentType("application/json");
        logInfo("StorageAPI#getAll - called by [Account : %s]", getAccount().getDisplayName());
        try {
            Collection<StoragePath> storagePaths = getStoragePathDAO().listAll();
            JSONObject root = new JSONObject();
            JSONObject resultSet = new JSONObject();
            JSONArray items = new JSONArray();
            String foldersBasedirString = getController().getFolderRepository().getFoldersBasedirString();
            // primaryPath is left out when there is no base directory. policy, by contrast, is
            // always present and falls back to an empty string.
            if (foldersBasedirString != null) {
                root.put("primaryPath", foldersBasedirString);
            }
            String selectPolicy = ConfigurationServerEntry.STORAGE_SELECT_POLICY.getValue(getController());
            if (selectPolicy != null) {
                root.put("policy", selectPolicy);
            } else {
                root.put("policy", "");
            }
            for (StoragePath storagePath : storagePaths) {
                items.put(getConverter().convert(storagePath));
            }
            resultSet.put("Result", items);
            root.put("ResultSet", resultSet);
            root.write(response.getWriter());
        } catch (JSONException e) {
            // A JSON failure while building or writing the reply is rethrown as an IOException.
            throw new IOException(e);
        }

        // flushBuffer commits the response once the whole document has been written.
        response.flushBuffer();
    }
}
