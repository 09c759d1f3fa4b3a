/*
 * Tells a client that something about its login changed on the server (e.g. the settings of one of
 * its folders), so it fetches its account details again.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;

public class AccountStateChanged extends Message {

    private static final long serialVersionUID = 100L;

    private final MemberInfo node;
    private final int changes;

    /**
     * @param node
     *            the node whose login is concerned
     * @param changes
     *            how many changes there were
     */
    public AccountStateChanged(MemberInfo node, int changes) {
        this.node = node;
        this.changes = changes;
    }

    public MemberInfo getNode() {
        return node;
    }

    public int getChanges() {
        return changes;
    }

    @Override
    public String toString() {
        return "AccountStateChanged of " + node + ": " + changes;
    }
}
