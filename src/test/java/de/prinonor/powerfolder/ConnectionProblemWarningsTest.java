/*
 * Connection-problem log throttling: each condition warns once, counted conditions warn at most
 * MAX_CONDITIONS times in all, the first one over the cap runs the callback (once), and uncounted
 * conditions are never capped.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class ConnectionProblemWarningsTest {

    @Test
    void warnsOncePerConditionUpToTheCap() {
        AtomicInteger suppressed = new AtomicInteger();
        ConnectionProblemWarnings warnings = new ConnectionProblemWarnings(suppressed::incrementAndGet);
        assertEquals(Level.WARNING, warnings.next("node-0", true));
        assertEquals(Level.FINE, warnings.next("node-0", true));
        for (int i = 1; i < ConnectionProblemWarnings.MAX_CONDITIONS; i++) {
            assertEquals(Level.WARNING, warnings.next("node-" + i, true));
        }
        assertEquals(0, suppressed.get());
        assertEquals(Level.FINE, warnings.next("node-over-1", true));
        assertEquals(Level.FINE, warnings.next("node-over-2", true));
        assertEquals(1, suppressed.get());
        assertEquals(Level.WARNING, warnings.next("uncounted", false));
        assertEquals(Level.FINE, warnings.next("uncounted", false));
        assertEquals(1, suppressed.get());
    }
}
