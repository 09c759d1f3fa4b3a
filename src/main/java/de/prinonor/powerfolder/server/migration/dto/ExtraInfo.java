/*
 * The body of a search request of the repository search API: {"query": {"query": "..."},
 * "paging": {"maxItems", "skipCount"}, "fields": [...], "include": [...]}. The alias is the query,
 * the counts the paging (limit = maxItems, size = skipCount), the labels the fields and the
 * identifiers the includes.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExtraInfo {

    @JsonProperty("query")
    private Query alias;

    @JsonProperty("paging")
    private Counts counts;

    @JsonProperty("fields")
    private List<String> labels;

    @JsonProperty("include")
    private List<String> identifiers;

    public void setAlias(Query alias) {
        this.alias = alias;
    }

    public void setCounts(Counts counts) {
        this.counts = counts;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setIdentifiers(List<String> identifiers) {
        this.identifiers = identifiers;
    }

    /** The query text: {"query": "..."}. */
    public static class Query {

        @JsonProperty("query")
        private String name;

        public void setName(String name) {
            this.name = name;
        }
    }

    /** One page of the search: at most limit hits, skipping size hits. */
    public static class Counts {

        @JsonProperty("maxItems")
        private int limit;

        @JsonProperty("skipCount")
        private int size;

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }
}
