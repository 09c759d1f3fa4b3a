/*
 * Carries one server's live load figures between components: CPU, memory and disk use as
 * percentages and byte counts, plus the time of the last update. Percentages can be replaced
 * directly or smoothed toward new samples. Disk byte totals are built up by adding storage paths.
 * A fixed marker date in lastUpdate distinguishes a server that was shut down from one that just
 * reported.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.util.Date;

/**
 * Data transfer object wrapping up live server details.
 */
public class ServerDetails implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Marker date for a shut down server: 2000-01-01T00:00:00Z */
    private static final Date SHUTDOWN_DATE = new Date(946684800000L);

    private String serverID;
    private String serverName;
    private int cpuUsage;
    private int memoryUsage;
    /**
     * Byte fields start at -1 until a value is set or added.
     */
    private long memoryUsageBytes = -1;
    private int spaceUsage;
    private long spaceUsageBytes = -1;
    private long spaceFreeBytes = -1;
    private boolean spaceUnreadable;
    private Date lastUpdate;

    public ServerDetails(String serverID, String serverName) {
        super();
        // A null server id is rejected through Reject.ifNull; the name may be null.
        Reject.ifNull(serverID, "Server");
        this.serverID = serverID;
        this.serverName = serverName;
    }

    public ServerDetails(String serverID, String serverName, int cpuUsage,
        int memoryUsage, int spaceUsage)
    {
        this(serverID, serverName);
        this.cpuUsage = cpuUsage;
        this.memoryUsage = memoryUsage;
        this.spaceUsage = spaceUsage;
        // Only this constructor stamps lastUpdate, so the two-argument form leaves it null until
        // touch or setLastUpdate.
        touch();
    }

    public String getID() {
        return serverID;
    }

    public String getName() {
        return serverName;
    }

    public void setName(String name) {
        this.serverName = name;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsageSmooth(int cpuUsage) {
        // Weights the new sample two to one against the old value, using integer division; old 30
        // and sample 60 give (30 + 120) / 3 = 50.
        this.cpuUsage = (this.cpuUsage + 2 * cpuUsage) / 3;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public int getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsageSmooth(int memoryUsage) {
        this.memoryUsage = (this.memoryUsage + 2 * memoryUsage) / 3;
    }

    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public long getMemoryUsageBytes() {
        return memoryUsageBytes;
    }

    public void setMemoryUsageBytes(long memoryUsageBytes) {
        this.memoryUsageBytes = memoryUsageBytes;
    }

    public int getSpaceUsage() {
        return spaceUsage;
    }

    public void setSpaceUsage(int spaceUsage) {
        this.spaceUsage = spaceUsage;
    }

    public void setSpaceUsageSmooth(int spaceUsage) {
        this.spaceUsage = (this.spaceUsage + 2 * spaceUsage) / 3;
    }

    public long getSpaceUsageBytes() {
        return spaceUsageBytes;
    }

    public void setSpaceUsageBytes(long spaceUsageBytes) {
        this.spaceUsageBytes = spaceUsageBytes;
    }

    public long getSpaceFreeBytes() {
        return spaceFreeBytes;
    }

    public void setSpaceFreeBytes(long spaceFreeBytes) {
        this.spaceFreeBytes = spaceFreeBytes;
    }

    public boolean isSpaceUnreadable() {
        return spaceUnreadable;
    }

    public void setSpaceUnreadable(boolean spaceUnreadable) {
        this.spaceUnreadable = spaceUnreadable;
    }

    /**
     * A path reporting negative used or free space marks the totals unreadable and adds nothing.
     * Otherwise both amounts are added to the running totals.
     */
    public void addSpaceOf(StoragePath path) {
        long usedSpace = path.getUsedSpace();
        long freeSpace = path.getFreeSpace();
        if (usedSpace < 0 || freeSpace < 0) {
            spaceUnreadable = true;
            return;
        }
        spaceUsageBytes = Math.max(spaceUsageBytes, 0) + usedSpace;
        spaceFreeBytes = Math.max(spaceFreeBytes, 0) + freeSpace;
    }

    public void touch() {
        lastUpdate = new Date();
    }

    /**
     * Marks shutdown by overwriting lastUpdate with the marker date. A later touch or
     * setLastUpdate ends the shutdown state.
     */
    public void setShutdown() {
        lastUpdate = SHUTDOWN_DATE;
    }

    public boolean isShutdown() {
        // Compares by Date equality, so any lastUpdate holding the same instant also counts as
        // shut down.
        return SHUTDOWN_DATE.equals(lastUpdate);
    }

    public Date getLastUpdate() {
        return isShutdown() ? SHUTDOWN_DATE : lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        return "ServerDetails [server=" + serverName + ", cpuUsage=" + cpuUsage
            + ", memoryUsage=" + memoryUsage + ", spaceUsage=" + spaceUsage
            + ", lastUpdate=" + lastUpdate + "]";
    }
}
