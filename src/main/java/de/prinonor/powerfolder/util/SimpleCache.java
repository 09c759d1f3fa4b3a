/*
 * A small in-memory cache whose entries expire a fixed time after they were put. getValidEntry
 * answers only entries that have not expired (an expired one is dropped on the way). With a maximum
 * size, a put that grows the cache beyond it first drops the expired entries and then the oldest
 * ones. Expired entries are also swept out on a put once per expiry period, so a cache that is
 * written but rarely read does not grow without bound. Safe for use by several threads.
 */
package de.prinonor.powerfolder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class SimpleCache<K, V> {

    private final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final int maxEntries;
    private final AtomicInteger cacheHits = new AtomicInteger();
    private volatile long lastSweep = System.currentTimeMillis();

    /** A cache without size limit whose entries live for the given time. */
    public SimpleCache(long ttl, TimeUnit unit) {
        this(ttl, unit, Integer.MAX_VALUE);
    }

    /** A cache of at most maxEntries entries, each living for the given time. */
    public SimpleCache(long ttl, TimeUnit unit, int maxEntries) {
        Reject.ifNull(unit, "Time unit");
        Reject.ifTrue(maxEntries <= 0, "Maximum size must be positive: " + maxEntries);
        this.ttlMillis = unit.toMillis(ttl);
        this.maxEntries = maxEntries;
    }

    /** @return the value put for the key, or null when there is none or it has expired. */
    public V getValidEntry(K key) {
        if (key == null) {
            return null;
        }
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            entries.remove(key, entry);
            return null;
        }
        cacheHits.incrementAndGet();
        return entry.value;
    }

    /**
     * Puts the value for the key, valid from now on for the cache's lifetime.
     *
     * @return the value the key had before if it had not expired, else null.
     */
    public V put(K key, V value) {
        Reject.ifNull(key, "Key");
        long now = System.currentTimeMillis();
        Entry<V> previous = entries.put(key, new Entry<>(value, now + ttlMillis));
        if (entries.size() > maxEntries || now - lastSweep > ttlMillis) {
            shrink(now);
        }
        return previous != null && !previous.isExpired(now) ? previous.value : null;
    }

    /** Drops the entry of the key. @return its value if it had not expired, else null. */
    public V invalidate(K key) {
        if (key == null) {
            return null;
        }
        Entry<V> previous = entries.remove(key);
        return previous != null && !previous.isExpired(System.currentTimeMillis())
            ? previous.value : null;
    }

    /** Drops every entry whose value matches the predicate (null values are never offered). */
    public void invalidateEntry(Predicate<V> predicate) {
        Reject.ifNull(predicate, "Predicate");
        entries.values().removeIf(e -> e.value != null && predicate.test(e.value));
    }

    public void invalidateAll() {
        entries.clear();
    }

    /** @return how often getValidEntry found a valid entry. */
    public int getCacheHits() {
        return cacheHits.get();
    }

    private synchronized void shrink(long now) {
        lastSweep = now;
        entries.values().removeIf(e -> e.isExpired(now));
        int excess = entries.size() - maxEntries;
        if (excess <= 0) {
            return;
        }
        // Oldest first: the earliest expiry was put first.
        List<Map.Entry<K, Entry<V>>> all = new ArrayList<>(entries.entrySet());
        all.sort((a, b) -> Long.compare(a.getValue().expires, b.getValue().expires));
        for (int i = 0; i < excess && i < all.size(); i++) {
            entries.remove(all.get(i).getKey(), all.get(i).getValue());
        }
    }

    private static final class Entry<V> {
        final V value;
        final long expires;

        Entry(V value, long expires) {
            this.value = value;
            this.expires = expires;
        }

        boolean isExpired(long now) {
            return now >= expires;
        }
    }
}
