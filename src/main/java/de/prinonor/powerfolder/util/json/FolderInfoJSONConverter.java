/*
 * Turns a FolderInfo into a small org.json object with its id, display path, top-folder flag and,
 * for folders held in the cloud, a resource URL. The URL comes from the server registered for the
 * folder when the store has one, and otherwise from a generic folder link.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.FolderInfoRenderer;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a FolderInfo to a JSONObject.
 */
public class FolderInfoJSONConverter extends PFComponent implements JSONConverter<FolderInfo> {

    private final static Logger log = Logger.getLogger(FileInfo.class.getName());

    public FolderInfoJSONConverter(Controller controller) {
        super(controller);
    }

    @Override
    public JSONObject convert(FolderInfo folderInfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("folderID", folderInfo.getId());
            obj.put("folderName", folderInfo.getDisplayPath());
            obj.put("resourceURL", getResourceURL(folderInfo));
            obj.put("isTopFolder", folderInfo.isTopFolder());
        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for FolderInfo" + folderInfo);
        }
        return obj;
    }

    private String getResourceURL(FolderInfo folder) {
        // Folders not in the cloud get no URL. For cloud folders, a stored ServerInfo's URL is
        // preferred over the link built from this controller.
        if (new FolderInfoRenderer(getController()).inCloud(folder)) {
            ServerInfo server = DAOProvider.getInstance(getController()).getFolderSettingsDAO().findHostServer(folder);
            String s;
            if (server != null) {
                s = server.getURL(folder);
            } else {
                s = LinkBuilder.folderUrl(getController(), folder);
            }
            return s;
        } else {
            return null;
        }
    }
}
