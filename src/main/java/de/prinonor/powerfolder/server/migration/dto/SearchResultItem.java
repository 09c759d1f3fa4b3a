/*
 * One element of a paged list of the repository REST API: {"entry": {...}}, the item in "entry".
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchResultItem<T> {

    @JsonProperty("entry")
    private T entry;

    public T getEntry() {
        return entry;
    }
}
