/*
 * Hibernate DAO for referrals, keyed by each referral's target OID. It checks whether a value
 * appears as confirmedBy, counts an owner's referrals per status, and marks a given number of an
 * owner's confirmed referrals as used. Each count runs in its own session, closed in a finally
 * block.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.ReferralDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class ReferralDao extends HibernateDAO<Referral>
        implements ReferralDAO
{

    public ReferralDao(DAOProvider sProvider) {
        super(sProvider);
    }

    @Override
    protected String getIdOfClass(Referral referral) {
        // The base class identifies referrals by their target OID.
        return referral.getTargetOID();
    }

    @Override
    public boolean hasConfirmed(String referral) {
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<Referral> refs = cq.from(Referral.class);
            cq.select(cb.count(refs));
            cq.where(cb.equal(
                    refs.get("confirmedBy"),
                    referral
            ));
            Query<Long> c = s.createQuery(cq);
            c.setCacheable(true);
            long count = c.getSingleResult();
            return count > 0;
        } finally {
            sProvider.commit(s);
        }
    }

    @Override
    public Map<Referral.Status, Long> countByOwner(String owner) {
        Map<Referral.Status, Long> answer = new HashMap<>();
        for (Referral.Status status : Referral.Status.values()) {
            answer.put(
                    status,
                    countByStatusAndOwner(status, owner)
            );
        }
        return answer;
    }

    private long countByStatusAndOwner(Referral.Status status, String owner) {
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<Referral> refs = cq.from(Referral.class);
            cq.select(cb.count(refs));
            cq.where(cb.and(
                    cb.equal(refs.get("byOID"), owner),
                    cb.equal(refs.get("status"), status)
            ));
            Query<Long> c = s.createQuery(cq);
            c.setCacheable(true);
            return c.getSingleResult();
        } finally {
            sProvider.commit(s);
        }
    }

    @Override
    public int consumeConfirmed(String owner, int amount) {
        // The loop relies on this check: with amount 0 the pre-decrement would start at -1 and
        // never reach 0, so every confirmed referral would be used.
        Reject.ifFalse(amount > 0, "Amount must be higher than zero");
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Referral> cq = cb.createQuery(Referral.class);
            Root<Referral> refs = cq.from(Referral.class);
            cq.where(cb.and(
                    cb.equal(refs.get("byOID"), owner),
                    cb.equal(refs.get("status"), Referral.Status.CONFIRMED)
            ));
            List<Referral> referrals = s
                    .createQuery(cq)
                    .getResultList();
            // Marks referrals USED in the order the query returns them, which sets no ordering.
            // With amount 2 and five confirmed rows, the first two rows returned are changed and
            // then the loop stops.
            int used = 0;
            for (Referral referral : referrals) {
                referral.setStatus(
                        Referral.Status.USED
                );
                // merge hands each changed referral to the session; a runtime failure rolls the
                // session back and rethrows.
                s.merge(referral);
                used++;
                if (--amount == 0) {
                    break;
                }
            }
            sProvider.commit(s);
            return used;
        } catch (RuntimeException pe) {
            sProvider.rollback(s);
            throw pe;
        }

    }
}
