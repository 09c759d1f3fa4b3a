/*
 * Holds one unchanging key, value and label triple, stamped with the current time when it is
 * built, as kept in the activity list of StatsRegistry.
 */
package de.prinonor.powerfolder.server.metrics;

import java.util.Date;

/**
 * A flat data item with the time it was created.
 */
public class ActivityRecord {

    private final String key;
    private final String value;
    private final String label;
    private final Date createdAt;

    public ActivityRecord(String key, String value, String label) {
        this.key = key;
        this.value = value;
        this.label = label;
        // The time is taken here, so a record carries the moment it was added.
        this.createdAt = new Date();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
