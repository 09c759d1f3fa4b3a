/*
 * Builds the calling side of remote services: a stub implementing a service interface whose
 * methods are called on another node. Each call is sent as RemoteMethodCallRequest to the node and
 * waits for the RemoteMethodCallResponse with its request id (at most CALL_TIMEOUT_MS, less when
 * the node disconnects). The method's value is returned; an exception the remote method threw is
 * thrown as it is when it is unchecked or declared by the method, else wrapped in
 * RemoteCallException, as are failures of the call itself (not connected, no answer, unreadable).
 * The responses of a node manager are collected by one listener registered at it on first use.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stubs of one node manager share one ResponseCollector from COLLECTORS, and each StubHandler puts
 * a future under its request id into that collector's pending map before sending the request. The
 * listener thread completes the future when the matching response arrives, while the calling
 * thread blocks in await and then turns the response into a value or a throw in resultOf. The
 * pending entry is removed by whichever side ends first: the collector on delivery, or the
 * caller's finally block on success, failure or timeout.
 */
public final class RemoteServiceStubFactory {

    /** Longest wait for the answer of a call. */
    public static final long CALL_TIMEOUT_MS = 5 * 60 * 1000L;
    /** How often a waiting call looks whether the node is still connected. */
    private static final long CONNECTED_CHECK_MS = 1000L;

    /**
     * Weak keys let a node manager that nothing else references drop out together with its
     * collector; WeakHashMap is not thread safe, and its only access, in collectorOf, is
     * synchronized on the map.
     */
    private static final Map<NodeManager, ResponseCollector> COLLECTORS = new WeakHashMap<>();

    private RemoteServiceStubFactory() {
    }

    /**
     * @return a stub calling the service of the interface on the node
     */
    @SuppressWarnings("unchecked")
    public static <T> T createRemoteStub(Controller controller, Class<T> serviceInterface,
        Member node)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serviceInterface, "Service interface is null");
        Reject.ifNull(node, "Node is null");
        Reject.ifFalse(serviceInterface.isInterface(), "Not an interface: " + serviceInterface);
        ResponseCollector collector = collectorOf(controller.getNodeManager());
        return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[]{serviceInterface}, new StubHandler(serviceInterface, node, collector));
    }

    private static ResponseCollector collectorOf(NodeManager nodeManager) {
        Reject.ifNull(nodeManager, "No node manager");
        synchronized (COLLECTORS) {
            // computeIfAbsent registers the listener only the first time a node manager is seen,
            // so later stubs reuse it and each response reaches one collector rather than several.
            return COLLECTORS.computeIfAbsent(nodeManager, nm -> {
                ResponseCollector collector = new ResponseCollector();
                nm.addMessageListenerToAllNodes(RemoteMethodCallResponse.class, collector);
                return collector;
            });
        }
    }

    /** Hands each response to the call waiting for its request id. */
    private static class ResponseCollector implements MessageListener {
        private final Map<String, CompletableFuture<RemoteMethodCallResponse>> pending =
            new ConcurrentHashMap<>();

        @Override
        public void handleMessage(Member source, Message message) {
            RemoteMethodCallResponse response = (RemoteMethodCallResponse) message;
            // remove rather than get hands a response over at most once; a response whose request
            // id has no waiter, because the call already gave up or the response is a duplicate,
            // is dropped.
            CompletableFuture<RemoteMethodCallResponse> waiting =
                pending.remove(response.getRequestId());
            if (waiting != null) {
                waiting.complete(response);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private static class StubHandler implements InvocationHandler {
        private final Class<?> serviceInterface;
        private final Member node;
        private final ResponseCollector collector;

        StubHandler(Class<?> serviceInterface, Member node, ResponseCollector collector) {
            this.serviceInterface = serviceInterface;
            this.node = node;
            this.collector = collector;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A proxy forwards equals, hashCode and toString to the handler, and they are answered
            // locally by identity and a description instead of going over the network; the default
            // branch is toString.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Remote " + serviceInterface.getSimpleName() + " at " + node;
                }
            }
            RemoteMethodCallRequest call;
            try {
                // Building the request first makes arguments that cannot be serialized fail before
                // the connection check and before any pending entry exists.
                call = new RemoteMethodCallRequest(serviceInterface, method, args);
            } catch (IOException e) {
                throw new RemoteCallException("Unable to send the arguments of "
                    + method.getName() + " to " + node, e);
            }
            if (!node.isCompletelyConnected()) {
                throw new RemoteCallException(new ConnectionException("Not connected to " + node
                    + ", unable to call " + serviceInterface.getSimpleName() + "."
                    + method.getName()));
            }
            CompletableFuture<RemoteMethodCallResponse> answer = new CompletableFuture<>();
            // The future is registered before the message is sent so that a response arriving at
            // once is not lost between sending and waiting.
            collector.pending.put(call.getRequestId(), answer);
            try {
                node.sendMessagesAsynchron(call);
                RemoteMethodCallResponse response = await(answer, call);
                return resultOf(response, method);
            } finally {
                // This covers disconnects, timeouts and exceptions; after normal delivery the
                // collector has already removed the entry, so the second remove changes nothing.
                collector.pending.remove(call.getRequestId());
            }
        }

        private RemoteMethodCallResponse await(CompletableFuture<RemoteMethodCallResponse> answer,
            RemoteMethodCallRequest call)
        {
            // With CALL_TIMEOUT_MS of 300000 and checks every 1000 ms, a connected node that never
            // answers is polled about 300 times before the call gives up, while a disconnect is
            // noticed within about one second.
            long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
            while (true) {
                try {
                    return answer.get(CONNECTED_CHECK_MS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if (!node.isConnected()) {
                        throw new RemoteCallException(new ConnectionException(node
                            + " disconnected during " + call));
                    }
                    if (System.currentTimeMillis() > deadline) {
                        throw new RemoteCallException(new ConnectionException("No answer from "
                            + node + " to " + call + " within " + CALL_TIMEOUT_MS + " ms"));
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets code further up the stack still see that
                    // the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new RemoteCallException("Interrupted waiting for " + call, e);
                } catch (ExecutionException e) {
                    throw new RemoteCallException(e.getCause());
                }
            }
        }

        private Object resultOf(RemoteMethodCallResponse response, Method method)
            throws Throwable
        {
            if (response.isException()) {
                Throwable thrown = response.getException();
                // Unchecked exceptions and errors may leave any method, so they pass unchanged.
                if (thrown instanceof RuntimeException || thrown instanceof Error) {
                    throw thrown;
                }
                // isInstance also accepts subclasses of a declared type; a checked exception the
                // method does not declare would make the proxy raise UndeclaredThrowableException,
                // so it is wrapped in RemoteCallException instead.
                for (Class<?> declared : method.getExceptionTypes()) {
                    if (declared.isInstance(thrown)) {
                        throw thrown;
                    }
                }
                throw new RemoteCallException(thrown);
            }
            Object result;
            try {
                result = response.getResult();
            } catch (IOException | ClassNotFoundException e) {
                throw new RemoteCallException("Unreadable result of " + method.getName()
                    + " from " + node, e);
            }
            // A null for a primitive return type would make the proxy fail with
            // NullPointerException while unboxing, so a remote boolean method that returns no
            // value fails here with a clear message; void methods return null by design and are
            // exempt.
            if (result == null && method.getReturnType().isPrimitive()
                && method.getReturnType() != void.class)
            {
                throw new RemoteCallException("No result of " + method.getName() + " from "
                    + node);
            }
            return result;
        }
    }
}
