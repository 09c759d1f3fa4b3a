/*
 * Bookkeeping of the file transfers between this node and other nodes. The code that transfers a
 * file reports it here: requestDownload before a file is fetched from a node (listeners may abort
 * it), downloadCompleted when it arrived, uploadCompleted when a file was sent; the traffic
 * counters count the bytes of every message sent and received. Completed downloads are kept in a
 * history per folder, stored by storeDownloads in "<config name>.downloads" next to the config
 * and read again at start. Entries older than DOWNLOAD_AUTO_CLEANUP_FREQUENCY days are dropped
 * (0 or less: kept).
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.event.TransferManagerListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.Visitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransferManager extends PFComponent {

    private static final String HISTORY_FILE_EXTENSION = ".downloads";

    private final TransferCounter totalUploadTrafficCounter = new TransferCounter();
    private final TransferCounter totalDownloadTrafficCounter = new TransferCounter();
    private final Map<FileInfo, DownloadManager> activeDownloads = new ConcurrentHashMap<>();
    private final List<CompletedDownload> completedDownloads = new CopyOnWriteArrayList<>();
    /** True when the history changed since it was read or stored. */
    private final AtomicBoolean historyChanged = new AtomicBoolean();
    private final TransferManagerListener listenerSupport =
        ListenerSupportFactory.createListenerSupport(TransferManagerListener.class);

    public TransferManager(Controller controller) {
        super(controller);
    }

    /** Reads the stored download history. */
    public void start() {
        Path file = getHistoryFile();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        List<CompletedDownload> loaded = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                CompletedDownload entry = CompletedDownload.parse(line);
                if (entry != null) {
                    loaded.add(entry);
                }
            }
        } catch (IOException e) {
            logWarning("Unable to read download history " + file + ": " + e);
        }
        completedDownloads.addAll(loaded);
        removeExpiredDownloads();
    }

    /** Aborts the running downloads and stores the download history if it changed. */
    public void shutdown() {
        for (DownloadManager manager : activeDownloads.values()) {
            manager.abortAndCleanup();
        }
        if (historyChanged.get()) {
            storeDownloads();
        }
    }

    // Listeners ***************************************************************

    public void addListener(TransferManagerListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    public void removeListener(TransferManagerListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    // Traffic *****************************************************************

    /** @return the counter of all bytes sent to other nodes. */
    public TransferCounter getTotalUploadTrafficCounter() {
        return totalUploadTrafficCounter;
    }

    /** @return the counter of all bytes received from other nodes. */
    public TransferCounter getTotalDownloadTrafficCounter() {
        return totalDownloadTrafficCounter;
    }

    // Downloads ***************************************************************

    /**
     * Registers that this node is about to download the file from the node and tells the
     * listeners, which may abort it.
     *
     * @return the download, or null when it was aborted
     */
    public Download requestDownload(FileInfo file, Member partner) {
        Download download = activeDownloads.computeIfAbsent(file,
            f -> new DownloadManager(this, f)).addSource(partner);
        listenerSupport.downloadRequested(new TransferManagerEvent(this, download));
        return download.isAborted() ? null : download;
    }

    /**
     * Registers that the file of the download arrived completely: the file's download ends, the
     * download goes into the history of its folder and the listeners are told. An aborted
     * download is not registered.
     */
    public void downloadCompleted(Download download) {
        if (download.isAborted()) {
            logFine("Not registering the aborted " + download);
            return;
        }
        activeDownloads.remove(download.getFile(), download.getDownloadManager());
        completedDownloads.add(new CompletedDownload(download.getFile().getFolderInfo().getId(),
            download.getFile().getRelativeName(), download.getFile().getSize(),
            download.getPartner().getId(), System.currentTimeMillis()));
        historyChanged.set(true);
        listenerSupport.downloadCompleted(new TransferManagerEvent(this, download));
    }

    /** @return the downloads of files running now, one manager per file. */
    public List<DownloadManager> getActiveDownloads() {
        return new ArrayList<>(activeDownloads.values());
    }

    /** Aborts and cleans up the downloads the visitor selects (returns true for). */
    public void abortDownloads(Visitor<DownloadManager> selector) {
        for (DownloadManager manager : activeDownloads.values()) {
            if (selector.visit(manager)) {
                manager.abortAndCleanup();
            }
        }
    }

    void removeDownloadManager(DownloadManager manager) {
        activeDownloads.remove(manager.getFileInfo(), manager);
    }

    /** @return the completed downloads of the folder in the history. */
    public int countCompletedDownloads(Folder folder) {
        removeExpiredDownloads();
        String folderId = folder.getInfo().getId();
        int count = 0;
        for (CompletedDownload entry : completedDownloads) {
            if (entry.folderId.equals(folderId)) {
                count++;
            }
        }
        return count;
    }

    /** Writes the download history to its file. */
    public synchronized void storeDownloads() {
        Path file = getHistoryFile();
        if (file == null) {
            return;
        }
        removeExpiredDownloads();
        historyChanged.set(false);
        Path temp = file.resolveSibling(file.getFileName() + ".writing");
        try {
            try (BufferedWriter out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                for (CompletedDownload entry : completedDownloads) {
                    out.write(entry.format());
                    out.newLine();
                }
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            historyChanged.set(true);
            logWarning("Unable to store download history " + file + ": " + e);
        }
    }

    // Uploads *****************************************************************

    /** Registers that the file of the upload was sent completely and tells the listeners. */
    public void uploadCompleted(Upload upload) {
        listenerSupport.uploadCompleted(new TransferManagerEvent(this, upload));
    }

    // Internals ***************************************************************

    private void removeExpiredDownloads() {
        Integer days = ConfigurationEntry.DOWNLOAD_AUTO_CLEANUP_FREQUENCY
            .getValueInt(getController());
        if (days == null || days <= 0) {
            return;
        }
        long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        if (completedDownloads.removeIf(entry -> entry.completed < oldest)) {
            historyChanged.set(true);
        }
    }

    private Path getHistoryFile() {
        String configName = getController().getConfigName();
        Path dir = Controller.getMiscFilesLocation();
        return configName != null && dir != null
            ? dir.resolve(configName + HISTORY_FILE_EXTENSION) : null;
    }

    @Override
    public String toString() {
        return "TransferManager: " + activeDownloads.size() + " downloads running, "
            + completedDownloads.size() + " completed, traffic up "
            + totalUploadTrafficCounter + ", down " + totalDownloadTrafficCounter;
    }

    /** One line of the history: folder id, file, size, source node, completion time. */
    private static class CompletedDownload {
        private final String folderId;
        private final String relativeName;
        private final long size;
        private final String partnerId;
        private final long completed;

        CompletedDownload(String folderId, String relativeName, long size, String partnerId,
            long completed)
        {
            this.folderId = folderId;
            this.relativeName = relativeName;
            this.size = size;
            this.partnerId = partnerId;
            this.completed = completed;
        }

        /** Tab-separated: completion millis, folder id, node id, size, relative name (last). */
        String format() {
            return completed + "\t" + folderId + "\t" + partnerId + "\t" + size + "\t"
                + relativeName.replace('\n', ' ');
        }

        static CompletedDownload parse(String line) {
            String[] parts = line.split("\t", 5);
            if (parts.length < 5) {
                return null;
            }
            try {
                return new CompletedDownload(parts[1], parts[4], Long.parseLong(parts[3]),
                    parts[2], Long.parseLong(parts[0]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
