/*
 * Base of the requests clients (the apps and the desktop client) send to the server. Each request
 * gets a fresh request code; the server's reply carries the same code, so the client can match it.
 * isValid tells whether the request carries what its handler needs.
 */
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.IdGenerator;

public abstract class D2DRequestMessage extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestCode;

    protected D2DRequestMessage() {
        this.requestCode = IdGenerator.makeId();
    }

    /** @return the code the reply to this request carries */
    public String getRequestCode() {
        return requestCode;
    }

    /**
     * @return true when the request carries what its handler needs; the server answers an invalid
     *         request with BAD_REQUEST.
     */
    public abstract boolean isValid();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + requestCode;
    }
}
