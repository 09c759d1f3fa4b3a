/*
 * Hibernate DAO for MemberInfo that keeps an already stored connect address when a member is
 * stored again without one.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MemberInfoDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

/**
 * A Hibernate JPA implementation of a dao for persisting a member light state
 * information.
 */
public class MemberInfoDao extends HibernateDAO<MemberInfo>
    implements
        MemberInfoDAO
{

    public MemberInfoDao(DAOProvider dProvider) {
        super(dProvider);
    }

    @Override
    public void store(MemberInfo memberInfo) {
        Reject.ifNull(memberInfo, "MemberInfo is null");
        // A null connect address would otherwise overwrite the stored one. Copying it from the
        // existing row with the same ID preserves it, while new members are stored as given.
        if (memberInfo.getConnectAddress() == null) {
            MemberInfo stored = getById(memberInfo.getId());
            if (stored != null) {
                memberInfo.setConnectAddress(stored.getConnectAddress());
            }
        }
        super.store(memberInfo);
    }

    @Override
    public Collection<MemberInfo> findFirstMatches(String start, int maxResults) {
        Session session = sProvider.beginSession();
        try {
            List<MemberInfo> found = session
                .createQuery("FROM MemberInfo WHERE lower(nick) LIKE :start ORDER BY nick",
                    MemberInfo.class)
                .setParameter("start", start.toLowerCase(Locale.ROOT) + "%")
                .setMaxResults(maxResults).getResultList();
            sProvider.commit(session);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(MemberInfo aClass) {
        return aClass.id;
    }
}
