/*
 * Server implementation of the ReferralChecker. A referral names the referred account (target)
 * and who referred it: an account's OID or a product code. It is confirmed when the referred
 * account first logs in from a device (node) that has not confirmed a referral before, so one
 * device cannot confirm many referrals; the confirming node is kept as "NODEID:<id>".
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.ReferralDAO;

public class ServerReferralService extends AbstractServerService implements ReferralChecker {

    public ServerReferralService(Controller controller) {
        super(controller);
    }

    @Override
    public boolean referredBy(Account referer, Account referred) {
        if (referer == null || referred == null) {
            return false;
        }
        return referredBy(referred, referer.getOID(), getReferralDAO());
    }

    /**
     * @return true if the account was referred by the product code
     */
    @Override
    public boolean referredBy(Account referred, String productCode) {
        if (referred == null || productCode == null) {
            return false;
        }
        return referredBy(referred, productCode, getReferralDAO());
    }

    private static boolean referredBy(Account referred, String byOID, ReferralDAO dao) {
        Referral referral = dao.getById(referred.getOID());
        return referral != null && byOID.equals(referral.getByOID());
    }

    /**
     * Confirms the referral of the account that logged in from the node.
     *
     * @param referred
     *            the account that logged in
     * @param device
     *            the node it logged in from, null for a login without node (web)
     * @return true if a referral was confirmed now
     */
    @Override
    public boolean tryToConfirmReferral(Account referred, Member device) {
        if (referred == null || device == null || device.isMySelf()) {
            return false;
        }
        ReferralDAO dao = getReferralDAO();
        Referral referral = dao.getById(referred.getOID());
        if (referral == null || referral.getStatus() == Referral.Status.CONFIRMED
            || referral.getStatus() == Referral.Status.USED)
        {
            return false;
        }
        String confirmedBy = Referral.CONFIRMED_BY_NODE_ID_PREFIX + device.getId();
        if (dao.hasConfirmed(confirmedBy)) {
            logFine(referred.getUsername() + ": Referral not confirmed, device " + device
                + " confirmed another one before");
            return false;
        }
        referral.setConfirmedBy(confirmedBy);
        referral.setStatus(Referral.Status.CONFIRMED);
        dao.store(referral);
        logInfo(referred.getUsername() + ": Referral by " + referral.getByOID()
            + " confirmed from " + device);
        return true;
    }

    private ReferralDAO getReferralDAO() {
        return getDAOProvider().getReferralDAO();
    }
}
