/*
 * The figures of a folder: size and number of its files on this node, the size of the archive,
 * the size and file count of the newest versions known from all members, and how far this node is
 * in sync with them. Calculated from the folder's records (after changes, a little later, or at
 * once with calculate0) and kept in the file "FolderStatistic" of the folder's system directory;
 * the figures stored before the last calculation stay available as previous info.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FolderStatistic extends PFComponent {

    /** The name of the file with the figures in the folder's system directory. */
    public static final String FILENAME = "FolderStatistic";

    /** Delay of a scheduled calculation, so a burst of changes is counted once. */
    private static final long CALCULATE_DELAY_MILLIS = 1000;

    private final Folder folder;
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean calculationScheduled = new AtomicBoolean();
    private volatile FolderStatisticInfo info;
    private volatile FolderStatisticInfo previousInfo;
    private volatile long localSize;
    private volatile int localFilesCount;
    private volatile double localSyncPercentage = -1;

    FolderStatistic(Folder folder, ScheduledExecutorService scheduler) {
        super(folder.getController());
        this.folder = folder;
        this.scheduler = scheduler;
        FolderStatisticInfo stored = FolderStatisticInfo.load(file());
        info = stored != null ? stored : new FolderStatisticInfo(folder.getInfo());
        MemberInfo mySelf = folder.getRepository().getMySelfInfo();
        if (stored != null && stored.getSize(mySelf) != null) {
            localSize = stored.getSize(mySelf);
            Integer count = stored.getFilesCount(mySelf);
            localFilesCount = count != null ? count : 0;
            localSyncPercentage = stored.getSyncPercentage(mySelf);
        }
    }

    private Path file() {
        return folder.getSystemSubDir().resolve(FILENAME);
    }

    /** @return the current figures. */
    public FolderStatisticInfo getInfo() {
        return info;
    }

    /** @return the figures before the last calculation, null if there were none. */
    public FolderStatisticInfo getPreviousInfo() {
        return previousInfo;
    }

    /** @return the bytes of the newest versions of all files known from all members. */
    public long getTotalSize() {
        return info.getTotalSize();
    }

    /** @return the number of files (newest versions, not deleted) known from all members. */
    public long getTotalFilesCount() {
        return info.getTotalFilesCount();
    }

    /** @return the bytes of the archived versions. */
    public long getArchiveSize() {
        return info.getArchiveSize();
    }

    /** @return the bytes of the files on this node. */
    public long getLocalSize() {
        return localSize;
    }

    /** @return the number of files on this node. */
    public int getLocalFilesCount() {
        return localFilesCount;
    }

    /** @return how much of the newest known versions this node has, 0 to 100, -1 if unknown. */
    public double getLocalSyncPercentage() {
        return localSyncPercentage;
    }

    /** Calculates the figures a little later (once for all calls until then). */
    public void scheduleCalculate() {
        if (!calculationScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            scheduler.schedule(() -> {
                calculationScheduled.set(false);
                calculate0(true);
            }, CALCULATE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            calculationScheduled.set(false);
        }
    }

    /**
     * Calculates the figures now and stores them.
     *
     * @param fireEvent
     *            true to tell the folder's listeners (statisticsCalculated)
     */
    public synchronized void calculate0(boolean fireEvent) {
        FileInfoDAO dao = folder.getDAO();
        Map<String, FileInfo> newest = new HashMap<>();
        Map<String, Map<String, FileInfo>> byDomain = new HashMap<>();
        for (String domain : dao.getDomains()) {
            Map<String, FileInfo> records = new HashMap<>();
            for (FileInfo fileInfo : dao.findAllFiles(domain)) {
                if (fileInfo.isDiretory()) {
                    continue;
                }
                records.put(fileInfo.getRelativeName(), fileInfo);
                FileInfo best = newest.get(fileInfo.getRelativeName());
                if (best == null || fileInfo.getVersion() > best.getVersion()) {
                    newest.put(fileInfo.getRelativeName(), fileInfo);
                }
            }
            byDomain.put(domain, records);
        }
        long totalSize = 0;
        int totalFiles = 0;
        for (FileInfo fileInfo : newest.values()) {
            if (!fileInfo.isDeleted()) {
                totalSize += fileInfo.getSize();
                totalFiles++;
            }
        }
        FolderStatisticInfo calculated = new FolderStatisticInfo(folder.getInfo());
        calculated.setTotalSize(totalSize);
        calculated.setTotalFilesCount(totalFiles);
        calculated.setArchiveSize(folder.getFileArchiver().getSize());
        MemberInfo mySelf = folder.getRepository().getMySelfInfo();
        for (Map.Entry<String, Map<String, FileInfo>> domain : byDomain.entrySet()) {
            long size = 0;
            int files = 0;
            int inSync = 0;
            for (FileInfo fileInfo : domain.getValue().values()) {
                if (!fileInfo.isDeleted()) {
                    size += fileInfo.getSize();
                    files++;
                }
                FileInfo best = newest.get(fileInfo.getRelativeName());
                if (!best.isDeleted() && fileInfo.getVersion() >= best.getVersion()) {
                    inSync++;
                }
            }
            double percentage = totalFiles == 0 ? 100.0 : Math.min(100.0, 100.0 * inSync / totalFiles);
            MemberInfo member = FileInfoDAO.DOMAIN_MYSELF.equals(domain.getKey()) ? mySelf
                : new MemberInfo(null, domain.getKey(), mySelf.getNetworkId());
            calculated.setMemberFigures(member, size, files, percentage);
            if (member.equals(mySelf)) {
                localSize = size;
                localFilesCount = files;
                localSyncPercentage = percentage;
            }
        }
        if (!byDomain.containsKey(FileInfoDAO.DOMAIN_MYSELF)) {
            calculated.setMemberFigures(mySelf, 0, 0, totalFiles == 0 ? 100.0 : 0.0);
            localSize = 0;
            localFilesCount = 0;
            localSyncPercentage = totalFiles == 0 ? 100.0 : 0.0;
        }
        previousInfo = info;
        info = calculated;
        try {
            calculated.save(file());
        } catch (IOException e) {
            logWarning(folder + ": Unable to store statistic: " + e);
        }
        if (fireEvent) {
            folder.fireStatisticsCalculated();
        }
    }

    @Override
    public String toString() {
        return "Statistic of " + folder + ": local " + localSize + " bytes in " + localFilesCount
            + " files, " + localSyncPercentage + "% in sync, " + info;
    }
}
