/*
 * Login against the RADIUS server of the settings (radius.server "host[:port]", shared secret,
 * method) with the tinyradius client. An accepted user logs in to the local account of that name:
 * a new one is created as a RADIUS account, a database account of that name is taken as it is.
 * Accounts that log in by LDAP, SAML or a federated server are not known to this source.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinyradius.packet.AccessRequest;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

public class RadiusLoginSource extends PFComponent implements AuthenticationSource {

    /** The authentication methods of the setting radius.method. */
    public enum RadiusMethod {
        /**
         * Protected EAP. It needs a TLS tunnel, which the RADIUS client here does not build; the
         * password goes as in PAP, hidden with the shared secret.
         */
        PEAP(AccessRequest.AUTH_PAP),
        PAP(AccessRequest.AUTH_PAP),
        CHAP(AccessRequest.AUTH_CHAP);

        private final String protocol;

        RadiusMethod(String protocol) {
            this.protocol = protocol;
        }

        /** @return the protocol name of the tinyradius client. */
        public String getProtocol() {
            return protocol;
        }

        /** @return the method of the setting value, PEAP for a blank or unknown one. */
        public static RadiusMethod fromSetting(String value) {
            if (StringUtils.isNotBlank(value)) {
                for (RadiusMethod method : values()) {
                    if (method.name().equalsIgnoreCase(value.trim())) {
                        return method;
                    }
                }
            }
            return PEAP;
        }
    }

    public static final int DEFAULT_AUTH_PORT = 1812;
    private static final int TIMEOUT_MILLIS = 5000;
    private static final AtomicBoolean PEAP_WARNED = new AtomicBoolean();

    public RadiusLoginSource(Controller controller) {
        super(controller);
    }

    @Override
    public Account authenticate(String username, Object credential) {
        char[] password = AuthenticationSource.passwordOf(credential);
        try {
            if (StringUtils.isBlank(username) || password == null) {
                throw new AuthenticationFailedException("Username or password missing");
            }
            AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
            Account account = accountDAO.findByUsername(username.trim());
            if (account != null && !account.authByRADIUS() && !account.authByDatabase()) {
                return null;
            }
            if (!checkCredentials(username.trim(), password)) {
                throw new AuthenticationFailedException("Wrong username or password");
            }
            if (account == null) {
                account = AccountFactory.createAccountWithDefaults(getController());
                account.setUsername(username.trim());
                account.setAuthByRADIUS(true);
                account.setActivationDate(new Date());
                accountDAO.store(account);
                logInfo(account.getUsername() + ": New account, accepted by RADIUS server");
            }
            return account;
        } finally {
            if (password != credential) {
                LoginUtil.clear(password);
            }
        }
    }

    /**
     * Asks the RADIUS server whether the password is right.
     *
     * @return true if the server accepts, false if it rejects.
     * @throws SecurityException
     *             if no server is set or it does not answer
     */
    public boolean checkCredentials(String username, char[] password) {
        String server = ConfigurationServerEntry.RADIUS_SERVER.getValue(getController());
        if (StringUtils.isBlank(server)) {
            throw new SecurityException("No RADIUS server set ("
                + ConfigurationServerEntry.RADIUS_SERVER.getConfigKey() + ")");
        }
        String host = server.trim();
        int port = DEFAULT_AUTH_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1).trim());
                host = host.substring(0, colon).trim();
            } catch (NumberFormatException e) {
                throw new SecurityException("Invalid RADIUS server " + server);
            }
        }
        String secret = ConfigurationServerEntry.RADIUS_SHARED_SECRECT.getValue(getController());
        RadiusMethod method = RadiusMethod.fromSetting(
            ConfigurationServerEntry.RADIUS_METHOD.getValue(getController()));
        if (method == RadiusMethod.PEAP && PEAP_WARNED.compareAndSet(false, true)) {
            logWarning(ConfigurationServerEntry.RADIUS_METHOD.getConfigKey()
                + "=PEAP: the RADIUS client sends the password as in PAP, hidden with the "
                + "shared secret, without a TLS tunnel");
        }
        RadiusClient client = new RadiusClient(host, secret != null ? secret : "");
        try {
            client.setAuthPort(port);
            client.setSocketTimeout(TIMEOUT_MILLIS);
            client.setRetryCount(1);
            return client.authenticate(username, new String(password), method.getProtocol());
        } catch (IOException | RadiusException e) {
            throw new SecurityException("RADIUS server " + host + ":" + port
                + " did not answer for " + username + ". " + e);
        } finally {
            client.close();
        }
    }

    @Override
    public String toString() {
        return "RADIUS " + ConfigurationServerEntry.RADIUS_SERVER.getValue(getController());
    }
}
