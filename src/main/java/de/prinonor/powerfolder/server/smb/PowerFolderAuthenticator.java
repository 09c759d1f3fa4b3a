/*
 * Logs SMB sessions in with the server's own accounts. Passwords are kept only as salted hashes,
 * which a challenge-response login cannot be checked against, so the server asks SMB1 clients for
 * the plain password (user-level security without password encryption) and hands user name and
 * password to the security manager, the same check a web or client login goes through. While it
 * runs, ContextHolder holds the client's address ("unknown" without one) for the security
 * manager's address checks and log lines. Guest and null (anonymous) sessions are refused. Each
 * logged-in virtual circuit remembers the account id; getSessionAccount reads the account afresh
 * through the account DAO for the circuit the session works for, so changed permissions and
 * deleted accounts apply at once.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.db.DAOProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.filesys.server.SrvSession;
import org.filesys.server.auth.ClientInfo;
import org.filesys.server.auth.SMBAuthenticator;
import org.filesys.server.config.InvalidConfigurationException;
import org.filesys.server.config.ServerConfiguration;
import org.filesys.smb.server.SecurityMode;
import org.springframework.extensions.config.ConfigElement;

public class PowerFolderAuthenticator extends SMBAuthenticator {

    private static final Logger LOG = Logger.getLogger(PowerFolderAuthenticator.class.getName());

    private final Controller controller;

    /**
     * Account id per logged-in virtual circuit. Weak keys: an entry goes with the circuit's client
     * info when the session ends.
     */
    private final Map<ClientInfo, String> accountIds =
        Collections.synchronizedMap(new WeakHashMap<>());

    public PowerFolderAuthenticator(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void initialize(ServerConfiguration config, ConfigElement params)
        throws InvalidConfigurationException
    {
        super.initialize(config, params);
        setAccessMode(AuthMode.USER);
        setSecurityMode(SecurityMode.UserMode);
        setExtendedSecurity(false);
        setAllowGuest(false);
        setMapToGuest(false);
    }

    @Override
    public AuthStatus authenticateUser(ClientInfo client, SrvSession sess, PasswordAlgorithm alg) {
        if (client.isNullSession() || !client.hasUserName()) {
            return AuthStatus.DISALLOW;
        }
        String username = client.getUserName();
        char[] password = plainPassword(client);
        if (password.length == 0) {
            return AuthStatus.BAD_PASSWORD;
        }
        SecurityManager securityManager = controller.getSecurityManager();
        if (securityManager == null) {
            LOG.warning("SMB login of " + username + " refused, no security manager");
            return AuthStatus.DISALLOW;
        }
        ContextHolder.set(clientAddress(client, sess));
        try {
            Account account = securityManager.authenticate(username, password);
            if (account == null) {
                return AuthStatus.BAD_PASSWORD;
            }
            accountIds.put(client, account.getOID());
            LOG.fine("SMB login of " + account.getUsername() + " from "
                + ContextHolder.get());
            return AuthStatus.AUTHENTICATED;
        } catch (AccountExpiredException | AccountNotActiveException e) {
            LOG.info("SMB login of " + username + " refused: " + e.getMessage());
            return AuthStatus.ACCOUNT_DISABLED;
        } catch (RuntimeException e) {
            LOG.info("SMB login of " + username + " refused: " + e.getMessage());
            return AuthStatus.BAD_PASSWORD;
        } finally {
            ContextHolder.clear();
            Arrays.fill(password, '\0');
        }
    }

    /**
     * @return the account logged in on the virtual circuit the session currently works for, read
     *         afresh; null if none is logged in or the account is gone.
     */
    public Account getSessionAccount(SrvSession<?> sess) {
        ClientInfo client = sess != null ? sess.getClientInformation() : null;
        String oid = client != null ? accountIds.get(client) : null;
        if (oid == null) {
            return null;
        }
        return DAOProvider.getInstance(controller).getAccountDAO().findByOid(oid);
    }

    /**
     * The plain password of the session setup: the Unicode field (UTF-16LE) when the client sent
     * one, else the ANSI field; trailing NULs are cut. Samba clients align the Unicode password
     * with a pad byte that the field as read still holds; a leading zero byte is taken for it.
     */
    private static char[] plainPassword(ClientInfo client) {
        byte[] unicode = client.getPassword();
        String password;
        if (unicode != null && unicode.length > 0) {
            int start = unicode[0] == 0 ? 1 : 0;
            int length = (unicode.length - start) & ~1;
            password = new String(unicode, start, length, StandardCharsets.UTF_16LE);
        } else if (client.hasANSIPassword()) {
            password = new String(client.getANSIPassword(), StandardCharsets.UTF_8);
        } else {
            password = "";
        }
        int end = password.length();
        while (end > 0 && password.charAt(end - 1) == '\0') {
            end--;
        }
        return password.substring(0, end).toCharArray();
    }

    private static String clientAddress(ClientInfo client, SrvSession<?> sess) {
        if (client.hasClientAddress()) {
            return client.getClientAddress();
        }
        if (sess != null && sess.getRemoteAddress() != null) {
            return sess.getRemoteAddress().getHostAddress();
        }
        return "unknown";
    }
}
