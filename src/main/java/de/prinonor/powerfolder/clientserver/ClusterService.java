/*
 * Questions about the cluster of server nodes: this server, another one by id, the server new
 * accounts go to, and whether there is a cluster at all.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.ServerInfo;

public interface ClusterService {

    /** @return this server */
    ServerInfo getServerInfo();

    /** @return the server with the id, null if unknown */
    ServerInfo getServerInfo(String id);

    /** @return the server a new account registered at the web URL goes to */
    ServerInfo getNodeForNewAccounts(String webURL);

    /** @return true if other servers share this server's database */
    boolean isCluster();
}
