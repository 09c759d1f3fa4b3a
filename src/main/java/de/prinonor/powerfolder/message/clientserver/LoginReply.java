/*
 * Answers a LoginRequest: OK with the account logged in, UNAUTHORIZED when the login failed.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.AccountInfo;

public class LoginReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final AccountInfo account;

    public LoginReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.account = null;
    }

    public LoginReply(String requestCode, StatusCode statusCode, AccountInfo account) {
        super(requestCode, statusCode);
        this.account = account;
    }

    /** @return the account logged in, null in an error reply */
    public AccountInfo getAccount() {
        return account;
    }
}
