/*
 * Switches the default folder scan mode between continuous and once every 24 hours, and reports
 * which mode is active. apply stores the chosen SyncProfile's field list in DEFAULT_TRANSFER_MODE.
 * When that field list differs from the stored one, a background task pushes the profile to the
 * folder database, to all local folders except the maintenance folder, and to every connected
 * server. render compares the stored field list against the known profiles to mark the active
 * option.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderScanConfigHandler extends PFComponent implements ConfigHandler {

    /**
     * Option key that render reports as selected when the stored mode equals the entry's default.
     */
    private static final String SCAN_CONTINUOUS_KEY = "folder.scan.continuous";
    /**
     * Option key that apply maps to SCAN_EVERY_24_HOURS; render reports it as selected when the
     * stored mode matches that profile.
     */
    private static final String SCAN_24_HOURS_KEY = "folder.scan.24.hours";

    public FolderScanConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject json) {
        String transferMode;
        try {
            // The request sends one of the two option keys under the DEFAULT_TRANSFER_MODE config
            // key, not a field list.
            transferMode = json.getString(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving folder scan configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
        MaintenanceFolderManager mfMgr = DAOProvider.getInstance(getController()).getMaintenanceFolderManager();
        // The old value is read before the write below, so it can decide whether the profile must
        // be propagated.
        String currentFieldList = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(getController());
        SyncProfile syncProfile;
        // Any value other than the 24-hour key, including an unknown one, selects
        // AUTOMATIC_SYNCHRONIZATION.
        if (SCAN_24_HOURS_KEY.equals(transferMode)) {
            syncProfile = SyncProfile.SCAN_EVERY_24_HOURS;
        } else {
            syncProfile = SyncProfile.AUTOMATIC_SYNCHRONIZATION;
        }
        // The entry is always rewritten, even when unchanged.
        ConfigurationEntry.DEFAULT_TRANSFER_MODE.setValue(getController(), syncProfile.getFieldList());

        if (!syncProfile.getFieldList().equals(currentFieldList)) {
            // Propagation runs on the controller's thread pool with no delay, so the status is
            // returned before folders and servers are updated.
            getController().getThreadPool().schedule(() -> {
                // Passes the profile and the maintenance folder's id to the folder DAO.
                DAOProvider.getInstance(getController()).getFolderSettingsDAO()
                    .setSyncProfileExcept(syncProfile, mfMgr.getMaintenanceFolder().getId());
                // Apply to all local folders except the maintenance folder
                getController().getFolderRepository().setSuspendConfigSave(true);
                // Config saving is suspended while each folder takes the new profile, then written
                // once by the saveConfig call below. The finally block restores saving even if a
                // folder throws.
                try {
                    for (Folder folder : getController().getFolderRepository().getFolders()) {
                        if (!mfMgr.isMaintenanceFolder(folder)) {
                            folder.setSyncProfile(syncProfile);
                        }
                    }
                } finally {
                    getController().getFolderRepository().setSuspendConfigSave(false);
                }
                getController().saveConfig();

                // Set on all servers
                for (ServerInfo server : DAOProvider.getInstance(getController()).getServerInfoDAO().findAllServers()) {
                    // Resolves the server's node, then calls it only if it is currently connected.
                    // Servers that are offline are skipped and do not get a later retry.
                    Member serverNode = server.getNode().getNode(getController(), true);
                    if (serverNode.isConnected()) {
                        try {
                            FolderService folderService = ServiceRegistry.getRemoteService(getController(), serverNode, FolderService.class);
                            folderService.setSyncProfileOfAllFolders(syncProfile);
                        } catch (RuntimeException e) {
                            // A failing remote call is logged and the loop moves on to the next
                            // server.
                            logWarning("Unable to set sync profiles for folders on " + server.getName() + ". " + e, e);
                        }
                    }
                }
            }, 0, TimeUnit.MICROSECONDS);
            // CREATED signals that DEFAULT_TRANSFER_MODE needs a restart; it is only possible when
            // the mode actually changed.
            return ConfigurationEntry.DEFAULT_TRANSFER_MODE.isRestartRequired()
                    ? StatusCode.CREATED : StatusCode.OK;
        } else {
            return StatusCode.OK;
        }
    }

    @Override
    public JSONObject render(JSONObject json) {
        // Both options can be false at once when the stored field list matches neither the default
        // nor the 24-hour profile. The comparisons ignore case.
        String fieldList = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(getController());
        String defaultFieldList = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getDefaultValue();
        String fieldList2 = SyncProfile.SCAN_EVERY_24_HOURS.getFieldList();
        JSONObject select = new JSONObject();
        try {
            select.put(SCAN_CONTINUOUS_KEY, defaultFieldList.equalsIgnoreCase(fieldList));
            select.put(SCAN_24_HOURS_KEY, fieldList2.equalsIgnoreCase(fieldList));
            json.put("select", select);
        } catch (JSONException e) {
            // On a write error the partly filled json is still returned.
            logWarning("Failed to write JSON object while fetching " + ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey() + ". Reason: " + e.getMessage());
        }
        return json;
    }
}
