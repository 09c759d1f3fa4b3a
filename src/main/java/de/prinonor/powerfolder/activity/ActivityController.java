/*
 * Records file, invitation and permission activity as ActivityItem rows and answers queries over
 * them by initiating account. start attaches a file listener to every current folder and a
 * repository listener that attaches or detaches it as folders are created, moved or removed. It
 * also registers invitation and permission listeners with the server security service, and stop
 * undoes all of these registrations. The listener classes call back into the package-private store
 * methods, which build an item through ActivityItemFactory and pass it to ActivityItemDAO. The
 * query methods pass straight through to the same DAO.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityItemFactory;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.web.auth.WebAuth;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityController
{
    private final ServerSecurityService serverSecurityService;
    private final FolderRepository folderRepository;
    private final NodeManager nodeManager;

    /**
     * The four listener fields are assigned in start; stop removes exactly these instances, so it
     * expects start to have run first.
     */
    private MyFolderRepositoryListener folderRepositoryListener;
    private FileActivityListener fileActivityListener;
    private InvitationListener invitationActivityListener;
    private PermissionListener permissionActivityListener;

    private final ActivityItemDAO activityItemDAO;
    private final AccountDAO accountDAO;
    /**
     * Last-resort initiator for file activity, read once in the constructor, so an admin account
     * created later is not picked up by this instance.
     */
    private final Account admin;

    public ActivityController(@NotNull DAOProvider daoProvider, @NotNull FolderRepository folderRepository,
                              @NotNull NodeManager nodeManager, @NotNull ServiceRegistry serviceRegistry) {
        // The cast throws ClassCastException if the registry returns a SecurityService that is not
        // a ServerSecurityService; the listener registration calls in start and stop need the
        // server type.
        this.serverSecurityService = (ServerSecurityService) serviceRegistry.getService(SecurityService.class);
        this.folderRepository = folderRepository;
        this.nodeManager = nodeManager;
        this.activityItemDAO = daoProvider.getActivityItemDAO();
        this.accountDAO = daoProvider.getAccountDAO();
        // accountDAO must be assigned before this lookup, which is why this line comes last.
        this.admin = accountDAO.findByUsername("admin");
    }

    /**
     * File listeners are reused across restarts, but the invitation and permission listeners are
     * new objects on every call. Calling start twice without stop therefore leaves the older
     * security listeners registered, and stop can no longer reach them.
     */
    public void start() {
        addFileActivityListeners();
        invitationActivityListener = new InvitationActivityListener(this);
        serverSecurityService.addInvitationListener(invitationActivityListener);
        permissionActivityListener = new PermissionActivityListener(this);
        serverSecurityService.addPermissionListener(permissionActivityListener);
    }

    public void stop() {
        removeFileActivityListeners();
        serverSecurityService.removeInvitationListener(invitationActivityListener);
        serverSecurityService.removePermissionListener(permissionActivityListener);
    }

    /**
     * The initiator is resolved first through lookupAccount's fallback chain; the file info and
     * that account then go into the built item.
     */
    void storeFileActivity(@NotNull ActivityType type, @Nullable AccountInfo accountInfo, @NotNull FileInfo fileInfo) {
        Account account = lookupAccount(accountInfo, fileInfo);

        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addFileInfo(fileInfo)
                .addInitiator(account)
                .build();
        activityItemDAO.store(item);
    }

    @NotNull
    private Account lookupAccount(@Nullable AccountInfo accountInfo, @NotNull FileInfo fileInfo) {
        Account account;
        if (accountInfo != null) {
            account = accountDAO.getById(accountInfo.getOID());
        } else {
            account = WebAuth.getSessionAccount();
        }
        if (account == null) {
            MemberInfo modifiedBy = fileInfo.getModifiedBy();
            if (modifiedBy != null) {
                // getNode can give null when the modifying node is not known to this node manager,
                // and the chain then moves on to admin.
                Member node = nodeManager.getNode(modifiedBy.getId());
                if (node != null) {
                    AccountInfo nodeAccountInfo = node.getAccountInfo();
                    if (nodeAccountInfo != null) {
                        account = accountDAO.getById(nodeAccountInfo.getOID());
                    }
                }
            }
        }
        // Falling back to admin means a file item gets an initiator even for changes that cannot
        // be traced to a user.
        if (account == null) {
            account = admin;
        }
        return account;
    }

    void storeInvitationActivity(@NotNull ActivityType type, @NotNull Account account, @NotNull Invitation invitation) {
        // Unlike storePermissionActivity, the recipient is not passed in but looked up from the
        // invitation's recipient login token.
        Account recipient = accountDAO.findByLogin(invitation.getRecipient());

        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addInitiator(account)
                .addPermission(invitation.getPermission())
                .addRecipient(recipient)
                .build();
        activityItemDAO.store(item);
    }

    /**
     * permission may be null and is passed to the builder unchanged.
     */
    void storePermissionActivity(@NotNull ActivityType type, @NotNull Account account, @Nullable FolderPermission permission, @NotNull Account recipient) {
        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addInitiator(account)
                .addRecipient(recipient)
                .addPermission(permission)
                .build();
        activityItemDAO.store(item);
    }

    /**
     * Matches items initiated by account whose creationDate is at or after date.
     */
    public List<ActivityItem> getActivitySince(Account account, Date date) {
        return activityItemDAO.findSince(account, date);
    }

    public List<ActivityItem> getActivityByType(Account account, ActivityType... types) {
        return activityItemDAO.findByType(account, types);
    }

    public List<ActivityItem> getActivityByInitiator(Account account) {
        return activityItemDAO.findByInitiator(account);
    }

    /**
     * Adds file listeners.
     */
    private void addFileActivityListeners() {
        // Creating the listeners only once keeps the same instances across start/stop cycles, so
        // removeFolderListener gets the exact object that was added.
        if (fileActivityListener == null) {
            fileActivityListener = new FileActivityListener(this);
        }
        if (folderRepositoryListener == null) {
            folderRepositoryListener = new MyFolderRepositoryListener();
        }
        // Only folders that exist now are covered by this loop; folders added later get the
        // listener through folderRepositoryListener.
        for (Folder folder : folderRepository.getFolders()) {
            folder.addFolderListener(fileActivityListener);
        }
        folderRepository.addFolderRepositoryListener(folderRepositoryListener);
    }

    /**
     * Removes file listeners.
     */
    private void removeFileActivityListeners() {
        // Detaches from the folders present at stop time; the listener object itself is kept for
        // the next start.
        for (Folder folder : folderRepository.getFolders()) {
            folder.removeFolderListener(fileActivityListener);
        }
        folderRepository.removeFolderRepositoryListener(folderRepositoryListener);
    }

    // Inner classes
    /**
     * Listens for folders created and removed. Add and remove listeners to the
     * folders.
     */
    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false means these callbacks are not requested on the event dispatch
            // thread.
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            Folder folder = e.getFolder();
            folder.addFolderListener(fileActivityListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // A moved folder is handled like a new one: the file listener is attached to the
            // folder carried by the event.
            folderCreated(e);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            Folder folder = e.getFolder();
            // Detaches the shared file listener so a removed folder no longer produces file
            // activity.
            folder.removeFolderListener(fileActivityListener);
        }
    }

}
