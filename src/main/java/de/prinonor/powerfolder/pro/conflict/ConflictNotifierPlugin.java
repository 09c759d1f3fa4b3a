/*
 * Plugin that registers one ConflictNotificationListener on all folders while it runs, and turns
 * on conflict detection and file-owner preservation when a notifier type is configured.
 */
package de.prinonor.powerfolder.pro.conflict;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

public class ConflictNotifierPlugin extends AbstractPFPlugin {

    /**
     * One listener instance for the plugin's lifetime, so stop() removes the same object that
     * start() added.
     */
    private ConflictNotificationListener listener;

    public ConflictNotifierPlugin(Controller controller) {
        super(controller);
        listener = new ConflictNotificationListener(controller);
    }

    @Override
    public String getName() {
        return Translation.get("file_conflict_notification.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("file_conflict_notification.description");
    }

    @Override
    public void start() {
        String notifierType = ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE
                .getValue(getController());
        // A configured type forces conflict detection on, so conflicts are raised at all. It also
        // enables owner preservation, which matters for the file-owner lookup in the fs_user mode.
        if (StringUtils.isNotBlank(notifierType)) {
            ConfigurationEntry.CONFLICT_DETECTION.setValue(getController(), true);
            Feature.NTFS_PRESERVE_FILE_OWNER.enable();
        }
        // Registered even when the type is blank; the listener checks the setting again on every
        // event.
        getController().getFolderRepository().addProblemListenerToAllFolders(listener);
    }

    @Override
    public void stop() {
        // Removes the listener from all folders, so no new conflict notifications are scheduled.
        getController().getFolderRepository().removeProblemListenerFromAllFolders(listener);
    }
}
