/*
 * Runs the program's I/O work (transfers, connection handling, background jobs) on a pool of
 * daemon threads that grows as needed. It also watches the connections given to the keep-alive
 * check: one quiet for a while is sent a Ping (a live peer answers, which counts as a sign of
 * life), one silent for too long is closed together with its member.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Ping;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IOProvider extends PFComponent {

    /** How often the keep-alive check runs. */
    private static final long KEEP_ALIVE_CHECK_MS = 15000;
    /** A connection quiet for this long is sent a Ping. */
    private static final long PING_AFTER_MS = 45000;
    /** A connection silent for this long is closed. */
    private static final long KEEP_ALIVE_TIMEOUT_MS = 180000;

    private final ExecutorService ioPool;
    private final Set<KeepAliveConnection> keepAliveChecked = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService keepAliveTimer;

    public IOProvider(Controller controller) {
        super(controller);
        AtomicInteger count = new AtomicInteger();
        ioPool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "IO-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the work on an I/O thread. A failure is logged (and ends the returned future).
     *
     * @return the future of the work, to wait for it or cancel it
     */
    public Future<?> startIO(Runnable ioWorker) {
        return ioPool.submit(() -> {
            try {
                ioWorker.run();
            } catch (RuntimeException | Error e) {
                logSevere("I/O work " + ioWorker + " failed: " + e, e);
                throw e;
            }
        });
    }

    /**
     * Watches the connection until it is removed again or closed.
     */
    public synchronized void startKeepAliveCheck(KeepAliveConnection connection) {
        keepAliveChecked.add(connection);
        if (keepAliveTimer == null) {
            keepAliveTimer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Keep-alive check");
                thread.setDaemon(true);
                return thread;
            });
            keepAliveTimer.scheduleWithFixedDelay(this::checkKeepAlive, KEEP_ALIVE_CHECK_MS,
                KEEP_ALIVE_CHECK_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void removeKeepAliveCheck(KeepAliveConnection connection) {
        keepAliveChecked.remove(connection);
    }

    private void checkKeepAlive() {
        try {
            checkConnections();
        } catch (RuntimeException e) {
            // Logged only: an exception would end the repeated check.
            logSevere("Keep-alive check failed: " + e, e);
        }
    }

    private void checkConnections() {
        long now = System.currentTimeMillis();
        for (KeepAliveConnection connection : keepAliveChecked) {
            if (!connection.isConnected()) {
                keepAliveChecked.remove(connection);
                continue;
            }
            Date last = connection.getLastKeepaliveMessageTime();
            long quiet = last != null ? now - last.getTime() : 0;
            if (quiet > KEEP_ALIVE_TIMEOUT_MS) {
                logWarning("No sign of life for " + quiet / 1000 + "s, closing " + connection);
                keepAliveChecked.remove(connection);
                startIO(connection::shutdownWithMember);
            } else if (quiet > PING_AFTER_MS) {
                connection.sendMessagesAsynchron(new Ping());
            }
        }
    }

    public synchronized void shutdown() {
        if (keepAliveTimer != null) {
            keepAliveTimer.shutdownNow();
            keepAliveTimer = null;
        }
        keepAliveChecked.clear();
        ioPool.shutdownNow();
    }
}
