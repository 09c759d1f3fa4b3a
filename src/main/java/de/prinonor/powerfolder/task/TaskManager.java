/*
 * Delivers messages to nodes that may be offline (SendMessageTask): a task for a completely
 * connected node is sent at once, any other is kept in memory until its node connects, at most
 * MAX_PENDING_PER_NODE per node (the oldest is dropped), and dropped when it expired.
 */
package de.prinonor.powerfolder.task;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskManager extends PFComponent {

    static final int MAX_PENDING_PER_NODE = 100;

    private final Map<String, Deque<SendMessageTask>> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean listening = new AtomicBoolean();

    public TaskManager(Controller controller) {
        super(controller);
    }

    /** Sends the task's message now if its node is connected, else when it connects. */
    public void scheduleTask(SendMessageTask task) {
        if (listening.compareAndSet(false, true)) {
            getController().getNodeManager().addNodeManagerListener(new ConnectListener());
        }
        Member node = getController().getNodeManager().getNode(task.getNodeId());
        if (node != null && node.isCompletelyConnected()) {
            node.sendMessagesAsynchron(task.getMessage());
            return;
        }
        pending.compute(task.getNodeId(), (id, existing) -> {
            Deque<SendMessageTask> tasks = existing != null ? existing : new LinkedList<>();
            synchronized (tasks) {
                tasks.addLast(task);
                while (tasks.size() > MAX_PENDING_PER_NODE) {
                    logWarning("Too many pending messages for " + task.getNodeId()
                        + ", dropped " + tasks.removeFirst());
                }
            }
            return tasks;
        });
        if (isFine()) {
            logFine("Scheduled " + task);
        }
    }

    private void deliverPending(Member node) {
        Deque<SendMessageTask> tasks = pending.remove(node.getId());
        if (tasks == null) {
            return;
        }
        synchronized (tasks) {
            for (SendMessageTask task : tasks) {
                if (task.isExpired()) {
                    logFine("Expired, not sent: " + task);
                } else {
                    node.sendMessagesAsynchron(task.getMessage());
                }
            }
        }
    }

    private class ConnectListener extends NodeManagerAdapter {
        @Override
        public void nodeConnected(NodeManagerEvent e) {
            if (e.getNode() != null) {
                deliverPending(e.getNode());
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
