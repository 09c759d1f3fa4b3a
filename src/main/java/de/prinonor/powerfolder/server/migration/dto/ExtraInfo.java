/*
 * The body of a search request of the repository search API: {"query": {"query": "..."},
 * "paging": {"maxItems", "skipCount"}, "fields": [...], "include": [...]}.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExtraInfo {

    @JsonProperty("query")
    private Query query;

    @JsonProperty("paging")
    private Counts paging;

    @JsonProperty("fields")
    private List<String> fields;

    @JsonProperty("include")
    private List<String> include;

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setPaging(Counts paging) {
        this.paging = paging;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    /** The query text: {"query": "..."}. */
    public static class Query {

        @JsonProperty("query")
        private String query;

        public void setQuery(String query) {
            this.query = query;
        }
    }

    /** One page of the search: at most maxItems hits, skipping skipCount hits. */
    public static class Counts {

        @JsonProperty("maxItems")
        private int maxItems;

        @JsonProperty("skipCount")
        private int skipCount;

        public void setMaxItems(int maxItems) {
            this.maxItems = maxItems;
        }

        public void setSkipCount(int skipCount) {
            this.skipCount = skipCount;
        }
    }
}
