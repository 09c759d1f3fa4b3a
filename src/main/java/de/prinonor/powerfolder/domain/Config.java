/*
 * Holds one named client deployment profile as a Properties set and applies it to user accounts.
 * autoConfigure picks a profile for an account through a chain of lookups, and the first one that
 * finds a profile wins: the client's IPv4 address, LDAP groups, the LDAP default, RADIUS,
 * organization OID then organization name, Shibboleth, then the default profile. It may then send
 * the connected client a request to load the chosen profile's URL, and it always ends by calling
 * apply on that profile. apply changes the account only for new accounts or when the profile's
 * overwrite flag is set: quota, permissions and folder grants. setupFolders then creates the
 * chosen folders on the server, or updates them. The get and set methods read and write the same
 * Properties instance that apply and the folder loading use.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.ConfigurationLoadRequest;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.db.ConfigurationProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.net.Inet4Address;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class Config {

    private static final Logger LOG = Logger.getLogger(Config.class.getName());

    /**
     * Used to build the profile URI and in log lines.
     */
    private String name;
    private Date lastModified;
    /**
     * Stored and returned as the same instance, so changes made through set or by a caller of
     * getProperties affect later apply calls.
     */
    private Properties properties;

    /**
     * Keeps the given references as they are; no argument is checked.
     */
    public Config(String name, Properties properties, Date lastModified) {
        this.name = name;
        this.properties = properties;
        this.lastModified = lastModified;
    }

    /**
     * Relative path only; for example, name "Sales" gives "client_deployment/Sales.config".
     * autoConfigure turns this into a full URL with LinkBuilder.buildUrl and compares it with the
     * URL the client reported.
     */
    public String getURI() {
        return "client_deployment/" + name + ".config";
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Counts every folder entry in the properties: owned base folders, backup folders and shared
     * folders alike.
     */
    public int countFolders() {
        return de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties).size();
    }

    /**
     * Only an entry whose folder ID equals "$fromAccount" exactly counts as a backup folder. The
     * blank name check throws before any entry is read.
     */
    public boolean containsBackupFolders() {
        Reject.ifBlank(name, "Name");

        for (String entryId : de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties)) {
            String folderId = de.prinonor.powerfolder.disk.FolderSettings.loadFolderID(properties, entryId);
            if ("$fromAccount".equals(folderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a suitable template by assigned group or organization or
     * PRIMARY (authByShibboleth) or just the Default otherwise.
     * 
     * If {@link ConfigurationEntry#CONFIG_OVERWRITE_VALUES}
     * is true or account was created just now then all values from
     * configurations are used.
     *
     * @param justCreated
     *            if the account has been freshly created
     * @return true if the account was modified
     */
    public static boolean autoConfigure(Controller controller,
        Account account, Member user, boolean justCreated)
    {
        // Same lookup and apply, with no consumer to call after the account changes.
        return autoConfigure(controller, account, user, justCreated, null);
    }

    /**
     * Looks for a suitable template by assigned group or organization or
     * PRIMARY (authByShibboleth) or just the Default otherwise.
     * 
     * If {@link ConfigurationEntry#CONFIG_OVERWRITE_VALUES}
     * is true or account was created just now then all values from
     * configurations are used.
     *
     * @param justCreated
     *            if the account has been freshly created
     * @param postAccountStore
     *            A consumer method to be invoked with the updated account in
     *            case of changes to the account.
     * @return true if the account was modified
     */
    public static boolean autoConfigure(Controller controller,
        Account account, Member user, boolean justCreated,
        Consumer<Account> postAccountStore)
    {
        Reject.ifNull(controller, "Controller");

        // Both stay null until a step sets them. oldConfigURL stays null unless the address step
        // below runs, and that turns off the config push further down.
        Config config = null;
        String oldConfigURL = null;
        ConfigurationProvider configProv = DAOProvider.getInstance(controller)
            .getConfigurationProvider();
        // The address lookup runs only for a connected non-server member whose reconnect address
        // is IPv4. A null user skips it, so no load request can be sent later.
        if (user != null && !user.isServer()
            && user.getReconnectAddress() != null
            && user.getReconnectAddress().getAddress() != null
            && user.getReconnectAddress().getAddress() instanceof Inet4Address)
        {
            final Identity identity = user.getIdentity();
            // A missing identity leaves oldConfigURL null. The address-matched profile is still
            // applied, but nothing is sent to the client.
            oldConfigURL = identity != null ? identity.getConfigURL() : null;
            config = configProv.findByAddress(
                (Inet4Address) user.getReconnectAddress().getAddress());
        }
        // Find by group
        if (config == null && account.authByLDAP()) {
            // When no LDAP configuration matches the account's DN, the group queries are skipped,
            // but the LDAP default lookup below still runs.
            LDAPConfiguration ldapConfig = PowerFolderServerPlugin.getInstance(controller).findLdapConfiguration(account.getLdapDN());
            if (null != ldapConfig) {
                String searchFilter = ldapConfig.getSearchExpression();
                
                final String searchExpression = searchFilter;
                // Throws when the configured filter has no $username placeholder, so a filter that
                // can't select the user never reaches the directory.
                Reject.ifFalse(searchExpression.contains("$username"),
                        "LDAP Search filter expression does not contain placeholder for username ($username).");
                
                searchFilter = searchFilter.trim();
                // Parentheses are added only when the trimmed filter neither starts with "(" nor
                // ends with ")"; for example, "uid=$username" becomes "(uid=$username)".
                if (!searchFilter.startsWith("(") && !searchFilter.endsWith(")")) {
                    searchFilter = "(" + searchFilter + ")";
                }
                // Replaces the placeholder with the account's username to get the filter for this
                // one user.
                String searchFilterResolved = LdapSearch
                    .buildUserFilter(searchFilter, account.getUsername());

                String server = ldapConfig.getServerURL();
                String searchBase = ldapConfig.getSearchBase();
                String managerType = ldapConfig.getSearchUsername();
                String managerCred = Util.toString(
                    LoginUtil.deobfuscate(ldapConfig.getPasswordObf()));
                String memberOfSearch = ldapConfig.getGroupsMemberOf();
                // Groups are queried only when the search user, its credential, the server URL and
                // the memberOf attribute are all set. Otherwise the code goes straight to the LDAP
                // default profile.
                if (StringUtils.isNotBlank(managerType)
                    && StringUtils.isNotBlank(managerCred)
                    && StringUtils.isNotBlank(server)
                    && StringUtils.isNotBlank(memberOfSearch))
                {
                    try {
                        Collection<String> memberOf = FederationSupport
                            .queryGroups(server, managerType, managerCred,
                                    searchBase, searchFilterResolved,
                                    memberOfSearch);
                        // Handle primary group for Windows AD
                        if (ldapConfig.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                            String primaryGroup = FederationSupport
                                    .findPrimaryGroup(ldapConfig, account);
                            if (primaryGroup != null) {
                                memberOf.add(primaryGroup);
                            }
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("User " + account.getUsername()
                                    + " memberOf: " + memberOf);
                        }
                        // Find config by group
                        for (String groupName : memberOf) {
                            String group;
                            // Any group containing "Domain Users" maps to that name. For other
                            // groups the first comma-separated part is kept and its first three
                            // characters are dropped; for example,
                            // "CN=Sales,OU=Groups,DC=example,DC=com" gives "Sales".
                            if (groupName.contains("Domain Users")) {
                                group = "Domain Users";
                            } else {
                                group = groupName.split(",")[0].substring(3);
                            }
                            config = configProv.findByGroup(group);
                            if (config != null) {
                                break;
                            }
                        }
                    } catch (NamingException e) {
                        // A directory error is only logged. The lookup goes on to the LDAP default
                        // profile and the later steps.
                        LOG.warning("primaryGroup not found for '"
                            + searchFilterResolved + "' @ '" + server
                            + "', search base '" + searchBase + "'. " + e);
                    }
                }
            }
            // Runs both when no group matched and when groups couldn't be queried. It may still
            // give null if no LDAP default profile exists.
            if (config == null) {
                // LDAP fallback config
                config = configProv.findLdapDefaultConfig();
            }
        }
        // The RADIUS profile is used only when a RADIUS server is configured and this account
        // authenticates through RADIUS.
        boolean hasRadius = StringUtils
            .isNotBlank(ConfigurationServerEntry.RADIUS_SERVER
                .getValue(controller));
        if (config == null && hasRadius && account.authByRADIUS()) {
            config = configProv.findRadiusConfig();
        }
        // Find by organization
        if (config == null && StringUtils.isNotBlank(account.getOrganizationOID()))
        {
            // The organization's OID is tried as the profile key first.
            config = configProv
                .findByOrganization(account.getOrganizationOID());

            // If not found try by name
            if (config == null) {
                // If the OID has no profile, the organization's name is tried. An unknown OID
                // leaves config null for the next steps.
                final Organization organization = DAOProvider.getInstance(controller).getOrganizationDAO().getById(account.getOrganizationOID());
                if(organization != null) {
                    config = configProv
                        .findByOrganization(organization.getName());
                }
            }
        }

        if (config == null && account.authByShibboleth()) {
            // Shib fallback config
            config = configProv.findShibbolethConfig();
        }

        // Find default
        if (config == null) {
            // Last resort. If even the default profile is missing, the method returns false below
            // and the account is left as it is.
            config = configProv.findDefaultConfig();
        }

        if (config == null) {
            return false;
        }

        // Only set when the address step ran for a client with an identity, so server members and
        // unknown clients never get a load request.
        if (oldConfigURL != null) {
            // Check if new config is available for the node.
            String currentConfigureURL = LinkBuilder
                .buildUrl(controller, config.getURI());
            // A client whose current URL has no ".config" in it keeps that URL, and it also skips
            // apply when the chosen profile resolved to the default. The method returns false
            // without changing the account.
            if (!oldConfigURL.contains(".config")
                && currentConfigureURL.contains("Default.config"))
            {
                // Don't apply default config for already filled in clients
                return false;
            }
            // A request is sent only when the client's URL differs from the chosen profile's URL
            // and the account isn't federated. user is non-null here because oldConfigURL is set
            // only for a non-null user.
            if (!oldConfigURL.equals(currentConfigureURL)
                && !account.isFederatedAccount())
            {

                ConfigurationLoadRequest req = new ConfigurationLoadRequest(
                    currentConfigureURL, null, true);
                LOG.info("Auto assigned config " + config.getName()
                    + " to client " + user + ". Account "
                    + account.getUsername());

                // Sent asynchronously; the result of the send has no effect on what this method
                // returns.
                user.sendMessagesAsynchron(req);
            }
        }

        // Whether or not a request was sent, the return value only reports changes that apply made
        // to the account.
        return config.apply(controller, account, justCreated, postAccountStore);
    }

    /**
     * Applies this config to the given account. Only applies if
     * <P>
     * oCONFIG_OVERWRITE_VALUES=true || account just created.
     *
     * @param justCreated
     *            if the account has been freshly created
     * @return true if account was modified
     */
    public boolean apply(Controller controller, Account account,
        boolean justCreated)
    {
        // Same as the four-argument form with no consumer.
        return apply(controller, account, justCreated, null);
    }

    /**
     * Applies this config to the given account. Only applies if
     * <P>
     * oCONFIG_OVERWRITE_VALUES=true || account just created.
     *
     * @param justCreated
     *            if the account has been freshly created
     * @param postAccountStore
     *            A consumer method to be invoked with the updated account in
     *            case of changes to the account.
     * @return true if account was modified
     */
    @SuppressWarnings("deprecation")
    public boolean apply(Controller controller, Account account,
        boolean justCreated, Consumer<Account> postAccountStore)
    {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(account, "Account");
        // Federated accounts are never changed: no quota, no permissions, no folders and no log
        // line.
        if (account.isFederatedAccount()) {
            return false;
        }
        boolean accountNeedsStore = false;
        // Apply values or not?
        boolean overwriteValues = ConfigurationEntry.CONFIG_OVERWRITE_VALUES
            .getValueBoolean(properties);

        if (justCreated) {
            LOG.info("Account " + account.getUsername() +
                    (justCreated ? " (new)" : "") + " applying profile " +
                    getName() + " (overwrite? " + overwriteValues + ")");
        } else {
            LOG.fine("Account " + account.getUsername() + 
                    (justCreated ? " (new)" : "") + " applying profile " +
                    getName() + " (overwrite? " + overwriteValues + ")");
        }

        // Shared folders from the profile get this server-wide access mode. The entry's default
        // value is passed as the fallback.
        AccessMode accessMode = AccessMode.fromString(
            ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION
                .getValue(controller),
            ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION
                .getDefaultValue());
        // OWNER is not accepted for shared folders, as the log message says; READ_WRITE is used in
        // its place.
        if (accessMode.equals(AccessMode.OWNER)) {
            Logger.getLogger(de.prinonor.powerfolder.disk.FolderSettings.class.getName()).severe(
                "Not allowed to use owner permission as folder permission for shared folder. "
                    + "fallback read/write. " + "Config: " + getName());
            accessMode = AccessMode.READ_WRITE;
        }

        // Everything below runs only for a new account or when overwrite is on. Otherwise the
        // method returns false and changes nothing.
        if (overwriteValues || justCreated) {
            // Storage OS profile.
            final String templateStorageSizeMB = get(
                ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB);
            boolean hasTemplateStorageSize = StringUtils
                .isNotBlank(templateStorageSizeMB);
            long templateStorageSizeBytes = 0;
            if (hasTemplateStorageSize) {
                try {
                    // The profile gives megabytes; for example, "500" becomes 500 * 1024 * 1024 =
                    // 524288000 bytes. A value that can't be parsed is logged, leaves the byte
                    // count at 0 and switches the quota step off.
                    templateStorageSizeBytes = Long.parseLong(templateStorageSizeMB)
                            * 1024L * 1024L;
                } catch (NumberFormatException nfe) {
                    LOG.info("Could not parse " +
                            ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getConfigKey() +
                            "=" + templateStorageSizeMB);
                    hasTemplateStorageSize = false;
                }
            }

            long currentStorageSize = account.getOSSubscription()
                .getStorageSize();
            // True when the template is positive and either overwrite is on, or the account is new
            // and its quota is unset (0 or less) or still the factory default. So a new account
            // that already has a custom quota keeps it unless overwrite is on.
            boolean setSizeAlways = templateStorageSizeBytes > 0
                && (overwriteValues || (justCreated
                    && (currentStorageSize <= 0 || currentStorageSize == AccountFactory
                        .defaultStorageSize(controller))));

            if (hasTemplateStorageSize) {
                if (account.authByLDAP()) {
                    LDAPConfiguration ldapConfig = PowerFolderServerPlugin.getInstance(controller).findLdapConfiguration(account.getLdapDN());
                    boolean hasQuotaMapping = ldapConfig != null
                        && StringUtils.isNotBlank(ldapConfig.getMappingQuota());
                    // For LDAP accounts, a quota mapping in the LDAP configuration takes priority
                    // over the template. A quota of exactly -1 always gets the template value,
                    // even when setSizeAlways is false.
                    if (!hasQuotaMapping && setSizeAlways
                        || currentStorageSize == -1)
                    {
                        // The account is marked as changed only when the quota really differs.
                        if (currentStorageSize != templateStorageSizeBytes) {
                            account.getOSSubscription().setStorageSize(
                                templateStorageSizeBytes);
                            accountNeedsStore = true;
                            LOG.fine("Account " + account.getUsername()
                                + ": Set storage size to "
                                + Format.formatBytes(account.getOSSubscription()
                                    .getStorageSize()));
                        }
                    }
                } else {
                    if (setSizeAlways) {
                        if (currentStorageSize != templateStorageSizeBytes) {
                            account.getOSSubscription().setStorageSize(
                                templateStorageSizeBytes);
                            accountNeedsStore = true;
                        }
                    }
                }
            }

            // Check if creation/removal of folders is allowed.
            if (account.hasPermission(FolderCreatePermission.INSTANCE)) {
                account.revoke(FolderCreatePermission.INSTANCE);
                accountNeedsStore = true;
            }
            if (account.hasPermission(ChangePreferencesPermission.INSTANCE)) {
                account.revoke(ChangePreferencesPermission.INSTANCE);
                accountNeedsStore = true;
            }
            if (account.hasPermission(FolderRemovePermission.INSTANCE)) {
                account.revoke(FolderRemovePermission.INSTANCE);
                accountNeedsStore = true;
            }
            if (account.hasPermission(ChangeTransferModePermission.INSTANCE)) {
                account.revoke(ChangeTransferModePermission.INSTANCE);
                accountNeedsStore = true;
            }
            // Grant permissions
            String templatePermissions = get(
                ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS);
            if (StringUtils.isNotBlank(templatePermissions)) {
                // Entries are simple class names in the security package, used as written without
                // trimming; for example, "FolderCreatePermission" resolves to that class.
                String[] permissionsArr = templatePermissions.split(",");
                for (String permStr : permissionsArr) {
                    try {
                        Object permObj;
                        Class<?> permClazz = Class.forName(
                            "de.prinonor.powerfolder.security." + permStr);
                        try {
                            // A public static INSTANCE field is used when the class has one;
                            // otherwise a new instance is made with the no-argument constructor.
                            permObj = permClazz.getField("INSTANCE")
                                .get(null);
                        } catch (Exception e) {
                            permObj = permClazz.newInstance();
                        }
                        Permission perm = (Permission) permObj;
                        account.grant(perm);
                        // Every permission that resolves marks the account as changed, even if the
                        // account already held it.
                        accountNeedsStore = true;
                        LOG.fine("Account " + account.getUsername()
                            + ": Granted " + perm);
                    } catch (Exception e) {
                        // A name that can't be resolved or isn't a Permission is logged and
                        // skipped; the other entries are still granted.
                        LOG.severe("Unable to resolve permission: " + permStr
                            + ". " + e);
                    }
                }
            }

            // Add shared folders
            Map<String, FolderPermission> existingFolders = new HashMap<>();
            for (Permission perm : account.getPermissions()) {
                if (perm instanceof FolderPermission) {
                    FolderPermission fPerm = (FolderPermission) perm;
                    existingFolders.put(fPerm.getFolder().getName(), fPerm);
                }
            }
            
            if (ConfigurationEntry.CONFIG_DROP_FOLDER_SETTINGS.getValueBoolean(properties)) {
                // Revokes every folder permission. This alone doesn't mark the account as changed;
                // only the later grants do.
                account.revokeAllFolderPermission();                
            }
            // Read after the quota update above, so a quota set by this profile allows owned and
            // backup folders to be created. A quota of zero or less blocks both.
            boolean hasStorageSize = account.getOSSubscription()
                .getStorageSize() > 0;
            Map<FolderInfo, String> foldersToSetup = new HashMap<>();
            for (String nthFolder : de.prinonor.powerfolder.disk.FolderSettings.loadEntryIds(properties)) {
                // Entries are read by key; for example, entry ID "3" reads "f.3.id" and
                // "f.3.name".
                String folderId = properties
                    .getProperty("f." + nthFolder + ".id");
                String folderName = properties
                    .getProperty("f." + nthFolder + ".name");
                FolderPermission perm = null;
                // A blank ID means a personal base folder owned by the account. It is skipped when
                // the account already owns a folder with that name or has no quota.
                if (StringUtils.isBlank(folderId)) {
                    // User basefolder
                    if (account.ownsFolderWithName(folderName)
                        || !hasStorageSize)
                    {
                        continue;
                    }

                    FolderInfo folderInfo = FolderInfoFactory
                        .newTopFolder(folderName);
                    perm = FolderPermission.owner(folderInfo);
                    // Only folders owned by the account go into foldersToSetup. Shared folders are
                    // only granted, never set up here.
                    foldersToSetup.put(folderInfo, nthFolder);
                } else if (folderId.contains("$fromAccount")) {
                    // Backup folder
                    perm = existingFolders.get(folderName);
                    if (perm == null && hasStorageSize) {
                        // Create a new backup folder to store
                        FolderInfo folderInfo = FolderInfoFactory
                            .backupFolderOfAccount(folderName,
                                account.createInfo());
                        foldersToSetup.put(folderInfo, nthFolder);
                        perm = FolderPermission.owner(folderInfo);
                    }
                } else {
                    // Any other ID is a shared folder. It is identified by the profile's ID and
                    // name and granted with the server-wide access mode.
                    perm = FolderPermission.get(
                        FolderInfoFactory.newTopFolder(folderId, folderName),
                        accessMode);
                }
                if (perm != null) {
                    // Permissions the account already holds are not granted again and don't mark
                    // it as changed.
                    if (!account.hasPermission(perm)) {
                        account.grant(perm);
                        LOG.info("Granted " + perm + " to account "
                            + account.getUsername());
                        accountNeedsStore = true;
                    }
                }
            }

            // The consumer runs before the folders are set up, and only when the account changed.
            if (postAccountStore != null && accountNeedsStore) {
                postAccountStore.accept(account);
            }
            // Runs even when the account didn't change, so folders already in the map are still
            // set up.
            setupFolders(controller, account, foldersToSetup);
        }

        return accountNeedsStore;
    }

    /**
     * Sets the folder settings onto disk.
     *
     * @param foldersToSetup
     *            the new folders to setup
     */
    private void setupFolders(Controller controller, Account account,
        Map<FolderInfo, String> foldersToSetup)
    {
        FolderSettingsDAO folderSettingsDAO = DAOProvider.getInstance(controller).getFolderSettingsDAO();
        // Each key is a folder chosen by apply, and its value is the profile entry ID that its
        // settings are loaded from.
        for (FolderInfo folderInfo : foldersToSetup.keySet()) {
            String nthFolder = foldersToSetup.get(folderInfo);
            // Server defaults for archive versions, transfer mode and user-directory mapping fill
            // in whatever the profile entry leaves out.
            int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                .getValueInt(controller);
            String transferMode = ConfigurationEntry.DEFAULT_TRANSFER_MODE
                .getValue(controller);
            boolean userDirs = ConfigurationEntry.FOLDER_MAP_USER_DIRECTORIES
                .getValueBoolean(controller);
            de.prinonor.powerfolder.disk.FolderSettings fSettings = de.prinonor.powerfolder.disk.FolderSettings.load(properties, nthFolder,
                versions, transferMode, userDirs, false);
            // A null result means the entry couldn't be turned into folder settings. That folder
            // is skipped with a warning and the rest continue.
            if (fSettings == null) {
                LOG.warning(account + ": Unable to create folder " + nthFolder);
                continue;
            }
            // Update local base dir!
            fSettings = fSettings.changeBaseDir(ServerFolderService.resolveTargetDirectory(controller, account, folderInfo,
                    EncryptedFileSystemUtils.isEncryptionActivatedAndDefault(controller)));

            // A new config entry ID is given before either branch, so the stored or created folder
            // doesn't keep the profile's entry ID.
            fSettings.generateNewConfigEntryId();
            // For an auto-mounted folder, only archive versions, sync profile and base path are
            // copied into the existing database record. Any other folder is created in the
            // repository and gets the default excludes.
            if (folderSettingsDAO.isAutoMounted(folderInfo)) {
                FolderSettings existingFolderSettings = folderSettingsDAO.getById(folderInfo.id);
                existingFolderSettings.setArchiveVersions(fSettings.getVersions());
                existingFolderSettings.setSyncProfile(fSettings.getSyncProfile().getFieldList());
                existingFolderSettings.setBasePath(fSettings.getLocalBaseDirString());
                folderSettingsDAO.store(existingFolderSettings);
                LOG.info("Updated folder settings " + folderInfo.getLocalizedName() + " for "
                        + account.getUsername() + " at " + fSettings.getLocalBaseDirString());
            } else {
                Folder folder = controller.getFolderRepository().createFolder(folderInfo, fSettings);
                folder.addDefaultExcludes();
                LOG.info("Setup folder " + folderInfo.getLocalizedName()
                    + " for " + account.getUsername() + " at "
                    + folder.getLocalBase());
            }
        }
    }

    /**
     * A null value removes the key, so a later get returns null and apply treats the entry as
     * unset.
     */
    public void set(ConfigurationEntry entry, String value) {
        if (value == null) {
            properties.remove(entry.getConfigKey());
        } else {
            properties.setProperty(entry.getConfigKey(), value);
        }
    }

    /**
     * Server entries are stored in the same Properties as client entries, under their own config
     * keys.
     */
    public void set(ConfigurationServerEntry entry, String value) {
        if (value == null) {
            properties.remove(entry.getConfigKey());
        } else {
            properties.setProperty(entry.getConfigKey(), value);
        }
    }

    /**
     * Returns null when the key is absent. Callers such as apply check for blank values rather
     * than null alone.
     */
    public String get(ConfigurationEntry entry) {
        return properties.getProperty(entry.getConfigKey());
    }

    /**
     * Used by apply for quota, default permissions and other server-side values of this profile.
     */
    public String get(ConfigurationServerEntry entry) {
        return properties.getProperty(entry.getConfigKey());
    }

    @Override
    public String toString() {
        // Shows only the name, so log lines stay short even for large profiles.
        return "Config [name=" + name + "]";
    }
}
