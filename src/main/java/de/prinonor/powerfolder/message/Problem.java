/*
 * Tells the peer about a problem with the connection or its requests, e.g. why its identity was
 * refused. A fatal problem ends the connection.
 */
package de.prinonor.powerfolder.message;

public class Problem extends Message {

    private static final long serialVersionUID = 100L;

    /** Text for the log of the receiver. Treat as read-only. */
    public final String message;

    /** True when the sender closes the connection after this problem. Treat as read-only. */
    public final boolean fatal;

    public Problem(String message, boolean fatal) {
        this.message = message;
        this.fatal = fatal;
    }

    @Override
    public String toString() {
        return "Problem" + (fatal ? " (fatal)" : "") + ": " + message;
    }
}
