/*
 * Lists the folders of a site's document library by walking the folder children through the
 * nodes API: node id -> path below the library ("a/b/c"), parents before their children.
 * Folders FolderFilter excludes are left out with everything below them; a cancelled session
 * stops the walk with what was found so far.
 */
package de.prinonor.powerfolder.server.acl;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.server.cmis.FolderFilter;
import de.prinonor.powerfolder.server.migration.dto.DataEnvelope;
import de.prinonor.powerfolder.server.migration.dto.NodeDetails;
import de.prinonor.powerfolder.server.migration.dto.ValueHolder;

import java.util.LinkedHashMap;
import java.util.Map;

final class FolderPaths {

    private static final String FOLDERS_ONLY = "where=%28isFolder%3Dtrue%29";

    private FolderPaths() {
    }

    /** @return node id -> path of every folder below the site's document library, or empty. */
    static Map<String, String> find(ApiSession session, String siteName) {
        Map<String, String> paths = new LinkedHashMap<>();
        ValueHolder<NodeDetails> library = session.getClient().getObject(
                "/sites/" + siteName + "/containers/documentLibrary", new TypeReference<>() {});
        if (library == null || library.getValue() == null || library.getValue().getId() == null) {
            return paths;
        }
        walk(session, library.getValue().getId(), "", paths);
        return paths;
    }

    private static void walk(ApiSession session, String parentId, String parentPath,
                             Map<String, String> paths) {
        Iterable<NodeDetails> children = session.getClient().iterate(
                "/nodes/" + parentId + "/children?" + FOLDERS_ONLY,
                new TypeReference<DataEnvelope<NodeDetails>>() {});
        for (NodeDetails child : children) {
            if (session.getCancelFlag().isCancelled()) {
                return;
            }
            if (child == null || child.getId() == null || FolderFilter.isExcluded(child)) {
                continue;
            }
            String path = parentPath.isEmpty() ? child.getName() : parentPath + "/" + child.getName();
            paths.put(child.getId(), path);
            walk(session, child.getId(), path, paths);
        }
    }
}
