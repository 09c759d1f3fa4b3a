/*
 * Tracks one run over a list of folder ids: its start and finish times, its status, a
 * StatsRegistry for counters, a CancelFlag the workers can poll, a dry-run switch, the per-folder
 * JobItems in progress and a bounded log of recent events. Status starts as RUNNING and finishedAt
 * stays null until a caller sets them. The collections are concurrent, so worker threads and
 * readers may touch them together.
 */
package de.prinonor.powerfolder.server.acl;

import de.prinonor.powerfolder.server.metrics.StatsRegistry;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * One run over a list of folders, with its statistics, items and the latest
 * events.
 */
public final class Job {

    /**
     * Upper bound on retained events; the oldest ones are dropped first.
     */
    private static final int MAX_EVENTS = 200;

    private final String name;
    private final Date startedAt;
    private final List<String> folderIds;
    private final StatsRegistry stats;
    private final CancelFlag cancelFlag;
    private final boolean dryRun;
    private final Map<String, JobItem> items = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<JobEvent> events = new ConcurrentLinkedDeque<>();
    private volatile Date finishedAt;
    private volatile JobStatus status;

    /**
     * Starts a run that is not a dry run.
     */
    public Job(String name, List<String> folderIds, StatsRegistry stats, CancelFlag cancelFlag) {
        this(name, folderIds, stats, cancelFlag, false);
    }

    public Job(String name, List<String> folderIds, StatsRegistry stats, CancelFlag cancelFlag, boolean dryRun) {
        this.name = name;
        this.startedAt = new Date();
        this.folderIds = folderIds;
        this.stats = stats;
        this.cancelFlag = cancelFlag;
        this.dryRun = dryRun;
        this.status = JobStatus.RUNNING;
    }

    public String getName() {
        return name;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public List<String> getFolderIds() {
        return folderIds;
    }

    public StatsRegistry getStats() {
        return stats;
    }

    public CancelFlag getCancelFlag() {
        return cancelFlag;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public JobStatus getStatus() {
        return status;
    }

    public Map<String, JobItem> getItems() {
        return items;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    /**
     * Keyed by folder id, so a second item for the same folder replaces the first.
     */
    public void putItem(String folderId, JobItem item) {
        items.put(folderId, item);
    }

    public void removeItem(String folderId) {
        items.remove(folderId);
    }

    public void addEvent(JobEvent event) {
        // Appends, then trims from the head, so only the newest MAX_EVENTS events remain; with 201
        // events the oldest one is polled off.
        events.addLast(event);
        while (events.size() > MAX_EVENTS) {
            events.pollFirst();
        }
    }

    public ConcurrentLinkedDeque<JobEvent> getEvents() {
        return events;
    }
}
