/*
 * The pagination of a paged list of the repository REST API. hasMoreItems tells whether more items
 * follow this page ("hasMoreItems"); a list without it has no further page.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Pagination {

    @JsonProperty("hasMoreItems")
    private boolean hasMoreItems;

    public boolean hasMoreItems() {
        return hasMoreItems;
    }
}
