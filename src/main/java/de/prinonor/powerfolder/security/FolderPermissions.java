/*
 * How held folder permissions reach a folder, for accounts and groups alike. A permission on a
 * folder reaches that folder. A sub folder that inherits permissions is also reached by the
 * permissions on its top folder and on the sub folders enclosing it, unless a sub folder that
 * interrupts the inheritance lies between them. The interrupting sub folders ("barriers") are
 * given by the caller or taken from the known sub folder descriptions.
 * Example: with permissions READ on top folder T and ADMIN on T's sub folder "a", the sub folder
 * "a/b" (inheriting) is reached by both; if "a" interrupts the inheritance, only by ADMIN on "a".
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Arrays;
import java.util.function.Predicate;

final class FolderPermissions {

    /** The levels that grant access, highest first. */
    private static final AccessMode[] LEVELS_DESCENDING = {
        AccessMode.OWNER, AccessMode.ADMIN, AccessMode.READ_WRITE, AccessMode.READ };

    private FolderPermissions() {
    }

    /**
     * @return true when the held permission's folder is the target folder, or an enclosing folder
     *         whose permissions the target inherits.
     */
    static boolean reaches(FolderPermission held, FolderInfo target, FolderInfo[] barriers) {
        FolderInfo heldFolder = held.getFolder();
        if (heldFolder.getId().equals(target.getId())) {
            return true;
        }
        FolderInfo folder = target.latest();
        if (!folder.isSubFolder() || !inherits(folder, barriers)) {
            return false;
        }
        FolderInfo top = folder.getTopFolder();
        String location = folder.locationPath();
        String heldLocation;
        if (heldFolder.getId().equals(top.getId())) {
            heldLocation = "";
        } else if (heldFolder.isSubFolder() && top.equals(heldFolder.getTopFolder())
            && location.startsWith(heldFolder.locationPath() + "/"))
        {
            heldLocation = heldFolder.locationPath();
        } else {
            return false;
        }
        // The deepest barrier above the target must not lie below the held folder.
        FolderInfo barrier = deepestBarrierAbove(folder, barriers);
        return barrier == null || barrier.locationPath().length() <= heldLocation.length();
    }

    private static boolean inherits(FolderInfo folder, FolderInfo[] barriers) {
        return folder.inheritsPermissions()
            && (barriers == null || !Arrays.asList(barriers).contains(folder));
    }

    /**
     * @return the deepest interrupting sub folder strictly enclosing the sub folder, or null.
     */
    private static FolderInfo deepestBarrierAbove(FolderInfo folder, FolderInfo[] barriers) {
        String location = folder.locationPath();
        if (barriers == null) {
            FolderInfo barrier = FolderInfo.findEnclosingInterruptedSubFolder(folder, "");
            return barrier != null && !barrier.equals(folder) ? barrier : null;
        }
        FolderInfo deepest = null;
        for (FolderInfo barrier : barriers) {
            if (barrier == null || !barrier.isSubFolder()
                || !folder.getTopFolder().equals(barrier.getTopFolder()))
            {
                continue;
            }
            String barrierLocation = barrier.locationPath();
            if (location.startsWith(barrierLocation + "/") && (deepest == null
                || barrierLocation.length() > deepest.locationPath().length()))
            {
                deepest = barrier;
            }
        }
        return deepest;
    }

    /**
     * @return the folder whose permissions govern the path (relative to the folder): the deepest
     *         known sub folder holding it, else the folder itself.
     */
    static FolderInfo governingFolder(FolderInfo folder, String relativePath) {
        if (StringUtils.isBlank(relativePath)) {
            return folder;
        }
        FolderInfo subFolder = FolderInfo.findEnclosingSubFolder(null, folder, relativePath);
        return subFolder != null ? subFolder : folder;
    }

    /**
     * @return the highest permission among the given ones stored for exactly this folder, null if
     *         none. Delete permissions count only when there is nothing else.
     */
    static FolderPermission direct(Iterable<Permission> permissions, FolderInfo folder) {
        FolderPermission best = null;
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission
                && ((FolderPermission) permission).getFolder().getId().equals(folder.getId()))
            {
                best = higher(best, (FolderPermission) permission);
            }
        }
        return best;
    }

    /**
     * @return the highest access the given permissions give on the folder, directly or inherited
     *         from an enclosing folder, as a permission on the folder itself; null if none.
     */
    static FolderPermission effective(Iterable<Permission> permissions, FolderInfo folder) {
        FolderPermission direct = direct(permissions, folder);
        FolderPermission best = direct;
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission
                && !(permission instanceof FolderDeletePermission)
                && !((FolderPermission) permission).getFolder().getId().equals(folder.getId())
                && reaches((FolderPermission) permission, folder, null))
            {
                AccessMode mode = ((FolderPermission) permission).getMode();
                if (best == null || best instanceof FolderDeletePermission
                    || mode.ordinal() > best.getMode().ordinal())
                {
                    best = FolderPermission.get(folder, mode);
                }
            }
        }
        return best;
    }

    private static FolderPermission higher(FolderPermission a, FolderPermission b) {
        if (a == null) {
            return b;
        }
        if (a instanceof FolderDeletePermission) {
            return b;
        }
        if (b instanceof FolderDeletePermission) {
            return a;
        }
        return b.getMode().ordinal() > a.getMode().ordinal() ? b : a;
    }

    /**
     * @return the highest level for which the check grants the folder permission, NO_ACCESS when
     *         none.
     */
    static AccessMode highestLevel(FolderInfo folder,
        Predicate<FolderPermission> granted)
    {
        for (AccessMode mode : LEVELS_DESCENDING) {
            if (granted.test(FolderPermission.get(folder, mode))) {
                return mode;
            }
        }
        return AccessMode.NO_ACCESS;
    }
}
