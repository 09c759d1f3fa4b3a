/*
 * Asks for account information. Without account and node id: the caller's own account with its
 * invitations, storage figures and folder servers. With both: whether that node is logged in
 * with that account.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class AccountInfoRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String accountId;
    private final String nodeId;

    public AccountInfoRequest(String accountId, String nodeId) {
        this.accountId = accountId;
        this.nodeId = nodeId;
    }

    /** @return the OID of the account to check, null for the caller's own */
    public String getAccountId() {
        return accountId;
    }

    /** @return the id of the node to check, null for the caller's own account */
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
