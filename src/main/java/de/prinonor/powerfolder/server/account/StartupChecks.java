/*
 * Decides at server start whether to stop because of a suspicious empty database or admin accounts
 * that still use the built-in default password. getInstallationInUseReason gives the reason that
 * getEmptyDatabaseProblem needs as input. Both return null when there is no problem, so the caller
 * decides whether to throw. checkAdminAccounts throws StartupCheckException itself, based on
 * getDefaultPasswordProblem, while getDefaultPasswordNotice gives the reminder text for as long as
 * the override entry is on.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Checks that stop the server from starting with dangerous or default settings.
 * Throws a specific exception with a message that tells what is wrong and how to fix it.
 */
public final class StartupChecks {

    private final static Logger log = Logger.getLogger(StartupChecks.class.getName());
    public final static int ADMIN_ACCOUNT_LIMIT = 3;

    private StartupChecks() {
    }

    /**
     * Checks if the installation looks used before: With a maintenance folder, with folders, with a license or with cluster nodes.
     * @param controller the controller of the installation
     * @return null if the installation is not used yet, otherwise the reason why
     */
    public static String getInstallationInUseReason(Controller controller) {
        // The checks run in a fixed order and the first match is returned, so a set maintenance
        // folder id is reported even when folders and a license also exist.
        if (ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.hasValue(controller)) {
            return ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getConfigKey() + " is set";
        }
        if (!FolderSettings.loadEntryIds(controller.getConfig()).isEmpty()) {
            return "folders are configured";
        }
        if (ConfigurationProEntry.LICENSE_KEY.hasValue(controller)) {
            return ConfigurationProEntry.LICENSE_KEY.getConfigKey() + " is set";
        }
        if (ConfigurationServerEntry.CLUSTER_NODES_IP.hasValue(controller)) {
            return ConfigurationServerEntry.CLUSTER_NODES_IP.getConfigKey() + " is set";
        }
        return null;
    }

    /**
     * Returns the problem when the database is empty, but other signs show that this installation was in use.
     * @param controller the controller of the installation
     * @param accountCount the number of loaded accounts
     * @param installationInUseReason the reason why the installation looks used (can be null)
     * @return null when no problem is expected, otherwise the message to abort the start
     */
    public static String getEmptyDatabaseProblem(Controller controller, int accountCount, String installationInUseReason) {
        // There is no problem when nothing suggests earlier use or when at least one account was
        // loaded; only an empty database on a used installation goes on to the checks below.
        if (installationInUseReason == null || accountCount > 0) {
            return null;
        }
        // Both username and password must be non-blank; one of them alone does not count as an
        // intended first-admin setup.
        if (StringUtils.isNotBlank(ConfigurationServerEntry.WEBINTERFACE_USERNAME.getValue(controller)) &&
                StringUtils.isNotBlank(ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getValue(controller))) {
            return null; // Explicit first-admin config entries: a conscious install of an admin on a new database
        }
        // Names the HIBERNATE_URL key when it has a value, otherwise DATABASE_URL, so the message
        // points at the setting in effect. Example: no accounts, folders configured, no web
        // interface credentials and only DATABASE_URL set give a message that starts with the
        // DATABASE_URL key and says "folders are configured".
        return (ConfigurationServerEntry.HIBERNATE_URL.hasValue(controller) ? ConfigurationServerEntry.HIBERNATE_URL : ConfigurationServerEntry.DATABASE_URL).getConfigKey() +
                ": Database is empty, but this installation was in use (" + installationInUseReason +
                "). No admin account installed, server not started. Check the database settings in the config file, or set " +
                ConfigurationServerEntry.WEBINTERFACE_USERNAME.getConfigKey() + " and " + ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getConfigKey() +
                " there to install an admin on a new database";
    }

    /**
     * Unchecked as a subclass of IllegalStateException, so it leaves the startup code without
     * throws declarations.
     */
    public static class StartupCheckException extends IllegalStateException {

        private static final long serialVersionUID = 1L;

        public StartupCheckException(String message) {
            super(message);
        }
    }

    /**
     * Checks the admin accounts for the default password.
     * @param controller the controller of the installation
     * @param adminAccounts the admin accounts of the installation
     */
    public static void checkAdminAccounts(Controller controller, Collection<Account> adminAccounts) {
        // Accounts with their own password are skipped. The first account with the default
        // password throws unless the override is on; with the override, every such account only
        // gets a severe log line.
        for (Account account : adminAccounts) {
            if (!hasDefaultPassword(account)) {
                continue;
            }
            String problem = getDefaultPasswordProblem(controller, account.getUsername());
            if (problem != null) {
                throw new StartupCheckException(problem);
            }
            log.severe(account.getUsername() + ": Admin account still has default password. Please urgently change it in the profile of the account in the web interface.");
        }
    }

    public static boolean hasDefaultPassword(Account account) {
        // A null account counts as not having the default password; the comparison goes through
        // Account.passwordMatches.
        return account != null && account.passwordMatches("password".toCharArray());
    }

    static String getDefaultPasswordProblem(Controller controller, String adminAccountName) {
        // Null here is what lets checkAdminAccounts log and go on instead of throwing.
        if (ConfigurationServerEntry.SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED.getValueBoolean(controller)) {
            return null;
        }
        String key = ConfigurationServerEntry.SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED.getConfigKey();
        return adminAccountName + ": Admin account has the default password, server not started. To change it, set " + key + "=true in the config file, " +
                "start the server, change the password in the profile of the account and remove " + key + " again";
    }

    /**
     * When the entry that allows to run with a default admin password is on, returns a notice about it.
     * @param controller the controller of the installation
     * @return null when not applicable, otherwise the notice
     */
    public static String getDefaultPasswordNotice(Controller controller) {
        // There is only something to announce while the override is on; with it off,
        // checkAdminAccounts already refuses default passwords.
        if (!ConfigurationServerEntry.SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED.getValueBoolean(controller)) {
            return null;
        }
        return "'" + ConfigurationServerEntry.SECURITY_ADMIN_DEFAULT_PASSWORD_ALLOWED.getConfigKey() + "' is on: this server also starts while a server admin has the default password. " +
                "Change the password and remove the entry";
    }
}
