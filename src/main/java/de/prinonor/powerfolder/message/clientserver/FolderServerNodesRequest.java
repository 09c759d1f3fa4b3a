/*
 * Asks which server nodes host the folders, so the client connects to them.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.Collection;

public class FolderServerNodesRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<FolderInfo> folders;

    public FolderServerNodesRequest(Collection<FolderInfo> folders) {
        this.folders = folders;
    }

    /** @return the folders */
    public Collection<FolderInfo> getFolders() {
        return folders;
    }

    @Override
    public boolean isValid() {
        return folders != null && !folders.isEmpty();
    }
}
