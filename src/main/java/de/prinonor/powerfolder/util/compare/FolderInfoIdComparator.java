/*
 * Orders folder descriptions by folder id. Two descriptions of the same folder compare equal, so a
 * sorted set keyed by it holds each folder once.
 */
package de.prinonor.powerfolder.util.compare;

import de.prinonor.powerfolder.light.FolderInfo;

import java.io.Serializable;
import java.util.Comparator;

public final class FolderInfoIdComparator implements Comparator<FolderInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final FolderInfoIdComparator INSTANCE = new FolderInfoIdComparator();

    private FolderInfoIdComparator() {
    }

    @Override
    public int compare(FolderInfo a, FolderInfo b) {
        return a.getId().compareTo(b.getId());
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
