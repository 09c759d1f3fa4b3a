/*
 * Reports that the user cap of the server license blocks adding an account, carrying the cap and
 * the account. Admins see a translated text naming the account and the cap, non-admins get a
 * generic translated text, and the plain form is built in English without translation.
 */
package de.prinonor.powerfolder.server.invitation.limit;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.util.Translator;

/**
 * The maximum number of users of the server license was reached.
 */
public class MaxUsersReachedException extends LimitExceededException {

    private final int maxUsers;
    private final AccountInfo accountInfo;

    public MaxUsersReachedException(int maxUsers, AccountInfo accountInfo) {
        this.maxUsers = maxUsers;
        this.accountInfo = accountInfo;
    }

    @Override
    public String translatedMessage(Translator translator) {
        // accountInfo must be non-null here and in getPlainMessage, because both read its display
        // name without a check.
        return translator.get("maximum_exceeded.exception_max_users_reached",
                accountInfo.getDisplayName(), maxUsers);
    }

    /** Simplified message for non-admins. */
    @Override
    public String userMessage(Translator translator) {
        return translator.get("maximum_exceeded.max_users_reached_user");
    }

    @Override
    public String getPlainMessage() {
        return accountInfo.getDisplayName() + ": Maximum number of users (" + maxUsers + ") of the server license reached";
    }
}
