/*
 * What to look for among the file records of folders: the domains (whose records: this node's or
 * other members'), a directory path and whether to look below it, files and/or directories,
 * deleted records or not, free key words, a file name, tags, a sort order and a maximum number of
 * results. matches tells whether one record fits; the name word helpers define how a key word
 * matches a name. Travels to other cluster nodes, so it is serializable.
 */
package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileInfoCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Which kind of records match. */
    public enum Type {
        FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES
    }

    /** The order of the results. */
    public enum SortField {
        NAME(Comparator.comparing((FileInfo f) -> f.getFilenameOnly().toLowerCase(Locale.ROOT))),
        DATE(Comparator.comparing(FileInfo::getModifiedDate,
            Comparator.nullsFirst(Comparator.<Date>naturalOrder()))),
        SIZE(Comparator.comparingLong(FileInfo::getSize));

        private final transient Comparator<FileInfo> comparator;

        SortField(Comparator<FileInfo> comparator) {
            this.comparator = comparator;
        }

        /** @return the ascending order of this field. */
        public Comparator<FileInfo> comparator() {
            return comparator;
        }
    }

    private final Set<String> domains = new LinkedHashSet<>();
    private String path;
    private boolean recursive;
    private boolean includeDeleted;
    private Type type = Type.FILES_AND_DIRECTORIES;
    private int maxResults;
    private final List<String> keyWords = new ArrayList<>();
    private String fileName;
    private final Set<String> tags = new LinkedHashSet<>();
    private SortField sortField;
    private boolean sortDescending;

    /** Adds this node's own records of the folder to the domains to search. */
    public void addMySelf(Folder folder) {
        domains.add(FileInfoDAO.DOMAIN_MYSELF);
    }

    /** Adds the records of another member (its node id) to the domains to search. */
    public void addDomain(String memberId) {
        domains.add(memberId);
    }

    /** Removes all domains: only this node's own records are searched. */
    public void clearDomains() {
        domains.clear();
    }

    /** @return the domains to search; empty means this node's own records. */
    public Set<String> getDomains() {
        return Collections.unmodifiableSet(domains);
    }

    /** @return the directory to look in, relative to the folder ("" the base), null for all. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? null : trimSlashes(path);
    }

    /** Looks in the given directory. */
    public void setPath(DirectoryInfo directory) {
        setPath(directory == null ? null : directory.getRelativeName());
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.FILES_AND_DIRECTORIES : type;
    }

    /** @return the maximum number of results, 0 or less for no limit. */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** @return the free key words; each must match the name, a tag or the path of a record. */
    public List<String> getKeyWords() {
        return Collections.unmodifiableList(keyWords);
    }

    public void setKeyWords(Collection<String> words) {
        keyWords.clear();
        if (words != null) {
            for (String word : words) {
                if (word != null && !word.isBlank()) {
                    keyWords.add(word.trim());
                }
            }
        }
    }

    /** @return the file name part of the query: every word of it must match the file name. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** @return the tags every matching record must carry (compared ignoring case). */
    public Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    public void setTags(Collection<String> newTags) {
        tags.clear();
        if (newTags != null) {
            for (String tag : newTags) {
                if (tag != null && !tag.isBlank()) {
                    tags.add(tag.trim());
                }
            }
        }
    }

    public SortField getSortField() {
        return sortField;
    }

    public void setSortField(SortField sortField) {
        this.sortField = sortField;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }

    public void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }

    /** @return true if only files can match (no directories). */
    public boolean describesFilesOnly() {
        return type == Type.FILES_ONLY;
    }

    /** @return true if the criteria have key words, a file name or tags to match. */
    public boolean hasQuery() {
        return !keyWords.isEmpty() || !nameWords(fileName).isEmpty() || !tags.isEmpty();
    }

    /** @return the order of the results, null to keep the order of the records. */
    public Comparator<FileInfo> getComparator() {
        if (sortField == null) {
            return null;
        }
        Comparator<FileInfo> comparator = sortField.comparator()
            .thenComparing(FileInfo::getRelativeName);
        return sortDescending ? comparator.reversed() : comparator;
    }

    /** @return true if the record fits these criteria (domains aside). */
    public boolean matches(FileInfo fileInfo) {
        return matchesPlace(fileInfo) && matchesQuery(fileInfo);
    }

    /**
     * @return true if the record fits type, deleted state and path of these criteria (key words,
     *         file name and tags aside).
     */
    public boolean matchesPlace(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.getRelativeName().isEmpty()) {
            return false;
        }
        if (type == Type.FILES_ONLY && fileInfo.isDiretory()
            || type == Type.DIRECTORIES_ONLY && !fileInfo.isDiretory())
        {
            return false;
        }
        if (fileInfo.isDeleted() && !includeDeleted) {
            return false;
        }
        if (path == null) {
            return true;
        }
        String relativeName = fileInfo.getRelativeName();
        if (recursive) {
            return path.isEmpty() || relativeName.startsWith(path + "/");
        }
        return FileInfo.parentOfRelativeName(relativeName).equals(path);
    }

    /** @return true if the record fits the file name, the key words and the tags. */
    public boolean matchesQuery(FileInfo fileInfo) {
        String name = fileInfo.getFilenameOnly().toLowerCase(Locale.ROOT);
        for (String word : nameWords(fileName)) {
            if (!nameWordMatches(name, word)) {
                return false;
            }
        }
        List<String> fileTags = new ArrayList<>();
        for (String tag : fileInfo.getTagsList()) {
            fileTags.add(tag.toLowerCase(Locale.ROOT));
        }
        for (String tag : tags) {
            if (!fileTags.contains(tag.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        String relativeName = fileInfo.getRelativeName().toLowerCase(Locale.ROOT);
        for (String keyWord : keyWords) {
            String word = keyWord.replace("\"", " ").trim().toLowerCase(Locale.ROOT);
            if (word.isEmpty()) {
                continue;
            }
            boolean found = nameWordMatches(name, word) || nameWordMatches(relativeName, word);
            for (int i = 0; !found && i < fileTags.size(); i++) {
                found = nameWordMatches(fileTags.get(i), word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a key word matches a text: a word of the text (split at every character that is
     * neither letter nor digit) starts with the key word, or, for a key word holding such
     * characters itself (e.g. "report 2024" or "a.txt"), the text contains it. Both are expected in
     * lower case.
     */
    public static boolean nameWordMatches(String text, String keyWord) {
        if (text == null || keyWord == null || keyWord.isEmpty()) {
            return keyWord != null && keyWord.isEmpty();
        }
        for (int i = 0; i < keyWord.length(); i++) {
            if (!Character.isLetterOrDigit(keyWord.charAt(i))) {
                return text.contains(keyWord);
            }
        }
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean inWord = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
            if (inWord && start < 0) {
                start = i;
            } else if (!inWord && start >= 0) {
                if (text.startsWith(keyWord, start)) {
                    return true;
                }
                start = -1;
            }
        }
        return false;
    }

    /** @return the words of a file name query, lower case, without blank ones. */
    public static List<String> nameWords(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return Collections.emptyList();
        }
        List<String> words = new ArrayList<>();
        for (String word : fileName.replace("\"", " ").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word.toLowerCase(Locale.ROOT));
            }
        }
        return words;
    }

    private static String trimSlashes(String path) {
        String result = path.trim().replace('\\', '/');
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return "FileInfoCriteria[path=" + path + (recursive ? " recursive" : "") + ", type=" + type
            + (includeDeleted ? ", deleted" : "") + ", keyWords=" + keyWords + ", fileName="
            + fileName + ", tags=" + tags + ", sort=" + sortField + (sortDescending ? " desc" : "")
            + ", max=" + maxResults + "]";
    }
}
