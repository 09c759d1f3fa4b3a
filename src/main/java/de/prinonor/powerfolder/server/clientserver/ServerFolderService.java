/*
 * Handles the folder calls a server node answers: creating, moving, copying, renaming, removing
 * and leaving folders, invitations, sync profiles, archive versions and restores, public file
 * links and upload forms, hosting lookups, statistics and storage path correction. Most public
 * operations have a companion ...Allowed predicate that the operation calls first, throwing
 * NotAuthorizedException when it returns false. The operation then runs finer checks through
 * requiresPermission or account methods before it touches the FolderRepository or the DAOs.
 * Database rows for FolderInfo, FolderSettings, accounts, groups and file links are kept in step
 * with the mounted Folder objects. Calls for folders mounted on another cluster node are forwarded
 * to that node's remote FolderService. The shared state is a timer-refreshed list of cluster nodes
 * and a static set of folders whose creation is in progress.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.SendInvitationEmail;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.server.web.api.folder.GlobalFileSearch;
import de.prinonor.powerfolder.util.ArchiveMode;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.accounts.AccountReindexer;
import de.prinonor.powerfolder.server.accounts.OrganizationReindexer;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.folder.guard.FolderDeletionGuard;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.InvitationProcess;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.invitation.quota.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FileLinkDAO;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * PowerFolder server implementation of the FolderService interface.
 */
public class ServerFolderService extends AbstractServerService implements FolderService {

    /**
     * Node of every known server. The timer set up in the constructor rebuilds it, and
     * appendNextServer reads it to pick a second server. Both sides lock on the list itself, so a
     * reader never sees it half rebuilt.
     */
    private final List<MemberInfo> clusterNodes = new ArrayList<>();
    private static final Logger logger = Logger.getLogger(ServerFolderService.class.getName());

    /**
     * Folders whose createFolder call is inside folderRepository.createFolder right now. The set
     * is static and concurrent, so all instances and threads share it. isBeingCreated exposes it
     * to other code, and the finally block in createFolder always removes the entry again, also
     * when mounting throws.
     */
    private static final Set<FolderInfo> foldersBeingCreated = ConcurrentHashMap.newKeySet();

    public ServerFolderService(Controller controller) {
        super(controller);

        // Registers a repeating task with the controller that clears clusterNodes and refills it
        // with the node of every ServerInfo the server DAO returns.
        getController().scheduleAndRepeat(() -> {
            // Clearing and refilling happen under the lock that appendNextServer also takes, so
            // that method never sees the list empty in between.
            synchronized (clusterNodes) {
                clusterNodes.clear();
                for (ServerInfo serverInfo : getDAOProvider().getServerInfoDAO().findAllServers()) {
                    clusterNodes.add(serverInfo.getNode());
                }
            }
        }, 0L, 60000L);
    }

    @Override
    public void createFolder(FolderInfo folder) {
        if (!createFolderAllowed(folder)) {
            throw new NotAuthorizedException();
        }
        // The (String) null cast picks the String overload among the createFolder variants.
        // Encryption is used when the controller has it activated and set as the default.
        createFolder(folder, null, (String) null, EncryptedFileSystemUtils.isEncryptionActivatedAndDefault(getController()));
    }

    public boolean createFolderAllowed(FolderInfo folder) {
        // The folder argument is not looked at. Any logged-in account passes here, and the finer
        // rules (create permission, quota, folder limit, duplicates) are applied inside the
        // four-argument createFolder.
        return (getAccount() != null);
    }

    public boolean createFolderAllowed(FolderInfo folder, SyncProfile syncProfile) {
        return (getAccount() != null);
    }

    public boolean createFolderAllowed(FolderInfo folder, SyncProfile syncProfile, String basedir, boolean considerEncryption) {
        // A non-blank basedir means the caller picks the storage directory itself, which needs
        // server admin. A blank or null basedir needs only a login.
        return isAccountAllowed(StringUtils.isNotBlank(basedir));
    }

    public boolean createFolderAllowed(FolderInfo folder, SyncProfile syncProfile, Path basedir, boolean considerEncryption) {
        // Same rule for the Path overload: any non-null directory needs AdminPermission.
        return isAccountAllowed(basedir != null);
    }

    private boolean isAccountAllowed(boolean extraPermissionNeeded) {
        final Account account = getAccount();
        // False without a login. When extraPermissionNeeded is true, the account must also hold
        // AdminPermission; otherwise the login alone is enough.
        return account != null && (!extraPermissionNeeded || account.hasPermission(AdminPermission.INSTANCE));
    }

    @Override
    public void createFolder(FolderInfo folderInfo, SyncProfile syncProfile) {
        // Only a login is checked here. This overload always passes considerEncryption false, so
        // the folder is never put into an encrypted vault, whatever the server default says.
        if (!createFolderAllowed(folderInfo, syncProfile)) {
            throw new NotAuthorizedException();
        }
        createFolder(folderInfo, syncProfile, (String) null, false);
    }

    @Override
    public void createFolder(FolderInfo folderInfo, SyncProfile syncProfile, String basedir, boolean considerEncryption) {
        if (!createFolderAllowed(folderInfo, syncProfile, basedir, considerEncryption)) {
            throw new NotAuthorizedException();
        }
        // A blank basedir becomes a null Path, which makes the Path overload resolve the storage
        // directory itself from the owner's account.
        Path basedirPath = null;
        if (StringUtils.isNotBlank(basedir)) {
            basedirPath = Paths.get(basedir);
        }
        createFolder(folderInfo, syncProfile, basedirPath, considerEncryption);
    }

    /**
     * Creates a folder at the wanted local directory.
     *
     * @param folderInfo        FolderInfo object representing the created folder
     * @param syncProfile       Sync profile
     * @param basedirPath       wanted local directory of the new folder (optional)
     * @param considerEncryption if this virtual folder should be stored in an
     *                          encrypted vault.
     */
    @Override
    public void createFolder(FolderInfo folderInfo, SyncProfile syncProfile, Path basedirPath, boolean considerEncryption) {
        Reject.ifNull(folderInfo, "Folder is null");
        // Any name containing a slash is refused, so a folder name can never step into a nested or
        // parent directory. Blank names are refused right after.
        Reject.ifTrue(folderInfo.getName().contains("/") || folderInfo.getName().contains("../"),
                "Illegal name");
        Reject.ifBlank(folderInfo.getName(), "Folder name must not be blank");

        // The authorization runs again here because this overload is also called directly by other
        // code, not only through the String overload. A non-null basedirPath still needs server
        // admin.
        if (!createFolderAllowed(folderInfo, syncProfile, basedirPath, considerEncryption)) {
            throw new NotAuthorizedException();
        }
        Account account = requiresLogin();
        // acquiredByVerify is true when the account already owns the folder and the folder is
        // hosted on this service, meaning mounted or auto mounted and not federated. Nothing is
        // created in that case, and only the final else branch logs.
        boolean acquiredByVerify = account.hasPermission(FolderPermission.owner(folderInfo)) && isHostedOnService(folderInfo);

        if (!acquiredByVerify) {
            // Every other caller needs the general FolderCreatePermission. requiresPermission
            // throws when it is missing and returns the account otherwise.
            account = requiresPermission(FolderCreatePermission.INSTANCE);
        }

        // Creation runs only for folders not hosted here yet. A hosted folder that the caller does
        // not own also falls to the else branch and is not created a second time.
        if (!acquiredByVerify && !isHostedOnService(folderInfo)) {
            // A subfolder needs an existing top folder row that is itself a top folder, and the
            // creator must be admin of that top folder. Otherwise the refusal is logged and
            // NotAuthorizedException is thrown.
            if (folderInfo.isSubFolder()) {
                FolderInfo topInfo = getDAOProvider().getFolderInfoDAO()
                        .findByID(folderInfo.getTopFolder().getId());
                if (topInfo == null || topInfo.isSubFolder()
                        || !account.hasPermission(FolderPermission.admin(topInfo))) {
                    logWarning(folderInfo.toDetailString() + ": Subfolder not created, "
                            + account.getUsername() + " is no admin of its top folder");
                    throw new NotAuthorizedException();
                }
            }
            // Accounts with a storage quota of zero may not create folders.
            if (!account.hasPermission(AdminPermission.INSTANCE) && account.getOSSubscription()
                    .getStorageSize() == 0) {
                throw new de.prinonor.powerfolder.security.SecurityException(account.getUsername()
                        + " not allowed to create folders with zero quota");
            }
            // Check for the maximum number of folders.
            if (account.getMaxFolders() != null && account.getMaxFolders() >= 0 && account
                    .getFolders().size() >= account.getMaxFolders()) {
                throw new MaxFoldersExceededException(account);
            }

            // The duplicate check runs only when no explicit directory is given. Names are
            // compared ignoring case, so creating "docs" next to a charged "Docs" with a different
            // id is refused, unless the folder being created already belongs to another owner.
            if (basedirPath == null) {
                // Do not create duplicate folders!
                for (FolderInfo folder : account.getFoldersCharged()) {
                    if (!folder.equals(folderInfo) && folderInfo.getName()
                            .equalsIgnoreCase(folder.getName())) {
                        Account folderOwner = getDAOProvider().getAccountDAO()
                                .findOwnerOfFolder(folderInfo);
                        if (folderOwner == null || account.equals(folderOwner)) {
                            throw new IllegalArgumentException(account.getUsername()
                                    + ": Not creating duplicate " + folderInfo
                                    + ": Already got " + folder);
                        }
                    }
                } // for
            }

            FolderRepository folderRepository = getController().getFolderRepository();
            Path basePath = basedirPath;

            FolderSettings folderSettings = null;
            // With dynamic mounting, a folder created before keeps the base path stored in its
            // settings. folderSettings stays null in every other case and is reused below for the
            // archive versions and the sync profile.
            if (basedirPath == null && ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                // Reuse the base path stored in the folder settings, if any.
                folderSettings = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.id);
                if (folderSettings != null) {
                    Path oldBasePath = folderSettings.getBasePath();
                    if (oldBasePath != null) {
                        basePath = oldBasePath;
                    }
                }
            }

            // Still no directory: resolveTargetDirectory builds one from the owner's account. A
            // folder recreated by a member therefore lands among the owner's folders, and a brand
            // new folder lands among the creator's.
            if (basePath == null) {
                // Resolve the directory by the folder owner, or by the
                // current account if the folder has no owner yet.
                Account folderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
                if (folderOwner == null) {
                    folderOwner = account;
                }
                basePath = resolveTargetDirectory(getController(), folderOwner, folderInfo,
                        considerEncryption);
            } else {
                // Check if base folder is allowed to be used.
                if (!folderRepository.allowsBase(folderInfo, basePath)) {
                    throw new de.prinonor.powerfolder.security.SecurityException("Folder base path not allowed");
                }
                // Check if folder path exists and belongs to another folder
                Folder existingFolder = folderRepository.findExistingFolder(basePath);
                // A different folder already mounted at the chosen directory is unmounted, with
                // its data kept, so the new folder can take over the directory.
                if (existingFolder != null
                        && !existingFolder.getInfo().equals(folderInfo)) {
                    if (isWarning()) {
                        logWarning("Folder " + existingFolder.getName() + '/'
                                + existingFolder.getId() + " at " + basePath
                                + ". Replacing it with " + folderInfo.getName() + '/'
                                + folderInfo.getId());
                    }

                    // Remove old folder without deleting its data
                    getController().getFolderRepository()
                            .removeFolder(existingFolder, false);
                }
            }

            // The defaults are the configured archive version count and the default sync profile.
            // When mounting dynamically, the stored folder settings override both, the profile
            // only if its stored field list is not blank.
            int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                    .getValueInt(getController());
            if (syncProfile == null) {
                syncProfile = SyncProfile.getDefault(getController());
            }
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                if (folderSettings != null) {
                    // Use the values from the stored folder settings.
                    versions = folderSettings.getArchiveVersions();
                    if (StringUtils.isNotBlank(folderSettings.getSyncProfile())) {
                        syncProfile = SyncProfile.getSyncProfileByFieldList(
                                folderSettings.getSyncProfile());
                    }
                }
            }

            // With dynamic mounting, refuse if another folder is already
            // stored at the same location.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                // The settings are looked up by the base path string. A row found there with a
                // different id means the directory already belongs to another folder, and the call
                // returns quietly without creating anything.
                FolderSettings existingfolderSettings = getDAOProvider().getFolderSettingsDAO()
                        .findByBasePath(basePath.toString());
                if (existingfolderSettings != null) {
                    if (!existingfolderSettings.getId().equals(folderInfo.getId())) {
                        logWarning("Not creating duplicate " + folderInfo
                                + ". Wanted to create ID:" + folderInfo.getId()
                                + ", is already existing ID:"
                                + existingfolderSettings.getId() + " at " + basePath);
                        return;
                    }
                }
            }

            // The disk settings combine the resolved directory, the profile and the version count,
            // and the repository uses them to mount the folder.
            de.prinonor.powerfolder.disk.FolderSettings disksettings =
                    new de.prinonor.powerfolder.disk.FolderSettings(basePath, syncProfile, versions);

            FolderPermission permission;
            AccountDAO accountDAO = getDAOProvider().getAccountDAO();
            // The account is reloaded from the database, so the permission found next reflects the
            // stored state from before the implicit grant. That earlier permission, or null, is
            // restored if mounting fails.
            Account accountNew = accountDAO.findByOID(account.getOID());

            //get Permission of current user for current Folder from database
            permission = findFolderPermission(accountNew, folderInfo);


            Folder folder;
            // The folder is registered as being created before the permission is granted, so code
            // that reacts to the grant can tell the creation apart through isBeingCreated.
            foldersBeingCreated.add(folderInfo);
            try {
                // Implicit grant, creating user gets the folder permission
                FolderPermission implicitPermission = getService(SecurityService.class).obtainFolderPermission(folderInfo);

                try {
                    folder = folderRepository.createFolder(folderInfo, disksettings);
                } catch (RuntimeException e) {
                    // Rollback of the implicit grant when mounting fails. It runs only if the
                    // grant is new, meaning it differs from the earlier permission, the account
                    // still exists and no local folder got mounted. The new permission is then
                    // revoked, the earlier one granted again, and the account stored. The original
                    // exception is always rethrown.
                    Account accountToRevoke = accountDAO.findByOID(account.getOID());
                    //check if the permission is new and granted for the current folder
                    if (implicitPermission != null && !implicitPermission.equals(permission) && accountToRevoke != null && !hasLocalFolder(folderInfo)) {
                        accountToRevoke.revoke(implicitPermission);
                        if (permission != null) {
                            accountToRevoke.grant(permission);
                        }
                        accountDAO.store(accountToRevoke);
                        logWarning(folderInfo + ": Not created, ownership of "
                                + accountToRevoke + " withdrawn: " + e);
                    }
                    throw e;
                }
            } finally {
                foldersBeingCreated.remove(folderInfo);
            }

            // Default excludes are added only after a successful mount. After logging, a
            // FolderPermissionSnapshot of the new folder is saved through the controller.
            folder.addDefaultExcludes();

            logInfo("Created new " + folder.getInfo() + ": " + folder
                    .getPhysicalDir().toAbsolutePath().toString() + " for " + getAccount()
                    + " from " + WebAuth.describeRequester());

            new FolderPermissionSnapshot(folderInfo).save(getController());
        } else {
            logFine(folderInfo + ": Already backed up on this service, not creating it again");
        }
    }


    /**
     * Returns the relative folder directory for storing the folder.
     *
     * @param controller    The controller.
     * @param account       The account to resolve the directory for.
     * @param folderInfo    The folder to resolve the directory for.
     * @param considerId    If true the folder ID is appended to the name.
     * @param isEncrypted   true if Folder of created Directory will be encrypted
     * @return the folder directory name, relative to the folders base
     *         directory.
     */
    public static String getFolderDirName(Controller controller, Account account,
                                          FolderInfo folderInfo, boolean considerId, boolean isEncrypted) {
        // Builds on the pattern-based name. Example: name "Docs" with id "abc", considerId and
        // isEncrypted both true, gives "Docs-abc.crypto". Characters invalid in file names are
        // removed from the id before it is appended.
        String result = getFolderDirName(controller, account, folderInfo);
        if (considerId) {
            // Add unique dir
            String separator = "-";
            result = result + separator;
            result += PathUtils.removeInvalidFilenameChars(folderInfo.getId());
        }
        if (isEncrypted) {
            result = result + ".crypto";
        }
        return result;
    }

    /**
     * Returns the relative folder directory for storing the folder.
     *
     * @param controller
     *            The controller.
     * @param account
     *            The account to resolve the directory for.
     * @param folderInfo
     *            The folder to resolve the directory for.
     * @return the folder directory name, relative to the folders base
     *         directory.
     */
    public static String getFolderDirName(Controller controller,
            Account account, FolderInfo folderInfo) {
        // The localized name is the first choice. When it is blank, the stored FolderInfo row with
        // the same id is asked, and "NO_NAME" is the last resort, so the result never has an empty
        // folder element.
        String currentFolderName = folderInfo.getLocalizedName();
        String pattern = ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN
                .getValue(controller);

        // Accounts with their own base path use the plain folder name
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
                .getValueBoolean(controller)
                && StringUtils.isNotBlank(account.getBasePath())) {

            // With sticky account storage and an account base path, the account directory already
            // separates users, so the configured pattern is replaced by the folder name alone.
            pattern = "$foldername";

        }

        if (StringUtils.isBlank(currentFolderName)) {
            // Attempt to retrieve current folder name from database
            FolderInfo folderInfoFromDbById = DAOProvider.getInstance(controller)
                    .getFolderInfoDAO().findByID(folderInfo.id);
            if (folderInfoFromDbById != null) {
                currentFolderName = folderInfoFromDbById.getLocalizedName();
            }
        }
        if (StringUtils.isBlank(currentFolderName)) {
            currentFolderName = "NO_NAME";
        }
        // When all characters are allowed, dashes turn into slashes, so "Team-Docs" is stored as
        // the nested directory "Team/Docs". Otherwise invalid file name characters are removed
        // from the name.
        if (ConfigurationServerEntry.FOLDER_CREATE_ALLOW_ALLCHARS
                .getValueBoolean(controller)) {
            currentFolderName = currentFolderName.replace('-', '/');
        } else {
            currentFolderName = PathUtils
                    .removeInvalidFilenameChars(currentFolderName);
        }

        // Migrate the old username setting to the path pattern setting.
        boolean migrate = !ConfigurationServerEntry.FOLDER_CREATE_PATH_USERNAME
                .getValueBoolean(controller);
        // migrate is true when FOLDER_CREATE_PATH_USERNAME reads false. The pattern setting is
        // then overwritten with "$foldername", the old entry removed and the configuration saved,
        // all as a side effect of computing a directory name. The local pattern variable read
        // above is not updated by this.
        if (migrate) {
            ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN.setValue(
                    controller, "$foldername");
            ConfigurationServerEntry.FOLDER_CREATE_PATH_USERNAME
                    .removeValue(controller);
            logger.warning(
                    "Migrated folder directory settings. new pattern: "
                            + ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN
                                    .getValue(controller));
            controller.saveConfig();
        }

        // An account without a username gives an empty string, so the username placeholders simply
        // vanish from the pattern.
        String username = "";
        if (StringUtils.isNotBlank(account.getUsername())) {
            username = PathUtils.removeInvalidFilenameChars(account
                    .getUsername());
        }

        // Username prefix: the first two characters of the username
        if (username.length() > 2) {
            // Names longer than two characters are cut to their first two: "alice" gives "al". A
            // name of two characters or fewer is used whole, so "al" stays "al" and an empty name
            // gives "".
            pattern = pattern.replace("$usernameprefix",
                    username.substring(0, 2));
        } else {
            pattern = pattern.replace("$usernameprefix", username);
        }

        // Placeholders are replaced longest first: $usernamemd5 before $username, and
        // $foldernamemd5 and $folderidmd5 before $foldername. Otherwise "$usernamemd5" would turn
        // into the username followed by "md5". Example: pattern
        // "$usernameprefix/$username/$foldername", user "alice", folder "Docs" gives
        // "al/alice/Docs".
        String folderDir = pattern.replace("$usernamemd5", hashForPath(username))
                .replace("$username", username)
                .replace("$foldernamemd5", hashForPath(currentFolderName))
                .replace("$folderidmd5", hashForPath(folderInfo.id))
                .replace("$foldername", currentFolderName).trim();
        // The trailing slash is removed, and a leading one below, so the result stays relative and
        // resolves under the base directory instead of replacing it.
        folderDir = Util.removeLastSlashFromURI(folderDir);

        if (folderDir.startsWith("/")) {
            folderDir = folderDir.substring(1);
        }

        // Avoid path elements naming the system directory
        if (PathUtils.isInSystemSubDir(folderDir)) {
            // Every path element that names the system subdirectory gets an underscore prefix,
            // with its backslashes turned into underscores. The element keeps its place in the
            // path but no longer matches the system directory.
            String[] names = folderDir.split("/", -1);
            for (int i = 0; i < names.length; i++) {
                if (PathUtils.isInSystemSubDir(names[i])) {
                    names[i] = "_" + names[i].replace('\\', '_');
                }
            }
            folderDir = String.join("/", names);
        }

        return folderDir;
    }

    /**
     * Resolves the absolute folder path for a folder of an account.
     * <p>
     * The folder path is resolved from the folders base directory (or the
     * account base path) and the folder directory name pattern.
     *
     * @param controller
     * @param account
     * @param folderInfo
     * @return the expected folder directory, or an alternative one
     *
     * @see ConfigurationServerEntry#STORAGE_STICKYNESS_ACCOUNTS
     * @see ConfigurationEntry#FOLDER_CREATE_AVOID_DUPES
     */
    private static Path resolveFolderPath(Controller controller, Account account,
            FolderInfo folderInfo) {
        FolderRepository folderRepository = controller.getFolderRepository();

        // A subfolder is placed inside the local base of its mounted top folder, at its relative
        // location. If the top folder is not mounted here, the top folder rules below apply to it
        // as well.
        if (folderInfo.isSubFolder()) {
            // Use physical directory of its top folder.
            Folder topFolder = folderRepository.getFolder(folderInfo.getTopFolder());
            if (topFolder != null) {
                return topFolder.getLocalBase().resolve(
                    folderInfo.getLocation().getRelativeName()).toAbsolutePath();
            }
        }

        // The default base is the repository's folders directory. With sticky account storage, an
        // account that has a base path uses that path instead.
        Path localBaseDir = folderRepository.getFoldersBasedir();

        // Override folders basedir with user Account basepath
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
                .getValueBoolean(controller)
                && StringUtils.isNotBlank(account.getBasePath())) {
            localBaseDir = Paths.get(account.getBasePath());
        }

        // The expected directory is the base plus the pattern-based name, for example "/data" plus
        // "al/alice/Docs".
        Path expectedDir = localBaseDir.resolve(
                getFolderDirName(controller, account, folderInfo));
        // A name that leads to the base directory or out of it, such as "..", is refused.
        Path normalizedBase = localBaseDir.toAbsolutePath().normalize();
        Path normalizedDir = expectedDir.toAbsolutePath().normalize();
        Reject.ifTrue(!normalizedDir.startsWith(normalizedBase)
                || normalizedDir.equals(normalizedBase), "Illegal name");

        // Three strategies follow. With FOLDER_CREATE_AVOID_DUPES, a folder found at the target is
        // removed and its data moved to the deleted directory when FOLDERS_DELETE_CONTENTS is set.
        // With FOLDER_CREATE_USE_EXISTING, the directory is reused unless the settings of another
        // folder point to it. Otherwise a fresh empty directory is always made.
        boolean avoidDupes = ConfigurationEntry.FOLDER_CREATE_AVOID_DUPES
                .getValueBoolean(controller);
        if (avoidDupes) {
            Folder existingFolder = folderRepository.findExistingFolder(expectedDir);
            if (existingFolder == null) {
                existingFolder = folderRepository.findExistingFolder(folderInfo.getName());
            }
            if (existingFolder != null) {
                logger.warning("Deleting folder: " + existingFolder + " at "
                    + expectedDir + ". Replacing it with " + folderInfo);
                controller.getFolderRepository().removeFolder(existingFolder, true);

                // removePhysical moves the old data into the deleted directory of its storage path
                // before the new folder takes the directory.
                if (ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS
                        .getValueBoolean(controller)) {
                    removePhysical(controller, existingFolder.getInfo(), expectedDir);
                }
            }
        } else if (ConfigurationEntry.FOLDER_CREATE_USE_EXISTING
                .getValueBoolean(controller)) {
            // Use the existing directory unless another folder is stored there.
            FolderSettings folderSettings = DAOProvider.getInstance(controller)
                    .getFolderSettingsDAO().findByBasePath(expectedDir.toString());
            // A settings row at this path that belongs to another folder makes a fresh empty
            // directory next to it. The path createEmptyDirectory returns replaces expectedDir.
            if (folderSettings != null
                    && !folderSettings.getFolder().equals(folderInfo)) {
                expectedDir = PathUtils.createEmptyDirectory(
                    expectedDir.getParent(), expectedDir.getFileName().toString());
                logger.fine("Using new directory " + expectedDir
                        + " for " + folderInfo
                        + ". Found existing folder "
                        + folderSettings.getFolder().getName() + '/'
                        + folderSettings.getFolder().getId() + " @ "
                        + folderSettings.getStoragePathAsString());
            } else {
                // Use existing
                if (Files.exists(expectedDir)) {
                    logger.fine("Using existing directory " + expectedDir
                            + " for " + folderInfo);
                }
            }
        } else {
            // Neither option is set: a fresh directory is always made under the expected parent
            // with the expected name, and its returned path is used.
            expectedDir = PathUtils.createEmptyDirectory(
                expectedDir.getParent(), expectedDir.getFileName().toString());
        }
        return expectedDir.toAbsolutePath();
    }

    /**
     * Resolves the absolute directory to a folder of an existing account.
     * If encryption is to be considered, the encrypted directory is returned
     * instead.
     *
     * @param controller the active controller
     * @param account the owning account
     * @param folderInfo the folder to setup a directory for
     * @param considerEncryption if this virtual folder should be stored in an
     *                           encrypted vault.
     * @return absolute path of the folder's directory (can be crypto path)
     */
    public static Path resolveTargetDirectory(Controller controller, Account account,
                                                      FolderInfo folderInfo, boolean considerEncryption) {
        Path folderDir = resolveFolderPath(controller, account, folderInfo);
        if (considerEncryption) {
            // Replace an empty plain directory by the encrypted one
            boolean firstLookupIsEmpty = Files.exists(folderDir) && PathUtils.isEmptyDir(folderDir);
            if (firstLookupIsEmpty) {
                try {
                    Files.delete(folderDir);
                } catch (IOException ignored) {
                }
            }
            folderDir = Paths.get(folderDir.toString() + ".crypto");
            if (firstLookupIsEmpty) {
                try {
                    Files.createDirectory(folderDir);
                } catch (IOException ignored) {
                }
            }
        }
        return folderDir.toAbsolutePath();
    }

    public boolean moveSubFolderAllowed(FolderInfo folder, String newLocation) {
        // Names of the system directory are refused before anything else, and refusesSystemPath
        // logs the attempt.
        if (refusesSystemPath(newLocation)) {
            return false;
        }
        final Account account = getAccount();
        // Only subfolders can be moved. A top folder, a missing login or a blank location is
        // denied.
        if (account == null || folder == null || !folder.isSubFolder() || StringUtils.isBlank(newLocation)) {
            return false;
        }
        if (!Folder.isPlainLocation(newLocation)) {
            // Do not step out of the top folder.
            logWarning(account.getUsername() + ": Refused to move " + folder
                    + " to " + newLocation
                    + " - not a place inside its top folder");
            return false;
        }
        final FolderInfo topFolder = folder.getTopFolder();
        // The account needs write permission on the subfolder's own root ("") and on the target
        // location inside the top folder. A missing top folder denies the move.
        return account.hasWritePermissions(folder, "") &&
                topFolder != null && account.hasWritePermissions(topFolder, newLocation);
    }

    @Override
    public boolean moveSubFolder(FolderInfo subFolder, String newLocation) {
        // The rejections here throw, unlike moveSubFolderAllowed, which only returns false for the
        // same inputs.
        Reject.ifNull(subFolder, "SubFolderInfo is null");
        Reject.ifBlank(newLocation, "Location is null");
        Reject.ifFalse(subFolder.isSubFolder(), subFolder + ": Not a subfolder");

        if (!moveSubFolderAllowed(subFolder, newLocation)) {
            throw new NotAuthorizedException();
        }

        // getFolder returns the folder mounted on this node, or null when it is only known from
        // the database.
        Folder folder = subFolder.getFolder(getController());
        if (folder == null) {
            // Not mounted on this server
            logWarning(subFolder + ": Not hosted here - unable to move it to "
                    + newLocation);
            return false;
        }

        // The old location and the unmounted subfolders are read before the move, because
        // afterwards the folder reports its new location and the database lookup by path would
        // find nothing.
        final String oldLocation = folder.getInfo().locationPath();
        final List<FolderInfo> unmountedSubFolders = getUnmountedSubFolders(folder);

        // The mounted subfolders are copied into a list now, because the move changes the
        // repository's subfolder map.
        final List<Folder> mountedSubFolders = getSubFolderList(folder);

        // Capture the FolderInfos before the move, keyed by their folder.
        Map<Folder, FolderInfo> oldInfosByFolder = new LinkedHashMap<>();
        // The map keeps the FolderInfo of each folder from before the move, and a LinkedHashMap
        // keeps the moved folder first.
        oldInfosByFolder.put(folder, folder.getInfo());
        mountedSubFolders.forEach(watchedFolder -> oldInfosByFolder
                .put(watchedFolder, watchedFolder.getInfo()));

        // move returns null on failure. storeMovedFolderInfos runs in either case so the database
        // follows whatever changed on disk; after a failure, only folders that are still at their
        // old place are written.
        Folder moved = folder.move(newLocation);

        storeMovedFolderInfos(oldInfosByFolder, moved == null);
        if (moved == null) {
            return false;
        }

        // Move the database rows of sub folders not mounted here along.
        moveInDatabase(getController(), moved.getTopFolder(),
                unmountedSubFolders, oldLocation, newLocation);

        // Move the public links into the moved folder along.
        final int movedLinks = movePublicLinks(getDAOProvider(),
                moved.getInfo().getTopFolder(), oldLocation,
                moved.getInfo().locationPath());

        // The log reports how many subfolders moved on disk, how many moved only in the database,
        // and how many links moved.
        logInfo(moved.getInfo() + ": Moved to "
                + moved.getInfo().locationPath() + " with "
                + mountedSubFolders.size() + " subfolder(s) below it, "
                + unmountedSubFolders.size()
                + " in the database alone, and " + movedLinks
                + " public link(s)");
        return true;
    }

    /**
     * Stores the FolderInfos of the folders changed by a move.
     *
     * @param oldInfosByFolder
     *            the FolderInfo snapshots of the folders whose location was to
     *            change, keyed by the folder object they are the info of
     * @param failed
     *            true if the move failed: then a folder is only stored if it
     *            is at its old place
     */
    void storeMovedFolderInfos(
            Map<Folder, FolderInfo> oldInfosByFolder, boolean failed) {
        for (Map.Entry<Folder, FolderInfo> entry : oldInfosByFolder.entrySet()) {
            // The current info comes from the mounted folder the old info still finds in the
            // repository; if none is found, it comes from the Folder object itself.
            Folder hosted = getController().getFolderRepository()
                    .getFolder(entry.getValue());
            FolderInfo current = hosted != null ? hosted.getInfo()
                    : entry.getKey().getInfo();
            // An unchanged version means the move never touched this folder, so nothing is
            // written. Example: version 4 before and after is skipped. Version 4 before and 5
            // after is stored, unless the move failed and the location differs from the old one.
            if (current.getVersion() == entry.getValue().getVersion()) {
                continue; // not touched by the move at all
            }
            if (failed && !Objects.equals(current.locationPath(),
                    entry.getValue().locationPath())) {
                logWarning(current + ": Not at its old place after a failed move - "
                        + current.locationPath() + " not stored");
                continue;
            }
            getDAOProvider().getFolderInfoDAO().store(current);
        }
    }

    /**
     * Moves the database rows of sub folders that are not mounted here to
     * the new location and re-seeds the interrupted sub folders.
     *
     * @param controller the controller of this node.
     * @param topFolder the top folder of the moved sub tree.
     * @param subFolders the sub folders to move along.
     * @param oldLocation the moved folders location before the move.
     * @param newLocation the moved folders location after the move.
     */
    public static void moveInDatabase(Controller controller,
            Folder topFolder, Collection<FolderInfo> subFolders,
            String oldLocation, String newLocation) {
        Map<FolderInfo, Path> rowsToSeed = new HashMap<>();
        for (FolderInfo subFolder : subFolders) {
            // The new location keeps the part below the moved folder. Example: with oldLocation
            // "docs/old" and newLocation "archive", the subfolder "docs/old/sub" becomes "archive"
            // plus "/sub", which is "archive/sub". Every subfolder path passed in must start with
            // oldLocation.
            FolderInfo updated = Folder.atLocation(topFolder, subFolder,
                    newLocation
                            + subFolder.locationPath().substring(oldLocation.length()));
            DAOProvider.getInstance(controller).getFolderInfoDAO().store(updated);
            logger.info(updated + ": Moved from " + subFolder.locationPath()
                    + " to " + updated.locationPath()
                    + " in the database - not mounted here");

            // Subfolders with their own permissions are forgotten under their old info and
            // collected with their new local directory. seedInterruptedSubFolders then registers
            // all of them at the new place in a single call after the loop.
            if (!updated.inheritsPermissions()) {
                controller.getFolderRepository().forgetInterruptedSubFolder(
                        subFolder);
                rowsToSeed.put(updated,
                        topFolder.getLocalBase().resolve(updated.locationPath()));
            }
        }
        controller.getFolderRepository().seedInterruptedSubFolders(rowsToSeed);
    }

    /**
     * Moves all public links that point into the moved sub tree along with it.
     *
     * @param daoProvider the dao provider of this node.
     * @param topFolder the folder the links must belong to.
     * @param oldLocation the moved folders location before the move.
     * @param newLocation the moved folders location after the move.
     * @return the number of moved links.
     */
    public static int movePublicLinks(DAOProvider daoProvider,
            FolderInfo topFolder, String oldLocation, String newLocation) {
        // Nothing moves without a top folder or when the location is the same.
        if (topFolder == null || oldLocation.equals(newLocation)) {
            return 0; // nothing moved
        }
        final FileLinkDAO fileLinkDAO = daoProvider.getFileLinkDAO();
        final List<FileLink> movedLinks = new ArrayList<>();
        for (FileLink link : fileLinkDAO.findByFolder(topFolder)) {
            final String relativeName = link.getRelativeName();
            if (StringUtils.isBlank(relativeName)) {
                continue;
            }
            // A link on the moved folder itself gets the new location, and a link below it keeps
            // its tail. Matching on oldLocation plus "/" keeps "docs/oldies" from matching
            // "docs/old". Example: "docs/old/a.txt" moved to "archive" becomes "archive/a.txt".
            if (relativeName.equals(oldLocation)) {
                link.moveTo(newLocation);
                movedLinks.add(link);
            } else if (relativeName.startsWith(oldLocation + "/")) {
                link.moveTo(newLocation + relativeName.substring(oldLocation.length()));
                movedLinks.add(link);
            }
        }
        // Changed links are stored in one batch, and the count of moved links is returned, 0 when
        // nothing matched.
        if (!movedLinks.isEmpty()) {
            fileLinkDAO.storeAll(movedLinks);
        }
        return movedLinks.size();
    }

    public boolean copyTreeAllowed(FolderInfo topFolder, String source, String target) {
        // Either path naming the system directory denies the copy, and each refusal is logged.
        if (refusesSystemPath(source) || refusesSystemPath(target)) {
            return false;
        }
        final Account account = getAccount();
        if (topFolder == null || StringUtils.isBlank(source) || StringUtils.isBlank(target)) {
            return false;
        }
        // Reading the source needs any access other than NO_ACCESS, and writing the target needs
        // write permission. Both must be plain locations inside the folder.
        boolean allowed = account != null && Folder.isPlainLocation(source) &&
                Folder.isPlainLocation(target) &&
                account.getAllowedAccess(topFolder, source) != AccessMode.NO_ACCESS &&
                account.hasWritePermissions(topFolder, target);
        if (!allowed) {
            logWarning((account != null ? account.getUsername() : "Not logged in") +
                    ": Refused to copy " + source + " to " + target +
                    " in " + topFolder);
        }
        return allowed;
    }

    @Override
    public boolean copyTree(FolderInfo topFolder, String source, String target) {
        Reject.ifNull(topFolder, "TopFolderInfo is null");
        Reject.ifBlank(source, "Source is null");
        Reject.ifBlank(target, "Target is null");
        if (!copyTreeAllowed(topFolder, source, target)) {
            throw new NotAuthorizedException();
        }
        final Account account = getAccount();
        final Folder folder = topFolder.getFolder(getController());
        if (folder == null) {
            logWarning(topFolder + ": Not hosted here - unable to copy " + source);
            return false;
        }
        // resolveLocation returns null for a location that does not lie inside the folder, which
        // refuses the copy.
        if (folder.resolveLocation(source) == null || folder.resolveLocation(target) == null) {
            logWarning(account.getUsername() + ": Refused to copy " + source +
                    " to " + target + " - not a place inside " + folder);
            return false;
        }
        // Refuse if the source holds interrupted sub folders the account may
        // not read.
        for (FolderInfo interrupted : folder.interruptedSubFoldersIn(source)) {
            // An interrupted subfolder inside the source that the account may not read stops the
            // whole copy, so its contents cannot be copied out from under its own permissions.
            if (account.getAllowedAccess(interrupted) == AccessMode.NO_ACCESS) {
                logWarning(account.getUsername() + ": Refused to copy " + source +
                        " - it holds " + interrupted.locationPath() +
                        ", which this account may not read");
                return false;
            }
        }
        // The result maps each copied subfolder's old FolderInfo to its new Folder, or it is null
        // when the copy failed.
        final Map<FolderInfo, Folder> copiedSubFolders = folder.copyTree(source, target);
        if (copiedSubFolders == null) {
            return false;
        }

        // The owner of the top folder becomes owner of the copied sub folders.
        final Account folderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(topFolder);
        // Each copied subfolder gets a stored FolderInfo row, the non-owner permissions of its
        // original, and the top folder's owner as owner, in that order. Without an owner, the copy
        // gets no owner at all.
        for (Map.Entry<FolderInfo, Folder> entry : copiedSubFolders.entrySet()) {
            FolderInfo oldFolder = entry.getKey();
            FolderInfo copiedSubFolder = entry.getValue().getInfo();
            getDAOProvider().getFolderInfoDAO().store(copiedSubFolder);

            copyPermissions(oldFolder, copiedSubFolder);
            if (folderOwner != null) {
                folderOwner.grant(FolderPermission.owner(copiedSubFolder));
                getDAOProvider().getAccountDAO().store(folderOwner);
            }

            logInfo(copiedSubFolder + ": Copied from " + oldFolder.locationPath() + " - interruption and explicit permissions carried along");
        }
        return true;
    }

    private void copyPermissions(FolderInfo oldFolder, FolderInfo copiedSubFolder) {
        // OWNER grants are skipped for accounts and groups, so ownership of a copy only comes from
        // the top folder owner in copyTree. Every other access mode is granted on the copy, and
        // the account or group is stored again.
        for (Account oldAccount : getDAOProvider().getAccountDAO().findAllWithFolder(oldFolder)) {
            FolderPermission oldPermissions = oldAccount.getPermissionFor(oldFolder);
            if (oldPermissions != null && oldPermissions.getMode() != AccessMode.OWNER) {
                oldAccount.grant(FolderPermission.get(copiedSubFolder, oldPermissions.getMode()));
                getDAOProvider().getAccountDAO().store(oldAccount);
            }
        }
        for (Group oldGroup : getDAOProvider().getGroupDAO().findWithFolderPermission(oldFolder)) {
            FolderPermission oldPermissions = oldGroup.getPermissionFor(oldFolder);
            if (oldPermissions != null && oldPermissions.getMode() != AccessMode.OWNER) {
                oldGroup.grant(FolderPermission.get(copiedSubFolder, oldPermissions.getMode()));
                getDAOProvider().getGroupDAO().store(oldGroup);
            }
        }
    }

    /**
     * @return the sub folders with database rows below the current location
     *         that can not be mounted here.
     */
    private List<FolderInfo> getUnmountedSubFolders(Folder folder) {
        final String oldLocation = folder.getInfo().locationPath();
        // The DAO returns the rows at or below the location. The row for the folder itself is
        // skipped because the Folder moves it.
        final Collection<FolderInfo> subFolders = getDAOProvider()
                .getFolderInfoDAO().getSubFoldersAt(
                        folder.getInfo().getTopFolder(), oldLocation);
        final List<FolderInfo> result = new ArrayList<>();
        for (FolderInfo subFolder : subFolders) {
            if (oldLocation.equals(subFolder.locationPath())) {
                continue; // the folder moved above
            }
            // A row counts as mounted if its own folder is mounted or another row with the same
            // location is mounted. Otherwise mounting is tried once, and only rows that still have
            // no folder afterwards are returned, to be moved in the database alone.
            if (subFolder.getFolder(getController()) != null
                    || twinOfMounted(getController(), subFolder, subFolders)) {
                continue; // mounted
            }
            PowerFolderServerPlugin.getInstance(getController())
                    .getFolderMounter().mount(subFolder);
            if (subFolder.getFolder(getController()) == null) {
                result.add(subFolder);
            }
        }
        return result;
    }

    /**
     * @return true if another row for the same location is mounted.
     */
    public static boolean twinOfMounted(Controller controller,
            FolderInfo subFolder, Collection<FolderInfo> subFolders) {
        // Two rows with the same location but different identity: if the other one is mounted,
        // this one is treated as mounted too and is not mounted a second time.
        for (FolderInfo subFolder2 : subFolders) {
            if (!subFolder2.equals(subFolder) && subFolder2.locationPath().equals(subFolder.locationPath())
                    && subFolder2.getFolder(controller) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a snapshot of all currently mounted sub folders of the folder.
     */
    private List<Folder> getSubFolderList(Folder folder) {
        final List<Folder> subFolders = new ArrayList<>();
        for (Map.Entry<?, Folder> entry : getController().getFolderRepository().getSubFolders(folder).entrySet()) {
            Folder subFolder = entry.getValue();
            // Null entries and the folder itself are left out. The values are copied into a new
            // list, so later changes to the repository's map do not show up in it.
            if (subFolder != null && subFolder != folder) {
                subFolders.add(subFolder);
            }
        }
        return subFolders;
    }

    @Override
    public boolean renameFolder(FolderInfo folder, String name) {
        Reject.ifNull(folder, "FolderInfo is null");
        Reject.ifNull(name, "Name is null");
        // Names of the system directory or names with control characters return false before any
        // lookup, and both cases are logged.
        if (refusesSystemPath(name) || isNameRefused(folder, name)) {
            return false;
        }

        // resolveFolderInfo refuses a FolderInfo whose claimed top folder or location differs from
        // the stored one, so a caller cannot rename one folder by claiming the position of
        // another.
        FolderInfo current = resolveFolderInfo(folder);
        if (current == null) {
            return false;
        }
        // A subfolder rename goes through moveSubFolder and its own permission checks, not through
        // the admin check below.
        if (current.isSubFolder()) {
            // Renaming a sub folder means moving its location within the
            // top folder.
            return renameSubFolder(current, name);
        }

        // Top folders need folder admin. The owner is looked up for the duplicate check and for
        // the log lines.
        Account account = requiresPermission(FolderPermission.admin(current));
        Account folderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folder);
        Member callSource = getCallSource();
        logFine("Trying to rename folder '" + folder.getLocalizedName()
                + "'/" + folder.getId() + " to '" + name
                + "'. Member: " + (callSource == null ? "n/a" : callSource)
                + ", Account: " + (folderOwner == null ? "n/a" : folderOwner));

        // A name with parentheses that PathUtils.isSameName finds equal to the old name counts as
        // already done, and true is returned without renaming.
        if (name.contains("(") && name.contains(")")) {
            if (PathUtils.isSameName(folder.getName(), name)
                    || PathUtils.isSameName(folder.getLocalizedName(), name)) {
                logWarning("Folder names are same. New name "
                        + name + ". Old name "
                        + folder.getLocalizedName());
                return true;
            }
        }
        // A new name equal, case sensitive, to another folder charged to the caller is refused;
        // the same check is then run for the folder's owner, so neither account ends up with two
        // folders of that name.
        for (FolderInfo existingFolder : account.getFoldersCharged()) {
            if (!existingFolder.equals(folder)
                    && existingFolder.getName().equals(name)) {
                logWarning("Folder name already existing. New Name "
                        + name + ". existing name "
                        + existingFolder.getLocalizedName() + " of '"
                        + account.getUsername() + "'");
                return false;
            }
        }
        if (folderOwner != null) {
            for (FolderInfo existingFolder : folderOwner.getFoldersCharged()) {
                if (!existingFolder.equals(folder)
                        && existingFolder.getName().equals(name)) {
                    logWarning("Folder name already existing. New Name "
                            + name + ". existing  name "
                            + existingFolder.getLocalizedName() + " of '"
                            + folderOwner.getUsername() + "'");
                    return false;
                }
            }
        }

        // The repository returns the renamed FolderInfo, which is stored. Every account and group
        // holding the folder is stored again afterwards.
        FolderInfo newFolder = getController().getFolderRepository().renameFolder(
                folder, name);
        getDAOProvider().getFolderInfoDAO().store(newFolder);

        for (Account accountWithFolder : getDAOProvider().getAccountDAO().findAllWithFolder(folder)) {
            getDAOProvider().getAccountDAO().store(accountWithFolder);
        }

        for (Group groupWithFolder : getDAOProvider().getGroupDAO().findWithFolderPermission(folder)) {
            getDAOProvider().getGroupDAO().store(groupWithFolder);
        }

        // Propagate the rename to the federation for non-federated folders.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())
                && !DAOProvider.getInstance(getController()).getFolderSettingsDAO().isStoredInFederation(newFolder)) {
            // The rename is sent to the federation only when federation and federated sharing are
            // both enabled and the folder is not a federated one itself.
            new FederationInvitationService(getController()).sendFolderRename(newFolder);
        }

        logInfo(folder + ": Renamed to " + newFolder + ". Device: "
            + (callSource == null ? "n/a" : callSource) + ", Account: "
            + (folderOwner == null ? "n/a" : folderOwner));

        return true;
    }

    /**
     * Renames a sub folder - which is a move within its top folder, keeping
     * its parent directory.
     */
    private boolean renameSubFolder(FolderInfo subFolder, String newName) {
        // Keeping the same name still checks permission on the current location, so a caller
        // without write access gets NotAuthorizedException rather than true.
        if (newName.equals(subFolder.getName())) {
            // Same name: nothing to do, but refusals are still reported.
            if (!moveSubFolderAllowed(subFolder, subFolder.locationPath())) {
                throw new NotAuthorizedException();
            }
            return true;
        }
        // Example: a subfolder in top path "projects" renamed to "final" moves to
        // "projects/final". An invalid name gives null and the rename returns false.
        String newLocation = buildSubFolderLocation(subFolder, newName);
        if (newLocation == null) {
            logWarning(subFolder + ": Refused to rename to " + quoteName(newName)
                    + " - not a name of a directory");
            return false;
        }
        return moveSubFolder(subFolder, newLocation);
    }

    /**
     * Resolves the current FolderInfo of a folder to rename.
     *
     * @return the current FolderInfo, or null if the folder is an unknown
     *         sub folder or the claimed position does not match the
     *         stored one.
     */
    private FolderInfo resolveFolderInfo(FolderInfo folder) {
        Folder hostedFolder = folder.getFolder(getController());
        FolderInfo current = hostedFolder != null
                ? hostedFolder.getInfo()
                : getDAOProvider().getFolderInfoDAO().findByID(folder.getId());
        // An unknown top folder falls back to the info given; an unknown subfolder returns null.
        if (current == null) {
            return folder.isSubFolder() ? null : folder;
        }
        // "Honest" means both infos agree on being a subfolder and, for a subfolder, on the top
        // folder and the location path. && binds tighter than ||, so top folders compare only
        // isSubFolder.
        boolean positionHonest = current.isSubFolder() == folder.isSubFolder()
                && (!current.isSubFolder()
                        || current.getTopFolder().equals(folder.getTopFolder())
                        && current.locationPath().equals(folder.locationPath()));
        if (!positionHonest) {
            logWarning(current + ": Refused to rename - claimed as " + folder
                    + " at " + folder.locationPath()
                    + ", held at " + current.locationPath());
            return null;
        }
        return current;
    }

    /**
     * @return the new location of a sub folder with the given name, or null
     *         if that is no valid directory name.
     */
    private static String buildSubFolderLocation(FolderInfo subFolder, String name) {
        // Blank names, invalid file name characters and control characters give null. A blank top
        // path means the subfolder sits directly at the top folder root, so the name alone is the
        // location.
        if (StringUtils.isBlank(name) || PathUtils.containsInvalidChar(name)
                || name.chars().anyMatch(Character::isISOControl)) {
            return null;
        }
        String topPath = subFolder.getTopPath();
        return StringUtils.isBlank(topPath) ? name : topPath + "/" + name;
    }

    /**
     * @return true if the name contains control characters and is refused.
     */
    private boolean isNameRefused(FolderInfo folder, String name) {
        // Only names that contain an ISO control character are refused, and each refusal is logged
        // with the quoted name.
        if (name.chars().noneMatch(Character::isISOControl)) {
            return false;
        }
        logWarning(folder + ": Refused to rename to " + quoteName(name)
                + " - control characters");
        return true;
    }

    private static String quoteName(String name) {
        // Control characters turn into "?" so a logged name stays on one line: a name with a line
        // break between "a" and "b" logs as "a?b".
        return "\"" + name.replaceAll("\\p{Cntrl}", "?") + "\"";
    }

    /**
     * @return the status code describing why a rename failed.
     */
    public static StatusCode renameFailure(Controller controller,
            FolderInfo claimedFolder, String name) {
        // Maps a failed rename to a status. A top folder gives CONFLICT. A subfolder whose folder
        // or top folder is not mounted here gives SERVICE_UNAVAILABLE. An existing target
        // directory gives CONFLICT, and anything else INTERNAL_SERVER_ERROR.
        Folder hostedFolder = claimedFolder.getFolder(controller);
        FolderInfo current = hostedFolder != null
                ? hostedFolder.getInfo() : claimedFolder;
        if (!current.isSubFolder()) {
            return StatusCode.CONFLICT;
        }
        Folder topFolder = current.getTopFolder().getFolder(controller);
        String newLocation = buildSubFolderLocation(current, name);
        if (hostedFolder == null || topFolder == null) {
            // Not hosted here.
            return StatusCode.SERVICE_UNAVAILABLE;
        }
        if (newLocation != null
                && Files.exists(topFolder.getLocalBase().resolve(newLocation))) {
            // The target directory already exists.
            return StatusCode.CONFLICT;
        }
        return StatusCode.INTERNAL_SERVER_ERROR;
    }

    public boolean renameFolderAllowed(FolderInfo folder, String name) {
        // Uses the same refusals and resolution as renameFolder, so the check predicts what the
        // call will do.
        if (folder == null || name == null || refusesSystemPath(name)
                || isNameRefused(folder, name)) {
            return false;
        }
        FolderInfo current = resolveFolderInfo(folder);
        if (current == null) {
            return false;
        }
        if (!current.isSubFolder()) {
            return isPermitted(FolderPermission.admin(current));
        }
        // Keeping the same name checks the current location, as renameSubFolder does. A new name
        // must form a valid location that the account may move to.
        String newLocation = name.equals(current.getName())
                ? current.locationPath() // re-aligning the path
                : buildSubFolderLocation(current, name);
        return newLocation != null && moveSubFolderAllowed(current, newLocation);
    }

    @Override
    @Deprecated
    public void sendInvitationEmail(SendInvitationEmail sendEmail) {
        // Delegates with synchronous false, so the invitation is sent on an I/O thread.
        sendInvitationEmail(sendEmail, false);
    }

    public boolean sendInvitationEmailAllowed(SendInvitationEmail sendEmail) {
        return sendInvitationEmailAllowed(sendEmail, false);
    }

    @Override
    @Deprecated
    public void sendInvitationEmail(SendInvitationEmail sendEmail, boolean synchronous) {
        Invitation invitation = sendEmail.getInvitation();
        // Only the invitation inside the mail request is used; all checks happen in
        // sendInvitation.
        sendInvitation(invitation, synchronous);
    }

    public boolean sendInvitationEmailAllowed(SendInvitationEmail sendEmail, boolean synchronous) {
        return sendEmail != null && sendInvitationAllowed(sendEmail.getInvitation(), synchronous);
    }

    @Override
    @Deprecated
    public void inviteUser(Invitation invitation, String username) {
        // The recipient must match the username ignoring case, and a login is needed. The
        // invitation is then sent asynchronously.
        Reject.ifNull(invitation, "Invitation is null!");
        Reject.ifTrue(StringUtils.isEmpty(username), "User is empty");
        Reject.ifFalse(invitation.getRecipient().equalsIgnoreCase(username),
            "Recipient mismatch");
        requiresLogin();

        sendInvitation(invitation, false);
    }

    public boolean inviteUserAllowed(Invitation invitation, String username) {
        // Only the invitation is checked; the recipient match is enforced inside inviteUser.
        return sendInvitationAllowed(invitation, false);
    }

    @Override
    public Invitation createInvitation(FolderPermission permission) {
        if (!createInvitationAllowed(permission)) {
            throw new NotAuthorizedException();
        }
        // Null is returned when the folder is not mounted here.
        Folder folder = getController().getFolderRepository().getFolder(permission.getFolder());
        if (folder == null) {
            return null;
        }
        return folder.createInvitation(permission);
    }

    public boolean createInvitationAllowed(FolderPermission permission) {
        Account account = getAccount();
        // Needs folder admin, and the permission may not make anyone owner of a subfolder.
        return account != null && permission != null && account.hasPermission(FolderPermission.admin(permission.getFolder())) &&
                !ServerSecurityService.grantsSubFolderOwnership(getController(), permission);
    }

    @Override
    public void sendInvitation(Invitation invitation, boolean synchronous) {
        Reject.ifNull(invitation, "Request is null");
        Reject.ifNull(invitation.folder, "Folder info is null");
        Reject.ifBlank(invitation.getRecipient(), "Recipient is blank");
        // Sending needs folder admin. The checks that follow narrow what an admin may hand out.
        Account account = requiresPermission(FolderPermission.admin(invitation.folder));

        // The invitation permission must be on the invited folder.
        FolderPermission folderPermission = invitation.getPermission();
        // The invitation's permission must point at the invited folder, so an invitation cannot
        // carry access to a different folder.
        if (folderPermission != null
                && !invitation.folder.equals(folderPermission.getFolder())) {
            throw new de.prinonor.powerfolder.security.SecurityException(invitation.folder.getName() + ": invitation permission is on another folder");
        }

        // Only the owner or a server admin hands over ownership.
        if (folderPermission != null
                && (folderPermission.getMode() == AccessMode.OWNER)
                && !account.hasPermission(AdminPermission.INSTANCE)
                && !account.hasOwnerPermission(invitation.folder)) {
            // Ownership is handed over only by a server admin or the folder owner.
            throw new de.prinonor.powerfolder.security.SecurityException(invitation.folder.getName() + ": only the owner hands over ownership");
        }

        // A sub folder keeps the owner of its top folder.
        if (ServerSecurityService.grantsSubFolderOwnership(getController(), folderPermission)) {
            // Refused when the permission would make the recipient owner of a subfolder.
            throw new de.prinonor.powerfolder.security.SecurityException(invitation.folder + ": a subfolder keeps the owner of its top folder");
        }

        // Setting FolderAdminPermission may be disabled by config
        if (folderPermission instanceof FolderAdminPermission
                && !ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                .getValueBoolean(getController())) {
            // FolderAdminPermission invitations are dropped while the configuration hides that
            // permission; the attempt is logged.
            logWarning("User '" + account.getUsername()
                    + "' tried to set FolderAdminPermission to  Folder '"
                    + folderPermission.getFolder().getName()
                    + "' although it is disabled to set FolderAdminPermission");

            // Returns without sending and without an exception.
            return;
        }

        // When invitations are disabled by SERVER_INVITE_ENABLED, only server admins may still
        // invite.
        if (!ConfigurationEntry.SERVER_INVITE_ENABLED.getValueBoolean(getController())
                && !account.hasPermission(AdminPermission.INSTANCE)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Unable to send invitation to " +
                invitation.getRecipient() + ". Not allowed on this server.");
        }

        // Create an invitation handling object.
        InvitationProcess process = new InvitationProcess(getController(), invitation, account);

        // Prepare or create the (possibly new) account.
        Account recipientAccount = process.prepareRecipient();

        // prepareRecipient may return null, which is refused, or the inviter's own account, which
        // is refused as well.
        if (recipientAccount == null) {

            throw new de.prinonor.powerfolder.security.SecurityException("Unable to send invitation to " +
                invitation.getRecipient());

        } else if (recipientAccount.equals(account)) {

            // Cannot invite myself.
            throw new de.prinonor.powerfolder.security.SecurityException("Unable to invite myself");

        } else {
            // Send the invitation.
            if (synchronous) {
                // A synchronous send runs in this thread and its exceptions reach the caller.
                // Otherwise the process runs on an I/O thread inside the inviter's account
                // context, and its failures do not reach the caller.
                process.sendInvitation();
            } else {
                getController().getIOProvider().startIO(new AccountContextRunnable(account, process::sendInvitation));
            }

            // A referral links the recipient account to the inviter by OID. It is stored right
            // after the send starts, so it is written even when an asynchronous send fails later.
            final Referral referral = new Referral(recipientAccount.getOID());
            referral.setByOID(account.getOID());

            getDAOProvider().getReferralDAO().store(referral);
        }
    }

    public boolean sendInvitationAllowed(Invitation invitation, boolean synchronous) {
        // Unlike sendInvitation, an invitation without a permission is denied here.
        if (invitation == null || invitation.folder == null
                || invitation.getPermission() == null
                || !invitation.folder.equals(invitation.getPermission().getFolder())) {
            return false;
        }
        if (!isPermitted(FolderPermission.admin(invitation.folder))) {
            return false;
        }
        // Ownership invitations are denied for subfolders and need a server admin or the folder
        // owner. Every other mode needs only the folder admin checked above.
        if (invitation.getPermission().getMode() == AccessMode.OWNER) {
            if (ServerSecurityService.grantsSubFolderOwnership(getController(), invitation.getPermission())) {
                return false;
            }
            // getAccount is not null here, because isPermitted returned true only with an account.
            Account account = getAccount();
            return account.hasPermission(AdminPermission.INSTANCE) || account.hasOwnerPermission(invitation.folder);
        }
        return true;
    }

    private boolean isPermitted(final Permission permission) {
        // Asks the security manager, while isAdmin asks the account directly.
        final Account account = getAccount();
        return account != null && getSecurityManager().hasPermission(account, permission);
    }

    /**
     * @return true if the current account is a server admin.
     */
    private boolean isAdmin() {
        final Account account = getAccount();
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * @return a Base58 representation of the MD5 hash of the obfuscated
     *         value.
     */
    private static String hashForPath(String pattern) {
        return Base58.encode(Util.md5(LoginUtil.obfuscate(pattern.toCharArray())
                .getBytes(Convert.UTF8)));
    }

    @Override
    public void removeFolder(FolderInfo folderInfo, boolean deleteFiles, boolean deleteFolders) {
        // The permission checks and database changes run now in the calling thread, collecting the
        // file deletions; an exception here means nothing runs later. The fresh set guards against
        // circular subfolder rows.
        final List<Runnable> physicalDeletions = collectRemovalTasks(folderInfo, deleteFiles, deleteFolders, new HashSet<>());
        // The database rows are removed already; the file deletions run in
        // one I/O task afterwards.
        getController().getIOProvider().startIO(() -> {
            // Each deletion runs on its own and a failure is only logged, so one failing folder
            // does not stop the deletions of the others.
            for (Runnable physicalDeletion : physicalDeletions) {
                try {
                    physicalDeletion.run();
                } catch (RuntimeException e) {
                    logWarning(folderInfo + ": Unable to remove folder contents. " + e);
                }
            }
        });
    }

    public boolean removeFolderAllowed(FolderInfo folder, boolean deleteFiles, boolean deleteFolders) {
        // Needs the plain delete permission. collectRemovalTasks also accepts the configured
        // delete permission, ownership or server admin.
        return folder != null && isPermitted(FolderPermission.delete(folder));
    }

    /**
     * Depth of a sub folder in its tree - the number of path elements of
     * its top path.
     */
    private static int subFolderDepth(FolderInfo subFolder) {
        final String topPath = subFolder.getTopPath();
        // Example: top path "a/b/c" gives 3, and a blank top path gives 0. The depth is used to
        // sort subfolders deepest first.
        return StringUtils.isBlank(topPath) ? 0 : topPath.split("/").length;
    }

    /**
     * Deletes the folder settings and FolderInfo rows of a sub folder.
     */
    private void deleteSubFolderRows(FolderInfo subFolder) {
        // Top folders keep their rows here. For a subfolder, the settings row and the FolderInfo
        // row are deleted. A database failure is logged, not thrown, so the rest of the removal
        // goes on.
        if (subFolder.isTopFolder()) {
            return;
        }
        try {
            final FolderSettings settings = getDAOProvider().getFolderSettingsDAO()
                    .getById(subFolder.id);
            if (settings != null) {
                getDAOProvider().getFolderSettingsDAO().delete(settings);
            }
            final FolderInfo row = getDAOProvider().getFolderInfoDAO()
                    .findByID(subFolder.id);
            if (row != null) {
                getDAOProvider().getFolderInfoDAO().delete(row);
            }
            logFine(subFolder + ": settings and FolderInfo row deleted with the subfolder");
        } catch (RuntimeException e) {
            logWarning(subFolder + ": unable to delete the database rows of the subfolder. " + e);
        }
    }

    /**
     * Clears the blocks of a blocked folder and mounts it.
     *
     * @return the mounted folder, or null if the folder was not blocked.
     */
    private Folder clearFolderBlocks(FolderInfo folderInfo, FolderRepository folderRepository) {
        final FolderSettingsDAO folderSettingsDAO = getDAOProvider().getFolderSettingsDAO();
        final FolderSettings folderSettings = folderSettingsDAO.getById(folderInfo.getId());
        // Only blocked folders are touched. The blocks are cleared and stored, then the folder is
        // mounted and looked up again; the result can still be null when mounting did not work.
        if (folderSettings == null || !folderSettings.isBlocked()) {
            return null;
        }

        logInfo("%s: Clearing %s block(s) to remove the folder",
                folderInfo, folderSettings.getBlocks());
        folderSettings.clearBlocks();
        folderSettingsDAO.store(folderSettings);

        PowerFolderServerPlugin.getInstance(getController()).getFolderMounter()
                .mount(folderInfo);
        return folderRepository.getFolder(folderInfo);
    }

    /**
     * Removes the folder and its sub folders from the database and returns
     * the physical deletions to run afterwards.
     *
     * @param folderInfo folder to remove
     * @param deleteFiles
     *            If true, also deletes the files of the folder from the disk
     * @param deleteFolders
     *            If true, also removes the folder permissions and settings
     * @return the physical deletions to run
     */
    private List<Runnable> collectRemovalTasks(final FolderInfo folderInfo,
            final boolean deleteFiles, final boolean deleteFolders,
            final Set<String> processed) {
        // Passes no deleteAccount, so the current account must hold the delete permission.
        return collectRemovalTasks(folderInfo, deleteFiles, deleteFolders,
                processed, null);
    }

    /**
     * @param deleteAccount the account the removal is done for, or null to
     *            require the delete permission of the current account
     */
    private List<Runnable> collectRemovalTasks(final FolderInfo folderInfo,
            final boolean deleteFiles, final boolean deleteFolders,
            final Set<String> processed, Account deleteAccount)
    {
        Reject.ifNull(folderInfo, "Folder info is null");
        // viaMergedFolder is set when the removal runs for a given account, as deleteOnLastLeave
        // does. That path skips every permission check below.
        boolean viaMergedFolder = deleteAccount != null;
        // Visit every folder id only once, the rows may point in a circle.
        if (!processed.add(folderInfo.getId())) {
            logWarning(folderInfo + ": already being removed - the FolderInfo rows point in a circle, stopping the descent here");
            return new ArrayList<>();
        }
        final List<Runnable> physicalDeletions = new ArrayList<>();
        // Without a deleteAccount, requiresPermission throws unless the current account holds the
        // plain delete permission on the folder.
        final Account account = viaMergedFolder ? deleteAccount
                : requiresPermission(FolderPermission.delete(folderInfo));
        final FolderRepository folderRepository = getController().getFolderRepository();
        Folder folder = folderRepository.getFolder(folderInfo);
        // The hosting server decides whether a remote removal happens. No server, or a federated
        // service, means no remote call; any other server gets its FolderService, which is null
        // when that node is this node or not connected.
        final ServerInfo hostingServer = findHostingServer(folderInfo);

        FolderService otherFolderService;
        if (hostingServer == null) {
            logFine("Folder not hosted: " + folderInfo);
            otherFolderService = null;
        } else if (hostingServer.isFederatedService()) {
            logFine("Folder hosted on another service: " + hostingServer + " " + folderInfo);
            otherFolderService = null;
        } else {
            otherFolderService = getRemoteFolderService(hostingServer);
        }
        Runnable fileCleanup = null;
        // The maintenance folder is never removed this way, and the check throws before any change
        // is made.
        if (getDAOProvider().getMaintenanceFolderManager().isMaintenanceFolder(folder)) {
            throw new IllegalArgumentException("It's not allowed to remove the maintenance folder from the server");
        }

        // Deletion is allowed via a given account, for the owner, with the configured delete
        // permission, or as server admin. A remote call gets a second try through the security
        // manager with the configured delete permission.
        boolean deletionAllowed = viaMergedFolder
                || account.hasOwnerPermission(folderInfo)
                || account.hasPermission(deletePermissionOf(folderInfo))
                || account.hasPermission(AdminPermission.INSTANCE);
        if (!deletionAllowed && getCallSource() != null) {
            deletionAllowed = getSecurityManager().hasPermission(
                account, deletePermissionOf(folderInfo));
        }
        logFine(folderInfo + ": " + account + " is allowed to delete? "
                + deletionAllowed + " from " + WebAuth.describeRequester());

        if (deletionAllowed) {
            // Unmounted rows are removed only when files are deleted, no other cluster node serves
            // the folder, and the caller is server admin or acts via a given account. A blocked
            // folder is then unblocked and mounted, so it can be removed like a mounted one.
            boolean removeUnmountedRows = deleteFiles
                    && otherFolderService == null
                    && (viaMergedFolder
                            || account.hasPermission(AdminPermission.INSTANCE));
            if (folder == null && removeUnmountedRows) {
                // A blocked folder is unblocked and mounted to be removed.
                folder = clearFolderBlocks(folderInfo, folderRepository);
            }
            // localCopy is the effectively final reference captured by the cleanup lambda below.
            Folder localCopy = folder;
            if (localCopy != null) {
                String msg = folderInfo
                    + ": Removing. Delete files? " + deleteFiles + " @ "
                    + localCopy.getPhysicalDir() + " deletion triggered by "
                    + account + " from " + WebAuth.describeRequester();
                if (folderInfo.isSubFolder()) {
                    logFine(msg);
                } else {
                    logInfo(msg);
                }

                // The folder's search index is shut down before the folder goes away, but only
                // when files are deleted.
                if (deleteFiles) {
                    LuceneIndexManager siMgr = localCopy.getSearchIndexManager();
                    if (siMgr != null) {
                        siMgr.shutdown(true);
                    }
                }
                // The folder is unmounted with false passed to removeFolder, the same call
                // createFolder uses to keep data. The data is handled by the deferred cleanup.
                folderRepository.removeFolder(localCopy, false);
                folderRepository.forgetInterruptedSubFolder(folderInfo);

            } else if (otherFolderService != null && deleteFiles) {

                // Remove on other service now
                logFine("Triggering remove of folder " + folderInfo.getName()
                        + ". Delete files? " + deleteFiles + " @ "
                        + hostingServer.getNode().getNode(getController(), true)
                        + " deletion triggered by " + account.getUsername()
                        + " from " + WebAuth.describeRequester());
                // A short pause before the remote call. An interrupt ends the removal early and
                // returns the still empty list, skipping all database changes below.
                try {
                    Thread.sleep(89);
                } catch (InterruptedException e) {
                    return physicalDeletions;
                }

                // The remote node removes the folder with deleteFiles true and deleteFolders
                // false; permission and settings rows stay with this node's handling below.
                otherFolderService.removeFolder(folderInfo, true, false);

                // Enable account again if not member of organization anymore
                if (
                    account.getOSSubscription().isDisabledUsage() &&
                    account.getFoldersCharged().contains(folderInfo) &&
                    !new OrganizationReindexer(getController()).isOrganizationMember(account))
                {
                    account.enable(getController());
                    getDAOProvider().getAccountDAO().store(account);
                }
            }

            // Enable account again if not member of organization anymore
            if (
                account.getOSSubscription().isDisabledUsage() &&
                account.getFoldersCharged().contains(folderInfo) &&
                !new OrganizationReindexer(getController()).isOrganizationMember(account))
            {
                account.enable(getController());
                getDAOProvider().getAccountDAO().store(account);
            }

            if (deleteFiles) {
                // Clearing the stored base path makes a later dynamic creation resolve a new
                // directory instead of reusing the old one.
                FolderSettings folderSettings = getDAOProvider()
                    .getFolderSettingsDAO().getById(folderInfo.id);
                if (folderSettings != null) {
                    // Reset base folder
                    folderSettings.setBasePath(null);
                    getDAOProvider().getFolderSettingsDAO().store(folderSettings);
                } else {
                    logFine(folderInfo + ": FolderSettings not found while deleting folder");
                }

                // Capture the permissions before they are removed, if the
                // data is to be archived.
                ArchiveManager archiveManager = localCopy != null
                        && ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS
                                .getValueBoolean(getController())
                            ? PowerFolderServerPlugin.getInstance(
                                    getController()).getArchiveManager()
                            : null;
                // The snapshot is captured only when the folder was mounted here,
                // FOLDERS_DELETE_CONTENTS is set and archiving is enabled. It must be taken before
                // revokeAllFolderPermissions removes the permissions further down.
                FolderPermissionSnapshot snapshot =
                        archiveManager != null && archiveManager.isArchiveEnabled()
                        ? FolderPermissionSnapshot.capture(getDAOProvider(), folderInfo)
                        : null;

                // Delete all file links of this folder.
                logFine(folderInfo + ": Deleting all file links of the folder");
                // All public links of the folder are deleted as soon as files are to be deleted,
                // before any data is touched.
                getDAOProvider().getFileLinkDAO().deleteByFolder(folderInfo);

                if (ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS.getValueBoolean(getController())) {
                    // Archive or delete the physical data later.
                    Account owner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
                    // The cleanup always tries to archive first. It deletes the directory
                    // recursively only when neither the system archive nor the user archive is
                    // enabled. Nothing happens for a folder that was not mounted here.
                    fileCleanup = () -> {
	                    if (localCopy == null) {
		                    return;
	                    }
	                    ArchiveManager cleanupArchiveManager = PowerFolderServerPlugin
			                    .getInstance(getController()).getArchiveManager();
	                    try {
		                    cleanupArchiveManager.archiveFolder(localCopy, owner, snapshot);
	                    } catch (Exception e) {
		                    logger.warning("Unable to archive data of " + localCopy
				                    + ": " + e);
	                    }
	                    if (cleanupArchiveManager.isSystemArchiveEnabled()
			                    || cleanupArchiveManager.isUserArchiveEnabled()) {
		                    return;
	                    }
	                    // Archiving disabled: delete the data now.
	                    Path targetPath = localCopy.getPhysicalDir();
	                    try {
		                    if (targetPath != null && Files.exists(targetPath)) {
			                    PathUtils.recursiveDelete(targetPath);
			                    String msg = localCopy
					                    + ": Deleted folder contents at " + targetPath
					                    + " (delete_data=true, archiving disabled)";
			                    if (folderInfo.isSubFolder()) {
				                    logger.fine(msg);
			                    } else {
				                    logger.info(msg);
			                    }
		                    }
	                    } catch (Exception e) {
		                    logger.warning(localCopy
				                    + ": Unable to delete folder contents at "
				                    + targetPath + ": " + e);
	                    }
                    };
                }
            }

            // Remove sub folders, deepest first.
            final List<FolderInfo> subFolders = new ArrayList<>(
                    getDAOProvider().getFolderInfoDAO().getSubFolders(folderInfo));
            // Sorting by subFolderDepth in reverse handles "a/b/c" before "a/b", so inner
            // subfolders are removed before their parents. A subfolder that inherits permissions
            // gets deleteFiles false and is not deleted separately.
            subFolders.sort(Comparator.comparingInt(ServerFolderService::subFolderDepth).reversed());
            for (FolderInfo subFolder : subFolders) {
                boolean deleteSubFilesHere = deleteFiles
                        && !subFolder.inheritsPermissions();
                logFine(folderInfo + ": Removing " + subFolder
                        + ", deleteFilesOfSubFolder=" + deleteSubFilesHere);
                // Recursive calls share the processed set and the deleteAccount, and their
                // deletions are queued before this folder's own cleanup, which is added last.
                physicalDeletions.addAll(collectRemovalTasks(subFolder,
                    deleteSubFilesHere, deleteFolders, processed, deleteAccount));
            }
        }

        final AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        Collection<Account> withAccounts = null;
        // deleteFolders decides between removing the folder for everybody and only dropping the
        // caller's own access.
        if (deleteFolders) {
            FolderSettings folderSettings = getDAOProvider()
                .getFolderSettingsDAO().getById(folderInfo.id);
            boolean hasAdmin = account
                .hasPermission(AdminPermission.INSTANCE);
            boolean hasOrganizationAdmin = false;
            if (folderSettings != null && folderSettings.getOrganizationOID() != null) {
                hasOrganizationAdmin = account.hasPermission(OrganizationAdminPermission.of(folderSettings.getOrganizationOID()));
            }
            // Remove the folder for everybody only with delete permission,
            // or as admin on server or organization
            boolean hasDelete = account.hasPermission(deletePermissionOf(folderInfo));
            // A given account, a server admin, an organization admin of the folder's organization,
            // or the configured delete permission removes all permissions and the settings row,
            // and the federation is told "DELETE".
            if (viaMergedFolder || hasAdmin || hasOrganizationAdmin || hasDelete) {
                // Remove folder permissions and settings from database.
                withAccounts = ServerSecurityService.revokeAllFolderPermissions(getDAOProvider(), folderInfo);


                if (folderSettings != null) {
                    getDAOProvider().getFolderSettingsDAO().delete(folderSettings);
                    if (isFine()) {
                        logFine("Deleted " + folderSettings);
                    }
                }

                if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                        .getValueBoolean(getController())) {
                    new FederationAccountClient(getController())
                            .notifyPermissionChange(account, folderInfo, "DELETE");
                }
            } else {
                // Only remove account permission
                account.revokeAllFolderPermission(folderInfo);
                accountDAO.store(account);
                if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                    new FederationAccountClient(getController())
                            .notifyPermissionChange(account, folderInfo, AccessMode.NO_ACCESS.toString());
                }
                // Delete the settings of an unmounted folder without members.
                boolean folderIsUnused = folderInfo.getFolder(getController()) == null;
                if (folderIsUnused && getDAOProvider().getFolderInfoDAO()
                                .countMembers(folderInfo) == 0 && folderSettings != null) {
                    getDAOProvider().getFolderSettingsDAO().delete(folderSettings);
                    if (folderInfo.isSubFolder()) {
                        logFine("Deleted " + folderSettings);
                    } else {
                        logInfo("Deleted " + folderSettings);
                    }
                    if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                            .getValueBoolean(getController())) {
                        new FederationAccountClient(getController())
                                .notifyPermissionChange(account, folderInfo, "DELETE");
                    }
                }
            }
            // The share links of the folder are removed whenever deleteFolders is set, in both
            // branches.
            getDAOProvider().getFileLinkDAO().deleteByFolder(folderInfo);
        }

        // Subfolder rows are deleted whether deleteFolders is set or not; deleteSubFolderRows
        // leaves top folder rows alone.
        deleteSubFolderRows(folderInfo);

        // The folder's own cleanup goes last, after the cleanups of its subfolders.
        if (fileCleanup != null) {
            physicalDeletions.add(fileCleanup);
        }

        // The federation learns about every account that held the folder: the revoked set from
        // above, or, when nothing was revoked for everybody, the accounts still holding it now.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            if (withAccounts == null) {
                withAccounts = accountDAO.findAllWithFolder(folderInfo);
            }
            new FederationAccountClient(getController())
                    .syncFolderAccounts(withAccounts);
        }
        return physicalDeletions;
    }

    @Override
    public void leaveFolder(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Folder info is null");
        final Account account = requiresLogin();

        // Leaving a top folder also leaves the account's sub folders below it.
        List<FolderInfo> subFolders = new ArrayList<>();
        // For a top folder, every subfolder of it in the account's folder list is collected, to be
        // left as well.
        if (folderInfo.isTopFolder()) {
            for (FolderInfo folder : account.getFolders()) {
                if (folder.isSubFolder()
                        && folderInfo.equals(folder.getTopFolder())) {
                    subFolders.add(folder);
                }
            }
        }
        // With sub folders, the folder itself is only left if the account
        // can read it.
        boolean leavesFolder = subFolders.isEmpty() || getSecurityManager()
                .hasPermission(account, FolderPermission.read(folderInfo));
        // Without subfolders the folder is always left, and leaveSingleFolder then requires read
        // permission. With subfolders the top folder is left only if readable, so an account can
        // leave just the subfolders of a top folder it cannot read.
        if (leavesFolder) {
            leaveSingleFolder(folderInfo);
        }
        if (!subFolders.isEmpty()) {
            logInfo(folderInfo + ": " + account + " also leaves the "
                    + subFolders.size() + " subfolder(s) it holds below it");
        }
        // Subfolders without read permission are skipped, because leaveSingleFolder would throw
        // for them.
        for (FolderInfo subFolder : subFolders) {
            if (getSecurityManager().hasPermission(
                    account, FolderPermission.read(subFolder))) {
                leaveSingleFolder(subFolder);
            }
        }
    }

    public boolean leaveFolderAllowed(FolderInfo folder) {
        final Account account = getAccount();
        if (account == null || folder == null) {
            return false;
        }
        // Readable folders may be left. So may a top folder with at least one of its subfolders in
        // the account's list, matching leaveFolder.
        if (isPermitted(FolderPermission.read(folder))) {
            return true;
        }
        // A top folder may also be left if the account holds sub folders
        // below it.
        if (!folder.isTopFolder()) {
            return false;
        }
        for (FolderInfo subFolder : account.getFolders()) {
            if (subFolder.isSubFolder()
                    && folder.equals(subFolder.getTopFolder())) {
                return true;
            }
        }
        return false;
    }

    private void leaveSingleFolder(FolderInfo folderInfo) {
        // Throws unless the account can read the folder.
        Account account = requiresPermission(FolderPermission.read(folderInfo));
        final AccountDAO accountDAO = getDAOProvider().getAccountDAO();

        // Remove the account from groups that grant access to the folder.
        for (Group group : new ArrayList<>(account.getGroups())) {
            // The loop iterates over a copy because removeGroup changes the account's group list.
            // Leaving drops the whole group membership, which also ends any access that group
            // gives to other folders.
            if (groupGrantsFolder(group, folderInfo, new HashSet<>())) {
                account.removeGroup(group);
                logInfo(folderInfo + ": Removed " + account + " from group "
                        + group + " - the group grants access to the folder being left");
            }
        }

        // Direct permissions are revoked and the account stored. Then the snapshot is saved and
        // the federation told, and last the folder may be deleted if this was its final holder.
        account.revokeAllFolderPermission(folderInfo);
        accountDAO.store(account);
        new FolderPermissionSnapshot(folderInfo).save(getController());

        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            new FederationAccountClient(getController())
                    .notifyPermissionChange(account, folderInfo, AccessMode.NO_ACCESS.toString());
        }

        // Optionally clean up a folder whose last permission-holder left.
        deleteOnLastLeave(folderInfo, account);
    }

    /**
     * Deletes a folder whose last permission-holder just left, if enabled by
     * {@link ConfigurationServerEntry#DELETE_FOLDER_ON_LAST_LEAVE}.
     *
     * @param folderInfo the folder the account just left.
     * @param account the departing account.
     */
    private void deleteOnLastLeave(FolderInfo folderInfo, Account account) {
        if (!ConfigurationServerEntry.DELETE_FOLDER_ON_LAST_LEAVE
                .getValueBoolean(getController())) {
            return;
        }
        // Protected folders are never deleted this way.
        if (getDAOProvider().getMaintenanceFolderManager().isMaintenanceFolderInfo(folderInfo)
                || FolderDeletionGuard.isGuarded(folderInfo)) {
            return;
        }
        // canDeleteOnLastLeave checks the folder, its top folder and its whole subtree.
        if (!canDeleteOnLastLeave(folderInfo)) {
            return;
        }
        String msg = folderInfo
                + ": last holder " + account
                + " left - deleting the folder (server.folders.delete_on_last_leave)"
                + " from " + WebAuth.describeRequester();
        if (folderInfo.isSubFolder()) {
            logFine(msg);
        } else {
            logInfo(msg);
        }
        // Runs with the departing account as deleteAccount, because after leaving, that account no
        // longer holds any permission. Files and folders are both removed, and the file deletions
        // run on an I/O thread.
        final List<Runnable> physicalDeletions = collectRemovalTasks(folderInfo,
                true, true, new HashSet<>(), account);
        getController().getIOProvider().startIO(() -> {
            for (Runnable physicalDeletion : physicalDeletions) {
                try {
                    physicalDeletion.run();
                } catch (RuntimeException e) {
                    logWarning(folderInfo + ": Unable to remove folder contents. " + e);
                }
            }
        });
    }

    /**
     * Checks if nobody holds the folder, its top folder or any folder of
     * its sub tree anymore.
     *
     * @param folderInfo the folder the last account left.
     * @return true if the folder can be deleted.
     */
    private boolean canDeleteOnLastLeave(FolderInfo folderInfo) {
        if (!isFolderUnheld(folderInfo)) {
            return false;
        }
        // A subfolder goes only when its top folder is unheld too. Example: when the last holder
        // of "a/b" leaves but someone still holds the top folder, nothing is deleted.
        if (folderInfo.isSubFolder() && folderInfo.getTopFolder() != null
                && !isFolderUnheld(folderInfo.getTopFolder())) {
            return false;
        }
        return allSubFoldersRemovable(folderInfo, new HashSet<>());
    }

    /**
     * Checks if the whole sub tree of a folder is unheld.
     */
    private boolean allSubFoldersRemovable(FolderInfo folderInfo,
                                           Set<String> visited) {
        // A folder already visited has been checked.
        if (!visited.add(folderInfo.getId())) {
            // A folder already visited returns true, so circular rows end the walk instead of
            // recursing forever.
            return true;
        }
        for (FolderInfo subFolder
                : getDAOProvider().getFolderInfoDAO().getSubFolders(folderInfo)) {
            // Every subfolder must be unheld and its own subtree removable. A single held
            // subfolder anywhere below denies the deletion.
            if (isFolderUnheld(subFolder)
                    && allSubFoldersRemovable(subFolder, visited)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * @return true if no account holds the folder, no group in use grants it
     *         and it does not belong to an organization.
     */
    private boolean isFolderUnheld(FolderInfo folderInfo) {
        // A folder is held by any account that has it, by any group granting it that is still in
        // use, or by settings linked to an organization.
        if (getDAOProvider().getAccountDAO().countWithFolder(folderInfo) > 0) {
            return false;
        }
        for (Group group : getDAOProvider().getGroupDAO()
                .findWithFolderPermission(folderInfo)) {
            if (isGroupInUse(group, new HashSet<>())) {
                return false;
            }
        }
        FolderSettings settings = getDAOProvider().getFolderSettingsDAO()
                .getById(folderInfo.id);
        if (settings != null && settings.getOrganizationOID() != null) {
            return false;
        }
        return true;
    }

    /**
     * @return true if the group is an LDAP group, has accounts, or one of
     *         its child groups is in use.
     */
    private boolean isGroupInUse(Group group, Set<Group> visited) {
        // visited stops cycles among child groups. A group seen before returns false, since it is
        // already being checked further up the walk.
        if (!visited.add(group)) {
            return false; // already checked
        }
        // A group with an LDAP DN counts as in use even with zero accounts, and so does any group
        // with accounts in it or below it.
        if (StringUtils.isNotBlank(group.getLdapDN())
                || getDAOProvider().getAccountDAO()
                        .countInGroup(group) > 0) {
            return true;
        }
        for (Group delegate : getDAOProvider().getGroupDAO()
                .findChildrenOf(group)) {
            if (isGroupInUse(delegate, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a group grants a permission to the folder, directly or
     * through one of its parent groups.
     */
    private static boolean groupGrantsFolder(Group group, FolderInfo folderInfo,
                                             Set<Group> visited) {
        // Walks upward through the parent groups. A group grants the folder if it or any ancestor
        // holds a FolderPermission on exactly this folder. A null group or one already visited
        // returns false, which ends cycles in the parent links.
        if (group == null || !visited.add(group)) {
            return false;
        }
        for (Permission permission : group.getPermissions()) {
            if (permission instanceof FolderPermission
                    && folderInfo.equals(((FolderPermission) permission).getFolder())) {
                return true;
            }
        }
        for (Group parent : group.getParents()) {
            if (groupGrantsFolder(parent, folderInfo, visited)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replicateFolder(FolderInfo folderInfo, int versions, boolean considerEncryption) {
        Reject.ifNull(folderInfo, "Folder is null");
        // Replication is refused while folders mount dynamically, and it needs server admin.
        Reject.ifTrue(ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()),
                "Replication of folders disallowed with " + ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getConfigKey() + "=true");
        requiredAdminPermission();

        final FolderSettings folderSettings = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.id);
        Reject.ifNull(folderSettings, "Folder not found");

        SyncProfile syncProfile;
        // The stored sync profile is used when present, otherwise the default profile.
        if (StringUtils.isNotBlank(folderSettings.getSyncProfile())) {
            syncProfile = SyncProfile.getSyncProfileByFieldList(folderSettings.getSyncProfile());
        } else {
            syncProfile = SyncProfile.getDefault(getController());
        }

        // Determine the folder location by its owner
        Account folderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
        if (folderOwner == null) {
            logWarning(folderInfo + ": Unable to replicate to this server. No owner found.");
            throw new IllegalStateException(folderInfo
                    + ": Unable to replicate to this server. No owner found.");
        }
        // The directory is resolved from the owner's account, as for a new folder, so the replica
        // sits among the owner's folders on this node.
        Path basePath = ServerFolderService.resolveTargetDirectory(getController(), folderOwner, folderInfo, considerEncryption);

        de.prinonor.powerfolder.disk.FolderSettings disksettings =
                new de.prinonor.powerfolder.disk.FolderSettings(basePath, syncProfile, versions);

        Folder folder = getController().getFolderRepository().createFolder(folderInfo, disksettings);
        // The current member is used only in the log line.
        Member cs = ServiceRegistry.getCurrentMember();
        logInfo(folder + ": Successfully setup replication triggered by " +
                cs.getNick() + " (encrypted=" + considerEncryption + ") @ " + folder.getLocalBase().toAbsolutePath());
    }


    public boolean replicateFolderAllowed(FolderInfo folderInfo, int versions, boolean considerEncryption) {
        final Member cs = getCallSource();
        // Only a server admin calling from a node of the own cluster may replicate.
        return cs != null && ClusterManager.isClusterServer(getController(), cs) && isAdmin();
    }


    /**
     * Tells the configured delete permission level for folders.
     *
     * @param folder the folder.
     * @return the corresponding {@link FolderPermission}.
     */
    private FolderPermission deletePermissionOf(FolderInfo folder) {
        // The access mode comes from SECURITY_FOLDER_DELETE_PERMISSION, with the setting's default
        // value passed as the second argument to AccessMode.fromString. The configuration
        // therefore picks which folder permission counts as delete.
        return FolderPermission.get(folder, AccessMode.fromString(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController()), ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getDefaultValue()));
    }


    // -- SYNC PROFILE ------------------------------------------------------------------

    @Override
    public SyncProfile getSyncProfile(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Folder info is null");
        requiresPermission(FolderPermission.read(folderInfo));

        // A mounted folder answers directly. Otherwise the stored settings answer, giving null
        // when no profile is stored, and a folder unknown here raises IllegalStateException.
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        if (folder != null) {
            return folder.getSyncProfile();
        } else {
            FolderSettings folderSettings = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.getId());
            if (folderSettings != null) {
                if (folderSettings.getSyncProfile() != null) {
                    return SyncProfile.getSyncProfileByFieldList(folderSettings.getSyncProfile());
                } else {
                    return null;
                }
            } else {
                throw new IllegalStateException(folderInfo
                        + ": Unable to get sync profile. " +
                        "Folder not found on this server.");
            }
        }
    }

    public boolean getSyncProfileAllowed(FolderInfo folder) {
        return folder != null && isPermitted(FolderPermission.read(folder));
    }

    public boolean setSyncProfileAllowed(FolderInfo folder, SyncProfile syncProfile) {
        return folder != null && isPermitted(FolderPermission.admin(folder));
    }

    @Override
    public void setSyncProfile(FolderInfo folderInfo, SyncProfile syncProfile) {
        Reject.ifNull(folderInfo, "Folder info is null");
        requiresPermission(FolderPermission.admin(folderInfo));

        // Only folders mounted here can change their profile; a missing folder throws.
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        if (folder == null) {
            throw new RuntimeException("Folder not found: "
                    + folderInfo.getLocalizedName());
        }

        // An equal profile returns without logging or changing anything.
        if (folder.getSyncProfile().equals(syncProfile)) {
            return;
        }

        logInfo(folder + ": Setting sync profile to " + syncProfile);
        folder.setSyncProfile(syncProfile);
    }

    @Override
    public void setSyncProfileOfAllFolders(SyncProfile syncProfile) {
        Reject.ifNull(syncProfile, "profile is null");
        requiredAdminPermission();

        int count = 0;
        // Protected folders keep their profile. The configuration is saved once afterwards, and
        // only if at least one folder changed.
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            if (getDAOProvider().getMaintenanceFolderManager().isMaintenanceFolder(folder)) {
                continue;
            }
            folder.setSyncProfile(syncProfile);
            count++;
        }

        logInfo("Changed sync profile for " + count + " folder to " + syncProfile);
        if (count > 0) {
            getController().saveConfig();
        }
    }

    public boolean setSyncProfileOfAllFoldersAllowed(SyncProfile syncProfile) {
        return isAdmin();
    }

    @Override
    public void setDefaultSynchronizedFolder(FolderInfo foInfo) {
        final Account account = requiresLogin();
        // The default folder is stored on the account first; then the security service is asked to
        // grant the folder permission, as createFolder does.
        account.setDefaultSynchronizedFolder(foInfo);
        getDAOProvider().getAccountDAO().store(account);

        // Ensure we got folder permission
        final SecurityService securityService = getService(SecurityService.class);
        securityService.obtainFolderPermission(foInfo);
    }

    public boolean setDefaultSynchronizedFolderAllowed(FolderInfo foInfo) {
        // Allowed when the folder is readable, or when no settings exist for its id on this
        // server.
        return foInfo != null && getAccount() != null && (isPermitted(FolderPermission.read(foInfo)) || getDAOProvider().getFolderSettingsDAO().getById(foInfo.getId()) == null);
    }


    // -- Internals ------------------------------------------------

    public boolean getHostingServersAllowed(FolderInfo... foInfo) {
        // Server nodes may always ask. Others need a login, and a null array is denied for them.
        if (callFromServerNode()) {
            return true;
        }
        final Account account = getAccount();
        return account != null && foInfo != null;
    }

    FolderInfo[] filterReadable(FolderInfo... foInfo) {
        final Account account = getAccount();
        // Keeps the non-null folders the current account can read. Without a login or an array,
        // the result is an empty array.
        if (account == null || foInfo == null) {
            return new FolderInfo[]{};
        }
        return Arrays.stream(foInfo).filter(f -> f != null && account.hasReadPermissions(f)).toArray(FolderInfo[]::new);
    }

    /**
     * Looks up on which servers the specified folders are hosted.
     *
     * @param folderInfos
     * @return the servers hosting the folders.
     */
    @Override
    public Collection<MemberInfo> getHostingServers(FolderInfo... folderInfos) {
        if (!getHostingServersAllowed(folderInfos)) {
            throw new NotAuthorizedException();
        }
        Collection<MemberInfo> result = new HashSet<>();
        Account account = getAccount();
        // The cluster server of the account
        MemberInfo ownAdm = account != null && account.getServer() != null && account.getServer().isClusterServer()
                ? account.getServer().getNode()
                : null;
        // The cluster server of the account, if it has one, is always part of the result, even
        // before any folder is looked at.
        if (ownAdm != null) {
            result.add(ownAdm);
        }

        // A null array means the folders from the last folder list of the calling member. For
        // callers that are not server nodes, the folders given are cut down to the readable ones.
        if (folderInfos == null) {
            // Use the folders of the last folder list of the calling member
            if (ServiceRegistry.getCurrentMember() != null) {
                FolderList lastFolderList = ServiceRegistry.getCurrentMember().getLastFolderList();
                folderInfos = lastFolderList != null ? lastFolderList.folders : null;
            }
        } else if (!callFromServerNode()) {
            folderInfos = filterReadable(folderInfos);
        }

        // With no folders left, only the account's server and possibly one more node are returned.
        if (folderInfos == null || folderInfos.length == 0) {
            return appendNextServer(result);
        }

        // The ids are collected so all settings rows are fetched in one findByIds call.
        String[] ids = new String[folderInfos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = folderInfos[i].id;
        }

        // Look up servers in folder db
        for (FolderSettings s : getDAOProvider().getFolderSettingsDAO().findByIds(ids)) {
            // The stored server of each folder counts when it is a cluster server.
            if (s.getServer() != null && s.getServer().isClusterServer()) {
                result.add(s.getServer().getNode());
            }
            // For folders mounted here, every connected member that is a server is added too. The
            // HashSet removes duplicates.
            Folder folder = getController().getFolderRepository().getFolder(s.getFolder());
            if (folder != null) {
                for (Member member : folder.getConnectedMembers()) {
                    if (member.isServer()) {
                        result.add(member.getInfo());
                    }
                }
            }
        }

        return appendNextServer(result);
    }

    @Override
    public List<FileInfo> searchFilesOnLocalServer(AccountInfo acc, FileInfoCriteria criteria, int maxResults) {
        if (!searchFilesOnLocalServerAllowed(acc, criteria, maxResults)) {
            throw new NotAuthorizedException();
        }
        // Null criteria return an empty list after the authorization check.
        if (criteria == null) {
            return Collections.emptyList();
        }
        // findAccount switches to the given account only when its OID differs, which
        // isAccountAccessible allows for server nodes alone.
        Account account = findAccount(acc);
        if (account == null) {
            logWarning("Cluster search: account not found: " + acc);
            return Collections.emptyList();
        }
        // Domains are cleared, so only the folders hosted on this node are searched. A maxResults
        // of 0 or less leaves the limit already set in the criteria.
        criteria.clearDomains();
        if (maxResults > 0) {
            criteria.setMaxResults(maxResults);
        }
        List<FileInfo> result = new GlobalFileSearch(getController()).searchHostedFiles(account, criteria);
        // The result is cut to maxResults in case the search returned more. Example: 120 hits with
        // maxResults 100 keep the first 100.
        if (maxResults > 0 && result.size() > maxResults) {
            result = new ArrayList<>(result.subList(0, maxResults));
        }
        if (isFine()) {
            logFine("Cluster search for " + account.getUsername() + ": " + result.size()
                    + " hits here");
        }
        return result;
    }

    @Override
    public Map<String, Integer> suggestValuesOnLocalServer(AccountInfo acc, String field,
                                                           String prefix, int maxResults) {
        if (!suggestValuesOnLocalServerAllowed(acc, field, prefix, maxResults)) {
            throw new NotAuthorizedException();
        }
        Account account = findAccount(acc);
        if (account == null) {
            logWarning("Cluster suggestions: account not found: " + acc);
            return Collections.emptyMap();
        }
        // Same account resolution as the search; a missing account gives an empty map.
        return new GlobalFileSearch(getController())
                .suggestValuesOfHostedFolders(account, field, prefix, maxResults);
    }

    public boolean suggestValuesOnLocalServerAllowed(AccountInfo acc, String field,
                                                     String prefix, int maxResults) {
        return isAccountAccessible(acc);
    }

    public boolean searchFilesOnLocalServerAllowed(AccountInfo acc, FileInfoCriteria criteria, int maxResults) {
        return isAccountAccessible(acc);
    }

    /**
     * Lets the account itself, or a server node acting for another account,
     * perform the call.
     *
     * @param acc the account the call is performed for.
     * @return true if the caller may act for the account.
     */
    private boolean isAccountAccessible(AccountInfo acc) {
        final Account account = getAccount();
        if (account == null) {
            return false;
        }
        // A null account info or OID, or the caller's own OID, means the caller acts for itself.
        if (acc == null || acc.getOID() == null || acc.getOID().equals(account.getOID())) {
            return true;
        }
        // Acting for another account only by a server node.
        return callFromServerNode();
    }

    /**
     * @return the current account, or the given other account loaded from
     *         the database.
     */
    private Account findAccount(AccountInfo acc) {
        final Account account = getAccount();
        // Called only after isAccountAccessible succeeded, so getAccount is not null here.
        if (acc != null && acc.getOID() != null && !acc.getOID().equals(account.getOID())) {
            return getDAOProvider().getAccountDAO().findByOID(acc.getOID());
        }
        return account;
    }

    /**
     * Adds the next cluster node to a result with a single server.
     */
    private Collection<MemberInfo> appendNextServer(Collection<MemberInfo> result) {
        try {
            // Only a result of exactly one server gets a second: the node after it in clusterNodes
            // is added, wrapping around. Example: nodes [A, B, C] and result {C}: index 2 becomes
            // 3, wraps to 0, and A is added. A server missing from the list has index -1, which
            // becomes 0, so the first node is added.
            if (result.size() != 1) {
                return result;
            }
            MemberInfo adm = result.iterator().next();
            synchronized (clusterNodes) {
                if (clusterNodes.isEmpty()) {
                    return result;
                }
                int admIdx = clusterNodes.indexOf(adm);
                admIdx++;
                if (admIdx >= clusterNodes.size()) {
                    admIdx = 0;
                }
                MemberInfo next = clusterNodes.get(admIdx);
                result.add(next);
            }
        } catch (Exception e) {
            // Any failure is logged and the result returned as it stood.
            logSevere("Exception while returnHostingServers: " + e, e);
        }
        return result;

    }

    // -- VERSIONING ---------------------------------------------------------------

    @Override
    public List<FileInfo> getArchivedFilesInfos(FileInfo fInfo) {
        Reject.ifNull(fInfo, "FileInfo");
        Permission requiredPermission = FolderPermission.read(fInfo
            .getFolderInfo());
        // Needs read permission on the folder, and the folder must be mounted here.
        requiresPermission(requiredPermission);

        Reject.ifNull(fInfo, "FileInfo");
        Folder folder = fInfo.getFolder(getController().getFolderRepository());
        Reject.ifNull(folder, "Unable to retrieve versions for file. " +
            "Folder not found. " + fInfo.toDetailString());
        return folder.getFileArchiver().getArchivedFilesInfos(fInfo);
    }

    public boolean getArchivedFilesInfosAllowed(FileInfo fInfo) {
        final Account account = getAccount();
        // Also needs access to the file's own path, which can be narrower than folder read, for
        // example inside a subfolder the account may not access.
        return account != null && fInfo != null && fInfo.getFolderInfo() != null &&
                isPermitted(FolderPermission.read(fInfo.getFolderInfo())) &&
                account.getAllowedAccess(fInfo.getFolderInfo(), fInfo.getRelativeName()) != AccessMode.NO_ACCESS;
    }

    public boolean restoreAllowed(FileInfo fInfo, boolean revertCurrent) {
        // The revertCurrent flag is ignored, so the check is the same as restoring in place.
        return restoreAllowed(fInfo, (String) null);
    }

    public boolean restoreAllowed(FileInfo fInfo, String restoreName) {
        if (refusesSystemPath(restoreName)) {
            return false;
        }
        final Account account = getAccount();
        if (account == null || fInfo == null || fInfo.getFolderInfo() == null) {
            return false;
        }
        FolderInfo folderInfo = fInfo.getFolderInfo();
        // The file's own name and any restore name must both pass isSafeRelativePath and have
        // write permission. A blank restoreName means restoring in place.
        return isSafeRelativePath(fInfo.getRelativeName()) &&
                (StringUtils.isBlank(restoreName) || isSafeRelativePath(restoreName)) &&
                isPermitted(FolderPermission.get(folderInfo, AccessMode.READ_WRITE)) &&
                account.hasWritePermissions(folderInfo, fInfo.getRelativeName()) &&
                (StringUtils.isBlank(restoreName) || account.hasWritePermissions(folderInfo, restoreName));
    }

    private static boolean isSafeRelativePath(String relativeName) {
        // Every path element, split on slash and on backslash, is compared with the system
        // subdirectory name ignoring case, so the system directory is found whichever separator is
        // used.
        if (StringUtils.isBlank(relativeName) || !FileInfo.isSafeRelativeName(relativeName)) {
            return false;
        }
        for (String part : relativeName.split("[/\\\\]")) {
            if (Constants.POWERFOLDER_SYSTEM_SUBDIR.equalsIgnoreCase(part)) {
                // systemdir
                return false;
            }
        }
        return true;
    }

    @Override
    @Deprecated
    public FileInfo restore(FileInfo fInfo, boolean revertCurrent)
            throws IOException {
        String restoreName = null;
        if (!revertCurrent) {
            // Without revertCurrent, the version is restored next to the file. Example:
            // "report.pdf" at version 3 becomes "report_K_3.pdf" in the same directory.
            int i = fInfo.getFilenameOnly().lastIndexOf('.');
            // A name without extension gets the version at its end: "notes" -> "notes_K_3".
            if (i < 0) {
                i = fInfo.getFilenameOnly().length();
            }
            String filenameOnly = fInfo.getFilenameOnly().substring(0, i)
                    + "_K_" + fInfo.getVersion()
                    + fInfo.getFilenameOnly().substring(i);
            restoreName = fInfo.getRelativeName().replace(
                    fInfo.getFilenameOnly(), filenameOnly);
        }
        return restore(fInfo, restoreName);
    }

    @Override
    public FileInfo restore(FileInfo fInfo, String restoreName) throws IOException {
        Reject.ifNull(fInfo, "FileInfo");
        // Names of the system directory are refused before the permission check.
        if (refusesSystemPath(restoreName) || refusesSystemPath(fInfo.getRelativeName())) {
            throw new de.prinonor.powerfolder.security.SecurityException(fInfo.getFolderInfo()
                    + ": Restore into the system directory refused");
        }
        // Needs READ_WRITE on the folder, plus write permission on the file's name and on any
        // restore name.
        Permission reqPerm = FolderPermission.get(fInfo.getFolderInfo(),
                AccessMode.READ_WRITE);
        Account account = requiresPermission(reqPerm);
        FolderInfo folderInfo = fInfo.getFolderInfo();
        if (!account.hasWritePermissions(folderInfo, fInfo.getRelativeName()) ||
                (StringUtils.isNotBlank(restoreName) && !account.hasWritePermissions(folderInfo, restoreName))) {
            throw new de.prinonor.powerfolder.security.SecurityException(fInfo.getRelativeName() + ": no write permission at the restore target");
        }
        // Both names must stay inside the folder and out of the system directory. A refusal is
        // logged with the names and surfaces as a SecurityException.
        if (!isSafeRelativePath(fInfo.getRelativeName()) ||
                (StringUtils.isNotBlank(restoreName) && !isSafeRelativePath(restoreName))) {
            logWarning(folderInfo + ": Restore by " + account +
                    " refused, name outside of the folder: " + fInfo.getRelativeName() +
                    (StringUtils.isNotBlank(restoreName) ? " to " + restoreName : ""));
            throw new de.prinonor.powerfolder.security.SecurityException("Restore not allowed");
        }

        Folder folder = fInfo.getFolder(getController().getFolderRepository());
        if (folder == null) {
            logWarning("Unable to restore " + fInfo.toDetailString() +
                ". Folder not found.");
            return null;
        }
        Path localFile;
        // isCopy means a non-blank restore name different from the file's own name, so a new file
        // is written. Otherwise the current file is overwritten with the archived version.
        boolean isCopy = StringUtils.isNotBlank(restoreName) &&
                !fInfo.getRelativeName().equals(restoreName);
        try {
            // Failures from getDiskFile or checkRestoreTarget become one SecurityException with a
            // fixed message; the detail goes only to the log.
            localFile = folder.getDiskFile(isCopy
                    ? FileInfoFactory.lookupInstance(fInfo.getFolderInfo(), restoreName)
                    : fInfo);
            folder.checkRestoreTarget(localFile);
        } catch (SecurityException | IllegalArgumentException e) {
            // The restore target is not allowed or lies outside the folder.
            logWarning(folder + ": Restore by " + account +
                    " of " + fInfo.toDetailString() + " refused. " +
                    e.getMessage());
            throw new de.prinonor.powerfolder.security.SecurityException("Restore not allowed");
        }
        try {
            // A refused restore source is reported as an IOException saying the file is not in the
            // archive.
            folder.checkRestoreSource(fInfo);
        } catch (SecurityException e) {
            // The restore source is not allowed.
            logWarning(folder + ": Restore by " + account + " refused. " +
                e.getMessage());
            throw new IOException("Unable to restore file " +
                fInfo.getRelativeName() + ". Not found in archive");
        }
        // A copy has no current file to replace, so null is passed to the archiver.
        FileInfo currentInfo = isCopy ? null : folder.getFile(fInfo);
        if (!folder.getFileArchiver().restore(fInfo, currentInfo, localFile)) {
            throw new IOException("Unable to restore file " +
                fInfo.toDetailString() + ". Not found in archive");
        }
        FileInfo diskFile;
        // A copy is registered as a new file that carries the archived OID, hashes and tags,
        // marked with this call's member and account. In place, the existing file is rescanned as
        // changed by the account.
        if (isCopy) {
            MemberInfo restoredBy = getCallSource() != null ? getCallSource().getInfo() : null;
            Account acc = getAccount();
            AccountInfo restoreBy = acc != null && acc.isValid() ? acc.createInfo() : null;
            FileInfo copy = FileInfoFactory.newFile(folder, localFile,
                fInfo.getOID(), restoredBy, restoreBy, fInfo.getHashes(), false, fInfo.getTags());
            folder.scanChangedFile(copy);
            diskFile = folder.getFile(copy);
        } else {
            folder.scanChangedFile(account.createInfo(), fInfo);
            diskFile = folder.getFile(fInfo);
        }
        // Parent directories are rescanned afterwards so they reflect the restored file.
        folder.scanAllParentDirectories(account.createInfo(), diskFile);
        logInfo(folder + ": " + account + " restored version "
            + fInfo.getVersion() + " of " + fInfo.getRelativeName() + " to "
            + localFile);
        return diskFile;

    }

    @Override
    public void setArchiveMode(final FolderInfo foInfo, final int archiveVersions) {
        requiresPermission(FolderPermission.admin(foInfo));
        Folder folder = foInfo.getFolder(getController());
        Reject.ifNull(folder, "Unable to set archive setting. " +
                "Folder not found. " + foInfo);
        // Needs folder admin and a mounted folder; the count goes straight to the folder.
        folder.setArchiveVersions(archiveVersions);
    }

    public boolean setArchiveModeAllowed(FolderInfo foInfo, int count) {
        return foInfo != null && isPermitted(FolderPermission.admin(foInfo));
    }

    @Override
    public void setArchiveMode(FolderInfo foInfo, ArchiveMode archiveMode,
                               int versions) {
        // The archive mode is ignored, and only the version count is applied.
        setArchiveMode(foInfo, versions);
    }

    public boolean setArchiveModeAllowed(FolderInfo foInfo, ArchiveMode archiveMode, int count) {
        return setArchiveModeAllowed(foInfo, count);
    }

    @Override
    public ArchiveMode getArchiveMode(FolderInfo foInfo) {
        // Always FULL_BACKUP, for any folder, and getArchiveModeAllowed needs only a login.
        return ArchiveMode.FULL_BACKUP;
    }

    public boolean getArchiveModeAllowed(FolderInfo foInfo) {
        return getAccount() != null;
    }

    // -- Overall folder stuff -----------------------------------------------

    public boolean getVersionsPerFileAllowed(FolderInfo foInfo) {
        return foInfo != null && isPermitted(FolderPermission.read(foInfo));
    }

    @Override
    public int getVersionsPerFile(final FolderInfo foInfo) {
        requiresPermission(FolderPermission.read(foInfo));
        Folder folder = foInfo.getFolder(getController());
        // The mounted folder's archiver answers first, then the stored settings; a folder unknown
        // here raises IllegalStateException.
        if (folder != null) {
            return folder.getFileArchiver().getVersionsPerFile();
        } else {
            final FolderSettings fs = getDAOProvider().getFolderSettingsDAO().getById(foInfo.getId());
            if (fs != null) {
                return fs.getArchiveVersions();
            } else {
                throw new IllegalStateException(foInfo
                        + ": Unable to get versions setting. " +
                        "Folder not found on this server.");
            }
        }
    }

    @Override
    public boolean purgeArchive(final FolderInfo foInfo) {
        Account account = requiresPermission(FolderPermission.admin(foInfo));
        Folder folder = foInfo.getFolder(getController());
        // Not mounted here: the call is forwarded to the hosting cluster node when connected and
        // skipped for federated services. True is returned in every such case, also when nothing
        // was purged.
        if (folder == null) {
            ServerInfo server = findHostingServer(foInfo);
            if (server == null) {
                logWarning("Folder not found: " + foInfo.getName() + "/" + foInfo.getId());
            } else {
                if (server.isFederatedService()) {
                    logInfo("Not purging version history of federation folder " + foInfo.getLocalizedName() + " @ hosted server " + server);
                } else {
                    FolderService remoteService = getRemoteFolderService(server);
                    if (remoteService != null) {
                        remoteService.purgeArchive(foInfo);
                    } else {
                        logFine("Unable to get service on hosting server. Hosting server " + server.getName() + " not connected.");
                    }
                }
            }
            return true;
        }
        try {
            // After purging, the caller's account and, if found, the folder owner are reindexed.
            folder.getFileArchiver().purge(folder, account);

            // Reindex the accounts related to the folder.
            new AccountReindexer(getController()).reindex(account);

            Account owner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folder.getInfo());
            if (owner != null) {
                new AccountReindexer(getController()).reindex(owner);
            }

            return true;
        } catch (IOException e) {
            logWarning("Unable to purge archive of " + foInfo + ". " + e, e);
            return false;
        }
    }

    public boolean purgeArchiveAllowed(FolderInfo foInfo) {
        return foInfo != null && isPermitted(FolderPermission.admin(foInfo));
    }

    @Override
    public boolean purgeFromArchive(FileInfo fInfo) {
        // Admin permission is checked on the enclosing subfolder of the file, so a subfolder admin
        // can purge files below it.
        Account account = requiresPermission(FolderPermission.admin(resolveEnclosingFolder(fInfo)));
        Folder folder = fInfo.getFolderInfo().getFolder(getController());
        if (folder == null) {
            ServerInfo server = findHostingServer(fInfo.getFolderInfo());
            if (server == null) {
                logWarning("Folder not found: " + fInfo.getFolderInfo().getName() + "/" + fInfo.getFolderInfo().getId());
            } else {
                if (server.isFederatedService()) {
                    logInfo("Not purging version history of federation folder " + fInfo.getFolderInfo().getLocalizedName() + " @ hosted server " + server);
                } else {
                    FolderService remoteService = getRemoteFolderService(server);
                    if (remoteService != null) {
                        remoteService.purgeFromArchive(fInfo);
                    } else {
                        logFine("Unable to get service on hosting server. Hosting server " + server.getName() + " not connected.");
                    }
                }
            }
            return true;
        }
        try {
            // Same forwarding and reindexing as purgeArchive, for a single file; an IOException
            // gives false.
            folder.getFileArchiver().purge(fInfo, folder, account);

            // Reindex the accounts related to the folder.
            new AccountReindexer(getController()).reindex(account);

            Account owner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folder.getInfo());
            if (owner != null) {
                new AccountReindexer(getController()).reindex(owner);
            }


            return true;
        } catch (IOException e) {
            logWarning("Unable to purge archive of " + fInfo + ". " + e, e);
            return false;
        }
    }

    public boolean purgeFromArchiveAllowed(FileInfo fInfo) {
        return fInfo != null && fInfo.getFolderInfo() != null &&
                isPermitted(FolderPermission.admin(resolveEnclosingFolder(fInfo)));
    }

    // Upload Links

    @Override
    public String prepareFileLink(FolderInfo folderInfo, String filenameHint,
                                  String comment, char[] password, Date expiration) {
        if (!prepareFileLinkAllowed(folderInfo, filenameHint, comment, password, expiration)) {
            throw new NotAuthorizedException();
        }
        // Returns null when the folder is not mounted here, after the authorization check.
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logSevere("Can't get Folder for " + folderInfo.getName() + " to create FileLink for public upload.");
            return null;
        }
        // No upload links for an expired upload form.
        Date formBoundary = getUploadFormExpiry(folder);
        // A boundary that is not after now counts as expired, and that includes the epoch date
        // returned for an unreadable form.
        if (formBoundary != null && !formBoundary.after(new Date())) {
            logWarning(folderInfo + ": Upload form expired, no upload link for "
                    + getCallSource());
            throw new NotAuthorizedException();
        }
        // The link does not expire later than the upload form.
        if (formBoundary != null && (expiration == null || expiration.after(formBoundary))) {
            // Example: a form that expires in 5 days with a requested link expiry of 10 days gives
            // 5 days; no requested expiry also gives 5 days.
            expiration = formBoundary;
        }
        // The hint is trimmed, stripped of invalid characters and given a generated id in
        // parentheses, so two uploads with the same hint get separate directories: "Photos"
        // becomes "Photos (" + id + ")".
        final String fiName = PathUtils.removeInvalidFilenameChars(filenameHint.trim()) + " (" + IdGenerator.makeId() + ")";
        final Path localFile = PathUtils.createEmptyDirectory(folder.getLocalBase().resolve(fiName));
        // The new directory is registered as a FileInfo from this node, then an upload link is
        // made for it. createFileLink grants read and write only while upload forms are enabled.
        FileInfo fInfo = FileInfoFactory.newFile(folder, localFile, null, getController().getMySelf().getInfo(), null, null, true, null);
        FileLink fileLink = createFileLink(fInfo, null, true);

        // A null or empty password array leaves the link without a password.
        if (password != null && password.length != 0) {
            fileLink.setPassword(new String(password));
        }
        if (expiration != null) {
            fileLink.setExpirationDate(expiration);
        }
        getDAOProvider().getFileLinkDAO().store(fileLink);
        // The directory is scanned into the folder after the link is stored.
        folder.scanChangedFile((DirectoryInfo) fInfo);
        return fileLink.getId();
    }

    public boolean prepareFileLinkAllowed(FolderInfo folderInfo, String filenameHint,
                                          String comment, char[] password, Date expiration) {
        if (folderInfo == null || refusesSystemPath(filenameHint) || !hasUploadForm(folderInfo)) {
            return false;
        }
        // Needs a folder with an upload form file. Local calls and server nodes need nothing more;
        // everyone else needs read and write on the folder.
        if (getCallSource() == null || callFromServerNode()) {
            // Local calls and calls from server nodes are allowed.
            return true;
        }
        final Account account = getAccount();
        return account != null && getSecurityManager().hasPermission(account,
                FolderPermission.readWrite(folderInfo));
    }

    /**
     * Retrieves the expiry date contained in the upload form of the folder, or
     * null if the form has none.
     * <p>
     * An unreadable form counts as expired.
     */
    private Date getUploadFormExpiry(Folder folder) {
        try {
            final JSONObject formJson = FileLinkAPIServlet.getUploadFormMetaData(folder);
            // A form without an "expiration_date" key has no boundary; a value present is parsed
            // as an ISO date time.
            final Instant formExpiry = formJson.has("expiration_date")
                    ? DateUtil.parseISODateTimeToInstant(
                            String.valueOf(formJson.get("expiration_date")))
                    : null;
            return formExpiry != null ? Date.from(formExpiry) : null;
        } catch (Exception e) {
            logWarning(folder + ": Upload form unreadable. " + e);
            // new Date(0) is the epoch and always in the past, so prepareFileLink treats an
            // unreadable form as expired.
            return new Date(0);
        }
    }

    /**
     * Logs names that point into the system directory.
     *
     * @return true if the name stands inside the system directory and is
     *         therefore refused.
     */
    private boolean refusesSystemPath(String name) {
        // PathUtils.isInSystemSubDir decides. A name outside returns false without logging; a
        // refused one is logged with control characters shown as "?".
        if (!PathUtils.isInSystemSubDir(name)) {
            return false;
        }
        final Account account = getAccount();
        logWarning(name.replaceAll("\\p{Cntrl}", "?") + ": Refused for "
                + (account != null ? account.getUsername() : "none")
                + ", names the system directory");
        return true;
    }

    /** @return true if the folder has an upload form. */
    private boolean hasUploadForm(FolderInfo folderInfo) {
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            return false;
        }
        // True only when the folder is mounted here and its system subdirectory holds the form
        // file named from the folder id, the same file getUploadForm and storeUploadForm use.
        return Files.exists(folder.getSystemSubDir().resolve(
                "lp" + folder.getId() + ".json"));

    }

    // -- Encryption related --------------------------------------------------

    @Override
    public boolean isEncrypted(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        requiredAdminPermission();
        FolderRepository folderRepository = getController().getFolderRepository();
        Folder folder = folderRepository.getFolder(folderInfo);
        // Admin only. A folder not mounted here is reported as encrypted; a mounted one is
        // encrypted when its local base is a crypto instance.
        if (folder == null) {
            return true;
        }
        return EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase());
    }

    public boolean isEncryptedAllowed(FolderInfo folderInfo) {
        return isAdmin();
    }

    @Override
    public boolean encrypt(FolderInfo folderInfo, Account account) {
        if (!encryptAllowed(folderInfo, account)) {
            throw new NotAuthorizedException();
        }

        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(account, "Account");
        Reject.ifFalse(
            EncryptedFileSystemUtils
                .isEncryptionActivated(getController()),
            "Encrypted storage must be activated on the server");
        FolderRepository folderRepository = getController().getFolderRepository();
        // The target is the folder's pattern directory under the folders base, or under the
        // account base path with sticky storage, plus ".crypto".
        Path folderHomeBase = folderRepository.getFoldersBasedir();
        // Override folders basedir with user Account basepath
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
                && StringUtils.isNotBlank(account.getBasePath())) {
            folderHomeBase = Paths.get(account.getBasePath());
        }
        Folder folder = folderRepository.getFolder(folderInfo);
        if (folder == null) {
            logWarning("Failed to get folder " + folderInfo.getName()
                + " from user " + account.getUsername()
                + " for migration to encrypted vault.");
            return false;
        }
        folderInfo = folder.getInfo();
        if (!EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())) {
            Path targetFolderAbsolutePath = null;
            try {
                targetFolderAbsolutePath = Paths.get(
                    folderHomeBase
                        .resolve(
                            getFolderDirName(getController(), account, folderInfo) ).toString()
                            + ".crypto");

                // An existing non-empty target refuses the migration, an empty one is reused, and
                // a missing one is created.
                if (Files.exists(targetFolderAbsolutePath)
                    && !PathUtils.isEmptyDir(targetFolderAbsolutePath)) {
                    logWarning("Not encrypting folder "
                        + folder.getLocalizedName() + ". The directory "
                        + targetFolderAbsolutePath + " already exists.");
                    return false;
                }
                if (Files.notExists(targetFolderAbsolutePath)) {
                    Files.createDirectories(targetFolderAbsolutePath);
                }
                // Validate this is really an encryptable path
                Path targetFsBasedir = EncryptedFileSystemUtils
                    .getEncryptedFileSystem(getController(),
                        targetFolderAbsolutePath);
                // The target must open as an encrypted file system before any data moves;
                // otherwise IllegalStateException is thrown.
                if (!EncryptedFileSystemUtils.isCryptoInstance(targetFsBasedir)) {
                    throw new IllegalStateException();
                }

                // Move to crypto directory.
                moveFolder(folder, targetFolderAbsolutePath);
                // moveFolder needs server admin, which encryptAllowed already required. True means
                // the move was started without an IOException.
                return true;
            } catch (IOException e) {
                // IO failures are logged and false is returned.
                logSevere("Failed to encrypt folder " + folderInfo.getName()
                    + "! NOT moving from " + folder.getLocalBase() + " to "
                    + targetFolderAbsolutePath
                    + " for migration to encrypted vault.");
            }
        } else {
            logInfo("Folder " + folderInfo.getName() + " is already encrypted. No action needed here.");
            // Already encrypted? No action.
            return false;
        }
        return false;
    }

    public boolean encryptAllowed(FolderInfo folderInfo, Account account) {
        final Account myAccount = getAccount();
        return myAccount != null && myAccount.hasPermission(AdminPermission.INSTANCE);
    }

    // -- Hosting information -------------------------------------------------

    @Override
    public boolean isHostedOnThisServer(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        if (!isHostedOnThisServerAllowed(folderInfo)) {
            throw new NotAuthorizedException();
        }
        // True when the folder is mounted on this node.
        return hasLocalFolder(folderInfo);
    }

    @Override
    public boolean isHostedOnThisService(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        if (!isHostedOnThisServiceAllowed(folderInfo)) {
            throw new NotAuthorizedException();
        }
        // True when the folder is mounted or auto mounted here and is not federated.
        return isHostedOnService(folderInfo);
    }

    @Override
    public boolean isHostedInFederation(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        if (!isHostedInFederationAllowed(folderInfo)) {
            throw new NotAuthorizedException();
        }
        // Answers from the stored settings alone.
        return isFederatedFolder(folderInfo);
    }

    @Override
    public boolean isHostedInCloud(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        if (!isHostedInCloudAllowed(folderInfo)) {
            throw new NotAuthorizedException();
        }
        // True when the folder is mounted or auto mounted here, whether federated or not.
        return isInCloud(folderInfo);
    }

    public boolean isHostedOnThisServerAllowed(FolderInfo folderInfo) {
        return canReadFolder(folderInfo);
    }

    public boolean isHostedOnThisServiceAllowed(FolderInfo folderInfo) {
        return canReadFolder(folderInfo);
    }

    public boolean isHostedInFederationAllowed(FolderInfo folderInfo) {
        return canReadFolder(folderInfo);
    }

    public boolean isHostedInCloudAllowed(FolderInfo folderInfo) {
        return canReadFolder(folderInfo);
    }

    private boolean canReadFolder(FolderInfo folderInfo) {
        // Server nodes may always ask
        if (callFromServerNode()) {
            return true;
        }

        // Everybody else needs a login and read permission on a non-null folder.
        final Account account = getAccount();
        return account != null && folderInfo != null && account.hasReadPermissions(folderInfo);
    }

    /** @return true if the folder is hosted on this service. */
    public static boolean hostedOnThisService(Controller controller, final FolderInfo folderInfo) {
        return isFolderHosted(controller, DAOProvider.getInstance(controller), folderInfo);
    }

    /** @return true if the folder exists on this node. */
    private boolean hasLocalFolder(final FolderInfo folderInfo) {
        // Mounted on this node, ignoring the stored settings.
        return folderInfo.getFolder(getController()) != null;
    }

    /**
     * @return true if the folder is currently being created on this node.
     */
    public static boolean isBeingCreated(FolderInfo folderInfo) {
        // True only between the start of createFolder's mounting step and its finally block.
        return foldersBeingCreated.contains(folderInfo);
    }

    /** @return true if the folder is hosted on this service. */
    private boolean isHostedOnService(final FolderInfo folderInfo) {
        return isFolderHosted(getController(), getDAOProvider(), folderInfo);
    }

    /** @return true if the folder is a federated folder. */
    private boolean isFederatedFolder(final FolderInfo folderInfo) {
        return getDAOProvider().getFolderSettingsDAO().isStoredInFederation(folderInfo);
    }

    /** @return true if the folder is in cloud storage. */
    private boolean isInCloud(final FolderInfo folderInfo) {
        return isFolderKnown(getController(), getDAOProvider(), folderInfo);
    }

    /**
     * Tells whether the folder is mounted on this node or known by the
     * folder settings.
     */
    static boolean isFolderKnown(final Controller controller,
                                 final DAOProvider daoProvider,
                                 final FolderInfo folderInfo) {
        // Known means mounted here or auto mounted according to the stored settings.
        return folderInfo.getFolder(controller) != null
                || daoProvider.getFolderSettingsDAO().isAutoMounted(folderInfo);
    }

    /**
     * Finds the permission an account holds for a folder.
     *
     * @return the permission of the account for the folder, or null if
     *         none was found.
     */
    private static FolderPermission findFolderPermission(final Account account,
                                                         final FolderInfo folderInfo) {
        if (account == null) {
            return null;
        }
        // Returns the first FolderPermission for exactly this folder in the account's permission
        // list, whatever its access mode.
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof FolderPermission
                    && ((FolderPermission) permission).getFolder().equals(folderInfo)) {
                return (FolderPermission) permission;
            }
        }
        return null;
    }

    private static boolean isFolderHosted(final Controller controller,
                                          final DAOProvider daoProvider,
                                          final FolderInfo folderInfo) {
        final FolderSettingsDAO folderSettingsDAO = daoProvider.getFolderSettingsDAO();
        // Hosted means mounted here or auto mounted, and in both cases not federated.
        final boolean isFolderHosted = (folderInfo.getFolder(controller) != null
                || folderSettingsDAO.isAutoMounted(folderInfo))
                && !folderSettingsDAO.isStoredInFederation(folderInfo);
        return isFolderHosted;
    }


    @Override
    public String getWebDAVURL(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        if (!getWebDAVURLAllowed(foInfo)) {
            throw new NotAuthorizedException();
        }
        // Callers that are not server nodes and lack read permission get null rather than an
        // exception.
        if (!callFromServerNode() && !getAccount().hasReadPermissions(foInfo)) {
            return null;
        }

        FolderSettings folderSettings = getDAOProvider().getFolderSettingsDAO().getById(foInfo.id);
        // A URL exists only when the folder's stored server has a web URL. The host part is this
        // node's link for "/webdav" plus a slash.
        if (folderSettings != null && folderSettings.getServer() != null && !StringUtils.isBlank(folderSettings.getServer().getWebUrl())) {

            // Determine WebDAV URL
            String webDAVHost = LinkBuilder.buildUrl(getController(), "/webdav") + '/';
            Account account = getAccount();
            String webDAVURL;
            // Owners get a readable path: spaces and backslashes become underscores before
            // escaping, and any remaining spaces afterwards, so "My Docs" gives
            // ".../webdav/My_Docs". Everyone else gets the Base64 encoded folder id.
            if (account != null && account.hasOwnerPermission(foInfo)) {
                // Readable folder name for the owner
                webDAVURL = webDAVHost
                        + VelocityTools.escapeXSite(foInfo.getName()
                                .replace(" ", "_").replace("\\", "_").trim())
                                .replace(" ", "_");
            } else {
                // Not owner, so use the encoded folder ID.
                webDAVURL = webDAVHost + Base64.encodeString(foInfo.getId());
            }
            return webDAVURL;
        } else {
            return null;
        }
    }

    public boolean getWebDAVURLAllowed(FolderInfo foInfo) {
        return callFromServerNode() || getAccount() != null;
    }

    // -- Folder information ------------------------------------------------

    @Override
    public String getOwnerDisplayname(FolderInfo foInfo) {
        requiresPermission(FolderPermission.read(foInfo));
        // A subfolder reports the owner of its top folder; the DAO method returns the owner's
        // display name.
        FolderInfo top = foInfo.isSubFolder() ? foInfo.getTopFolder() : foInfo;
        return getDAOProvider().getAccountDAO().getFolderOwnerDisplayName(top);
    }

    public boolean getOwnerDisplaynameAllowed(FolderInfo foInfo) {
        return foInfo != null && isPermitted(FolderPermission.read(foInfo));
    }

    // File Links
    @Override
    public String getDownloadLink(FileInfo fInfo) {
        if (!getDownloadLinkAllowed(fInfo)) {
            throw new NotAuthorizedException();
        }
        // Reuses the existing link or creates one with the caller as creator. getFileLink differs
        // only in returning the link URI instead of the download URI.
        FileLink fileLink = getOrCreateLink(fInfo);
        return toServerUrl(fileLink.getDownloadURI());
    }

    public boolean getDownloadLinkAllowed(FileInfo fInfo) {
        return hasFileLinkAdmin(fInfo);
    }

    @Override
    public String getFileLink(FileInfo fInfo) {
        if (!getFileLinkAllowed(fInfo)) {
            throw new NotAuthorizedException();
        }
        FileLink fileLink = getOrCreateLink(fInfo);
        return toServerUrl(fileLink.getLinkURI());
    }

    public boolean getFileLinkAllowed(FileInfo fInfo) {
        return hasFileLinkAdmin(fInfo);
    }

    private boolean hasFileLinkAdmin(FileInfo fInfo) {
        // Admin of the enclosing subfolder is enough to create or fetch a link.
        final Account account = getAccount();
        // Create or get link requires admin permission on the folder.
        return account != null && fInfo != null &&
                account.hasPermission(FolderPermission.admin(resolveEnclosingFolder(fInfo)));
    }

    @Override
    public void removeFileLink(FileInfo fInfo) {
        if (!removeFileLinkAllowed(fInfo)) {
            throw new NotAuthorizedException();
        }
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fInfo);
        if (fileLink != null) {
            getDAOProvider().getFileLinkDAO().delete(fileLink);
            logInfo(fileLink + ": File link deleted by " + getAccount());
        }
    }

    public boolean removeFileLinkAllowed(FileInfo fInfo) {
        // Unlike creation, removal checks admin on the file's folder itself, not on an enclosing
        // subfolder.
        final Account account = getAccount();
        // Removing a link requires admin permission on the folder.
        return account != null && fInfo != null &&
                account.hasPermission(FolderPermission.admin(fInfo.getFolderInfo()));
    }

    /**
     * Returns a download link to be embedded into an e-mail template. Only
     * handed out if the account may read the folder. Reuses an existing link
     * or creates a new one.
     */
    public String getDownloadLinkForTemplate(FileInfo fInfo) {
        if (!getDownloadLinkForTemplateAllowed(fInfo)) {
            throw new NotAuthorizedException();
        }
        // Plain read permission on the folder is enough here, whereas getDownloadLink needs folder
        // admin.
        FileLink fileLink = getOrCreateTemplateLink(fInfo);
        return toServerUrl(fileLink.getDownloadURI());
    }

    public boolean getDownloadLinkForTemplateAllowed(FileInfo fInfo) {
        if (fInfo == null) {
            return false;
        }
        final Account account = getAccount();
        return account != null && account.hasPermission(FolderPermission.read(fInfo.getFolderInfo()));
    }

    private FileLink getOrCreateTemplateLink(FileInfo fInfo) {
        if (fInfo == null) {
            return null;
        }
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fInfo);
        if (fileLink == null) {
            // A new template link always grants read and gets no expiry or download limit here,
            // unlike createFileLink. An existing link is returned as it is.
            fileLink = new FileLink(fInfo, ConfigurationServerEntry.FILE_LINK_RANDOM_ID_ENABLED
                            .getValueBoolean(getController()));
            // Template links grant read access
            fileLink.setPublicPermission(FolderPermission.read(fileLink.getFolderInfo()));
            final Account account = getAccount();
            fileLink.setCreator(account != null ? account.createInfo() : null);
            getDAOProvider().getFileLinkDAO().store(fileLink);
            logInfo("Created file link " + fileLink.getId() + " for email template to " + fInfo);
        }
        return fileLink;
    }

    /** Creates new or gets existing link for file info. */
    private FileLink getOrCreateLink(FileInfo fInfo) {
        Reject.ifNull(fInfo, "FileInfo");
        FileLink fileLink = getDAOProvider().getFileLinkDAO()
                .findByFileInfo(fInfo);
        if (fileLink == null) {
            // getAccount is not null here, since both callers' allowed checks required a login.
            return createFileLink(fInfo, getAccount().createInfo(), false);
        }
        return fileLink;
    }

    /**
     * Resolves the folder a file belongs to for permission checks: the
     * enclosing sub folder among the account's folders, or else the folder
     * of the FileInfo.
     */
    private FolderInfo resolveEnclosingFolder(FileInfo fInfo) {
        final Account account = getAccount();
        if (account == null) {
            return fInfo.getFolderInfo();
        }
        // Example: for file "team/a.txt" in top folder X, when the account holds X's subfolder
        // "team", that subfolder is used. Without a login, or without such a subfolder, the file's
        // own folder is used.
        FolderInfo subFolder = FolderInfo.findEnclosingSubFolder(account.getFolders(),
            fInfo.getFolderInfo(), fInfo.getRelativeName());
        return subFolder != null ? subFolder : fInfo.getFolderInfo();
    }

    /**
     * @return the validity of new file links, in days, or 0 for no limit
     */
    public static int newFileLinkValidityDays(Controller controller) {
        final int defaultDays = fileLinkValidityDays(controller,
                ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT);
        final int maximumDays = fileLinkValidityDays(controller,
                ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM);
        // Examples: default 30 with maximum 14 gives 14; default 0 with maximum 14 gives 14;
        // default 30 with maximum 0 gives 30; both 0 gives 0, no limit.
        if (defaultDays <= 0) {
            return maximumDays; // no default set, the maximum is used
        }
        // The default may not exceed the maximum.
        return maximumDays > 0 ? Math.min(defaultDays, maximumDays) : defaultDays;
    }

    /**
     * A blank, zero or negative setting means no limit.
     *
     * @return the limit in days, or 0 for no limit.
     */
    public static int fileLinkValidityDays(Controller controller,
                                           ConfigurationServerEntry setting) {
        if (!setting.hasNonBlankValue(controller)) {
            return 0;
        }
        final Integer days = setting.getValueInt(controller);
        // A blank setting gives 0, and so does -5. Only a positive value such as 7 is returned as
        // it is.
        return days != null && days > 0 ? days : 0;
    }

    /**
     * Create the file link for the file.
     *
     * @param fInfo
     * @param creator the creating account, or null
     * @param uploadLink true if this is an upload link
     * @return the file link
     */
    private FileLink createFileLink(FileInfo fInfo, AccountInfo creator,
            boolean uploadLink) {
        Reject.ifNull(fInfo, "FileInfo");
        // An existing link for the file is returned unchanged, so creator, permission and limits
        // apply only to new links.
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(
                fInfo);
        if (fileLink == null) {
            boolean useRandomIds = ConfigurationServerEntry.FILE_LINK_RANDOM_ID_ENABLED
                    .getValueBoolean(getController());
            fileLink = new FileLink(fInfo, useRandomIds);
            fileLink.setCreator(creator);

            boolean uploadFolder = ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController());
            // Upload links get read and write only while FOLDER_UPLOAD_FORM_ENABLED is set;
            // otherwise they get read, like download links.
            if (uploadFolder && uploadLink) {
                // Read/Write for upload links.
                fileLink.setPublicPermission(FolderPermission.readWrite(fileLink.getFolderInfo()));
            } else {
                // Read for Download Links
                fileLink.setPublicPermission(FolderPermission.read(fileLink.getFolderInfo()));
            }
            int validityDays = newFileLinkValidityDays(getController());
            if (validityDays > 0) {
                // One day is 86,400,000 ms, and the long cast avoids int overflow beyond 24 days.
                // 7 days gives now plus 604,800,000 minus 1 ms, so the link ends one millisecond
                // before the same time a week later.
                fileLink.setExpirationDate(new Date(new Date().getTime() +
                    (((long) validityDays) * 86400000) - 1));
            }
            // -1 is kept when neither setting has a value; the default wins over the maximum when
            // both are set.
            int maxDownloads = -1;
            if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                    .hasNonBlankValue(getController())) {
                maxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                        .getValueInt(getController());
            } else if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                .hasNonBlankValue(getController())) {
                maxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                        .getValueInt(getController());
            }
            fileLink.setMaxDownloads(maxDownloads);
            getDAOProvider().getFileLinkDAO().store(fileLink);
            if (creator != null) {
                logInfo("Created file link " + fileLink.getId() + " to " + fInfo + " by " + creator.getUsername());
            } else {
                // Without a creator, the log names the file's directory instead.
                logInfo("Created file link " + fileLink.getId() + " to " + fInfo + " by " + fInfo.getDirectory().getFilenameOnly());
            }
        }
        return fileLink;
    }

    /**
     * Builds the full server URL for the given URI.
     *
     * @param uri
     * @return the full URL
     */
    private String toServerUrl(String uri) {
        return LinkBuilder.buildUrl(getController(), uri);
    }


    @Override
    public long[] calculateSizes(Collection<FolderInfo> folderInfos) {
        if (!calculateSizesAllowed(folderInfos)) {
            throw new NotAuthorizedException();
        }
        String[] folderIdCollection = FolderInfo.ids(folderInfos);
        // The sizes come from the stored folder settings, not from mounted folders.
        return getDAOProvider().getFolderSettingsDAO().getStorageSizes(folderIdCollection);
    }

    public boolean calculateSizesAllowed(Collection<FolderInfo> folderInfos) {
        if (callFromServerNode()) {
            return true;
        }
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        // A null or empty collection is allowed for any logged-in account. Otherwise every folder
        // must be non-null and readable.
        if (folderInfos == null || folderInfos.isEmpty()) {
            return true;
        }
        for (FolderInfo folderInfo : folderInfos) {
            if (folderInfo == null || !account.hasReadPermissions(folderInfo)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(
            Collection<FolderInfo> folderInfos) {
        // A null or empty collection gives an empty map without requiring a login.
        if (folderInfos == null || folderInfos.isEmpty()) {
            return Collections.emptyMap();
        }
        Account account = requiresLogin();
        String[] folderIdCollection = FolderInfo.ids(folderInfos);
        Map<FolderInfo, FolderStatisticInfo> mapOfSizes = new HashMap<>();
        Collection<FolderSettings> folderSettingsCollection = getDAOProvider().getFolderSettingsDAO()
                .findByIds(folderIdCollection);

        Map<Member, Collection<FolderInfo>> memberToFolders = new HashMap<>();
        for (FolderSettings folderSettings : folderSettingsCollection) {
            // One folder that is neither readable nor covered by server admin aborts the whole
            // call with a SecurityException.
            if (account.hasReadPermissions(folderSettings.getFolder()) || account.hasPermission(AdminPermission.INSTANCE)) {
                Member fallbackServer = null;
                // The serving member is the folder's stored server, and federated folders are
                // skipped entirely. Without a stored server, this node serves if the folder is
                // mounted here. Folders with neither still get their stored statistics.
                if (folderSettings.getServer() != null) {
                    // Skip federated folders
                    if (folderSettings.getServer().isFederatedService()) {
                        continue;
                    }
                    fallbackServer = folderSettings.getServer().getNode().getNode(getController(), true);
                } else {
                    Folder localFolder = folderSettings.getFolder().getFolder(getController());
                    if (localFolder != null) {
                        // Use local instance.
                        fallbackServer = getController().getMySelf();
                    }
                }
                // Stored statistics, or a fresh empty one, are completed from the settings'
                // storage values as a fallback before the serving member is asked.
                FolderStatisticInfo clonedFolderStatsInfo = folderSettings.loadStatistic();
                if (clonedFolderStatsInfo == null) {
                    // no stored statistics, create a new one
                    clonedFolderStatsInfo = new FolderStatisticInfo(folderSettings.getFolder());
                }
                this.applyStorageStatistics(clonedFolderStatsInfo, folderSettings);
                mapOfSizes.put(folderSettings.getFolder(), clonedFolderStatsInfo);

                // Folders are grouped per serving member so each member is asked only once.
                if (fallbackServer != null) {
                    Collection<FolderInfo> remoteFolderInfos = memberToFolders
                            .get(fallbackServer);
                    if (remoteFolderInfos == null) {
                        remoteFolderInfos = new LinkedList<>();
                    }
                    remoteFolderInfos.add(folderSettings.getFolder());
                    memberToFolders.put(fallbackServer, remoteFolderInfos);
                }
            } else {
                throw new de.prinonor.powerfolder.security.SecurityException("Permission denied to " + account.getUsername());
            }
        }
        

        for (Map.Entry<Member, Collection<FolderInfo>> entry : memberToFolders.entrySet()) {
            // Retrieve folder statistics from the serving server
            Member server = entry.getKey();
            Collection<FolderInfo> folderInfoCollection = entry.getValue();
            // Results from the serving member replace the stored fallback for the same folder in
            // the map. A remote failure is logged and leaves the fallback in place.
            if (server.isMySelf()) {
                mapOfSizes.putAll(getLocalStatisticInfo( folderInfoCollection));
            } else {
                try {
                    FolderService otherFolderService = ServiceRegistry.getRemoteService(
                            getController(), server, FolderService.class);
                    Map<FolderInfo, FolderStatisticInfo> serverMapOfSizes = otherFolderService
                            .getLocalStatisticInfo( folderInfoCollection);
                    mapOfSizes.putAll(serverMapOfSizes);
                } catch (RemoteCallException re) {
                    logFine("Unable to retrieve folder stats from "
                            + server.getNick() + " for "
                            + folderInfoCollection.size() + " folders. "
                            + re.getCause().getMessage());
                    logFiner(re);
                } catch (Exception e) {
                    logWarning("Unable to retrieve folder stats from "
                            + server.getNick() + " for "
                            + folderInfoCollection.size() + " folders. " + e);
                    logFiner(e);
                }
            }
        }

        return mapOfSizes;
    }

    /**
     * Copies storage values from the persisted folder settings onto a folder
     * statistics info. {@code -1} marks a missing value.
     *
     * @param info
     *            statistics info to fill
     * @param settings
     *            persisted folder settings
     */
    private void applyStorageStatistics(@NotNull FolderStatisticInfo info, @NotNull FolderSettings settings) {

        // For example, stored used storage null gives a total size of -1, while 2048 gives 2048.
        info.setArchiveSize(settings.getArchivedStorage() != null
                ? settings.getArchivedStorage() : -1);
        info.setTotalSize(settings.getUsedStorage() != null
                ? settings.getUsedStorage() : -1);
        info.setTotalFilesCount(settings.getItemsCount() != null
                ? settings.getItemsCount() : -1);
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(
            Collection<FolderInfo> folderInfos) {
        Map<FolderInfo, FolderStatisticInfo> sizeMap = new HashMap<>(folderInfos.size());
        Account account = requiresLogin();
        for (FolderInfo folderInfo : folderInfos) {
            // One unreadable folder without server admin aborts the call with a SecurityException.
            if (account.hasReadPermissions(folderInfo) || account.hasPermission(AdminPermission.INSTANCE)) {
                Folder folder = folderInfo.getFolder(getController());
                if (folder != null) {
                    FolderStatisticInfo localFolderStats = folder.getStatistic().getInfo();
                    // Folders not mounted here, and mounted ones without statistics yet, are left
                    // out of the map.
                    if (localFolderStats == null) {
                        // no statistics yet
                        continue;
                    }
                    // The stored storage values overwrite those of the live statistics.
                    FolderSettings settings = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.id);
                    if (settings != null) {
                        applyStorageStatistics(localFolderStats, settings);
                    }
                    sizeMap.put(folderInfo, localFolderStats);
                }
            } else {
                throw new de.prinonor.powerfolder.security.SecurityException("Permission denied to " + account.getUsername());
            }
        }
        return sizeMap;
    }

    public boolean getCloudStatisticInfoAllowed(Collection<FolderInfo> folderInfos) {
        // A null collection is allowed here, and getCloudStatisticInfo then returns an empty map.
        return canReadAllFolders(folderInfos);
    }

    public boolean getLocalStatisticInfoAllowed(Collection<FolderInfo> folderInfos) {
        return folderInfos != null && canReadAllFolders( folderInfos);
    }

    /**
     * @return true if the account is an admin or may read every listed
     *         folder.
     */
    private boolean canReadAllFolders( Collection<FolderInfo> folderInfos) {
        final Account account = getAccount();
        if (account == null) {
            return false;
        }
        // Admins pass for any collection. For everyone else, a single null or unreadable entry
        // denies.
        if (folderInfos == null || account.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        for (FolderInfo folderInfo : folderInfos) {
            if (folderInfo == null || !account.hasReadPermissions(folderInfo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the data of the folder into the deleted directory of its storage
     * path.
     *
     * @param controller
     *            the controller.
     * @param partialFolderInfo
     *            the folder.
     * @param localBase
     *            the local directory of the folder.
     * @return the backup directory.
     */
    public static Path removePhysical(final Controller controller,
            FolderInfo partialFolderInfo, Path localBase) {
        // Encrypted paths are refused, before the null check.
        Reject.ifTrue(EncryptedFileSystemUtils.isCryptoInstance(localBase),
                "CryptoPaths not allowed.");
        Reject.ifNull(localBase, "Local base is null");

        java.nio.file.Path oldBaseDir = null;
        List<StoragePath> baspaths = DAOProvider.getInstance(controller)
                .getStoragePathDAO().listAll();
        // The first stored storage path containing localBase becomes the base. Without one, the
        // folders base directory is used and a warning is logged.
        for (StoragePath storagepath : baspaths) {
            if (localBase.startsWith(storagepath.getPathObject())) {
                oldBaseDir = storagepath.getPathObject();
                break;
            }
        }
        if (oldBaseDir == null) {
            oldBaseDir = controller.getFolderRepository().getFoldersBasedir();
            logger.warning(
                "Storage path not found of " + localBase + ". Using: "
                    + oldBaseDir);
        }

        // Where to move the folder to?
        String deleteDir = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR
                        .getValue(controller);

        // The backup keeps the folder's path below the deleted directory. Example: base "/data",
        // localBase "/data/alice/Docs" and deleted directory "trash" give
        // "/data/trash/alice/Docs", or whatever path createEmptyDirectory returns for it.
        Path relBaseDir = oldBaseDir.relativize(localBase);
        Path backupFolderPath = PathUtils.createEmptyDirectory(oldBaseDir
                .resolve(deleteDir).resolve(relBaseDir));

        // Nothing is moved when the local directory is already gone, but the prepared backup path
        // is still returned.
        if (Files.exists(localBase)) {
            try {
                // Atomic move into the emptied backup directory.
                Files.delete(backupFolderPath);
                // The empty backup directory was deleted just before this move, because Files.move
                // without a replace option fails when the target exists.
                Files.move(localBase, backupFolderPath);
                logger.fine(partialFolderInfo + ": Moved(atomic) data from "
                    + localBase + " to " + backupFolderPath);
            } catch (IOException e1) {
                // Fallbacks follow: first a recursive move, then copy and delete. A final failure
                // is only logged, and the backup path is returned in every case.
                try {
                    Files.delete(backupFolderPath);
                    // Fall-back to single recursive move
                    PathUtils.recursiveMoveVisitor(localBase, backupFolderPath);
                    logger.info(partialFolderInfo + ": Moved(single) data from "
                        + localBase + " to " + backupFolderPath
                        + " Atomic moved failed because: " + e1);
                } catch (IOException e2) {
                    // Last resort: copy files recursively and delete afterwards
                    try {
                        PathUtils.recursiveCopy(localBase, backupFolderPath);
                        PathUtils.recursiveDelete(localBase);

                        logger.info(partialFolderInfo
                            + ": Copied and removed data from " + localBase
                            + " to " + backupFolderPath
                            + " Recursive move failed because: " + e2);
                    } catch (Exception e3) {
                        logger.warning(partialFolderInfo
                                + ": Unable to move or copy " + localBase
                                + " to backup " + backupFolderPath + ". " + e3);
                    }
                }
            }
        }
        return backupFolderPath;
    }

    /** Returns the server which is hosting the folder. */
    private ServerInfo findHostingServer(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Folder info is null.");
        // Null when no settings row exists; otherwise the settings' server, which may be null as
        // well.
        FolderSettings fs = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.getId());
        if (fs == null) {
            return null;
        } else {
            return fs.getServer();
        }
    }

    /** Returns the remote folder service on the given server, if connected. */
    private FolderService getRemoteFolderService(ServerInfo server) {
        Reject.ifNull(server, "Server info is null.");
        FolderService otherFolderService = null;
        // Null for this node itself or for a node that is not connected, so callers skip the
        // remote call.
        if (!server.equals(getService(ClusterService.class).getServerInfo())) {
            Member remoteMember = server.getNode().getNode(getController(),
                    true);
            if (remoteMember.isConnected()) {
                otherFolderService = ServiceRegistry.getRemoteService(
                        getController(), remoteMember, FolderService.class);
            }
        }
        return otherFolderService;
    }

    // Storage path correction:
    // Checks if the folder directory matches the setting
    // ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN.

    public boolean isStoragePathCorrectAllowed(FolderInfo folderInfo, Account accountAffected) {
        // Server nodes may always check; everyone else needs server admin.
        if (callFromServerNode()) {
            return true;
        }
        final Account account = getAccount();
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    @Override
    public boolean isStoragePathCorrect(FolderInfo folderInfo, Account accountAffected) {
        if (!isStoragePathCorrectAllowed(folderInfo, accountAffected)) {
            throw new NotAuthorizedException();
        }
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(accountAffected, "Account");
        // An account not found in the database counts as correct, so nothing is moved for it.
        Account account = findChargedAccount(folderInfo, accountAffected);
        if (account == null) {
            return true;
        }
        // Sub folders live inside their parent.
        Folder subFolder = getController().getFolderRepository().getFolder(folderInfo);
        // The mounted folder's info is preferred, since the info given may not say that it is a
        // subfolder.
        FolderInfo folderToExamine = subFolder != null ? subFolder.getInfo() : folderInfo;
        if (folderToExamine.isSubFolder()) {
            return true;
        }
        // Only folders stored in the cloud are checked.
        FolderSettings folderSettings = getDAOProvider().getFolderSettingsDAO().getById(folderInfo.id);
        // Folders whose settings say they are not stored in the cloud count as correct; missing
        // settings fall through to the check.
        if (folderSettings != null && !folderSettings.isStoredInCloud()) {
            return true;
        }
        FolderRepository folderRepository = getController().getFolderRepository();
        Path currentStoragePath;
        // The stored storage path is used when set; otherwise the mounted folder's physical
        // directory. An unmounted folder without a stored path counts as correct.
        if (folderSettings != null && StringUtils.isNotBlank(folderSettings.getStoragePathAsString())) {
            currentStoragePath = Paths.get(folderSettings.getStoragePathAsString());
        } else {
            Folder folder = folderRepository.getFolder(folderInfo);
            // Not mounted on this node? Nothing for us to do.
            if (folder == null) {
                logFine(folderInfo + ": Unable to determine storage path. Folder not mounted. Owner: " + account);
                return true;
            }
            folderInfo = folder.getInfo();
            currentStoragePath = folder.getPhysicalDir();
        }
        // Override folders basedir with user Account basepath
        Path folderHomeBase = folderRepository.getFoldersBasedir();
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
                && StringUtils.isNotBlank(account.getBasePath())) {
            folderHomeBase = Paths.get(account.getBasePath());
        }
        // The expected path is the pattern directory without the id suffix, and a current
        // ".crypto" path is compared with the expected path plus ".crypto". Example: base "/data"
        // and pattern result "alice/Docs" make "/data/alice/Docs.crypto" correct.
        Path correctStoragePath = folderHomeBase.resolve(getFolderDirName(getController(), account, folderInfo));
        if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStoragePath)) {
            correctStoragePath = Paths.get(correctStoragePath.toString() + ".crypto");
        }
        boolean storagePathCorrect = currentStoragePath.equals(correctStoragePath);
        if (storagePathCorrect) {
            if (isFine()) {
                logFine("isStoragePathCorrect for " + account.getUsername() + " "
                        + folderInfo + " currentStoragePath=" + currentStoragePath + " ("
                        + currentStoragePath.getClass().getSimpleName() + ") correctStoragePath=" + correctStoragePath + " CORRECT");
            }
        } else {
            if (isFine()) {
                logFine("isStoragePathCorrect for " + account.getUsername() + " folder "
                        + folderInfo.getName() + '/' + folderInfo.getId()
                        + " currentStoragePath=" + currentStoragePath + " correctStoragePath=" + correctStoragePath +
                        " (" + currentStoragePath.getClass().getSimpleName() + ") is INCORRECT");
            }
        }
        return storagePathCorrect;
    }

    private Account findChargedAccount(FolderInfo folderInfo, Account accountWhichIsAffected) {
        Account account = getDAOProvider().getAccountDAO().findByOID(
                accountWhichIsAffected.getOID());
        if (account == null) {
            logFine(folderInfo + ": Storage path left as is. Charged account not found: " + accountWhichIsAffected.getOID());
            return null;
        }
        return account;
    }

    public boolean correctStoragePathAllowed(FolderInfo folderInfo, Account accountAffected,
                                             boolean noDryRun) {
        final Account account = getAccount();
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Moves the folder to the directory expected by the path pattern.
     *
     * @param folderInfo
     * @param accountAffected
     * @param noDryRun
     *            if false, the storage paths are only compared, no files are
     *            moved.
     */
    @Override
    public void correctStoragePath(FolderInfo folderInfo, Account accountAffected,
                                   boolean noDryRun) {
        if (!correctStoragePathAllowed(folderInfo, accountAffected, noDryRun)) {
            throw new NotAuthorizedException();
        }
        Reject.ifNull(accountAffected, "Account");
        // Nothing is done for an unknown account or a folder not mounted here.
        Account account = findChargedAccount(folderInfo, accountAffected);
        if (account == null) {
            return;
        }
        FolderRepository folderRepository = getController().getFolderRepository();
        Folder folder = folderRepository.getFolder(folderInfo);
        if (folder == null) {
            return;
        }
        // A sub folder lives inside its parent and has no storage path of
        // its own.
        FolderInfo holder = folder.getInfo();
        if (holder.isSubFolder()) {
            logFine(holder + ": Skipping storage path correction - subfolders live inside their parent");
            return;
        }
        // Safety for empty named folder.
        if (StringUtils.isBlank(folder.getName())) {
            // A folder with a blank name is left where it is.
            logWarning(account + ". " + holder + ": Name of folder is empty - Doing nothing.");
            return;
        }
        // Override folders basedir with user Account basepath
        Path folderHomeBase = folderRepository.getFoldersBasedir();
        // Same base choice as isStoragePathCorrect: the folders base, or the account base path
        // with sticky storage.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
                && StringUtils.isNotBlank(account.getBasePath())) {
            folderHomeBase = Paths.get(account.getBasePath());
        }
        Path currentStorePath = folder.getPhysicalDir();
        boolean isEncrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStorePath);
        // Two targets are accepted: the plain pattern directory and the one with "-" plus the
        // folder id. A folder already at either one is not moved.
        Path expectedMovePath = folderHomeBase.resolve(getFolderDirName(getController(), account, holder, false, isEncrypted));
        Path expectedMovePathWithId = folderHomeBase.resolve(getFolderDirName(getController(), account, holder, true, isEncrypted));
        if (!currentStorePath.equals(expectedMovePath) && !currentStorePath.equals(expectedMovePathWithId)) {
            Folder existingFolder = getController().getFolderRepository()
                    .findExistingFolder(expectedMovePath);
            // The id variant is chosen when the plain target belongs to another folder or holds
            // files. Example: "Docs" already taken gives "Docs-" followed by the id.
            if (existingFolder != null && !folder.equals(existingFolder)) {
                // Directory used by another folder
                expectedMovePath = expectedMovePathWithId;
            } else if (Files.exists(expectedMovePath)
                    && !PathUtils.isEmptyDir(expectedMovePath)) {
                // Target dir is not empty!
                expectedMovePath = expectedMovePathWithId;
            }
            // Do not move if another server of the own cluster is connected.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                // A connected server of the own cluster other than this node turns the call into a
                // dry run.
                for (Member member : folder.getConnectedMembers()) {
                    boolean isServerOfOwnCluster = ClusterManager.isClusterServer(getController(), member);
                    if (isServerOfOwnCluster && !member.isMySelf()) {
                        logWarning(folder + ": Concurrent access detected. Not migrating data. Currently served by " + Arrays.asList(folder.getConnectedMembers()));
                        noDryRun = false;
                        break;
                    }
                }
            }
            long size = folder.getStatistic().getLocalSize();
            long files = folder.getStatistic().getLocalFilesCount();
            logInfo(holder + " (" + Format.formatBytesShort(size) + ", "
                + files + " files) path is:" + currentStorePath
                + " expected path:" + expectedMovePath + " move data now? "
                + noDryRun);
            // A dry run ends right after the log line, having moved nothing.
            if (!noDryRun) {
                return;
            }
            try {
                // Move now.
                moveFolder(folder, expectedMovePath);
                // After the move, the old parent directory is deleted if it is named like the
                // account's username and is now empty.
                Path parentPath = currentStorePath.getParent();
                if (parentPath != null) {
                    Path lastDirPart = parentPath.getFileName();
                    if (lastDirPart.toString().equals(account.getUsername())) {
                        // This is the account base dir. Still empty?
                        if (PathUtils.isEmptyDir(parentPath)) {
                            try {
                                Files.delete(parentPath);
                            } catch (IOException e) {
                                logWarning(parentPath + ": Unable to delete empty account home directory of " + account);
                            }
                        }
                    }
                }

            } catch (RuntimeException e) {
                // A failed move is logged, not thrown.
                logWarning(folder + ": Failed to move: " + e, e);
            }
        }
    }

    /**
     * Moves the folder to another local directory. Throws if called as
     * non-administrator.
     *
     * @param folder
     *            the folder
     * @param targetPath
     *            the new local directory
     */
    public void moveFolder(Folder folder, Path targetPath) {
        // Throws unless the caller is server admin, before the arguments are checked.
        requiredAdminPermission();
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(targetPath, "Path is null");
        boolean parentDirSwitch = false;
        // An existing empty target is deleted so the move can create it. A non-empty target in the
        // same parent as the current directory stops the move; in any other parent, the path
        // returned by createEmptyDirectory replaces the target.
        if (Files.exists(targetPath)) {
            if (PathUtils.isEmptyDir(targetPath)) {
                // Physical dir is existing but empty
                try {
                    PathUtils.recursiveDelete(targetPath);
                } catch (IOException e) {
                    logWarning(folder
                        + ": Failed to remove empty directory: "
                        + targetPath + ". " + e);
                }
            } else {
                // Same parent directory as the current one?
                Path currentBaseParent = folder.getLocalBase().getParent();
                Path targetBaseParent = targetPath.getParent();

                parentDirSwitch = currentBaseParent.equals(targetBaseParent);

                if (parentDirSwitch) {
                    Folder existingFolder = getController()
                        .getFolderRepository().findExistingFolder(
                            targetPath);
                    if (existingFolder != null) {
                        logWarning(folder
                            + ": Not moving folder to "
                            + targetPath + ". Already used by "
                            + existingFolder);
                    } else {
                        logWarning(folder
                            + ": Not moving folder to "
                            + targetPath + ". Directory already exists.");
                    }
                    return;
                } else {
                    targetPath = PathUtils.createEmptyDirectory(targetPath);
                }
            }
        }
        // A crypto folder's target gets the ".crypto" suffix after the existence checks above,
        // which looked at the path without it.
        if (EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())) {
            targetPath = Paths.get(targetPath.toString()
                + ".crypto");
        }

        FolderSettingsDAO folderSettingsDAO = getDAOProvider()
            .getFolderSettingsDAO();
        // With dynamic mounting, the settings row is marked blocked and stored before the move,
        // and a folder that is already blocked is not moved.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            // Test if moving is allowed.
            FolderSettings folderSettings = folderSettingsDAO.getById(folder
                .getId());
            if (folderSettings.isBlocked()) {
                logInfo(folder
                    + ": Not moving folder, currently blocked ("
                    + folderSettings.getBlocks() + ").");
                return;
            }
            folderSettings.block();
            folderSettingsDAO.store(folderSettings);
        }
        try {
            getController().getFolderRepository().moveLocalFolder(folder,
                targetPath);
        } finally {
            // The finally block unblocks the row again even when the move throws, reading it fresh
            // from the database.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())) {
                FolderSettings settings = folderSettingsDAO.getById(folder
                    .getId());
                if (settings != null) {
                    settings.unblock();
                    folderSettingsDAO.store(settings);
                }
            }
        }
    }

    @Override
    public List<FileLink> getAll(FileLinkFilterModel model) {
        requiredAdminPermission();
        // Server admin only; the filter model is passed on as it is.
        return getDAOProvider().getFileLinkDAO().findByFilter(model);
    }

    public boolean getAllAllowed(FileLinkFilterModel model) {
        return isAdmin();
    }

    /**
     * Returns the upload form of the folder, if any
     */
    @Override
    public String getUploadForm(FolderInfo folderInfo) {
        if (!getUploadFormAllowed(folderInfo)) {
            throw new NotAuthorizedException();
        }
        // Ensure the folder is mounted here.
        PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(folderInfo);

        // Mounting is tried first, so a folder known only in the database can still serve its
        // form; if it is still not mounted, IllegalStateException is thrown.
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " + getMySelf());
        }
        Path uploadFormFile = folder.getSystemSubDir().resolve(
                "lp" + folder.getId() + ".json");
        // Null when no form exists; otherwise the file is read as UTF-8.
        if (Files.notExists(uploadFormFile)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(uploadFormFile),
                StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getUploadFormAllowed(FolderInfo folderInfo) {
        // Server nodes may read any upload form; everyone else needs folder admin.
        if (callFromServerNode()) {
            return true;
        }
        final Account account = getAccount();
        return account != null && account.hasPermission(FolderPermission.admin(folderInfo));
    }

    /**
     * Stores the upload form of the folder, or deletes it if null.
     */
    @Override
    public void storeUploadForm(FolderInfo folderInfo, String form) {
        if (!storeUploadFormAllowed(folderInfo, form)) {
            throw new NotAuthorizedException();
        }
        // Needs the folder mounted here. A null form deletes the file, and any other text
        // overwrites it as UTF-8, both in the folder's system subdirectory.
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " + getMySelf());
        }
        Path uplodFormFile = folder.getSystemSubDir().resolve(
                "lp" + folder.getId() + ".json");
        // Write / delete.
        try {
            if (form == null) {
                Files.deleteIfExists(uplodFormFile);
            } else {
                Files.write(uplodFormFile, form.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean storeUploadFormAllowed(FolderInfo folderInfo, String form) {
        final Account account = getAccount();
        return account != null && account.hasPermission(FolderPermission.admin(folderInfo));
    }

    /**
     * Logs the files of the folder that differ between two members.
     * Administration function.
     */
    @Override
    public void logDiffFiles(final FolderInfo folderInfo, final MemberInfo remoteMember1,
                             final MemberInfo remoteMember2) {
        requiredAdminPermission();
        // Logs a warning and returns when the folder is not mounted here.
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(describeFolderOwner(null, null, folderInfo)
                    + ": Folder not found");
            return;
        }
        // Logs the statistics first. getCloudStatisticInfo needs a login, which
        // requiredAdminPermission has already ensured.
        logWarning(describeFolderOwner(null, null, folderInfo) + ": "
                + getCloudStatisticInfo(Collections.singletonList(folderInfo)));
        Member rMember1 = remoteMember1.getNode(getController(), true);
        Member rMember2 = remoteMember2.getNode(getController(), true);
        // The first member's files go into a copy-on-write list, and files matched with the second
        // member are removed from it. Whatever remains was found only for the first member.
        Collection<FileInfo> remote1Files = new CopyOnWriteArrayList<>(folder
                .getFilesAsCollection(rMember1));

        for (FileInfo remote2File : folder.getFilesAsCollection(rMember2)) {
            FileInfo local = remote2File.getLocalFileInfo(getController().getFolderRepository());
            // A file of the second member with no local info that is not deleted is logged as
            // missing locally.
            if (local == null && !remote2File.isDeleted()) {
                logWarning(describeFolderOwner(null, null, folderInfo)
                        + ": Remote file missing locally: "
                        + remote2File.toDetailString());
                continue;
            }
            // Version, date or size differences are logged unless either side is deleted. Only
            // files passing both checks are taken off the first list.
            if (local != null
                    && !remote2File.isVersionDateAndSizeIdentical(local)
                    // Both deleted is ok
                    && !local.isDeleted()
                    && !remote2File.isDeleted()) {
                logWarning(describeFolderOwner(null, null, folderInfo)
                        + ": Mismatch remote: "
                        + remote2File.toDetailString() + ". local: "
                        + local.toDetailString());
                continue;
            }
            remote1Files.remove(remote2File);
        }

        // Deleted leftovers are not reported.
        for (FileInfo file : remote1Files) {
            if (!file.isDeleted()) {
                logWarning(describeFolderOwner(null, null, folderInfo)
                        + ": Local file missing remotely: "
                        + file.toDetailString());
            }
        }
    }

    public boolean logDiffFilesAllowed(FolderInfo folderInfo, MemberInfo remoteMember1,
                                       MemberInfo remoteMember2) {
        return isAdmin();
    }

    // -- Internal ------------------------------------------------------

    private String describeFolderOwner(Organization organization,
                                       Account account, FolderInfo folderInfo) {
        // Without an account, the folder owner is looked up. The organization comes from the
        // account, or else from the folder settings.
        String accountName = null;
        if (account == null) {
            if (folderInfo != null) {
                account = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
                if (account != null) {
                    accountName = account.getUsername();
                }
            }
        } else {
            accountName = account.getUsername();
        }
        // Resolve organization from account
        if (organization == null && account != null
                && account.isMemberOfOrganization()) {
            organization = getDAOProvider().getOrganizationDAO().getById(account.getOrganizationOID());
        }
        if (organization == null && folderInfo != null) {
            // Resolve organization from folder settings
            FolderSettings folderSettings = getDAOProvider()
                    .getFolderSettingsDAO().getById(folderInfo.getId());
            if (folderSettings != null
                    && folderSettings.getOrganizationOID() != null) {
                organization = getDAOProvider().getOrganizationDAO().getById(
                        folderSettings.getOrganizationOID());
            }
        }
        String s = "";
        if (organization != null) {
            s += organization.getName();
            s += '/';
        }
        if (accountName != null) {
            s += accountName;
            s += '/';
        }
        if (folderInfo != null) {
            s += folderInfo;
        }
        // Example: organization "Sales", user "alice" and folder F give "Sales/alice/F". Without a
        // folder, "Sales/alice/" loses its trailing slash.
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
