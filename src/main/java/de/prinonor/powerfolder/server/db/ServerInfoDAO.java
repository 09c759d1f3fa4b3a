/*
 * Declares lookups of ServerInfo records by id, by address, by activity state (active, expired,
 * inactive) and of one server's last-seen date.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Date;
import java.util.List;

public interface ServerInfoDAO extends GenericDAO<ServerInfo> {
    ServerInfo findByID(String id);
    List<ServerInfo> findAllServers();
    List<ServerInfo> findActiveServers();
    /** @return the federated services: entries without a node. */
    List<ServerInfo> findFederatedServices();
    List<ServerInfo> findInactiveServers();
    ServerInfo findByAddress(String address);
    Date findLastSeenDate(String id);

    @Override
    default ServerInfo findByOID(String id) {
        return findByID(id);
    }
}
