/*
 * Checked failure for CMIS connection and configuration problems, optionally wrapping the
 * underlying cause.
 */
package de.prinonor.powerfolder.server.cmis;

public class CmisException extends Exception {

    public CmisException(String message) {
        super(message);
    }

    public CmisException(String message, Throwable cause) {
        super(message, cause);
    }
}
