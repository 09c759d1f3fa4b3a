/*
 * Answers an AccountSearchRequest: the matching accounts (at most ten) with all their email
 * addresses.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.AccountInfo;

import java.util.Collection;

public class AccountSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final Collection<AccountInfo> accounts;

    public AccountSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.accounts = null;
    }

    public AccountSearchReply(String requestCode, StatusCode statusCode,
        Collection<AccountInfo> accounts)
    {
        super(requestCode, statusCode);
        this.accounts = accounts;
    }

    /** @return the accounts found, null in an error reply */
    public Collection<AccountInfo> getAccounts() {
        return accounts;
    }
}
