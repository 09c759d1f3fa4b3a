/*
 * Serves the requests clients (apps, desktop client) send as D2DRequestMessages: each one goes to
 * a new handler from the RequestHandlerFactory, which checks the login, does the work and sends
 * its replies itself. Started and stopped with the ServiceRegistry. A request type without a
 * handler is logged and left unanswered.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;

public class ClientRequestDispatcher
    extends RemoteCallHandlerBase<D2DRequestMessage, D2DReplyMessage>
{

    private final RequestHandlerFactory factory;

    public ClientRequestDispatcher(Controller controller) {
        super(controller);
        factory = new RequestHandlerFactory(controller);
    }

    @Override
    protected Class<D2DRequestMessage> getRequestClass() {
        return D2DRequestMessage.class;
    }

    /**
     * @return null: the handler replies itself
     */
    @Override
    public D2DReplyMessage handle(Member from, D2DRequestMessage request) {
        AbstractClientRequestHandler handler = factory.createHandler(from, request);
        if (handler == null) {
            logWarning("No handler for " + request + " from " + from);
            return null;
        }
        handler.execute();
        return null;
    }
}
