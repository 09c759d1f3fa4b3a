/*
 * Unchecked failure of a call to the repository REST API: an HTTP error answer (status and body;
 * the body is the message, so callers can look for known error texts in it), a network error or
 * an answer that could not be read (status 0, with the cause).
 */
package de.prinonor.powerfolder.server.cmis;

public class AlfrescoHttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** HTTP status of the answer, 0 when no HTTP answer came. */
    private final int statusCode;

    public AlfrescoHttpException(String message) {
        super(message);
        statusCode = 0;
    }

    public AlfrescoHttpException(String message, Throwable cause) {
        super(message, cause);
        statusCode = 0;
    }

    public AlfrescoHttpException(int statusCode, String body) {
        super("HTTP " + statusCode + (body != null && !body.isEmpty() ? ": " + body : ""));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** @return true for a 4xx answer. */
    public boolean isClientError() {
        return statusCode >= 400 && statusCode < 500;
    }
}
