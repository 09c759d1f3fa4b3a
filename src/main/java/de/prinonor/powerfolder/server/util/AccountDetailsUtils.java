/*
 * Builds AccountDetails for an account and derives reduced copies of them. collectDetails combines
 * folder statistics, archive size and a terms-of-service flag into one object. filterDetails walks
 * the permissions held by the account and by all of its groups, including the parent groups found
 * by resolveGroups. When folders must be removed, it deep-copies the details through serialization
 * and revokes the matching folder permissions on the copy only. The copy is read back through a
 * stream that resolves only classes passing the whitelist and blacklist checks.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.AntiSerializationVulnerability;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for account detail operations.
 *
 */
public class AccountDetailsUtils {
    private static final Logger LOG = Logger.getLogger(AccountDetailsUtils.class.getName());

    private AccountDetailsUtils() {
    }

    /**
     * Collects the account details.
     *
     * @param controller the controller
     * @param account    the account
     * @return the account details
     */
    public static AccountDetails collectDetails(Controller controller, Account account) {
        Reject.ifNull(account, "Account");

        // This is read outside the try, so a failure here propagates to the caller instead of
        // producing the -1 result.
        Collection<FolderInfo> foldersCharged = account.getFoldersCharged();

        try {
            // Accounts with AdminPermission get sizes 0 and a FALSE flag without any statistics
            // query.
            if (account.hasPermission(AdminPermission.INSTANCE)) {
                return new AccountDetails(account, 0, 0, Boolean.FALSE);
            }

            long startedAt = System.currentTimeMillis();
            // getSizes returns the byte total of the charged folders at index 0 and of their
            // archives at index 1. The size from the archive manager is added when one is
            // registered.
            long[] details = DAOProvider.getInstance(controller).getFolderSettingsDAO()
                .getStorageSizes(FolderInfo.ids(foldersCharged));
            long foldersSize = details[0];
            long archiveSize = details[1];
            ArchiveManager archiveManager = PowerFolderServerPlugin.getInstance(controller).getArchiveManager();
            if (archiveManager != null) {
                archiveSize += archiveManager.getArchiveSize(account);
            }

            boolean agreedToToS = false;
            // The flag is true only when a non-blank version is configured and the account's
            // agreed version is lower, for example agreed 2 against configured 3. When skipping
            // LDAP is enabled, LDAP-authenticated accounts are then reported as false.
            if (ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(controller)) {
                int tos = ConfigurationServerEntry.SERVER_TOS_VERSION.getValueInt(controller);
                agreedToToS = account.getAgreedToSVersion() < tos;
            }
            if (agreedToToS && ConfigurationServerEntry.SERVER_TOS_SKIP_LDAP.getValueBoolean(controller)) {
                agreedToToS = !account.authByLDAP();
            }

            // Time is measured from before the statistics query. More than 60000 ms is logged as a
            // warning, but the result is still returned.
            long calculationTime = System.currentTimeMillis() - startedAt;
            if (calculationTime > 60000) {
                LOG.log(Level.WARNING, account + ": collectAccountDetails took " + calculationTime
                    + "ms");
            }
            // The first size is total usage (folders plus archives); the second is the archive
            // part alone.
            return new AccountDetails(account, foldersSize + archiveSize, archiveSize,
                agreedToToS);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to retrieve account details for " + account.getUsername() + ": " + e, e);
            // On a runtime failure, sizes of -1 and a null flag mark the details as unknown
            // instead of failing the caller.
            return new AccountDetails(account, -1, -1, null);
        }
    }

    /**
     * Filters the folders accessible by the account. The folder permissions
     * for which the rule predicate returns {@code true} are revoked.
     *
     * @param details
     *            the account details to filter.
     * @param rule
     *            permissions on folders for which this rule returns
     *            {@code true} are removed.
     * @return a filtered copy of the account details. If there is nothing to
     *         filter, the same details instance is returned
     */
    public static AccountDetails filterDetails(AccountDetails details,
        Predicate<FolderInfo> rule)
    {
        // The first pass reads the original account and only collects folders. The contains check
        // means the rule is tested once per distinct folder, even when several sources grant it.
        Set<FolderInfo> filtered = new HashSet<>();
        for (PermissionSource source : permissionSources(details.getAccount())) {
            for (Permission permission : source.permissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission normalFP = (FolderPermission) permission;
                    if (!filtered.contains(normalFP.getFolder())
                        && rule.test(normalFP.getFolder()))
                    {
                        filtered.add(normalFP.getFolder());
                    }
                }
            }
        }
        if (filtered.isEmpty()) {
            return details;
        }
        // else, create a copy and remove the filtered folders
        AccountDetails filteredDetails = copyDetails(details);
        // Revocation happens on the copy, so the passed details and their account stay unchanged.
        // Matching relies on FolderInfo equality, because the folders in the copy are different
        // objects from those collected above. Permissions are iterated over a snapshot list
        // because the revoker removes entries from the collection being walked.
        for (PermissionSource source : permissionSources(filteredDetails.getAccount())) {
            for (Permission permission : new ArrayList<>(source.permissions())) {
                if (permission instanceof FolderPermission
                    && filtered.contains(((FolderPermission) permission).getFolder()))
                {
                    source.revoker().accept(permission);
                }
            }
        }
        return filteredDetails;
    }

    /**
     * Collects the account's groups and all their ancestors in breadth-first order, direct groups
     * first, each at most once. Groups with an OID are deduplicated by OID and those without by
     * object identity, which also ends the walk on cyclic parent links. For example, A with parent
     * B and B with parent A yields A, B. Null groups and parents are dropped on enqueue.
     */
    public static List<Group> resolveGroups(Account account) {
        List<Group> result = new ArrayList<>();
        Set<Object> reachedOIDs = new HashSet<>();
        Set<Group> reachedObjects = Collections.newSetFromMap(new IdentityHashMap<Group, Boolean>());

        Deque<Group> queue = new ArrayDeque<>();
        account.getGroups().forEach(group -> enqueueGroup(queue, group));

        while (!queue.isEmpty()) {
            Group group = queue.poll();
            // null-handling and loop protection
            if (group.getOID() != null ? reachedOIDs.add(group.getOID()) : reachedObjects.add(group)) {
                result.add(group);
                group.getParents().forEach(parent -> enqueueGroup(queue, parent));
            }
        }
        return result;
    }

    private static void enqueueGroup(Deque<Group> queue, Group group) {
        if (group != null) queue.add(group);
    }

    /**
     * The account's own permissions come first, then each resolved group's. Each source carries
     * the revoke method of the object that holds those permissions, so revoking works the same at
     * every level.
     */
    private static List<PermissionSource> permissionSources(Account account) {
        List<PermissionSource> result = new ArrayList<>();
        result.add(new PermissionSource(account.getPermissions(), account::revoke));
        for (Group group : resolveGroups(account)) {
            result.add(new PermissionSource(group.getPermissions(), group::revoke));
        }
        return result;
    }

    /**
     * writeUnshared and readUnshared produce a fresh object graph. Any serialization failure
     * becomes an IllegalStateException naming the account.
     */
    private static AccountDetails copyDetails(AccountDetails filteredDetails) {
        try {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(ba)) {
                out.writeUnshared(filteredDetails);
            }
            try (WhitelistObjectInputStream in = new WhitelistObjectInputStream(ba.toByteArray())) {
                return (AccountDetails) in.readUnshared();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(filteredDetails.getAccount() + ": Unable to copy the account details. " + e, e);
        }
    }

    /**
     * Pairs a group of permissions with a revocation callback.
     * <p>
     * This is used to make permissions that are settled on different levels of
     * the structure identically revokeable.
     *
     */
    private record PermissionSource(Collection<Permission> permissions,
        Consumer<Permission> revoker) {
    }

    /**
     * Only resolves whitelisted classes that are not blacklisted.
     */
    private static final class WhitelistObjectInputStream extends ObjectInputStream {

        private WhitelistObjectInputStream(byte[] bytes) throws IOException {
            super(new ByteArrayInputStream(bytes));
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
        {
            // A class must be absent from the blacklist and present on the whitelist. Any other
            // class in the stream throws InvalidClassException, which copyDetails turns into
            // IllegalStateException.
            if (!AntiSerializationVulnerability.isBlacklisted(desc.getName())
                && AntiSerializationVulnerability.isWhitelisted(desc.getName()))
            {
                return super.resolveClass(desc);
            }
            throw new InvalidClassException("Not a class of the account details",
                desc.getName());
        }

        /**
         * Dynamic proxy classes are refused outright, whatever interfaces they name.
         */
        @Override
        protected Class<?> resolveProxyClass(String[] interfaceNames) throws IOException {
            // no proxies
            throw new InvalidClassException("No proxy in the account details");
        }
    }
}
