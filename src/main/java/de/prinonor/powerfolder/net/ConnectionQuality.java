/*
 * How well a connection to a node carries messages.
 */
package de.prinonor.powerfolder.net;

public enum ConnectionQuality {

    /** Messages go out without delay. */
    GOOD,
    /** Messages wait in the send queue. */
    MEDIUM,
    /** The send queue is long; the peer hardly takes messages. */
    POOR
}
