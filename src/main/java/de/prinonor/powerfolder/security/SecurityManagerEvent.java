/*
 * Tells security manager listeners that the login state of a node changed: it logged in or out,
 * its account became invalid, or it connected or disconnected.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Member;

import java.util.EventObject;

public class SecurityManagerEvent extends EventObject {

    private static final long serialVersionUID = 100L;

    public SecurityManagerEvent(Member node) {
        super(node);
    }

    /**
     * @return the node whose login state changed.
     */
    public Member getNode() {
        return (Member) getSource();
    }
}
