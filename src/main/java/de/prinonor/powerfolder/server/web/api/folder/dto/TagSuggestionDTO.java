/*
 * One entry of a tag autocomplete answer: the tag as first spelled and how many files and
 * folders carry it. Serialized to JSON as {"tag": ..., "count": ...}.
 */
package de.prinonor.powerfolder.server.web.api.folder.dto;

public class TagSuggestionDTO {

    private final String tag;
    private final int count;

    public TagSuggestionDTO(String tag, int count) {
        this.tag = tag;
        this.count = count;
    }

    public String getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }
}
