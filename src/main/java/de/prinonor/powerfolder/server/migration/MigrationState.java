/*
 * The state of the repository migration as a plugin of the server: the folder the running
 * migration writes into. The server neither removes nor unmounts that folder while it is set
 * (deconfigured-folder cleanup, FolderMounter). getInstance finds the plugin through the
 * controller's plugin manager; without the plugin there is no migration and no exempt folder.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public class MigrationState extends AbstractPFPlugin {

    /** The folder of the running migration; null while none runs. */
    private volatile Folder migrationFolder;

    public MigrationState(Controller controller) {
        super(controller);
    }

    /** @return the migration state of the controller's plugin manager, or null if it holds none. */
    public static MigrationState getInstance(Controller controller) {
        return (MigrationState) findPluginByClass(controller, MigrationState.class);
    }

    /** @return the folder the running migration writes into, or null while none runs. */
    public Folder getMigrationFolder() {
        return migrationFolder;
    }

    @Override
    public String getName() {
        return "Repository migration";
    }

    @Override
    public String getDescription() {
        return "Copies sites of the outside document repository into folders";
    }

    @Override
    public void start() {
        logFine("Repository migration state ready");
    }

    /** A stopped migration holds no folder any more. */
    @Override
    public void stop() {
        migrationFolder = null;
    }
}
