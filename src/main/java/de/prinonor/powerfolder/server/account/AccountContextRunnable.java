/*
 * Runs work under a chosen session account held by WebAuth. The instance form wraps a Runnable and
 * always clears the session account afterwards. The static runAsAccount saves whatever account was
 * set before and restores it, so it can be nested. runAsServerAccount uses the system account from
 * ServerSecurityManager.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.auth.WebAuth;

import java.util.function.Supplier;

/**
 * A runnable that sets up the account of the session while the delegate runs.
 *
 */
public class AccountContextRunnable implements Runnable {

    private final Runnable delegate;
    private Account account;

    public AccountContextRunnable(Account account, Runnable runnable) {
        delegate = runnable;
        this.account = account;
    }

    @Override
    public void run() {
        try {
            // With a null account the delegate runs under whatever session account the thread
            // already holds, and the finally block clears that one too.
            if (account != null) {
                WebAuth.setSessionAccount(account);
            }
            delegate.run();
        } finally {
            // Runs even when the delegate throws, so the thread does not keep the account into
            // later work; unlike runAsAccount, the earlier account is not restored.
            WebAuth.clearSessionAccount();
        }
    }

    /**
     * Runs a task with the given account as the session account.
     * Restores the former session account on return.
     *
     * @param <T>         return type from task
     * @param account     account to run as
     * @param task        task to run
     * @return value returned by task
     */
    public static <T> T runAsAccount(Account account, Supplier<T> task) {
        // Example: runAsAccount(a, task) called while b is set runs task as a, then clears and
        // sets b again, even when task throws. formerAccount is whatever getSessionAccount
        // returned, possibly null, and is handed back to setSessionAccount unchanged.
        Account formerAccount = WebAuth.getSessionAccount();
        try {
            WebAuth.clearSessionAccount(); // reset, if any
            WebAuth.setSessionAccount(account);
            return task.get();
        } finally {
            WebAuth.clearSessionAccount();
            WebAuth.setSessionAccount(formerAccount);
        }
    }

    /**
     * As {@link #runAsAccount(Account, Supplier)} but uses the account of the server.
     *
     * @param <T>    return type from task
     * @param controller controller
     * @param task       task to run
     * @return value returned by task
     */
    public static <T> T runAsServerAccount(Controller controller, Supplier<T> task) {
        return runAsAccount(ServerSecurityManager.instance(controller).systemAccountOf(), task);
    }
}
