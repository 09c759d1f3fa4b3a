/*
 * Answers an AccountChangeRequest: OK, or the status of the email change (ACCEPTED when a
 * confirmation mail went out, FORBIDDEN when an address is taken).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class AccountChangeReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public AccountChangeReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
