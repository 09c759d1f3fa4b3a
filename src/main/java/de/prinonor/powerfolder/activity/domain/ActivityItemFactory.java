/*
 * Builds activity items: getActivityBuilder(type) gives a builder that collects the initiator and,
 * depending on the type, the file or the permission and its recipient, and build() makes the item
 * with its detail record.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.Reject;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public class ActivityItemFactory {

    private ActivityItemFactory() {
    }

    /**
     * A null type is rejected here, so build can rely on the type being set.
     */
    public static ActivityBuilder getActivityBuilder(ActivityType type) {
        Reject.ifNull(type, "Activity type is null");
        return new ActivityBuilder(type);
    }

    /**
     * Setters may be called in any order or repeated; the last value wins, and any unset field
     * stays null.
     */
    public static class ActivityBuilder {
        private final ActivityType type;
        private Account initiator;
        private FileInfo fileInfo;
        private FolderPermission permission;
        private Account recipient;

        private ActivityBuilder(ActivityType type) {
            this.type = type;
        }

        public ActivityBuilder addInitiator(Account initiator) {
            this.initiator = initiator;
            return this;
        }

        public ActivityBuilder addFileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
            return this;
        }

        public ActivityBuilder addPermission(FolderPermission permission) {
            this.permission = permission;
            return this;
        }

        public ActivityBuilder addRecipient(Account recipient) {
            this.recipient = recipient;
            return this;
        }

        /**
         * @throws IllegalStateException
         *             if a file activity has no file.
         */
        public ActivityItem build() {
            // The file types need a file. For example, FILE_DELETED without one throws here; the
            // recipient and permission are ignored.
            if (type.isFileActivity()) {
                if (fileInfo == null) {
                    throw new IllegalStateException(type + " needs a file");
                }
                return new ActivityItem(type, initiator, new FileActivity(fileInfo), null, null);
            }
            // For invitation types the recipient and permission are stored as given, even when
            // null; the file is ignored.
            if (type.isInvitationActivity()) {
                return new ActivityItem(type, initiator, null,
                    new InvitationActivity(recipient, permission), null);
            }
            // Every remaining type, PERMISSION_PUBLIC included, becomes a permission activity, and
            // any file that was set is ignored.
            return new ActivityItem(type, initiator, null, null,
                new PermissionActivity(recipient, permission));
        }
    }
}
