/*
 * Tells the devices syncing a folder when the folder appears on or disappears from this server:
 * when the repository mounts, removes or moves a folder, every connected node whose last folder
 * list names it gets an AccountStateChanged message, so it fetches its account details and folder
 * list again instead of waiting for its next check.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;

public class ServerFolderListener extends FolderRepositoryAdapter {

    private final Notifier notifier;

    public ServerFolderListener(Controller controller) {
        this.notifier = new Notifier(controller);
    }

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
        notifier.notifyDevicesOf(e.getFolderInfo());
    }

    @Override
    public void folderRemoved(FolderRepositoryEvent e) {
        notifier.notifyDevicesOf(e.getFolderInfo());
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
        notifier.notifyDevicesOf(e.getFolderInfo());
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    private static class Notifier extends PFComponent {

        Notifier(Controller controller) {
            super(controller);
        }

        void notifyDevicesOf(FolderInfo folder) {
            if (folder == null || getController().getNodeManager() == null) {
                return;
            }
            int notified = 0;
            for (Member member : getController().getNodeManager().getConnectedNodes()) {
                FolderList list = member.getLastFolderList();
                if (list != null && list.contains(folder, member)) {
                    member.sendMessagesAsynchron(new AccountStateChanged(member.getInfo(), 1));
                    notified++;
                }
            }
            if (notified > 0 && isFine()) {
                logFine(folder + ": Notified " + notified + " devices of the change");
            }
        }
    }
}
