/*
 * Declares referral queries keyed by a code: whether one exists, counts per Referral.Status, and a
 * count that also takes an int limit.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Map;

/**
 * Access for referrals.
 */
public interface ReferralDAO extends GenericDAO<Referral> {
    boolean existsByCode(String oid);

    /** @return how many referrals sit in each status for the code */
    Map<Referral.Status, Long> countByStatus(String code);

    int countReferrals(String code, int limit);
}
