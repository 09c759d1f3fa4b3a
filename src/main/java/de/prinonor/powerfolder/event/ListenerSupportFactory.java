/*
 * Builds listener supports: a proxy of a listener interface that hands every call on to all
 * listeners added to it. Listeners that ask for the event dispatch thread are called there (later,
 * when the firing thread is another one), the others at once in the firing thread. A listener that
 * throws is logged and the others are still called.
 */
package de.prinonor.powerfolder.event;

import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenerSupportFactory {

    private static final Logger LOG = Logger.getLogger(ListenerSupportFactory.class.getName());

    private ListenerSupportFactory() {
    }

    /**
     * @param listenerInterface
     *            the listener interface
     * @return a listener support: calling one of its methods calls that method on every listener
     *         added with {@link #addListener(Object, Object)}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CoreListener> T createListenerSupport(Class<T> listenerInterface) {
        if (!listenerInterface.isInterface()) {
            throw new IllegalArgumentException(listenerInterface + " is no interface");
        }
        return (T) Proxy.newProxyInstance(listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface}, new Support(listenerInterface));
    }

    /** Adds a listener to a listener support made by {@link #createListenerSupport(Class)}. */
    public static <T> void addListener(T listenerSupport, T listener) {
        if (listener != null) {
            supportOf(listenerSupport).listeners.add((CoreListener) listener);
        }
    }

    /** Removes a listener from a listener support. */
    public static <T> void removeListener(T listenerSupport, T listener) {
        if (listener != null) {
            supportOf(listenerSupport).listeners.remove(listener);
        }
    }

    /** @return the number of listeners added to the listener support. */
    public static int countListeners(Object listenerSupport) {
        return supportOf(listenerSupport).listeners.size();
    }

    private static Support supportOf(Object listenerSupport) {
        if (listenerSupport == null || !Proxy.isProxyClass(listenerSupport.getClass())
            || !(Proxy.getInvocationHandler(listenerSupport) instanceof Support))
        {
            throw new IllegalArgumentException("Not a listener support: " + listenerSupport);
        }
        return (Support) Proxy.getInvocationHandler(listenerSupport);
    }

    private static class Support implements InvocationHandler {
        private final Class<?> listenerInterface;
        private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();

        Support(Class<?> listenerInterface) {
            this.listenerInterface = listenerInterface;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "ListenerSupport<" + listenerInterface.getSimpleName() + ">"
                            + listeners;
                }
            }
            if (method.getName().equals("fireInEventDispatchThread")
                && method.getParameterCount() == 0)
            {
                return false;
            }
            for (CoreListener listener : listeners) {
                if (listener.fireInEventDispatchThread() && !EventQueue.isDispatchThread()) {
                    EventQueue.invokeLater(() -> call(listener, method, args));
                } else {
                    call(listener, method, args);
                }
            }
            return null;
        }

        private void call(CoreListener listener, Method method, Object[] args) {
            try {
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Listener " + listener + " failed on " + method.getName()
                    + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException | RuntimeException e) {
                LOG.log(Level.SEVERE, "Unable to call " + method.getName() + " on listener "
                    + listener + ": " + e, e);
            }
        }
    }
}
