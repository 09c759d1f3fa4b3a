/*
 * A paged list as the repository REST API answers it: {"list": {"pagination": {...}, "entries":
 * [{"entry": {...}}, ...]}}. getData is the "list" part with its entries and its pagination.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DataEnvelope<T> {

    @JsonProperty("list")
    private Data<T> data;

    public Data<T> getData() {
        return data;
    }

    /** The "list" part: one page of entries and the pagination of the whole list. */
    public static class Data<T> {

        @JsonProperty("entries")
        private List<SearchResultItem<T>> entries;

        @JsonProperty("pagination")
        private Pagination pagination;

        public List<SearchResultItem<T>> getEntries() {
            return entries;
        }

        public Pagination getPagination() {
            return pagination;
        }
    }
}
