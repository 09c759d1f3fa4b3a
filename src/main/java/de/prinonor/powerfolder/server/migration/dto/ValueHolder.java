/*
 * A single item as the repository REST API answers it: {"entry": {...}}; getValue is the item.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ValueHolder<T> {

    @JsonProperty("entry")
    private T value;

    public T getValue() {
        return value;
    }
}
