/*
 * Declares referral queries: whether an account confirmed a referral, the counts per
 * Referral.Status of the referrals an account made, and using up confirmed referrals.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Map;

/**
 * Access for referrals.
 */
public interface ReferralDAO extends GenericDAO<Referral> {
    /** @return true if a referral was confirmed by the account */
    boolean hasConfirmed(String oid);

    /** @return how many referrals of the owner sit in each status */
    Map<Referral.Status, Long> countByOwner(String owner);

    /**
     * Marks up to amount confirmed referrals of the owner as used.
     */
    int consumeConfirmed(String owner, int amount);
}
