/*
 * Serves tag autocompletion over every folder the caller may search, as TagSuggestAction does for
 * one folder: the tags of the files (from the search indexes across the cluster) and the tags of
 * the caller's folders that contain the query (ignoring case), ranked by count, at most 20, as
 * TagSuggestionDTO entries. Differently cased spellings merge; the spelling met first is shown.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.server.web.api.folder.dto.TagSuggestionDTO;
import de.prinonor.powerfolder.util.TagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TagSuggestAllAction extends AbstractAPIAction {

    private static final int MAX_SUGGESTIONS = 20;

    public TagSuggestAllAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest req, HttpServletResponse res) {
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (!ConfigurationServerEntry.TAGS_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(req, res, HttpServletResponse.SC_FORBIDDEN, "Tags are disabled");
            return;
        }
        if (!checkPermissions(req, res)) {
            return;
        }
        Account account = getAccount();
        String query = req.getParameter("query");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> firstSeenOriginal = new HashMap<>();
        // File tags from the search indexes; the index holds them by prefix, so every tag is
        // read and filtered by "contains" like the single folder suggestion.
        Map<String, Integer> indexed = new GlobalFileSearch(getController()).suggestValues(
            account, LuceneIndexManager.FIELD_TAGS, "", SearchSuggestAction.MAX_TERMS_PER_NODE);
        for (Map.Entry<String, Integer> entry : indexed.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !key.contains(q)) {
                continue;
            }
            counts.merge(key, entry.getValue(), Integer::sum);
            firstSeenOriginal.putIfAbsent(key, entry.getKey());
        }
        // Tags of the caller's folders; each folder counts once per tag.
        for (FolderInfo folder : account.getFolders()) {
            for (String tag : TagUtil.tagsOf(folder, getController().getFolderRepository())) {
                String key = tag.toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && !key.contains(q)) {
                    continue;
                }
                counts.merge(key, 1, Integer::sum);
                firstSeenOriginal.putIfAbsent(key, tag);
            }
        }

        List<TagSuggestionDTO> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : SearchSuggestAction.ranked(counts, MAX_SUGGESTIONS)) {
            result.add(new TagSuggestionDTO(firstSeenOriginal.get(e.getKey()), e.getValue()));
        }
        sendDTO(res, result);
    }
}
