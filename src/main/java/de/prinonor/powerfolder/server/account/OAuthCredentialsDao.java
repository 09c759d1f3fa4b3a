/*
 * Hibernate data access for OAuthCredentials rows: existence checks through native SQL COUNT
 * queries, a lookup through HQL, and storing. Every method opens a session from sProvider and
 * commits it after the work. On any RuntimeException the session is rolled back and the same
 * exception is rethrown, so callers see the original failure.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.util.Reject;

import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.LongType;

import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;

public class OAuthCredentialsDao extends HibernateDAO<OAuthCredentials> implements
        OAuthCredentialsDAO {

    public OAuthCredentialsDao(DAOProvider sProvider) {
        super(sProvider);
    }

    @Override
    protected String getIdOfClass(OAuthCredentials o) {
        return o.getId();
    }

    @Override
    public boolean existsByAccountOID(String clientOid) {
        Session s = sProvider.beginSession();
        
        try {
            // The account OID is the client id, as in findByAccountOID.
            SQLQuery q = s.createSQLQuery(
                    "SELECT COUNT(clientId) AS count FROM OAuth WHERE clientId = :clientID");
            q.addScalar("count", LongType.INSTANCE);
            q.setParameter("clientID", clientOid);
            
            // COUNT always yields exactly one row, so uniqueResult is not null, and the scalar
            // mapping makes it a Long.
            long c = ((Number) q.uniqueResult()).longValue();
            
            sProvider.commit(s);
            return c > 0;
            
        } catch(RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public boolean existsByNodeID(String nodeID) {
        Session s = sProvider.beginSession();

        try {
            // The argument is matched against the id column; clientId holds the account OID.
            SQLQuery q = s.createSQLQuery(
                    "SELECT COUNT(id) AS count FROM OAuth WHERE id = :id");
            q.addScalar("count", LongType.INSTANCE);
            q.setParameter("id", nodeID);

            long c = ((Number) q.uniqueResult()).longValue();

            sProvider.commit(s);
            return c > 0;

        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public List<OAuthCredentials> findByAccountOID(String accountOid) {
        // A blank argument fails here, before any session is opened.
        Reject.ifBlank(accountOid, "clientID is blank");
        Session s = sProvider.beginSession();
        
        try {
            // Returns every row whose clientID equals the argument, or an empty list when there is
            // none.
            List<OAuthCredentials> list = 
                    s.createQuery("FROM OAuth WHERE clientID = :clientID", OAuthCredentials.class)
                    .setParameter("clientID", accountOid)
                    .list();
            
            sProvider.commit(s);
            return list;
        } catch(RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void store(OAuthCredentials credentials) {
        Reject.ifNull(credentials, "Credentials is null");
        Session s = sProvider.beginSession();
        
        try {
            // super.store receives only the credentials, and this method commits or rolls back the
            // session it opened itself.
            super.store(credentials);
            sProvider.commit(s);
           
        } catch(RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
        
    }

}
