/*
 * Base of the handlers that serve one type of request from any node (remote method calls, client
 * requests). While started it listens at the NodeManager for messages of getRequestClass; each
 * request is handled off the receiving thread (IOProvider), with the sender as ServiceRegistry's
 * current member during handle and cleared after it. A response handle returns is sent back to
 * the sender; null sends nothing (the handler replied itself or nothing is to be answered).
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;

public abstract class RemoteCallHandlerBase<Req extends Message, Resp extends Message>
    extends PFComponent implements MessageListener
{

    private volatile boolean started;

    protected RemoteCallHandlerBase(Controller controller) {
        super(controller);
    }

    /** @return the type of the requests served */
    protected abstract Class<Req> getRequestClass();

    /**
     * Serves one request.
     *
     * @param from
     *            the node that sent it
     * @return the response to send back, null for none
     */
    public abstract Resp handle(Member from, Req request);

    /** Starts serving the requests of every node. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        getController().getNodeManager().addMessageListenerToAllNodes(getRequestClass(), this);
    }

    /** Stops serving; requests being handled run to their end. */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        getController().getNodeManager().removeMessageListener(this);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void handleMessage(Member source, Message message) {
        if (!started || !getRequestClass().isInstance(message)) {
            return;
        }
        Req request = getRequestClass().cast(message);
        getController().getIOProvider().startIO(() -> serve(source, request));
    }

    private void serve(Member source, Req request) {
        Resp response;
        ServiceRegistry.setCurrentMember(source);
        try {
            response = handle(source, request);
        } catch (RuntimeException e) {
            logSevere("Unable to handle " + request + " from " + source + ": " + e, e);
            return;
        } finally {
            ServiceRegistry.setCurrentMember(null);
        }
        if (response != null) {
            source.sendMessagesAsynchron(response);
        }
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " for " + getRequestClass().getSimpleName();
    }
}
