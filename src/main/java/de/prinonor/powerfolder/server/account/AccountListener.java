/*
 * Callback interface through which account changes are reported to listeners that register with
 * AccountDAO.addListener.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.event.CoreListener;
import de.prinonor.powerfolder.security.Account;

/**
 * Listener for account changes.
 */
public interface AccountListener extends CoreListener {

    void accountsUpdated(Account... accounts);

    void accountLoggedIn(Account account);

    void accountsRemoved(Account... accounts);
}
