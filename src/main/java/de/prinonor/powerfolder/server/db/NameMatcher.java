/*
 * Ranks how well a free-text search matches a name on a scale from 0 to 4, lower being better.
 * matchScore normalizes the whole search and scores it with matchDistance. Only when that
 * whole-term result is 3 or 4 and the search holds several words does it score the words from
 * splitWords one by one. normalizeWord and splitWords are public, so callers can build the same
 * terms the scorer uses.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parsing of user provided search terms and matching of the resulting expressions
 * against names.
 */
public final class NameMatcher {

    /** Characters that separate words, so matches are found at word starts. */
    public static final String WORD_SEPARATORS = " .@-_";

    /** The most search terms taken from one search text. */
    public static final int MAX_WORDS = 5;

    private NameMatcher() {
    }


    /**
     * Compares a search term to a name, ranks the quality of the match. Preference is
     * given to those entries beginning with the search term. Word separators such as
     * space, '.', '@', '-' and '_' indicate the start of a word.
     *
     * @param name the name to match against
     * @param search the search term
     * @return the quality of the search result: 0: equal or blank search term -
     *         1: starts with search term - 2: contains at a word beginning -
     *         3: contains at any other location - 4: no match at all. With many
     *         terms, a result of 3 or 4 is lowered to no less than 2 by the terms
     *         taken one by one
     */
    public static int matchScore(String name, String search) {
        if (StringUtils.isBlank(search)) {
            return 0;
        }
        String word = normalizeWord(search);
        // A search made only of asterisks normalizes to empty and scores 4, unlike a blank search,
        // which scores 0.
        if (name == null || word.isEmpty()) {
            return 4;
        }
        // Only the name needs lower-casing here; normalizeWord already lowered the search term.
        String searchName = name.toLowerCase();
        int match = matchDistance(searchName, word);

        List<String> words = splitWords(search);
        // Whole-term scores of 0 to 2 stand as they are, and a single-word search has nothing else
        // to retry.
        if (match < 3 || words.size() < 2) {
            return match;
        }
        int wordMatch = 0;
        for (String entry : words) {
            // Keeps the worst word score. For name "john smith" and search "smith jo", the whole
            // term scores 4, "smith" scores 2 and "jo" scores 1, so the result is min(4, max(2,
            // 2)) = 2; one word not found keeps it at 4.
            wordMatch = Math.max(wordMatch, matchDistance(searchName, entry));
        }
        // Pull the match of single terms up to that of the full search term
        return Math.min(match, Math.max(2, wordMatch));
    }

    /** @return 0: exact - 1: starts with - 2: a word begins somewhere - 3: anywhere - 4: no */
    private static int matchDistance(String searchName, String word) {
        if (searchName.equals(word)) {
            return 0;
        }
        if (searchName.startsWith(word)) {
            return 1;
        }
        int offset = searchName.indexOf(word);
        if (offset < 0) {
            return 4;
        }
        // Offset 0 was already handled by startsWith, so the loop only checks later occurrences:
        // "ann" in "joann.ann" is found at 2 after 'o', then at 6 after '.', which scores 2.
        while (offset > 0) {
            if (WORD_SEPARATORS.indexOf(searchName.charAt(offset - 1)) >= 0) {
                return 2;
            }
            offset = searchName.indexOf(word, offset + 1);
        }
        return 3;
    }

    /** @return the search term trimmed, in lower case, without leading and trailing '*' */
    public static String normalizeWord(String search) {
        // Only asterisks at the ends are removed, and the result is trimmed again, so "* foo *"
        // becomes "foo" while "f*o" keeps its inner asterisk.
        return search.trim().toLowerCase().replaceAll("^\\*+|\\*+$", "").trim();
    }

    /**
     * Splits the search text into the terms a record may match.
     *
     * @param search the search text
     * @return the terms in their normalized form, at most the first 5 of the search
     */
    public static List<String> splitWords(String search) {
        List<String> words = new ArrayList<>();
        if (StringUtils.isBlank(search)) {
            return words;
        }
        // Trimming first means leading whitespace never yields an empty first token.
        String[] all = search.trim().split("\\s+");
        // only the first terms are used
        for (String word : Arrays.asList(all).subList(0, Math.min(all.length, MAX_WORDS))) {
            String normalized = normalizeWord(word);
            if (!normalized.isEmpty()) {
                words.add(normalized);
            }
        }
        return words;
    }
}
