/*
 * Counts cache hits, misses and any number of named counters for one cache, each backed by an
 * AtomicLong so that many threads may record at once without locking. Named counters are created
 * on first addCount and read back as zero until then.
 */
package de.prinonor.powerfolder.server.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hit/miss counters and arbitrary named counters for one cache. All counters
 * are atomic.
 */
public final class CacheStats {

    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

    public void recordHit() {
        hits.incrementAndGet();
    }

    public void recordMiss() {
        misses.incrementAndGet();
    }

    /**
     * Creates the counter at zero on first use; delta may be negative.
     */
    public void addCount(String name, long delta) {
        counts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(delta);
    }

    public long getHits() {
        return hits.get();
    }

    public long getMisses() {
        return misses.get();
    }

    public long getCount(String name) {
        AtomicLong c = counts.get(name);
        return c == null ? 0 : c.get();
    }

}
