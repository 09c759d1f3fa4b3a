/*
 * Event of a folder's membership: the node that joined or left the folder.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;

import java.util.EventObject;

/**
 * Holds the folder as the event source and the node that joined or left it; getFolder can cast the
 * source back because the constructor accepts only a Folder.
 */
public class FolderMembershipEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: a deserialized copy of the event returns null from getMember.
     */
    private final transient Member member;

    public FolderMembershipEvent(Folder source, Member member) {
        super(source);
        this.member = member;
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    public Member getMember() {
        return member;
    }

    @Override
    public String toString() {
        return "FolderMembershipEvent of " + member + " in " + getSource();
    }
}
