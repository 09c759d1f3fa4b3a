/*
 * Declares lookups of ServerInfo records by id, by address, by activity state (active, expired,
 * inactive) and of one server's last-seen date.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface ServerInfoDAO extends GenericDAO {
    ServerInfo findByID(String id);
    List<ServerInfo> findAllServers();
    List<ServerInfo> findActiveServers();
    List<ServerInfo> findExpiredServers();
    List<ServerInfo> findInactiveServers();
    ServerInfo findByAddress(String address);
    Date findLastSeenDate(String id);

    @Override
    default Object findByOID(String id) {
        return findByID(id);
    }
}
