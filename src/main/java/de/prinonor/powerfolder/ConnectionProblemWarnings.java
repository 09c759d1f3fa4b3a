/*
 * Chooses the log level for connection problems: each distinct condition key gets a WARNING once
 * and is logged at FINE afterwards. Counted conditions share a cap of MAX_CONDITIONS visible
 * warnings, and after that they drop to FINE. The callback runs on the first refusal after the cap
 * is reached, at most once per instance. Uncounted conditions are never capped. State is kept in
 * concurrent structures so that several threads can call next.
 */
package de.prinonor.powerfolder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Decides whether a connection mismatch is visible (WARNING) or demoted to FINE,
 * capping the number of distinct visible conditions and invoking the
 * suppression hook exactly once.
 */
final class ConnectionProblemWarnings {

    /** Max distinct conditions that may be emitted as WARNING. */
    static final int MAX_CONDITIONS = 20;

    /**
     * Condition keys that have already been announced at WARNING.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    /**
     * Number of counted conditions announced so far; uncounted ones do not raise it.
     */
    private final AtomicInteger capped = new AtomicInteger();
    /**
     * Flips once, so the callback fires at most once.
     */
    private final AtomicBoolean suppressed = new AtomicBoolean();
    private final Runnable firstSuppressed;

    ConnectionProblemWarnings(Runnable firstSuppressed) {
        this.firstSuppressed = firstSuppressed;
    }

    /**
     * @param counted
     *            whether this condition counts toward the visible cap.
     * @return {@link Level#WARNING} for a new condition, counted ones only
     *         within the cap, otherwise {@link Level#FINE}.
     */
    synchronized Level next(String conditionKey, boolean counted) {
        if (warned.contains(conditionKey)) {
            return Level.FINE; // already announced
        }
        // With a cap of 20, the 21st new counted key returns FINE and triggers the callback; later
        // ones return FINE silently.
        if (counted && capped.get() >= MAX_CONDITIONS) {
            if (suppressed.compareAndSet(false, true)) {
                firstSuppressed.run();
            }
            return Level.FINE;
        }
        // The add confirms the key is new before it is announced.
        if (!warned.add(conditionKey)) {
            return Level.FINE; // lost the race; another thread announced it
        }
        if (counted) {
            capped.incrementAndGet();
        }
        return Level.WARNING;
    }
}
