/*
 * Account calls of a server node: registering accounts (by their owners or for invited
 * addresses), changing the addresses of an account (new ones are confirmed by mail), merging two
 * accounts, closing the own account, and deleting accounts and organizations.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;

public interface AccountService {

    /**
     * Registers a new account by its owner (open to callers without login). It is activated by
     * the link of the registration mail sent to the username.
     *
     * @param username
     *            the email address, the username of the account
     * @return the new account, null if the username already has one
     * @throws de.prinonor.powerfolder.security.SecurityException
     *             when registration is off
     */
    Account register(String username, char[] password);

    /**
     * Registers an account for an invited address, or returns the one it has.
     *
     * @param username
     *            the invited address, the username of the account
     * @param password
     *            the password of the account, null for none (set through the invitation)
     * @param activate
     *            true to activate the account at once: the invitation mail proves the address
     * @param server
     *            the server hosting the account, null for the one new accounts go to
     * @param referredByOID
     *            the account that invited, null for none
     * @param newAccount
     *            true if the address has no login anywhere yet: the account gets the
     *            defaults of new accounts (quota, folder limit, trial)
     * @return the account of the address
     */
    Account registerInvitee(String username, char[] password, boolean activate, ServerInfo server,
        String referredByOID, boolean newAccount);

    /**
     * Sets the addresses of the account: addresses left out are removed, new ones wait for the
     * confirmation mail sent to them.
     */
    UpdateEmailResponse updateEmails(Account account, String[] emails);

    /** @return true if the account from was merged into the account into */
    boolean mergeAccounts(Account into, Account from);

    /** Asks the admins to close the caller's own account. */
    void requestToCloseOwnAccount();

    void deleteAccount(Account account);

    /** Deletes the organization and its accounts' membership. */
    void deleteOrganization(String organizationOID);
}
