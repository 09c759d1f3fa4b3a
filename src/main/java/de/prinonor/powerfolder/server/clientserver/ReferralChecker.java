/*
 * Declares the contract for checking whether one account referred another, either by account or by
 * product code, and for confirming a referral against a connected member.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;

/**
 * Checks whether accounts were referred by others and confirms referrals.
 */
public interface ReferralChecker {

    int REFERRAL_LIMIT = 9;

    int REFERRAL_WINDOW = 372;

    String PRODUCT_CODE = "P10-S";

    boolean referredBy(Account referer, Account referred);

    boolean referredBy(Account referer, String productCode);

    boolean tryToConfirmReferral(Account referer, Member referred);
}
