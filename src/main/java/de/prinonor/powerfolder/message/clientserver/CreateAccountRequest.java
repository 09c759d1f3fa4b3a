/*
 * Asks to register a new account with an email address (its username) and a password. Sent
 * before a login.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class CreateAccountRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String email;
    private final char[] password;

    public CreateAccountRequest(String email, char[] password) {
        this.email = email;
        this.password = password;
    }

    /** @return the email address, also the username */
    public String getEmail() {
        return email;
    }

    /** @return the password */
    public char[] getPassword() {
        return password;
    }

    @Override
    public boolean isValid() {
        return email != null && !email.isBlank() && password != null && password.length > 0;
    }
}
