/*
 * Turns a storage path into a JSON object for display. The object combines the path's own fields
 * with counts of its accounts and folders and, for connected paths, free and used disk space both
 * as raw bytes and in a short formatted form. How folders are counted depends on a server setting:
 * with dynamic mounting the folder DAO is asked, otherwise the folders loaded in the local
 * repository are scanned. JSON errors are only logged at fine level, and whatever was filled in so
 * far is still returned.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Format;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Converter for storage path
 */
public class StoragePathJSONConverter extends PFComponent implements JSONConverter<StoragePath> {

    private static final Logger log = Logger.getLogger(FileInfo.class.getName());


    /**
     * c'tor a new converter
     * @param controller the controller to be used
     */
    public StoragePathJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * Convert <code>StoragePath</code> to JSON
     *
     * @param path the storage path
     * @return JSONObject
     */
    @Override
    public JSONObject convert(StoragePath path) {
        JSONObject pathObject = new JSONObject();
        try {
            pathObject.put("ID", path.getID());
            pathObject.put("path", path.getPath());
            pathObject.put("notes", path.getNotes());
            // Primary status is decided against the controller, so it is not a property of the
            // path alone.
            pathObject.put("primary", path.isPrimary(getController()));
            pathObject.put("connected", path.isConnected());
            pathObject.put("enabled", path.isEnabled());

            int count = DAOProvider.getInstance(getController()).getAccountDAO().countByStorage(path);
            pathObject.put("nAccounts", count);

            pathObject.put("nFolders", countFolders(path));

            // Space keys are written only for connected paths, so readers of this object must
            // treat all five of them as optional.
            if (path.isConnected()) {
            	
            	long lFreeSpace =  path.getFreeSpace();
            	long lUsedSpace = path.getUsedSpace();
                // A negative free or used value sets the unreadable flag, and the raw negative
                // values are still written next to it.
                pathObject.put("spaceUnreadable", lFreeSpace < 0 || lUsedSpace < 0);
                pathObject.put("spaceFreeBytes", lFreeSpace);
            	pathObject.put("spaceFree", Format.formatBytesShort(lFreeSpace));
            	pathObject.put("spaceUsedBytes", lUsedSpace);
            	pathObject.put("spaceUsed", Format.formatBytesShort(lUsedSpace));
            }
            
        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for StoragePath" + path);
            // Note: Ignore...
        }

        return pathObject;
    }

    /**
     * Counts the folders belonging to the path, either from the database or by matching each local
     * base against the path with startsWith, so a base of "/data/a/x" counts for a path of
     * "/data/a".
     */
    private int countFolders(StoragePath path) {

        // With dynamic mounting enabled, the database count is returned and the loaded folders are
        // never scanned.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return DAOProvider.getInstance(getController()).getFolderSettingsDAO().countByStoragePath(path);
        }

        int count = 0;
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            if (folder.getLocalBase().startsWith(path.getPath())) {
                count++;
            }
        }
        return count;
    }
}
