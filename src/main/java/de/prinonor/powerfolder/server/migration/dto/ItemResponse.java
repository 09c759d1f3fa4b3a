/*
 * The answer of the repository search API: {"list": {"pagination": {"totalItems", ...},
 * "entries": [{"entry": {node}}, ...]}}. getBody is the list, getItems its entries, getNode the
 * node of one entry and getTimeInfo the pagination with the total number of hits.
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
        private List<ItemRef> items;

        @JsonProperty("pagination")
        private TimeInfo timeInfo;

        public List<ItemRef> getItems() {
            return items;
        }

        public TimeInfo getTimeInfo() {
            return timeInfo;
        }
    }

    /** One hit: {"entry": {node}}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ItemRef {

        @JsonProperty("entry")
        private NodeDetails node;

        public NodeDetails getNode() {
            return node;
        }
    }

    /** The pagination of the search; getTotal is the number of hits over all pages. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeInfo {

        @JsonProperty("totalItems")
        private long total;

        public long getTotal() {
            return total;
        }
    }
}
