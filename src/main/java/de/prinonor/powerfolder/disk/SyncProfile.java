/*
 * How a folder keeps its file records up to date: whether changes on disk are picked up by the
 * folder watcher at once and how often the whole folder is scanned. A profile is stored as its
 * field list (in the config and the folder settings table).
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class SyncProfile {

    /** Changes are watched and the folder is scanned every ten minutes. */
    public static final SyncProfile AUTOMATIC_SYNCHRONIZATION = new SyncProfile(
        "automatic_synchronization", "Automatic synchronization", true,
        TimeUnit.MINUTES.toSeconds(10));

    /** Changes are not watched, the folder is scanned once a day. */
    public static final SyncProfile SCAN_EVERY_24_HOURS = new SyncProfile(
        "scan_every_24_hours", "Scan every 24 hours", false, TimeUnit.HOURS.toSeconds(24));

    private static final List<SyncProfile> PRESETS = Collections.unmodifiableList(
        Arrays.asList(AUTOMATIC_SYNCHRONIZATION, SCAN_EVERY_24_HOURS));

    private final String fieldList;
    private final String name;
    private final boolean watchingChanges;
    private final long scanIntervalSeconds;

    private SyncProfile(String fieldList, String name, boolean watchingChanges,
        long scanIntervalSeconds)
    {
        this.fieldList = fieldList;
        this.name = name;
        this.watchingChanges = watchingChanges;
        this.scanIntervalSeconds = scanIntervalSeconds;
    }

    /** @return the profile set as default transfer mode of the controller. */
    public static SyncProfile getDefault(Controller controller) {
        String fieldList = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(controller);
        try {
            return getSyncProfileByFieldList(fieldList);
        } catch (IllegalArgumentException e) {
            return AUTOMATIC_SYNCHRONIZATION;
        }
    }

    /**
     * @param fieldList
     *            the stored form of a profile
     * @return the profile
     * @throws IllegalArgumentException
     *             if the field list is blank or names no profile
     */
    public static SyncProfile getSyncProfileByFieldList(String fieldList) {
        if (StringUtils.isBlank(fieldList)) {
            throw new IllegalArgumentException("No sync profile field list");
        }
        String wanted = fieldList.trim().toLowerCase(Locale.ROOT);
        for (SyncProfile profile : PRESETS) {
            if (profile.fieldList.equals(wanted)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("Unknown sync profile: " + fieldList);
    }

    /** @return the stored form of this profile. */
    public String getFieldList() {
        return fieldList;
    }

    public String getName() {
        return name;
    }

    /** @return true if the folder watcher picks up changes on disk as they happen. */
    public boolean isWatchingChanges() {
        return watchingChanges;
    }

    /** @return the seconds between two full scans of the folder. */
    public long getScanIntervalSeconds() {
        return scanIntervalSeconds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncProfile && ((SyncProfile) o).fieldList.equals(fieldList);
    }

    @Override
    public int hashCode() {
        return fieldList.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
