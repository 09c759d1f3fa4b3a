/*
 * Answers a CreateAccountRequest: CREATED when the account was registered, CONFLICT when the
 * address is taken, FORBIDDEN when registration is off.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

public class CreateAccountReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;


    public CreateAccountReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
