/*
 * Logs the connection in: with username and password, or with a token (an access token the
 * server issued before). The only request a client may send before it is logged in.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class LoginRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String username;
    private final char[] password;
    private final String token;

    /** A login with username (or email address) and password. */
    public LoginRequest(String username, char[] password) {
        this.username = username;
        this.password = password;
        this.token = null;
    }

    /** A login with a token. */
    public LoginRequest(String token) {
        this.username = null;
        this.password = null;
        this.token = token;
    }

    /** @return the username, null for a login by token */
    public String getUsername() {
        return username;
    }

    /** @return the password, null for a login by token */
    public char[] getPassword() {
        return password;
    }

    /** @return the token, null for a login by password */
    public String getToken() {
        return token;
    }

    @Override
    public boolean isValid() {
        return token != null ? !token.isBlank()
            : username != null && !username.isBlank() && password != null;
    }

    @Override
    public String toString() {
        return "LoginRequest " + getRequestCode()
            + (token != null ? " by token" : " of " + username);
    }
}
