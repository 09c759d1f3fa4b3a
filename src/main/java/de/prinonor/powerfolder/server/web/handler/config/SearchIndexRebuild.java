/*
 * Stores the request moment as the rebuild cut-off first, and only then asks each loaded folder's
 * search index manager to rebuild. The same instant is reused in the log line, and the request
 * always answers OK.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.Collection;
import java.util.Date;

import org.json.JSONObject;

/**
 * Sets {@link ConfigurationEntry#SEARCH_INDEX_REBUILD_BEFORE} to the current wall-clock time and
 * triggers a Lucene index rebuild on every loaded folder.
 */
public class SearchIndexRebuild extends PFComponent implements ConfigHandler {

    public SearchIndexRebuild(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject body) {
        // Captured once so that the stored cut-off and the logged date are the same instant; it is
        // stored as epoch milliseconds in decimal text.
        long now = System.currentTimeMillis();
        ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE.setValue(getController(), String.valueOf(now));

        Collection<Folder> folders = getController().getFolderRepository().getFolders();
        for (Folder folder : folders) {
            LuceneIndexManager sim = folder.getSearchIndexManager();
            // Folders without a search index manager are skipped, but they are still counted in
            // the folder total that is logged.
            if (sim == null) {
                continue;
            }
            sim.rebuildIndex();
        }
        logInfo("Search index rebuild triggered for " + folders.size()
                + " folders — rebuildBefore set to " + new Date(now));
        // Restart not required
        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject body) {
        return null;
    }
}
