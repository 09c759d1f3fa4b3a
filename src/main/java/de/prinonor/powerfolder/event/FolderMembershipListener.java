/*
 * Listener of a folder's membership: a node joined the folder or left it.
 */
package de.prinonor.powerfolder.event;

public interface FolderMembershipListener extends CoreListener {

    /** A node joined the folder. */
    void memberJoined(FolderMembershipEvent e);

    /** A node left the folder. */
    void memberLeft(FolderMembershipEvent e);
}
