/*
 * Looks up transfer log entries by file name on top of the generic Hibernate store, get and
 * delete, with the entry's OID as primary key. The single query runs in its own session that is
 * always committed.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.hibernate.Session;

public class TransferLogEntryDAO extends HibernateDAO<TransferLogEntry>
    implements de.prinonor.powerfolder.server.db.TransferLogEntryDAO {

    public TransferLogEntryDAO(DAOProvider dProvider) {
        super(dProvider);
    }

    @Override
    protected String getIdOfClass(TransferLogEntry transferLogEntry) {
        return transferLogEntry.getOID();
    }

    @Override
    public TransferLogEntry findByFilename(String filename) {
        // Blank names are rejected before a session is opened.
        Reject.ifBlank(filename, "Filename is blank");

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<TransferLogEntry> query = criteriaBuilder
                .createQuery(TransferLogEntry.class);
            query.where(criteriaBuilder.equal(query
                .from(TransferLogEntry.class).get("filename"), filename));
            // Throws if several entries share the file name, and returns null if none does.
            return session.createQuery(query).setCacheable(true).uniqueResult();
        } finally {
            sProvider.commit(session);
        }
    }
}
