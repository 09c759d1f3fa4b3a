/*
 * The authenticator chain (setting authenticator.chain, e.g. "ldap,database"): the login back-ends
 * in the order they are asked. As a login source it asks each back-end of the chain in turn; the
 * first that knows the user decides. The static part reads and changes the chain. Without a chain
 * the server logs in against RADIUS if a RADIUS server is set, else against the database, so
 * these count as the enabled back-ends then.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class AuthBackendSelector extends PFComponent implements AuthenticationSource {

    /** A login back-end, by its key in the chain. */
    public enum AuthBackend {
        DATABASE("database", -1),
        /** The LDAP configuration with index 0. */
        LDAP1("ldap", 0),
        /** The LDAP configuration with index 1. */
        LDAP2("ldap2", 1),
        RADIUS("radius", -1),
        /** SAML logins through the sign-in service in front of the server; no password logins. */
        SHIBBOLETH("shibboleth", -1);

        private final String key;
        private final int ldapIndex;

        AuthBackend(String key, int ldapIndex) {
            this.key = key;
            this.ldapIndex = ldapIndex;
        }

        /** @return the name of the back-end in the chain setting. */
        public String getKey() {
            return key;
        }

        public boolean isLdap() {
            return ldapIndex >= 0;
        }

        /** @return the index of the LDAP configuration, -1 for the other back-ends. */
        public int getLdapIndex() {
            return ldapIndex;
        }

        /**
         * @return true if the chain entry names this back-end, by key or by enum name, ignoring
         *         case and surrounding blanks.
         */
        public boolean matches(String entry) {
            if (entry == null) {
                return false;
            }
            String name = entry.trim();
            return key.equalsIgnoreCase(name) || name().equalsIgnoreCase(name);
        }

        /** @return the back-end of the chain entry, null if none. */
        public static AuthBackend fromName(String entry) {
            for (AuthBackend backend : values()) {
                if (backend.matches(entry)) {
                    return backend;
                }
            }
            return null;
        }
    }

    public AuthBackendSelector(Controller controller) {
        super(controller);
    }

    /**
     * @return true if at least one back-end of the chain can check passwords.
     */
    public boolean isUsable() {
        for (AuthBackend backend : getChain(getController())) {
            if (sourceFor(backend) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the back-ends of the chain in turn. A back-end that does not know the user, or fails
     * (e.g. its server is down), passes on to the next one.
     *
     * @return the account of the first back-end that accepts the user, null if none knows it.
     * @throws AuthenticationFailedException
     *             (or another SecurityException) of the first back-end that refused or failed,
     *             if none accepted
     */
    @Override
    public Account authenticate(String username, Object credential) {
        SecurityException failure = null;
        for (AuthBackend backend : getChain(getController())) {
            AuthenticationSource source = sourceFor(backend);
            if (source == null) {
                continue;
            }
            try {
                Account account = source.authenticate(username, credential);
                if (account != null) {
                    return account;
                }
            } catch (AuthenticationFailedException e) {
                if (failure == null || !(failure instanceof AuthenticationFailedException)) {
                    failure = e;
                }
            } catch (SecurityException e) {
                logWarning(backend.getKey() + ": Login of " + username + " failed. "
                    + e.getMessage());
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return null;
    }

    /**
     * @return the login source of the back-end, null if it has no password logins or is not set
     *         up (no LDAP configuration with a server, no RADIUS server).
     */
    private AuthenticationSource sourceFor(AuthBackend backend) {
        switch (backend) {
            case DATABASE:
                DAOProvider database = DAOProvider.getInstance(getController());
                if (database == null) {
                    return null;
                }
                return ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
                    .getValueBoolean(getController())
                    ? new NoPasswordLoginSource(getController(), database.getAccountDAO())
                    : new DatabaseLoginSource(database.getAccountDAO());
            case LDAP1:
            case LDAP2:
                LDAPConfiguration config = ldapConfigurationOf(getController(), backend);
                return config != null ? new LdapLoginSource(getController(), config) : null;
            case RADIUS:
                return StringUtils.isNotBlank(ConfigurationServerEntry.RADIUS_SERVER
                    .getValue(getController())) ? new RadiusLoginSource(getController()) : null;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "chain ", "");
        for (AuthBackend backend : getChain(getController())) {
            joiner.add(backend.getKey());
        }
        return joiner.toString();
    }

    // The chain setting //////////////////////////////////////////////////////

    /**
     * @return the LDAP configuration of an LDAP back-end if it names a server, else null.
     */
    public static LDAPConfiguration ldapConfigurationOf(Controller controller,
        AuthBackend backend)
    {
        if (!backend.isLdap()) {
            return null;
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(controller);
        LDAPConfiguration config = plugin != null
            ? plugin.getLdapConfiguration(backend.getLdapIndex())
            : null;
        return config != null && StringUtils.isNotBlank(config.getServerURL()) ? config : null;
    }

    /**
     * @return the back-ends of the chain in order; without a chain setting RADIUS if a RADIUS
     *         server is set, else the database. Unknown entries are left out.
     */
    public static List<AuthBackend> getChain(Controller controller) {
        List<AuthBackend> chain = new ArrayList<>();
        String setting = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(controller);
        if (StringUtils.isBlank(setting)) {
            chain.add(StringUtils.isNotBlank(ConfigurationServerEntry.RADIUS_SERVER
                .getValue(controller)) ? AuthBackend.RADIUS : AuthBackend.DATABASE);
            return chain;
        }
        for (String entry : setting.split(",")) {
            AuthBackend backend = AuthBackend.fromName(entry);
            if (backend != null && !chain.contains(backend)) {
                chain.add(backend);
            }
        }
        return chain;
    }

    private static void setChain(Controller controller, List<AuthBackend> chain) {
        StringJoiner joiner = new StringJoiner(",");
        for (AuthBackend backend : chain) {
            joiner.add(backend.getKey());
        }
        ConfigurationServerEntry.AUTHENTICATOR_CHAIN.setValue(controller, joiner.toString());
    }

    /**
     * @return true if the back-end is in the chain (see {@link #getChain(Controller)}).
     */
    public static boolean isBackendEnabled(Controller controller, AuthBackend backend) {
        return getChain(controller).contains(backend);
    }

    /**
     * Appends the back-end to the chain, unless it is in there. Does not save the config.
     */
    public static void enableBackend(Controller controller, AuthBackend backend) {
        List<AuthBackend> chain = getChain(controller);
        if (!chain.contains(backend)) {
            chain.add(backend);
            setChain(controller, chain);
        }
    }

    /**
     * Removes the back-end from the chain. Does not save the config.
     */
    public static void disableBackend(Controller controller, AuthBackend backend) {
        List<AuthBackend> chain = getChain(controller);
        if (chain.remove(backend)) {
            setChain(controller, chain);
        }
    }

    /**
     * Invited guests get database accounts: while inviting new users is on, the database must be
     * in the chain. Appends it if missing. Does not save the config.
     *
     * @return true if the chain was changed.
     */
    public static boolean ensureDatabaseForInvitations(Controller controller) {
        if (!ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.getValueBoolean(controller)
            || isBackendEnabled(controller, AuthBackend.DATABASE))
        {
            return false;
        }
        enableBackend(controller, AuthBackend.DATABASE);
        return true;
    }
}
