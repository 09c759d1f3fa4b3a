/*
 * Describes the search of the folders API for the search box: the field prefixes a query may use
 * (see FileInfoCriteriaFactory), their values, and the fields searchSuggest can complete from the
 * search index. Answers {"fields": [...], "types": [...], "sorts": [...], "suggest": [...]} to
 * logged-in accounts.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. The schema is built anew for each request from the constants of
 * FileInfoCriteriaFactory, FileInfoCriteria and LuceneIndexManager, so it follows any change to
 * them.
 */
public class SearchSchemaAction extends AbstractAPIAction {

    public SearchSchemaAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        // Only a login is needed, because the schema names no folder and reveals no data.
        return isLoggedIn();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        JSONArray fields = new JSONArray();
        // Each prefix is the criteria field name plus a colon, so a client can put it in front of
        // a value as is.
        fields.put(field(FileInfoCriteriaFactory.FIELD_NAME + ':',
            "A word of the file name", LuceneIndexManager.FIELD_NAME));
        fields.put(field(FileInfoCriteriaFactory.FIELD_TAG + ':',
            "A tag of the file", LuceneIndexManager.FIELD_TAGS));
        // The tag mark is a second, shorter prefix with no colon. It completes from the same index
        // field as the tag prefix.
        fields.put(field(FileInfoCriteriaFactory.TAG_MARK,
            "A tag of the file", LuceneIndexManager.FIELD_TAGS));
        // Type and sort get no suggest field. Their values come from the "types" and "sorts"
        // arrays instead of the index.
        fields.put(field(FileInfoCriteriaFactory.FIELD_TYPE + ':',
            "Only files or only folders", null));
        fields.put(field(FileInfoCriteriaFactory.FIELD_SORT + ':',
            "The order of the results; a leading '-' sorts descending", null));

        JSONArray types = new JSONArray();
        for (String type : FileInfoCriteriaFactory.TYPES.keySet()) {
            types.put(type);
        }
        JSONArray sorts = new JSONArray();
        for (FileInfoCriteria.SortField sortField : FileInfoCriteria.SortField.values()) {
            // Constants are sent in declaration order, lower-cased with Locale.ROOT so that the
            // server locale cannot change the letters.
            sorts.put(sortField.name().toLowerCase(Locale.ROOT));
        }
        JSONArray suggest = new JSONArray();
        suggest.put(LuceneIndexManager.FIELD_TAGS);
        suggest.put(LuceneIndexManager.FIELD_NAME);
        suggest.put(LuceneIndexManager.FIELD_DIRECTORY);
        suggest.put(LuceneIndexManager.FIELD_EXTENSION);
        suggest.put(LuceneIndexManager.FIELD_CONTENT);

        JSONObject schema = new JSONObject();
        schema.put("fields", fields);
        schema.put("types", types);
        schema.put("sorts", sorts);
        schema.put("suggest", suggest);
        schema.write(response.getWriter());
    }

    /**
     * The "suggest" key is left out for a null field, so clients can tell which prefixes can be
     * completed.
     */
    private static JSONObject field(String prefix, String description, String suggestField)
        throws JSONException
    {
        JSONObject field = new JSONObject();
        field.put("prefix", prefix);
        field.put("description", description);
        if (suggestField != null) {
            field.put("suggest", suggestField);
        }
        return field;
    }
}
