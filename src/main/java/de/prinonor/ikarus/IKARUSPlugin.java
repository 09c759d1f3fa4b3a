/*
 * Cloud Malware Protect with the IKARUS scan engine. While the plugin runs (the plugin manager
 * starts and stops it, EngineServlet switches it there), changed files of all folders and, on
 * request, all files of all folders are queued and streamed one by one to the engine, which runs
 * as its own process (ikarus.host, ikarus.port). Counters, the last file and the last result are
 * public for the engine page (EngineServlet at /cmp/ikarus). With ikarus.remove.malware set, an
 * infected file that is still the current version is removed (archived).
 *
 * Engine protocol, one TCP connection per call: "SCAN <length>\n" followed by <length> bytes is
 * answered by one line "CLEAN", "INFECTED <signature id> <name>" or "ERROR <text>"; "PING\n" by
 * "PONG".
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IKARUSPlugin extends AbstractPFPlugin implements WebPlugin {

    static final String ENGINE_URI = "/cmp/ikarus";
    /** Connect and read timeout of one engine call. */
    static final int TIMEOUT_MS = 120_000;

    // Shown on the engine page. scansDone = scansOK + scanFindings + scanErrors.
    public final AtomicInteger scansDone = new AtomicInteger();
    public final AtomicInteger scansOK = new AtomicInteger();
    public final AtomicInteger scanFindings = new AtomicInteger();
    public final AtomicInteger scanErrors = new AtomicInteger();
    /** Name and directory on disk of the file scanned last. */
    public volatile String lastFile;
    public volatile String lastPath;
    /** Verdict of the last successful scan, null before the first one. */
    public volatile ScanResult lastResult;
    /** When the last scan ended. */
    public volatile Date lastActivity;

    /** Files waiting for a scan, in the order queued; guarded by itself. */
    private final Set<FileInfo> queue = new LinkedHashSet<>();
    /** True while a scanner run is scheduled or running, so only one runs at a time. */
    private final AtomicBoolean scanning = new AtomicBoolean();
    private volatile boolean running;
    /** The web interface the engine page was added to, once (a start after a stop adds none). */
    private LinkBuilder pageAddedTo;

    private final FolderRepositoryListener repoListener = new MyFolderRepositoryListener();
    private final FolderListener folderListener = new MyFolderAdapter();

    /** The engine's verdict on one file. */
    public static class ScanResult {
        private final boolean infected;
        private final int sigID;
        private final String name;

        ScanResult(boolean infected, int sigID, String name) {
            this.infected = infected;
            this.sigID = sigID;
            this.name = name;
        }

        public boolean isInfected() {
            return infected;
        }

        /** @return the engine's id of the signature that matched, 0 for a clean file. */
        public int getiSigID() {
            return sigID;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return infected ? "Malware [" + name + ", " + sigID + "]" : "clean";
        }
    }

    public IKARUSPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "Cloud Malware Protect by IKARUS";
    }

    @Override
    public String getDescription() {
        return "Cloud Malware Protect powered by the IKARUS scan engine";
    }

    @Override
    public void registerWebComponents(LinkBuilder linkBuilder) {
        if (pageAddedTo != linkBuilder) {
            pageAddedTo = linkBuilder;
            linkBuilder.addPage(new EngineServlet(getController(), this), ENGINE_URI);
        }
    }

    /** The engine page stays while stopped: the admin starts the plugin there again. */
    @Override
    public void unregisterWebComponents(LinkBuilder linkBuilder) {
    }

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        getController().getFolderRepository().addFolderRepositoryListener(repoListener);
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.addFolderListener(folderListener);
        }
        running = true;
        logInfo("Cloud Malware Protect (IKARUS) started. Engine @ " + getHost() + ":" + getPort());
        // Files queued while stopped (a scan requested on the engine page) are worked off now.
        scheduleScan();
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        getController().getFolderRepository().removeFolderRepositoryListener(repoListener);
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.removeFolderListener(folderListener);
        }
        logInfo("Cloud Malware Protect (IKARUS) stopped.");
    }

    /** @return files waiting for a scan. */
    public int getQueueLength() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /** Queues every file of every folder. While stopped, the files wait for the next start. */
    public void queueForScanAllFolders() {
        int before = getQueueLength();
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            queueForScan(folder.getKnownFiles());
        }
        logInfo("Scan of all folders: " + (getQueueLength() - before) + " files queued");
    }

    void queueForScan(Collection<FileInfo> fileInfos) {
        synchronized (queue) {
            for (FileInfo fileInfo : fileInfos) {
                if (!fileInfo.isDeleted() && !fileInfo.isDiretory()) {
                    queue.add(fileInfo);
                }
            }
        }
        scheduleScan();
    }

    private void scheduleScan() {
        if (running && getQueueLength() > 0 && scanning.compareAndSet(false, true)) {
            // Be cpu friendly: wait the folder watcher delay, so a burst of changes is one run.
            long delay = 1000L * ConfigurationEntry.FOLDER_WATCHER_DELAY.getValueInt(getController());
            getController().schedule(this::scanQueued, delay);
        }
    }

    /** Scans queued files until the queue is empty or the plugin is stopped. */
    private void scanQueued() {
        try {
            while (running) {
                FileInfo next;
                synchronized (queue) {
                    Iterator<FileInfo> it = queue.iterator();
                    if (!it.hasNext()) {
                        break;
                    }
                    next = it.next();
                    it.remove();
                }
                try {
                    scanFile(next);
                } catch (RuntimeException e) {
                    logSevere(next.toDetailString() + ": not scanned: " + e, e);
                }
            }
        } finally {
            scanning.set(false);
            // Files queued after the last poll and before the flag was cleared.
            scheduleScan();
        }
    }

    private void scanFile(FileInfo queued) {
        Folder folder = queued.getFolder(getController().getFolderRepository());
        // The current version is scanned, not the one that was queued.
        FileInfo fileInfo = folder != null ? folder.getFile(queued) : null;
        if (fileInfo == null || fileInfo.isDeleted() || fileInfo.isDiretory()) {
            return;
        }
        Path file = fileInfo.getDiskFile(getController().getFolderRepository());
        if (file == null || !Files.isRegularFile(file)) {
            logFine("File on storage not found: " + fileInfo.toDetailString());
            return;
        }
        lastFile = file.getFileName().toString();
        lastPath = file.toAbsolutePath().getParent().toString();
        try {
            ScanResult result = scan(file);
            scansDone.incrementAndGet();
            lastResult = result;
            if (result.isInfected()) {
                scanFindings.incrementAndGet();
                logWarning("Malware " + result + " found in " + fileInfo.toDetailString());
                if (ConfigurationServerEntry.IKARUS_REMOVE_MALWARE.getValueBoolean(getController())) {
                    removeMalware(folder, fileInfo, result);
                }
            } else {
                scansOK.incrementAndGet();
            }
        } catch (IOException e) {
            scansDone.incrementAndGet();
            scanErrors.incrementAndGet();
            logWarning("IKARUS engine failed, " + fileInfo.toDetailString() + " not scanned: " + e);
        } finally {
            lastActivity = new Date();
        }
    }

    private void removeMalware(Folder folder, FileInfo scanned, ScanResult result) {
        // Only the version that was scanned is removed; a newer one waits for its own scan.
        FileInfo current = folder.getFile(scanned);
        if (current == null || current.isDeleted() || !current.isVersionDateAndSizeIdentical(scanned)) {
            logInfo(scanned.toDetailString() + ": not removed, changed since the scan");
            return;
        }
        folder.removeFilesLocal(scanned);
        logInfo(scanned.toDetailString() + ": malware " + result.getName() + " removed (archived)");
    }

    // Engine ///////////////////////////////////////////////////////////////

    private String getHost() {
        return ConfigurationServerEntry.IKARUS_HOST.getValue(getController());
    }

    private int getPort() {
        return ConfigurationServerEntry.IKARUS_PORT.getValueInt(getController());
    }

    /** Streams the file to the engine and returns its verdict. */
    ScanResult scan(Path file) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(getHost(), getPort()), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            long size = Files.size(file);
            out.write(("SCAN " + size + "\n").getBytes(StandardCharsets.US_ASCII));
            try (InputStream in = Files.newInputStream(file)) {
                // Exactly the announced length, even if the file grows meanwhile.
                byte[] buffer = new byte[32 * 1024];
                long left = size;
                int read;
                while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, read);
                    left -= read;
                }
                if (left > 0) {
                    throw new IOException(file + " shrank while being scanned");
                }
            }
            out.flush();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return parseReply(reader.readLine());
        }
    }

    static ScanResult parseReply(String reply) throws IOException {
        String line = reply == null ? "" : reply.trim();
        if (line.equals("CLEAN")) {
            return new ScanResult(false, 0, null);
        }
        if (line.startsWith("INFECTED ")) {
            String[] parts = line.split(" ", 3);
            try {
                return new ScanResult(true, Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new IOException("Invalid engine reply: " + line);
            }
        }
        throw new IOException("Engine reply: " + (line.isEmpty() ? "none" : line));
    }

    // Folder events ////////////////////////////////////////////////////////

    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeFolderListener(folderListener);
            e.getFolder().addFolderListener(folderListener);
        }
    }

    private class MyFolderAdapter extends FolderAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void scanResultCommitted(FolderEvent e) {
            if (!e.getScanResult().isChangeDetected()) {
                return;
            }
            queueForScan(e.getScanResult().getNewFiles());
            queueForScan(e.getScanResult().getChangedFiles());
            queueForScan(e.getScanResult().getRestoredFiles());
            queueForScan(e.getScanResult().getMovedFiles().values());
        }

        @Override
        public void fileChanged(FolderEvent e) {
            queueForScan(e.getScannedFileInfos());
        }
    }
}
