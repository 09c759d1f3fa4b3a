/*
 * One-way flag shared between threads: after cancel, isCancelled returns true on every later
 * check.
 */
package de.prinonor.powerfolder.server.acl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cooperative cancellation flag of a job.
 */
public final class CancelFlag {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

}
