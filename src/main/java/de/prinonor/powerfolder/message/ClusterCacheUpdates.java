/*
 * Changes to the database caches of one server, sent to the other servers of the cluster so they
 * evict the same entries: per update the cache region, what happened and the key of the entry (none
 * when the whole region was cleared).
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterCacheUpdates extends Message {

    private static final long serialVersionUID = 100L;

    private final List<Update> updates;

    public ClusterCacheUpdates(Collection<Update> updates) {
        this.updates = new ArrayList<>(updates);
    }

    public List<Update> getUpdates() {
        return updates;
    }

    @Override
    public String toString() {
        return "ClusterCacheUpdates " + updates;
    }

    /**
     * One change of a cache region. The key must be serializable.
     */
    public static class Update implements Serializable {

        private static final long serialVersionUID = 100L;

        /** What happened to the region or entry. */
        public enum Operation {
            /** The whole region was cleared. */
            CLEAR,
            /** The entry was removed. */
            REMOVE,
            /** The entry was changed. */
            UPDATE
        }

        private final String regionName;
        private final Operation operation;
        private final Object key;

        public Update(String regionName, Operation operation, Object key) {
            this.regionName = regionName;
            this.operation = operation;
            this.key = key;
        }

        public String getRegionName() {
            return regionName;
        }

        public Operation getOperation() {
            return operation;
        }

        /** @return the key of the entry, null for a whole region */
        public Object getKey() {
            return key;
        }

        @Override
        public String toString() {
            return operation + " " + regionName + (key != null ? " " + key : "");
        }
    }
}
