/*
 * Checked exceptions for account management problems, each carrying the affected account. The base
 * constructor is private, so only the three nested final subclasses can extend it. Their
 * constructors are private too, so the static newXxx factories are the only way to create
 * instances.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.security.Account;

/**
 * Abstract exception type related to account management.
 */
public abstract class AccountException extends Exception {
    private static final long serialVersionUID = 6905123551604836865L;
    private Account account;

    /**
     * The account is stored as given, with no null check, and is returned unchanged by getAccount.
     */
    private AccountException(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public static AccountLimitException newAccountLimitException(Account account) {
        return new AccountLimitException(account);
    }

    public static AccessDeniedException2 newAccessDeniedException(Account account) {
        return new AccessDeniedException2(account);
    }

    public static AccountStateException newAccountStateException(Account account) {
        return new AccountStateException(account);
    }

    public static final class AccountLimitException extends AccountException {
        private static final long serialVersionUID = -6760595342091672621L;

        private AccountLimitException(Account account) {
            super(account);
        }
    }

    public static final class AccessDeniedException2 extends AccountException {
        private static final long serialVersionUID = -6757202909450663026L;

        private AccessDeniedException2(Account account) {
            super(account);
        }
    }

    public static final class AccountStateException extends AccountException {
        private static final long serialVersionUID = -3122550946070817356L;

        private AccountStateException(Account account) {
            super(account);
        }
    }
}
