/*
 * A job applied to accounts one by one (folder clean-ups, CRM updates, federation merges). cleanUp
 * runs it on one account through four hooks: an account the task skips is left alone, any other is
 * prepared, then changed if it is eligible. Failures are logged per account, so a batch goes on
 * with the next one. Account changes made inside count as maintenance in the account audit.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;

public abstract class AccountTask extends PFComponent {

    protected AccountTask(Controller controller) {
        super(controller);
    }

    /** @return true if the task leaves the account alone, without preparing or checking it. */
    protected abstract boolean shouldSkipAccount(Account account);

    /** Prepares the account before the eligibility check, e.g. loads what the check needs. */
    protected abstract void prepareAccount(Account account);

    /** @return true if the task changes the account. */
    protected abstract boolean isEligible(Account account);

    /** Changes the account. */
    protected abstract void applyToAccount(Account account);

    /**
     * Runs the task on the account.
     *
     * @return true if the account was eligible and the change applied without failure
     */
    public boolean cleanUp(Account account) {
        if (account == null || shouldSkipAccount(account)) {
            return false;
        }
        try {
            prepareAccount(account);
            if (!isEligible(account)) {
                return false;
            }
            applyToAccount(account);
            return true;
        } catch (RuntimeException e) {
            logWarning(getClass().getSimpleName() + " failed for " + account.getUsername()
                + ": " + e, e);
            return false;
        }
    }
}
