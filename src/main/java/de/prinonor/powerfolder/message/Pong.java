/*
 * The answer to a Ping. It carries nothing: receiving it is what counts, since every received
 * frame renews the connection's keep-alive time.
 */
package de.prinonor.powerfolder.message;

public class Pong extends Message {

    private static final long serialVersionUID = 100L;
}
