/*
 * Runs the program's I/O work (transfers, connection handling, background jobs) on a pool of
 * daemon threads that grows as needed.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class IOProvider extends PFComponent {

    private final ExecutorService ioPool;

    public IOProvider(Controller controller) {
        super(controller);
        AtomicInteger count = new AtomicInteger();
        ioPool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "IO-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void startIO(Runnable ioWorker) {
        ioPool.execute(ioWorker);
    }

    public void shutdown() {
        ioPool.shutdownNow();
    }
}
