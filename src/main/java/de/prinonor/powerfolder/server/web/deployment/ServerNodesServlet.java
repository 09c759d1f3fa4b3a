/*
 * Serves /client_deployment/server.nodes: the nodes of this cluster's servers, for installers and
 * clients that connect to the cluster. The body is a serialized ArrayList of MemberInfo (id, nick,
 * connect address), one entry per server record with a node, sorted by nick.
 */
package de.prinonor.powerfolder.server.web.deployment;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.web.core.BaseServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerNodesServlet extends BaseServlet {

    public ServerNodesServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ArrayList<MemberInfo> nodes = new ArrayList<>();
        for (ServerInfo server : getDAOProvider().getServerInfoDAO().findActiveServers()) {
            if (server.getNode() != null) {
                nodes.add(server.getNode());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(nodes);
        }
        logFine("Serving " + nodes.size() + " server nodes to " + req.getRemoteAddr());
        DeploymentResponses.sendFile(resp, "server.nodes", bytes.toByteArray());
    }
}
