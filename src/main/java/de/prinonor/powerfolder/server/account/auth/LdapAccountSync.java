/*
 * Brings local accounts in line with the directory. run() synchronizes all accounts below the
 * search base of one LDAP configuration (scheduled by the server plugin every few hours, and run
 * by the ACL import) and, with sync type 2, imports the directory's new users too. syncAccount
 * re-reads one account from the configuration its DN belongs to.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LdapAccountSync extends PFComponent implements Runnable {

    /** Sync type that also imports users not known here yet. */
    public static final int SYNC_TYPE_IMPORT = 2;

    private final LDAPConfiguration config;

    /**
     * A sync that finds the configuration of each account by its DN.
     */
    public LdapAccountSync(Controller controller) {
        this(controller, null);
    }

    public LdapAccountSync(Controller controller, LDAPConfiguration config) {
        super(controller);
        this.config = config;
    }

    /**
     * Re-reads the account from the directory and updates the local account.
     *
     * @return the account, null if no LDAP configuration has the user anymore.
     */
    public Account syncAccount(String username, String ldapDN) {
        for (LDAPConfiguration candidate : configurations(ldapDN)) {
            try {
                Account account = new LdapLoginSource(getController(), candidate)
                    .loadAccount(username, ldapDN);
                if (account != null) {
                    return account;
                }
            } catch (SecurityException e) {
                logWarning(candidate + ": Unable to synchronize " + username + ". " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Synchronizes all accounts below the search base of the configuration.
     */
    @Override
    public void run() {
        if (config == null || StringUtils.isBlank(config.getServerURL())
            || StringUtils.isBlank(config.getSearchBase()))
        {
            return;
        }
        LdapLoginSource source = new LdapLoginSource(getController(), config);
        int updated = 0;
        int gone = 0;
        try {
            List<Account> accounts = DAOProvider.getInstance(getController()).getAccountDAO()
                .findAllByLdapDNSuffix(config.getSearchBase().trim());
            for (Account account : accounts) {
                if (getController().isShuttingDown()) {
                    return;
                }
                try {
                    if (source.loadAccount(account.getUsername(), account.getLdapDN()) != null) {
                        updated++;
                    } else {
                        gone++;
                        logFine(account.getUsername() + ": No longer in the directory ("
                            + account.getLdapDN() + ")");
                    }
                } catch (RuntimeException e) {
                    logWarning(account.getUsername() + ": Unable to synchronize. " + e);
                }
            }
            if (config.getSyncType() >= SYNC_TYPE_IMPORT) {
                source.importAccounts();
            }
            logInfo(config + ": Synchronized " + updated + " accounts, " + gone
                + " no longer in the directory");
        } catch (SecurityException e) {
            logWarning(config + ": Synchronization failed. " + e.getMessage());
        }
    }

    private List<LDAPConfiguration> configurations(String ldapDN) {
        List<LDAPConfiguration> configurations = new ArrayList<>();
        if (config != null) {
            configurations.add(config);
            return configurations;
        }
        PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(getController());
        if (plugin == null) {
            return configurations;
        }
        LDAPConfiguration byDN = plugin.findLdapConfiguration(ldapDN != null
            ? ldapDN.toLowerCase() : null);
        if (byDN != null) {
            configurations.add(byDN);
        }
        for (LDAPConfiguration candidate : plugin.getLdapConfigurations()) {
            if (!configurations.contains(candidate)) {
                configurations.add(candidate);
            }
        }
        return configurations;
    }
}
