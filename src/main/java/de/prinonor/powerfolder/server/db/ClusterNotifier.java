/*
 * Sends the changes of the local second-level cache to the other servers of the cluster, so they
 * evict the same entries. Changes are collected for a short moment and go out together as one
 * ClusterCacheUpdates message to every connected server node; the receivers drop messages from
 * nodes that are not servers of their cluster.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.ClusterCacheUpdates;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update;
import de.prinonor.powerfolder.net.NodeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClusterNotifier extends PFComponent {

    /** How long changes are collected before they are sent. */
    private static final long SEND_DELAY_MILLIS = 200;

    private final List<Update> pending = new ArrayList<>();
    private boolean sendScheduled;

    public ClusterNotifier(Controller controller) {
        super(controller);
    }

    /**
     * Queues a change of a cache region for the other servers.
     *
     * @param key
     *            the key of the changed entry, null for the whole region. A key that cannot be
     *            serialized is sent as its string form.
     */
    public void broadcast(String region, Update.Operation op, Object key) {
        Object sentKey = key == null || key instanceof Serializable ? key : key.toString();
        synchronized (pending) {
            pending.add(new Update(region, op, sentKey));
            if (sendScheduled) {
                return;
            }
            sendScheduled = true;
        }
        getController().schedule(this::send, SEND_DELAY_MILLIS);
    }

    private void send() {
        List<Update> updates;
        synchronized (pending) {
            updates = new ArrayList<>(pending);
            pending.clear();
            sendScheduled = false;
        }
        NodeManager nodeManager = getController().getNodeManager();
        if (updates.isEmpty() || nodeManager == null) {
            return;
        }
        ClusterCacheUpdates message = null;
        for (Member node : nodeManager.getConnectedNodes()) {
            if (node.isMySelf() || !node.isServer() || !node.isCompletelyConnected()) {
                continue;
            }
            if (message == null) {
                message = new ClusterCacheUpdates(updates);
            }
            node.sendMessagesAsynchron(message);
        }
        if (message != null && isFiner()) {
            logFiner("Sent " + updates.size() + " cache updates to the cluster");
        }
    }
}
