/*
 * Keeps web sessions in the server's database (Jetty's JDBC session store on the server's
 * connection pool), so a cluster behind a load balancer shares them. purgeExpiredSessions deletes
 * the rows of expired sessions: on a standalone server all of them, in a cluster only those
 * expired longer than the grace period, so a session another node still holds in memory is not
 * taken from under it. The cluster check is asked at purge time.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.util.Reject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.eclipse.jetty.server.session.JDBCSessionDataStore;

public class JdbcSessionDataStore extends JDBCSessionDataStore {

    private static final Logger LOG = Logger.getLogger(JdbcSessionDataStore.class.getName());

    /** Answers true when this server runs alone (no cluster). */
    private BooleanSupplier clusterCheck = () -> true;

    public JdbcSessionDataStore() {
        _sessionTableSchema = new SessionTableSchema();
    }

    /** @param standaloneCheck true while this server runs without other cluster nodes. */
    public void setClusterCheck(BooleanSupplier standaloneCheck) {
        Reject.ifNull(standaloneCheck, "Cluster check");
        this.clusterCheck = standaloneCheck;
    }

    /**
     * Deletes the rows of expired sessions.
     *
     * @return the number of rows deleted, 0 before the store is initialized.
     */
    public int purgeExpiredSessions() throws SQLException {
        if (_dbAdaptor == null || _dbAdaptor.getDatasource() == null || !_initialized) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long limit = clusterCheck.getAsBoolean() ? now : now - getGracePeriodSec() * 1000L * 3;
        String sql = "delete from " + _sessionTableSchema.getTableName() + " where "
            + _sessionTableSchema.getExpiryTimeColumn() + " > 0 and "
            + _sessionTableSchema.getExpiryTimeColumn() + " <= ?";
        try (Connection connection = _dbAdaptor.getDatasource().getConnection();
            PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setLong(1, limit);
            int purged = statement.executeUpdate();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            if (purged > 0) {
                LOG.fine("Purged " + purged + " expired web sessions from the database");
            }
            return purged;
        }
    }
}
