/*
 * Serves tag autocompletion for one folder. After the tag feature flag and read access are
 * checked, it tallies matching tags from every live file in the folder's index and from the
 * folder's configured tags. It ranks them by count and returns at most 20 as TagSuggestionDTO
 * entries. Keys are lowercased so differently cased spellings merge, while the spelling met first
 * is the one shown.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.api.folder.dto.TagSuggestionDTO;
import de.prinonor.powerfolder.util.TagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a ranked tag autocomplete list for one folder, merged from the
 * folder's live file index AND its configured tag list. Matching is
 * case-insensitive {@code contains()}. Best-effort: one DAO traversal per call.
 * Each non-deleted file carrying a tag and each configured tag counts once.
 */
public class TagSuggestAction extends AbstractAPIAction {

    private static final int MAX_SUGGESTIONS = 20;

    public TagSuggestAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest req, HttpServletResponse res) {
        // Access to this folder is sufficient; the master kill-switch is checked in execute().
        return isLoggedInAndHasAccess(req, AccessMode.READ);
    }

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The feature switch is answered before the access check, so a disabled feature yields 403
        // whether or not the caller is logged in.
        if (!ConfigurationServerEntry.TAGS_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(req, res, HttpServletResponse.SC_FORBIDDEN, "Tags are disabled");
            return;
        }
        if (!checkPermissions(req, res)) {
            return;
        }
        Folder folder = ra(req).getFolder2();
        if (folder == null) {
            sendMessageWithStatus(req, res, HttpServletResponse.SC_BAD_REQUEST, "Folder not found");
            return;
        }

        String query = req.getParameter("query");
        // Lowercased with Locale.ROOT to match the keys below; a missing or blank query becomes
        // empty and then matches every tag.
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);

        // Tally tags across the folder's files, keyed case-insensitively.
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(folder);
        criteria.setRecursive(true);

        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> firstSeenOriginal = new HashMap<>();
        // The only index traversal; the criteria select the folder itself, recursively.
        for (FileInfo fi : folder.getDAO().findFiles(criteria)) {
            if (fi.isDeleted()) {
                continue; // count live files only
            }
            for (String tag : fi.getTagsList()) {
                String key = tag.toLowerCase(java.util.Locale.ROOT);
                if (!q.isEmpty() && !key.contains(q)) {
                    continue;
                }
                counts.merge(key, 1, Integer::sum);
                // The file index is read first, so a spelling found on a file wins over the
                // configured list's spelling of the same key.
                firstSeenOriginal.putIfAbsent(key, tag);
            }
        }

        // Merge the folder's configured tag list; each configured tag
        // counts once.
        for (String tag : TagUtil.tagsOf(folder.getInfo(),
                getController().getFolderRepository())) {
            String key = tag.toLowerCase(java.util.Locale.ROOT);
            if (!q.isEmpty() && !key.contains(q)) {
                continue;
            }
            // Example: a tag on 2 live files that is also configured ends with count 3.
            counts.merge(key, 1, Integer::sum);
            firstSeenOriginal.putIfAbsent(key, tag);
        }

        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // Higher count first; ties are ordered by the displayed spelling ignoring case. So "Alpha"
        // 3, "beta" 3 and "gamma" 5 come out as gamma, Alpha, beta.
        ranked.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            if (byCount != 0) {
                return byCount;
            }
            return firstSeenOriginal.get(a.getKey())
                    .compareToIgnoreCase(firstSeenOriginal.get(b.getKey()));
        });

        List<TagSuggestionDTO> result = new ArrayList<>();
        int added = 0;
        for (Map.Entry<String, Integer> e : ranked) {
            // The post-increment compares before counting, so the 21st entry triggers the break
            // and at most 20 are returned.
            if (added++ >= MAX_SUGGESTIONS) {
                break;
            }
            result.add(new TagSuggestionDTO(
                    firstSeenOriginal.get(e.getKey()), e.getValue()));
        }
        sendDTO(res, result);
    }
}
