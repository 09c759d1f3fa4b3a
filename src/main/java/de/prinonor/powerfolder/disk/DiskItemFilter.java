/*
 * The exclude patterns of a folder: files and directories matching one of them are not scanned
 * into the folder's records. A pattern with "/" is matched against the relative name, one without
 * against the file name alone; "*" stands for any characters, "?" for one. Matching ignores case.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class DiskItemFilter {

    /** The separator of the patterns in their stored form. */
    public static final String PATTERN_SEPARATOR = "|";

    /** Patterns every folder gets by addDefaultExcludes: system and office lock files. */
    static final List<String> DEFAULT_EXCLUDES = Collections.unmodifiableList(List.of(
        "Thumbs.db", "desktop.ini", ".DS_Store", "~$*", ".~lock.*#", "*.part"));

    private final List<String> patterns = new CopyOnWriteArrayList<>();
    private final Map<String, Pattern> compiled = new ConcurrentHashMap<>();

    /** @return the patterns, in the order they were added. */
    public List<String> getPatterns() {
        return new ArrayList<>(patterns);
    }

    /** Adds a pattern; a blank or known one is ignored. @return true if added. */
    public boolean addPattern(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return false;
        }
        String trimmed = pattern.trim();
        if (patterns.contains(trimmed)) {
            return false;
        }
        compiled.put(trimmed, toRegex(trimmed));
        patterns.add(trimmed);
        return true;
    }

    /** @return true if the pattern was removed. */
    public boolean removePattern(String pattern) {
        compiled.remove(pattern);
        return patterns.remove(pattern);
    }

    /** @return true if the file or directory matches an exclude pattern. */
    public boolean isExcluded(FileInfo fileInfo) {
        return isExcluded(fileInfo.getRelativeName());
    }

    /** @return true if the relative name matches an exclude pattern. */
    public boolean isExcluded(String relativeName) {
        if (patterns.isEmpty() || relativeName.isEmpty()) {
            return false;
        }
        String lower = relativeName.toLowerCase(Locale.ROOT);
        String fileName = lower.substring(lower.lastIndexOf('/') + 1);
        for (String pattern : patterns) {
            Pattern regex = compiled.get(pattern);
            if (regex != null && regex.matcher(pattern.contains("/") ? lower : fileName).matches()) {
                return true;
            }
        }
        return false;
    }

    /** @return the patterns in their stored form, separated by "|". */
    public String toStoredForm() {
        return String.join(PATTERN_SEPARATOR, patterns);
    }

    /** Adds the patterns of a stored form ("|" or line separated). */
    public void addStoredForm(String stored) {
        if (stored == null) {
            return;
        }
        for (String pattern : stored.split("[|\\r\\n]")) {
            addPattern(pattern);
        }
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
