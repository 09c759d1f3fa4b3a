/*
 * Login of database accounts without a password check, for installations that let their clients
 * connect without a password (server.connect.no.password.allowed). Admin accounts still need
 * their password; accounts that log in elsewhere are not known to this source.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.account.AccountDAO;

public class NoPasswordLoginSource extends PFComponent implements AuthenticationSource {

    private final DatabaseLoginSource database;

    public NoPasswordLoginSource(Controller controller, AccountDAO accountDAO) {
        super(controller);
        this.database = new DatabaseLoginSource(accountDAO);
    }

    @Override
    public Account authenticate(String username, Object credential) {
        Account account = database.findDatabaseAccount(username);
        if (account == null) {
            return null;
        }
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            return database.authenticate(username, credential);
        }
        logFine(account.getUsername() + ": Logged in without password check");
        return account;
    }

    @Override
    public String toString() {
        return "no password";
    }
}
