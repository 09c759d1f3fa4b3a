/*
 * Folder mounting of a server whose folders stay mounted (FOLDERS_MOUNT_DYNAMICALLY off): start
 * mounts every folder the database hosts on this server, and folders asked for later are mounted
 * as FolderMounter mounts them (host claim, sub folders after their top). Nothing is unmounted for
 * being unused: no unmount sweep, connect listener or periodic check runs.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;

public class StaticFolderMounter extends FolderMounter {

    private final ServerInfo localServer;
    private final FolderSettingsDAO folderSettingsDAO;

    StaticFolderMounter(Controller controller, ServerInfo localServer, DAOProvider daoProvider,
        ClusterManager clusterManager)
    {
        super(controller, localServer, daoProvider, clusterManager);
        this.localServer = localServer;
        this.folderSettingsDAO = daoProvider.getFolderSettingsDAO();
    }

    /** Mounts every folder hosted on this server that is not mounted yet. */
    @Override
    public void start() {
        long started = System.currentTimeMillis();
        FolderRepository repository = getController().getFolderRepository();
        int mounted = 0;
        int hosted = 0;
        repository.setSuspendConfigSave(true);
        try {
            for (FolderSettings settings : folderSettingsDAO.findByServer(localServer)) {
                FolderInfo folderInfo = settings.getFolder();
                if (folderInfo == null) {
                    continue;
                }
                hosted++;
                try {
                    if (mount(folderInfo)) {
                        mounted++;
                    }
                } catch (RuntimeException e) {
                    logWarning("Unable to mount " + folderInfo + ": " + e, e);
                }
            }
        } finally {
            repository.setSuspendConfigSave(false);
        }
        logInfo("Mounted " + mounted + " of " + hosted + " folders hosted here in "
            + (System.currentTimeMillis() - started) + " ms");
    }
}
