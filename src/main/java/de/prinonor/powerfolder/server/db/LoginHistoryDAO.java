/*
 * Stores the login history of the accounts (LoginHistory) and reads it back page by page.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface LoginHistoryDAO extends GenericDAO<LoginHistory> {

    /**
     * @return the logins of the account between the dates (null: open), newest first, from the
     *         start index on, at most max of them (0 or less: no offset, no limit).
     */
    List<LoginHistory> findLoginHistories(String accountOID, Date from, Date to, int start,
        int max);

    /**
     * @return the number of logins of the account between the dates (null: open).
     */
    int countLoginHistories(String accountOID, Date from, Date to);

    /**
     * Deletes the logins before the date.
     */
    void purgeExpired(Date before);

    void deleteByAccount(Account account);

    /**
     * @return true if the account logged in successfully through the platform after the date.
     */
    boolean hasSuccessfulLoginSince(Account account, ClientPlatform platform, Date after);

    /**
     * @return true if a successful SAML (Shibboleth) login of the username is recorded.
     */
    boolean hasSuccessfulSamlLogin(String username);
}
