/*
 * A right on one folder. The kinds are read, read/write, admin and owner, one class each, ordered
 * by their AccessMode: a permission implies those of a lower or equal level on the same folder.
 * Deleting a folder is a kind of its own (FolderDeletePermission): only the owner permission and
 * the delete permission itself imply it. Two folder permissions are equal when kind and folder id
 * are. The id is "<folderId>_FP_<kind class name>", as stored in the permission tables.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.federation.AccountPermission;
import de.prinonor.powerfolder.util.Reject;

public abstract class FolderPermission implements Permission {

    private static final long serialVersionUID = 100L;

    /** Separates the folder id from the kind in the permission id. */
    static final String ID_SEPARATOR = "_FP_";

    private final FolderInfo folder;

    FolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    /**
     * @return the permission of the given level on the folder; null for NO_ACCESS or no mode.
     */
    public static FolderPermission get(FolderInfo folder, AccessMode mode) {
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case READ:
                return read(folder);
            case READ_WRITE:
                return readWrite(folder);
            case ADMIN:
                return admin(folder);
            case OWNER:
                return owner(folder);
            default:
                return null;
        }
    }

    /**
     * @return the folder permission behind a federation right, e.g. admin for FEDERATED_OWNER.
     */
    public static FolderPermission get(FolderInfo folder, AccountPermission permission) {
        return get(folder, permission != null ? permission.getMode() : null);
    }

    public static FolderReadPermission read(FolderInfo folder) {
        return new FolderReadPermission(folder);
    }

    public static FolderReadWritePermission readWrite(FolderInfo folder) {
        return new FolderReadWritePermission(folder);
    }

    public static FolderAdminPermission admin(FolderInfo folder) {
        return new FolderAdminPermission(folder);
    }

    public static FolderOwnerPermission owner(FolderInfo folder) {
        return new FolderOwnerPermission(folder);
    }

    public static FolderDeletePermission delete(FolderInfo folder) {
        return new FolderDeletePermission(folder);
    }

    /**
     * @return the permission of the kind (simple class name) on the folder, null for an unknown
     *         kind.
     */
    static FolderPermission ofKind(String kind, FolderInfo folder) {
        switch (kind) {
            case "FolderReadPermission":
                return read(folder);
            case "FolderReadWritePermission":
                return readWrite(folder);
            case "FolderAdminPermission":
                return admin(folder);
            case "FolderOwnerPermission":
                return owner(folder);
            case "FolderDeletePermission":
                return delete(folder);
            default:
                return null;
        }
    }

    /**
     * @return the folder, as its newest known description (a permission read from the database
     *         may have been made with a lookup instance that only knows the id).
     */
    public FolderInfo getFolder() {
        return folder.latest();
    }

    /**
     * @return the access level this permission grants on its folder.
     */
    public abstract AccessMode getMode();

    @Override
    public String getId() {
        return folder.getId() + ID_SEPARATOR + getClass().getSimpleName();
    }

    @Override
    public boolean implies(Permission permission) {
        if (!(permission instanceof FolderPermission)) {
            return false;
        }
        FolderPermission other = (FolderPermission) permission;
        if (!folder.getId().equals(other.folder.getId())) {
            return false;
        }
        return grantsLevelOf(other);
    }

    /**
     * Compares the kinds only, whatever the folders: true when this kind grants the other one.
     */
    boolean grantsLevelOf(FolderPermission other) {
        if (other instanceof FolderDeletePermission) {
            return this instanceof FolderOwnerPermission || this instanceof FolderDeletePermission;
        }
        if (this instanceof FolderDeletePermission) {
            return false;
        }
        return getMode().ordinal() >= other.getMode().ordinal();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && obj.getClass() == getClass()
            && folder.getId().equals(((FolderPermission) obj).folder.getId());
    }

    @Override
    public int hashCode() {
        return getClass().getSimpleName().hashCode() * 31 + folder.getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on " + folder;
    }
}
