/*
 * Persistence contract for tokens, covering lookups by user, account, node and service, deletion
 * and revocation, and shortening of validity. limitValidity is a convenience that calls
 * limitValidityTo with one fixed cap for every token. TokenPolicy uses both methods to enforce its
 * lifetimes on stored tokens.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.function.ToLongFunction;

public interface TokenDAO extends GenericDAO<Token> {
    void deleteExpired();

    Collection<Token> findByUser(String user);

    void deleteByAccount(String accountId);

    /** @return the tokens whose validity has ended. */
    Collection<Token> findExpired();

    Collection<Token> findByAccountAndNode(String accountId, String nodeId);

    /** Deletes every token of the federated service with this id. */
    void deleteByService(String serviceId);

    Collection<Token> findByAccountAndService(String accountId, String serviceId);
    /**
     * @return the tokens whose notes equal the given text exactly.
     */
    Collection<Token> findByNotes(String notes);

    /** Deletes the token with this id; @return true if it existed. */
    boolean deleteById(String tokenId);

    /**
     * @param account the account with tokens to be limited
     * @param maxValidFromNow the maximum validity duration in milliseconds
     * @return the number of changed tokens
     */
    public default int limitValidity(String account, long maxValidFromNow) {
        // The per-token function always returns the same value, so every token of the account gets
        // one shared cap.
        return limitValidityTo(account, maxValidFromNow, token -> maxValidFromNow);
    }

    /**
     * Like {@link #limitValidity} with the maximum validity duration computed per token.
     *
     * @param account the account with tokens to be limited
     * @param maxValidFromNow the maximum validity duration in milliseconds
     * @param maxValidFromNowPerToken the maximum validity duration in milliseconds per token
     * @return the number of changed tokens
     */
    public int limitValidityTo(String account, long maxValidFromNow, ToLongFunction<Token> maxValidFromNowPerToken);
}
