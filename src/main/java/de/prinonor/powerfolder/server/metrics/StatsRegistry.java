/*
 * Groups CacheStats per key and keeps a running list of ActivityRecords. The recording methods
 * create the CacheStats of a key on first use through statsFor, while getStats only looks it up
 * and returns null for a key nothing was recorded for. Both collections are concurrent and are
 * handed out live, not copied.
 */
package de.prinonor.powerfolder.server.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Statistics per key plus a list of activity records.
 */
public class StatsRegistry {

    /**
     * Shared name constants, usable as the name argument of addCount.
     */
    public static final String EXISTING = "existing";
    public static final String UNRESOLVED = "unresolved";
    public static final String DIRECTORIES = "directories";
    public static final String SKIPPED = "skipped";
    public static final String VERSIONS = "versions";
    public static final String DOWNLOADED = "downloaded";
    public static final String BYTES = "bytes";
    public static final String VERSION_BYTES = "versionBytes";
    public static final String DELETED = "deleted";
    public static final String TAGS = "tags";

    private final Map<String, CacheStats> statsByKey = new ConcurrentHashMap<>();
    /**
     * Copy-on-write list: each addRecord copies the array, and readers iterating getRecords see a
     * stable snapshot.
     */
    private final List<ActivityRecord> records = new CopyOnWriteArrayList<>();

    public void recordHit(String key) {
        statsFor(key).recordHit();
    }

    public void recordMiss(String key) {
        statsFor(key).recordMiss();
    }

    public void addCount(String key, String name, long delta) {
        statsFor(key).addCount(name, delta);
    }

    public void addRecord(String key, String value, String label) {
        records.add(new ActivityRecord(key, value, label));
    }

    public CacheStats getStats(String key) {
        return statsByKey.get(key);
    }

    public Map<String, CacheStats> getStatsByKey() {
        return statsByKey;
    }

    public List<ActivityRecord> getRecords() {
        return records;
    }

    private CacheStats statsFor(String key) {
        return statsByKey.computeIfAbsent(key, k -> new CacheStats());
    }

}
