/*
 * A connection to a node could not be opened, lost its peer or failed its handshake. with() adds
 * the connection to the message, so the log says which one failed.
 */
package de.prinonor.powerfolder.net;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 100L;

    private String connection;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return this exception, naming the connection it happened on
     */
    public ConnectionException with(ConnectionHandler handler) {
        connection = String.valueOf(handler);
        return this;
    }

    @Override
    public String getMessage() {
        return connection != null ? super.getMessage() + " (" + connection + ")"
            : super.getMessage();
    }
}
