/*
 * The answer of the repository search API: {"list": {"pagination": {"totalItems", ...},
 * "entries": [{"entry": {node}}, ...]}}. getBody is the list, getEntries its entries, getEntry
 * the node of one entry and getPagination the pagination with the total number of hits.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemResponse {

    @JsonProperty("list")
    private ResponseBody body;

    public ResponseBody getBody() {
        return body;
    }

    /** One page of hits and the pagination of the whole search. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseBody {

        @JsonProperty("entries")
        private List<ItemRef> entries;

        @JsonProperty("pagination")
        private TimeInfo pagination;

        public List<ItemRef> getEntries() {
            return entries;
        }

        public TimeInfo getPagination() {
            return pagination;
        }
    }

    /** One hit: {"entry": {node}}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ItemRef {

        @JsonProperty("entry")
        private NodeDetails entry;

        public NodeDetails getEntry() {
            return entry;
        }
    }

    /** The pagination of the search; getTotalItems is the number of hits over all pages. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeInfo {

        @JsonProperty("totalItems")
        private long totalItems;

        public long getTotalItems() {
            return totalItems;
        }
    }
}
