/*
 * Answers cluster questions about this server: its own ServerInfo, another server looked up by id,
 * the node that new accounts should use, and whether clustering is active. Server records come
 * from ServerInfoDAO keyed by node id. Cluster state and policy-based selection are delegated to
 * the ClusterManager given at construction, which must not be null.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

public class ServerClusterService extends AbstractServerService
        implements ClusterService {

    private ClusterManager clusterManager;

    public ServerClusterService(Controller controller,
            ClusterManager clusterManager)
    {
        super(controller);
        Reject.ifNull(clusterManager, "ClusterManager");
        this.clusterManager = clusterManager;
    }

    public boolean getServerInfoAllowed() {
        return true;
    }

    @Override
    public ServerInfo getServerInfo() {
        return getServerDAO().findByID(getController().getMySelf().getId());
    }

    public boolean getServerInfoAllowed(
            String connectorName)
    {
        // Calls from other server nodes and from any authenticated account are allowed; the
        // applicationName argument is used as the server id.
        boolean nodeRequest = callFromServerNode();
        return nodeRequest || getAccount() != null;
    }

    @Override
    public ServerInfo getServerInfo(String applicationName) {
        if (!getServerInfoAllowed(applicationName)) {
            throw new NotAuthorizedException();
        }
        return getServerDAO().findByID(applicationName);
    }

    public boolean getNodeForNewAccountsAllowed(String webURL) {
        return true;
    }

    @Override
    public ServerInfo getNodeForNewAccounts(String webURL) {
        // The policy setting is read in three ways. A blank value means this server. A value
        // naming a ClusterConnectPolicy constant, trimmed and upper-cased, lets that policy
        // choose. Any other value is tried as a server id, and if no such server exists a warning
        // is logged and this server is used. Example: "abc" makes valueOf throw, so
        // findByID("abc") is tried next.
        String clusterPolicy = ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_POLICY
                .getValue(getController());
        if (StringUtils.isBlank(clusterPolicy)) {
            return getServerInfo();
        }
        try {
            ClusterManager.ClusterConnectPolicy policy = ClusterManager.ClusterConnectPolicy
                    .valueOf(clusterPolicy.trim().toUpperCase());
            // A RuntimeException thrown by selectServer itself also lands in the catch and takes
            // the same fallback path.
            return policy.selectServer(clusterManager);
        } catch (RuntimeException e) {
            ServerInfo si = getServerDAO().findByID(clusterPolicy);
            if (si != null) {
                return si;
            }
            logWarning("Unable to parse cluster policy config: "
                    + clusterPolicy + ". " + e);
            return getServerInfo();
        }
    }

    private ServerInfoDAO getServerDAO() {
        return getDAOProvider().getServerInfoDAO();
    }

    public boolean isClusterAllowed() {
        return true;
    }

    @Override
    public boolean isCluster() {
        return clusterManager.isClusterEnabled();
    }
}
