/*
 * Base of the server's replies to client requests: the request code of the request answered and
 * the status (an HTTP-like StatusCode). Replies with results carry them in their own fields.
 */
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.message.Message;

public abstract class D2DReplyMessage extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestCode;
    private final StatusCode statusCode;

    protected D2DReplyMessage(String requestCode, StatusCode statusCode) {
        this.requestCode = requestCode;
        this.statusCode = statusCode;
    }

    /** @return the code of the request this reply answers */
    public String getRequestCode() {
        return requestCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + requestCode + ": " + statusCode;
    }
}
