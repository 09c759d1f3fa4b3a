/*
 * Keep-alive request: the receiver answers with a Pong. The keep-alive check sends it over a
 * connection that has been quiet for a while, so a live peer answers and a dead one is noticed.
 */
package de.prinonor.powerfolder.message;

public class Ping extends Message {

    private static final long serialVersionUID = 100L;
}
