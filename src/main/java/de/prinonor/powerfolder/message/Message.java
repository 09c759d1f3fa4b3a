/*
 * Base of everything nodes send each other over a connection. Messages are plain serializable
 * values; the connection writes each one as a frame (4-byte length, then the serialized message)
 * and the receiver reads it back through the deserialization allow-list.
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;

public abstract class Message implements Serializable {

    private static final long serialVersionUID = 100L;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
