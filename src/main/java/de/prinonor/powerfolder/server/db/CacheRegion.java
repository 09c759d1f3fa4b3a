/*
 * One region of the second-level cache, held in memory: a map limited in size (least recently
 * used entries go first) and in age (entries older than the time to live are dropped). Changes
 * Hibernate makes to the region are passed to a CacheBroadcaster, which tells the other servers of
 * the cluster to drop their copies; evict and evictAll apply such a message locally and pass
 * nothing on.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.cache.spi.access.SoftLock;
import org.hibernate.cache.spi.support.DomainDataStorageAccess;
import org.hibernate.engine.spi.SharedSessionContractImplementor;

public class CacheRegion implements DomainDataStorageAccess {

    private final String name;
    private final CacheLimits limits;
    /** Null for regions whose changes stay local (query results, timestamps). */
    private final CacheBroadcaster broadcaster;
    /** Access ordered, so the eldest entry is the least recently used. */
    private final LinkedHashMap<Object, Entry> entries;

    public CacheRegion(String name, CacheLimits limits, CacheBroadcaster broadcaster) {
        this.name = name;
        this.limits = limits;
        this.broadcaster = broadcaster;
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest) {
                return limits.maxElementsInMemory > 0 && size() > limits.maxElementsInMemory;
            }
        };
    }

    public String getName() {
        return name;
    }

    @Override
    public Object getFromCache(Object key, SharedSessionContractImplementor session) {
        synchronized (entries) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.isExpired(limits)) {
                entries.remove(key);
                return null;
            }
            return entry.value;
        }
    }

    /**
     * A soft lock is what Hibernate puts in while an entry is being changed: the copies of the
     * other servers are outdated from then on, so the change is broadcast (and counted as a lock).
     */
    @Override
    public void putIntoCache(Object key, Object value, SharedSessionContractImplementor session) {
        synchronized (entries) {
            entries.put(key, new Entry(value));
        }
        if (value instanceof SoftLock) {
            broadcast(Update.Operation.UPDATE, key, true);
        }
    }

    /**
     * Filling the cache from a read changes nothing, so nothing is broadcast.
     */
    @Override
    public void putFromLoad(Object key, Object value, SharedSessionContractImplementor session) {
        synchronized (entries) {
            entries.put(key, new Entry(value));
        }
    }

    /**
     * Called after a new entity was inserted: the other servers may hold results that miss it.
     */
    public void updateCache(Object key) {
        broadcast(Update.Operation.UPDATE, key, false);
    }

    @Override
    public void removeFromCache(Object key, SharedSessionContractImplementor session) {
        evict(key);
        broadcast(Update.Operation.REMOVE, key, false);
    }

    @Override
    public void clearCache(SharedSessionContractImplementor session) {
        evictAll();
        broadcast(Update.Operation.CLEAR, null, false);
    }

    @Override
    public boolean contains(Object key) {
        synchronized (entries) {
            Entry entry = entries.get(key);
            return entry != null && !entry.isExpired(limits);
        }
    }

    @Override
    public void evictData() {
        evictAll();
        broadcast(Update.Operation.CLEAR, null, false);
    }

    @Override
    public void evictData(Object key) {
        evict(key);
        broadcast(Update.Operation.REMOVE, key, false);
    }

    @Override
    public void release() {
        evictAll();
    }

    /**
     * Drops all entries of this server only.
     */
    public void evictAll() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Drops the entry of the key on this server only.
     */
    public void evict(Object key) {
        synchronized (entries) {
            entries.remove(key);
        }
    }

    private void broadcast(Update.Operation op, Object key, boolean countLocks) {
        if (broadcaster != null) {
            broadcaster.broadcast(op, key, countLocks);
        }
    }

    @Override
    public String toString() {
        return "CacheRegion " + name + " (" + limits + ")";
    }

    private static class Entry {
        private final Object value;
        private final long created = System.currentTimeMillis();

        Entry(Object value) {
            this.value = value;
        }

        boolean isExpired(CacheLimits limits) {
            return limits.timeToLiveSeconds > 0
                && System.currentTimeMillis() - created > limits.timeToLiveSeconds * 1000L;
        }
    }

    /**
     * Size and age limits of a region; 0 means no limit.
     */
    public static class CacheLimits {
        /**
         * The timestamps region must keep every entry as long as the query results that depend on
         * it, so it has no limit.
         */
        public static final CacheLimits TIMESTAMPS = new CacheLimits(0, 0);

        final int maxElementsInMemory;
        final long timeToLiveSeconds;

        public CacheLimits(int maxElementsInMemory, long timeToLiveSeconds) {
            this.maxElementsInMemory = maxElementsInMemory;
            this.timeToLiveSeconds = timeToLiveSeconds;
        }

        @Override
        public String toString() {
            return (maxElementsInMemory > 0 ? "max. " + maxElementsInMemory + " entries" : "unlimited")
                + ", " + (timeToLiveSeconds > 0 ? timeToLiveSeconds + "s time to live" : "no expiry");
        }
    }

    /**
     * Receives the changes of a region that the other servers of the cluster must apply.
     */
    @FunctionalInterface
    public interface CacheBroadcaster {
        /**
         * @param countLocks
         *            true if the change comes from a soft lock, counted in the broadcast
         *            statistics.
         */
        void broadcast(Update.Operation op, Object key, boolean countLocks);
    }
}
