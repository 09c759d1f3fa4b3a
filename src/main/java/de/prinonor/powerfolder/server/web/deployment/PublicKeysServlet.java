/*
 * Serves /client_deployment/server.public_keys: the public keys of this cluster's servers, in the
 * form a node keeps its known keys ("<config>.public_keys", read by KeyManager): a serialized
 * HashMap of MemberInfo to PublicKey. This server's own key comes from its key pair, the other
 * servers' keys from the keys this node learned; servers without a known key are left out.
 * Without the node key store (no ProSecurityDelegate running) it answers 404.
 */
package de.prinonor.powerfolder.server.web.deployment;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.pro.keys.KeyManager;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.server.web.core.BaseServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.PublicKey;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublicKeysServlet extends BaseServlet {

    public PublicKeysServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ProSecurityDelegate delegate = ProSecurityDelegate.getInstance(getController());
        if (delegate == null || delegate.getKeyStore() == null) {
            logWarning("No node key store running, server public keys not available");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        KeyManager keyStore = delegate.getKeyStore();
        MemberInfo mySelf = getController().getMySelf() != null
            ? getController().getMySelf().getInfo() : null;
        HashMap<MemberInfo, PublicKey> keys = new HashMap<>();
        for (ServerInfo server : getDAOProvider().getServerInfoDAO().findActiveServers()) {
            MemberInfo node = server.getNode();
            if (node == null) {
                continue;
            }
            PublicKey key = node.equals(mySelf) ? keyStore.getPublicKey()
                : keyStore.getPublicKey(node);
            if (key != null) {
                keys.put(node, key);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(keys);
        }
        logFine("Serving " + keys.size() + " server public keys to " + req.getRemoteAddr());
        DeploymentResponses.sendFile(resp, "server.public_keys", bytes.toByteArray());
    }
}
