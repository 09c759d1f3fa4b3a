/*
 * Which repository folders the migration leaves out: nodes without a name and hidden nodes
 * (names starting with "."), which the repository's own clients do not show either.
 */
package de.prinonor.powerfolder.server.cmis;

import de.prinonor.powerfolder.server.migration.dto.NodeDetails;

public final class FolderFilter {

    private FolderFilter() {
    }

    /** @return true if the folder is not to be migrated. */
    public static boolean isExcluded(NodeDetails folder) {
        String name = folder.getName();
        return name == null || name.isBlank() || name.startsWith(".");
    }
}
