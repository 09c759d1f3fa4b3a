/*
 * Builds the file search criteria of the web API from a search box query. A query is a list of
 * words separated by blanks; "quoted phrases" stay one word. Words with a field prefix narrow the
 * search: name:<word> (a word of the file name), tag:<tag> or #<tag> (a tag the file carries),
 * type:files or type:folders (only files or only directories) and sort:name, sort:date or
 * sort:size (a leading '-' sorts descending, e.g. sort:-date). Every other word is a free key
 * word, matched against name, path and tags. SearchSchemaAction describes this syntax.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.util.PathUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FileInfoCriteriaFactory {

    public static final String FIELD_NAME = "name";
    public static final String FIELD_TAG = "tag";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SORT = "sort";
    public static final String TAG_MARK = "#";

    /** The values of type: and the kind of records each selects. */
    public static final Map<String, FileInfoCriteria.Type> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("files", FileInfoCriteria.Type.FILES_ONLY);
        TYPES.put("file", FileInfoCriteria.Type.FILES_ONLY);
        TYPES.put("folders", FileInfoCriteria.Type.DIRECTORIES_ONLY);
        TYPES.put("folder", FileInfoCriteria.Type.DIRECTORIES_ONLY);
        TYPES.put("directories", FileInfoCriteria.Type.DIRECTORIES_ONLY);
        TYPES.put("directory", FileInfoCriteria.Type.DIRECTORIES_ONLY);
    }

    private FileInfoCriteriaFactory() {
    }

    /**
     * @return the criteria of a search over all folders (no path), without deleted records.
     */
    public static FileInfoCriteria global(String query) {
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.setRecursive(true);
        criteria.setIncludeDeleted(false);
        apply(criteria, query);
        return criteria;
    }

    /**
     * @param path
     *            the folder-relative directory to search in, "" or null for the root
     * @param query
     *            the search box query, null for none
     * @param recursive
     *            true to search below the directory as well
     * @param deleted
     *            true to include deleted records (to restore them)
     * @return the criteria of a search in the folder's own records.
     */
    public static FileInfoCriteria forFolder(Folder folder, String path, String query,
        boolean recursive, boolean deleted)
    {
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(folder);
        // A path leaving the folder (e.g. "../x") is read as the root.
        String normalized = PathUtils.normalizePath(path);
        criteria.setPath(normalized != null ? normalized : "");
        criteria.setRecursive(recursive);
        criteria.setIncludeDeleted(deleted);
        apply(criteria, query);
        return criteria;
    }

    /**
     * @return the criteria of the recently changed files of all folders: files only, no deleted
     *         ones, newest first.
     */
    public static FileInfoCriteria recent() {
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.setRecursive(true);
        criteria.setIncludeDeleted(false);
        criteria.setType(FileInfoCriteria.Type.FILES_ONLY);
        criteria.setSortField(FileInfoCriteria.SortField.DATE);
        criteria.setSortDescending(true);
        return criteria;
    }

    private static void apply(FileInfoCriteria criteria, String query) {
        List<String> keyWords = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        StringBuilder fileName = new StringBuilder();
        for (String word : words(query)) {
            String lower = word.toLowerCase(Locale.ROOT);
            String value = valueOf(word);
            if (word.startsWith(TAG_MARK) && word.length() > TAG_MARK.length()) {
                tags.add(word.substring(TAG_MARK.length()).replace("\"", "").trim());
            } else if (lower.startsWith(FIELD_TAG + ':') && !value.isEmpty()) {
                tags.add(value);
            } else if (lower.startsWith(FIELD_NAME + ':') && !value.isEmpty()) {
                fileName.append(fileName.length() > 0 ? " " : "").append(value);
            } else if (lower.startsWith(FIELD_TYPE + ':')
                && TYPES.containsKey(value.toLowerCase(Locale.ROOT)))
            {
                criteria.setType(TYPES.get(value.toLowerCase(Locale.ROOT)));
            } else if (lower.startsWith(FIELD_SORT + ':') && sortField(value) != null) {
                criteria.setSortField(sortField(value));
                criteria.setSortDescending(value.startsWith("-"));
            } else {
                keyWords.add(word);
            }
        }
        criteria.setKeyWords(keyWords);
        criteria.setTags(tags);
        criteria.setFileName(fileName.length() > 0 ? fileName.toString() : null);
    }

    private static String valueOf(String word) {
        int colon = word.indexOf(':');
        return colon < 0 ? "" : word.substring(colon + 1).replace("\"", "").trim();
    }

    private static FileInfoCriteria.SortField sortField(String value) {
        String name = value.startsWith("-") ? value.substring(1) : value;
        for (FileInfoCriteria.SortField field : FileInfoCriteria.SortField.values()) {
            if (field.name().equalsIgnoreCase(name.trim())) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the words of the query: split at blanks, "quoted phrases" kept together (with their
     *         quotes).
     */
    static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : query.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word.append(c);
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }
}
