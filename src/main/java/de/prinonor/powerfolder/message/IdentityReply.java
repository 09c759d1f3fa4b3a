/*
 * Second half of the handshake: after reading the peer's Identity each side answers whether it
 * accepts the peer as the node it claims to be. A refusal carries the reason.
 */
package de.prinonor.powerfolder.message;

public class IdentityReply extends Message {

    private static final long serialVersionUID = 100L;

    /** Treat as read-only. */
    public final boolean accepted;

    /** Reason of a refusal, null when accepted. Treat as read-only. */
    public final String message;

    private IdentityReply(boolean accepted, String message) {
        this.accepted = accepted;
        this.message = message;
    }

    public static IdentityReply accept() {
        return new IdentityReply(true, null);
    }

    public static IdentityReply reject(String reason) {
        return new IdentityReply(false, reason);
    }

    @Override
    public String toString() {
        return "IdentityReply " + (accepted ? "accepted" : "rejected: " + message);
    }
}
