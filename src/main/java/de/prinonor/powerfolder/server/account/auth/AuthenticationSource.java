/*
 * One place that checks login credentials: the database, a directory (LDAP), a RADIUS server or a
 * chain of them. ServerSecurityManager picks one per login and asks it for the account.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.security.Account;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public interface AuthenticationSource {

    /**
     * Checks the credential of the user and returns the account. A directory or RADIUS source
     * creates or updates the local account of a user it accepted.
     *
     * @param username
     *            the login name, or an e-mail address of the account
     * @param credential
     *            the password as char[] (or as UTF-8 byte[] or String)
     * @return the account, null if this source does not know the user.
     * @throws de.prinonor.powerfolder.security.AuthenticationFailedException
     *             if the source knows the user but the credential is wrong
     */
    Account authenticate(String username, Object credential);

    /**
     * @return the password in the credential: a char[] itself, a byte[] decoded as UTF-8, a
     *         String as characters. null for anything else and for an empty password.
     */
    static char[] passwordOf(Object credential) {
        char[] password = null;
        if (credential instanceof char[]) {
            password = (char[]) credential;
        } else if (credential instanceof byte[]) {
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap((byte[]) credential));
            password = Arrays.copyOf(chars.array(), chars.limit());
            Arrays.fill(chars.array(), '\0');
        } else if (credential instanceof String) {
            password = ((String) credential).toCharArray();
        }
        return password != null && password.length > 0 ? password : null;
    }
}
