/*
 * Builds Account objects preset from the controller's configuration entries. The default path gets
 * a ClusterService, creates an account with a language, then applies strict permissions, storage,
 * a server node, license renewal, a folder limit and trial expiry, in that order. Separate static
 * helpers work out the storage quota in bytes and the pro status from configuration. The remaining
 * methods build plain accounts for archive copies or tests and read no configuration.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

/**
 * Factory to create accounts.
 * 
 * @see Account
 */
public class AccountFactory {

    // No instances
    private AccountFactory() {
    }

    /**
     * Creates a account with default subscription and permissions.
     * 
     * @return the created account.
     */
    public static Account createAccountWithDefaults(Controller controller) {
        return createAccountWithDefaults(controller, null);
    }

    /**
     * @param languageTag
     *            the language tag (e.g. en-us) to use for the account
     */
    public static Account createAccountWithDefaults(Controller controller,
        String languageTag)
    {
        Reject.ifNull(controller, "Controller is null");

        ClusterService clusterService;
        // With the server plugin loaded, the service comes from the local registry; otherwise it
        // comes from the online storage client.
        if (PowerFolderServerPlugin.isLoaded(controller)) {
            clusterService = ServiceRegistry.getService(controller,
                ClusterService.class);
        } else {
            clusterService = controller.getOSClient().getService(
                ClusterService.class);
        }
        
        Account account = createAccountWithLanguage(controller, languageTag);

        // Under strict permissions, a new account can create or remove folders only because of
        // these two grants.
        if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
            .getValueBoolean(controller))
        {
            account.grant(FolderCreatePermission.INSTANCE);
            account.grant(FolderRemovePermission.INSTANCE);
        }

        // Unlimited storage
        account.getOSSubscription().setStorageSizeUnlimited();
        // Replaces the register date already set by createAccountWithLanguage with a slightly
        // later timestamp.
        account.setRegisterDate(new Date());

        // Asks the cluster which node should host new accounts, passing null as the argument.
        account.setServer(clusterService.getNodeForNewAccounts(null));

        // LICENSE
         account.setAutoRenew(ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(controller),
                 null, isRegisterProAccount(controller));

        // Max folders
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
            .hasNonBlankValue(controller) && !account.isProUser() &&
            account.isMaxFoldersUnlimited()) 
        {
            // The configured limit applies only when it is set, the account is not pro, and the
            // account still has no limit; this runs after setAutoRenew has received the pro flag.
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .getValueInt(controller));
        } else if (account.isProUser()) {
            // Override in case of ProUser!
            account.setMaxFoldersUnlimited();
        }

        // Trial period
        Date trialUntil = null;
        // Unboxed in the check below, so a null from getValueInt would throw there.
        Integer trialDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
            .getValueInt(controller);
        if (trialDays > 0) {
            // The 24L makes the product long; 30 days gives 2,592,000,000 ms, which would overflow
            // int.
            trialUntil = new Date(System.currentTimeMillis() + trialDays
                * 24L * 3600 * 1000L);
        }
        // Replaces the unlimited size set above, so the account ends up with the configured quota.
        account.getOSSubscription().setStorageSize(defaultStorageSize(controller));
        // When the trial is zero or negative days, trialUntil stays null.
        account.getOSSubscription().setValidTill(trialUntil);

        return account;
    }

    /**
     * @param controller
     * @return default storage quota size in bytes
     */
    public static long defaultStorageSize(Controller controller) {
        // The long first operand keeps the product in long; 5 MB gives 5,242,880 bytes.
        return 1048576L
            * ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(controller);
    }

    /**
     * Creates an account with the default language.
     */
    public static Account createAccountWithLanguage(Controller controller) {
        Reject.ifNull(controller, "Controller");
        return createAccountWithLanguage(controller, null);
    }
    
    /**
     * Creates an account with the given language, or the default language if
     * none is given.
     * 
     * @param languageTag
     *            the language tag (e.g. en-us) to use in the account
     */
    public static Account createAccountWithLanguage(Controller c,
        String languageTag)
    {
        Reject.ifNull(c, "Controller");
        Account account;
        // A null or blank tag falls back to the constructor without a language.
        if (StringUtils.isNotBlank(languageTag)) {
            account = new Account(languageTag);
        } else {
            account = new Account();
        }
        account.setRegisterDate(new Date());
        return account;
    }

    public static Account archivedCopy(String oid, String username,
        FolderPermission permision)
    {
        // Unlike the factory methods above, no register date is set. The copy keeps the OID of the
        // archived account, by which archived permissions are matched to accounts.
        Account account = new Account(oid, username);
        if (permision != null) {
            account.grant(permision);
        }
        return account;
    }

    // Helper ****************************************************************

    public static Account createNewAccountForTest() {
        // Test accounts get an activation date instead of a register date.
        Account newAcc = new Account();
        newAcc.setActivationDate(new Date());
        return newAcc;
    }

    public static Account createNewAccountForTest(String languageTag) {
        Account newAcc = new Account(languageTag);
        newAcc.setActivationDate(new Date());
        return newAcc;
    }

    public static boolean isRegisterProAccount(Controller controller) {
        // Pro only when the license MB is zero or less and max folders is blank or negative; for
        // example, license 0 with max folders 5 gives false. The non-short-circuit | evaluates
        // both sides.
        return !((ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
            .getValueInt(controller) > 0)
            | (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .hasNonBlankValue(controller) && ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .getValueInt(controller) >= 0));
    }
}
