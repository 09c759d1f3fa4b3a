/*
 * Returns the same monitor object for equal keys across the process, so code synchronizing on
 * lockFor(key) runs one at a time per key.
 */
package de.prinonor.powerfolder.server.acl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide lock objects, one per key.
 */
public final class KeyLocks {

    private static final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();

    private KeyLocks() {
    }

    public static Object lockFor(String key) {
        return locks.computeIfAbsent(key, k -> new Object());
    }

}
