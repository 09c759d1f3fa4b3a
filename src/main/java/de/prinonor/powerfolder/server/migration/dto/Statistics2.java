/*
 * The pagination of a paged list of the repository REST API. isEnabled tells whether more items
 * follow this page ("hasMoreItems"); a list without it has no further page.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Statistics2 {

    @JsonProperty("hasMoreItems")
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
