/*
 * Turns one object of the model into the JSON object the web interface and the API answer with.
 */
package de.prinonor.powerfolder.util.json;

import org.json.JSONObject;

public interface JSONConverter<T> {

    /** @return the JSON form of the object; never null. */
    JSONObject convert(T object);
}
