/*
 * Orders folder descriptions by the name shown (case ignored, then case), and folders of the same
 * name by id, so different folders that share a name are all kept in a sorted set.
 */
package de.prinonor.powerfolder.util.compare;

import de.prinonor.powerfolder.light.FolderInfo;

import java.io.Serializable;
import java.util.Comparator;

public final class FolderInfoNameComparator implements Comparator<FolderInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final FolderInfoNameComparator INSTANCE = new FolderInfoNameComparator();

    private FolderInfoNameComparator() {
    }

    @Override
    public int compare(FolderInfo a, FolderInfo b) {
        String nameA = a.getLocalizedName();
        String nameB = b.getLocalizedName();
        int c = String.CASE_INSENSITIVE_ORDER.compare(nameA, nameB);
        if (c == 0) {
            c = nameA.compareTo(nameB);
        }
        return c != 0 ? c : a.getId().compareTo(b.getId());
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
