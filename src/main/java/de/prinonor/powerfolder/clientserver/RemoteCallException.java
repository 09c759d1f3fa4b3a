/*
 * A remote method call that did not get through: the service or method is unknown on the other
 * node, the call could not be sent or read, the node is not connected, or no answer came in time.
 * The cause tells what went wrong (e.g. a ConnectionException). Exceptions the called method
 * itself throws reach the caller as they are, not wrapped in this.
 */
package de.prinonor.powerfolder.clientserver;

public class RemoteCallException extends RuntimeException {

    private static final long serialVersionUID = 100L;

    public RemoteCallException(String message) {
        super(message);
    }

    public RemoteCallException(Throwable cause) {
        super(cause);
    }

    public RemoteCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
