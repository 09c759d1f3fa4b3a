/*
 * Completes the search box from the search indexes of every folder the caller may search, across
 * the cluster: the terms of the field (searchIn: tags, name, directory, extension or content; tags
 * when blank) that start with the query, most frequent first, at most 20. Answers
 * [{"value": ..., "count": ...}, ...].
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestAction extends AbstractAPIAction {

    static final int MAX_SUGGESTIONS = 20;
    /** How many terms each hosting node is asked for. */
    static final int MAX_TERMS_PER_NODE = 100;

    public SearchSuggestAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        String searchIn = request.getParameter("searchIn");
        String query = request.getParameter("query");
        Map<String, Integer> terms = new GlobalFileSearch(getController()).suggestValues(
            getAccount(), searchIn, query != null ? query.trim() : "", MAX_TERMS_PER_NODE);

        JSONArray result = new JSONArray();
        for (Map.Entry<String, Integer> term : ranked(terms, MAX_SUGGESTIONS)) {
            JSONObject entry = new JSONObject();
            entry.put("value", term.getKey());
            entry.put("count", term.getValue());
            result.put(entry);
        }
        result.write(response.getWriter());
    }

    /**
     * @return at most max terms, most frequent first, ties by the term ignoring case.
     */
    static List<Map.Entry<String, Integer>> ranked(Map<String, Integer> terms, int max) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(terms.entrySet());
        ranked.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            return byCount != 0 ? byCount : a.getKey().compareToIgnoreCase(b.getKey());
        });
        return ranked.size() > max ? ranked.subList(0, max) : ranked;
    }
}
