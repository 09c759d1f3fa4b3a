/*
 * Streams files from synced folders to a clamd server for malware scanning, can remove infected
 * files, and mails the folder owner. Folder change events feed a priority map of dirty files. A
 * daily sweep fills a folder queue that is turned into a file queue one folder at a time. A single
 * DirtyFilesScanner drains both in chunks of at most SWEEP_CHUNK, dirty files first, and
 * reschedules itself while work remains. A once-a-minute switch check calls activate or
 * deactivate, which share the running flag with the scanner. Every scan outcome updates counters
 * and a bounded history, which two servlets serve as JSON status and a CSV report.
 */
package de.prinonor.clamav;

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
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.ApkSafeguard;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.WebSupport.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Pair;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * start activates only when enabled but always schedules the switch check. stop cancels that check
 * before deactivating, so no later check can turn the plugin back on.
 */
public class ClamAVPlugin extends AbstractPFPlugin implements WebPlugin {

    // Periodic full sweep of all folders: first one hour after start, then daily.
    private static final long FULL_SCAN_WAIT_AFTER_START = 60 * 60 * 1000L;
    /**
     * 3,600,000 ms and 86,400,000 ms. Both are passed to scheduleAndRepeat in activate, so the
     * sweep clock restarts on every reactivation.
     */
    private static final long FULL_SCAN_WAIT_BETWEEN = 24 * 60 * 60 * 1000L;

    /**
     * Upper bound for one scanner run, for dirty files and sweep files alike. Example: 2,500 dirty
     * files are worked off as runs of 1,000, 1,000 and 500.
     */
    static final int SWEEP_CHUNK = 1000;
    /**
     * Keyed and ordered by the comparator, so queuing a file that compares equal to one already
     * waiting adds no second entry. Key and value are the same object and only the keys are read.
     * Guarded by its own monitor.
     */
    private final Map<FileInfo, FileInfo> dirtyFiles = new TreeMap<>(FileInfoComparator.getComparator(6));

    // folder sweep mode, DirtyFilesScanner to consume
    private final Deque<FolderInfo> sweepFolders = new ArrayDeque<>();
    /**
     * Both sweep deques are guarded by the sweepFolders monitor. A folder is moved into sweepFiles
     * only when sweepFiles is empty, so at most one folder's file list is held at a time.
     */
    private final Deque<FileInfo> sweepFiles = new ArrayDeque<>();

    // watch dog info
    private final AtomicInteger inScan = new AtomicInteger();

    /**
     * True while a scanner trigger is pending on the scheduler. The trigger clears it just before
     * running, so at most one trigger waits at a time.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Held for a whole scanner run. tryLock makes overlapping triggers return at once, and
     * isLocked lets scheduleScan skip scheduling while a run is active.
     */
    private final ReentrantLock scannerLock = new ReentrantLock();

    /**
     * Milliseconds before a scheduled scanner run starts, set in activate from the folder watcher
     * delay in seconds, e.g. 10 becomes 10,000.
     */
    private long delay;
    private ScheduledFuture<?> fullScanFuture;
    /**
     * Created anew on each activation and kept after deactivation; statusJson pings it only while
     * running.
     */
    private Sender sender;

    // observability counters, surfaced on the status page
    private final AtomicInteger scansDone = new AtomicInteger();
    private final AtomicInteger scansOK = new AtomicInteger();
    private final AtomicInteger scanFindings = new AtomicInteger();
    private final AtomicInteger scanErrors = new AtomicInteger();
    /**
     * Volatile because the scanner thread writes these and status requests read them without a
     * lock. Name and result may briefly belong to different files.
     */
    private volatile String lastFileName;
    private volatile String lastResult;

    /**
     * Read without locks by the scanner loop and by processFindings. deactivate clears it first,
     * so a running scan stops before its next file and pending removals are skipped.
     */
    private volatile boolean running;

    /**
     * Created once in the constructor and reused, so the same instances can be added and later
     * removed across repeated activations.
     */
    private final FolderRepositoryListener repoListener;
    private final FolderListener folderListener;
    /**
     * Handle of the repeating reconfigure check, scheduled in start and cancelled in stop.
     */
    private ScheduledFuture<?> switchCheckFuture;

    /**
     * 2000 MiB, that is 2,097,152,000 bytes. This is the hard ceiling for the per-file size check
     * in scanFile, whatever is configured.
     */
    static final long CLAMAV_MAX_STREAM_BYTES = 2000L * 1024L * 1024L;

    /**
     * Number of ScanRecords kept; record drops the oldest once this is exceeded.
     */
    static final int HISTORY_MAX = 5000;

    /**
     * 60,000 ms, used both as the first wait and as the interval of the switch check.
     */
    private static final long SWITCH_CHECK_INTERVAL = 60 * 1000L;

    /**
     * One scanned file, newest last. The history is copied on read.
     */
    static final class ScanRecord {
        /**
         * Epoch milliseconds when the record was made, written as an ISO-8601 instant in the
         * report.
         */
        final long time;
        final String folder;
        final String file;
        /**
         * One of the fixed words set in scanFile: CLEAN, INFECTED, INFECTED_KEPT, NO_VERDICT,
         * SKIPPED or ERROR. It is written to the CSV without escaping.
         */
        final String outcome;
        final String detail;
        /**
         * Time spent in the clamd call; 0 for files skipped before sending or failed.
         */
        final long tookMs;

        ScanRecord(long time, String folder, String file, String outcome, String detail, long tookMs) {
            this.time = time;
            this.folder = folder;
            this.file = file;
            this.outcome = outcome;
            this.detail = detail;
            this.tookMs = tookMs;
        }
    }

    /**
     * Guarded by its own monitor; record appends at the tail and trims the head.
     */
    private final Deque<ScanRecord> scanHistory = new ArrayDeque<>();

    static final String STATUS_URI = "/cmp/clamav/status";
    static final String REPORT_URI = "/cmp/clamav/report";

    /**
     * Only builds the listeners; nothing is subscribed or scheduled until activate.
     */
    public ClamAVPlugin(Controller controller) {
        super(controller);
        repoListener = new MyFolderRepositoryListener();
        folderListener = new MyFolderAdapter();
    }

    @Override
    public String getName() {
        return "Cloud Malware Protect by ClamAV";
    }

    @Override
    public String getDescription() {
        return "Cloud Malware Protect powered by ClamAV (clamd)";
    }

    @Override
    public void registerWebComponents(LinkBuilder linkBuilder) {
        linkBuilder.addServlet(new ClamAVStatusServlet(getController(), this), STATUS_URI);
        linkBuilder.addServlet(new ClamAVReportServlet(getController(), this), REPORT_URI);
    }

    @Override
    public void unregisterWebComponents(LinkBuilder linkBuilder) {
    }

    @Override
    public void start() {
        // The switch is read once here; later changes are picked up by the repeating reconfigure
        // call below.
        if (ConfigurationServerEntry.CLAMAV_ENABLED.getValueBoolean(getController())) {
            activate();
        } else {
            logFine("Cloud Malware Protect (ClamAV) is off (clamav.enabled=false).");
        }
        // Watch the switch so the plugin can be turned on/off without a
        // server restart.
        switchCheckFuture = getController().scheduleAndRepeat(this::reconfigure, SWITCH_CHECK_INTERVAL, SWITCH_CHECK_INTERVAL);
    }

    @Override
    public void stop() {
        // Cancel the switch check first, so it cannot activate the plugin again after deactivate
        // has run.
        if (switchCheckFuture != null) {
            getController().removeScheduled(switchCheckFuture);
            switchCheckFuture = null;
        }
        deactivate();
    }

    /**
     * (Re)applies the on/off switch. Cheap and safe to call often; only acts on
     * a real change.
     */
    public synchronized void reconfigure() {
        // activate and deactivate share this object's monitor, so a check and a concurrent start
        // or stop never interleave halfway.
        if (ConfigurationServerEntry.CLAMAV_ENABLED.getValueBoolean(getController())) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * Creates the clamd sender, subscribes the scan listeners and starts the
     * periodic full-storage sweep. No-op when already running.
     */
    private synchronized void activate() {
        if (running) {
            return;
        }
        // Without a host nothing is set up and running stays false. Each minute's switch check
        // then retries and logs this again until a host is configured.
        if (StringUtils.isBlank(ConfigurationServerEntry.CLAMAV_HOST.getValue(getController()))) {
            logSevere("ClamAV host not set. Please set 'clamav.host' (and 'clamav.port').");
            return;
        }
        // Start with an empty dirty map, so nothing left from an earlier activation is scanned.
        synchronized (dirtyFiles) {
            dirtyFiles.clear();
        }

        sender = new Sender(getController());

        // Be cpu friendly. Do not scan too often.
        delay = 1000L * ConfigurationEntry.FOLDER_WATCHER_DELAY.getValueInt(getController());
        // The repository listener is added first, so folders created from now on are also
        // subscribed; existing folders are subscribed in the loop.
        getController().getFolderRepository().addFolderRepositoryListener(repoListener);
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.addFolderListener(folderListener);
        }
        // Periodic sweep of all existing files.
        fullScanFuture = getController().scheduleAndRepeat(
                this::queueForScanAllFolders, FULL_SCAN_WAIT_AFTER_START, FULL_SCAN_WAIT_BETWEEN);
        // Set last, so the scanner and status see running only once sender, delay and listeners
        // are in place.
        running = true;
        logInfo("Cloud Malware Protect (ClamAV) started. clamd @ "
                + ConfigurationServerEntry.CLAMAV_HOST.getValue(getController()) + ":"
                + ConfigurationServerEntry.CLAMAV_PORT.getValueInt(getController()));
    }

    /**
     * Unsubscribes everything and cancels the sweep. Files queued in memory are
     * dropped. No-op when already stopped.
     */
    private synchronized void deactivate() {
        if (!running) {
            return;
        }
        // Cleared before anything else, so an active scanner run breaks out of its file loop and
        // processFindings stops.
        running = false;
        synchronized (dirtyFiles) {
            dirtyFiles.clear();
        }
        // Both sweep deques are emptied under their shared monitor, so nextChunk never sees one
        // emptied without the other.
        synchronized (sweepFolders) {
            sweepFolders.clear();
            sweepFiles.clear();
        }
        getController().getFolderRepository().removeFolderRepositoryListener(repoListener);
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.removeFolderListener(folderListener);
        }
        // Cancels only the sweep trigger; a scanner run in progress ends at its next running
        // check.
        if (fullScanFuture != null) {
            getController().removeScheduled(fullScanFuture);
            fullScanFuture = null;
        }
        logInfo("Cloud Malware Protect (ClamAV) stopped.");
    }

    /**
     * Files waiting for or currently in a scan (best effort).
     *
     * @return queue length
     */
    int getQueueLength() {
        // The locks are taken one after another, so the sum is not an atomic snapshot. Example: 3
        // dirty files, 1,500 sweep files and 200 left in the current run give 1,703. Folders still
        // in sweepFolders are not counted because their files are not yet listed.
        int queued;
        synchronized (dirtyFiles) {
            queued = dirtyFiles.size();
        }
        synchronized (sweepFolders) {
            queued += sweepFiles.size();
        }
        return queued + inScan.get();
    }

    /**
     * Snapshot of the plugin state for the status endpoint.
     */
    public String statusJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("running", running);
            // sender.ping() is called on every status request while running, so this field costs
            // one call to clamd.
            o.put("engineReachable", running && sender != null && sender.ping());
            o.put("host", ConfigurationServerEntry.CLAMAV_HOST.getValue(getController()));
            o.put("port", ConfigurationServerEntry.CLAMAV_PORT.getValueInt(getController()));
            o.put("scansDone", scansDone.get());
            o.put("scansOK", scansOK.get());
            o.put("findings", scanFindings.get());
            o.put("errors", scanErrors.get());
            o.put("queue", getQueueLength());
            o.put("lastFile", lastFileName == null ? "" : lastFileName);
            o.put("lastResult", lastResult == null ? "" : lastResult);
        } catch (Exception e) {
            // Status building must never throw (thread/servlet safety).
            logFine("Status: not built: " + e);
        }
        // If an exception occurred, the keys put so far are still returned as a partial object.
        return o.toString();
    }

    /**
     * Records one scanned file into the bounded, drop-oldest history.
     */
    private void record(FileInfo fi, String outcome, String detail, long tookMs) {
        // A record without a folder gets an empty folder name and a null detail becomes empty, so
        // the CSV never prints null.
        String folder = fi.getFolderInfo() != null ? fi.getFolderInfo().getName() : "";
        ScanRecord rec = new ScanRecord(System.currentTimeMillis(), folder, fi.getRelativeName(), outcome, detail == null ? "" : detail, tookMs);
        synchronized (scanHistory) {
            scanHistory.addLast(rec);
            // With 5,000 records held, adding one drops the oldest, keeping the size at
            // HISTORY_MAX.
            while (scanHistory.size() > HISTORY_MAX) {
                scanHistory.removeFirst();
            }
        }
    }

    /**
     * Writes the scan history as RFC 4180 CSV. Read-only; copies the history
     * under the lock then streams outside it.
     */
    public void writeReportCsv(java.io.Writer out) throws java.io.IOException {
        ArrayList<ScanRecord> snapshot;
        synchronized (scanHistory) {
            // Copying under the lock means scans calling record wait only for the copy, not for
            // the slow write to the client.
            snapshot = new ArrayList<>(scanHistory);
        }
        writeReportCsv(out, snapshot);
    }

    /**
     * Header and rows end with CRLF as RFC 4180 asks. Folder, file and detail pass through csv,
     * while time, outcome and duration are formatted here and contain no commas or quotes.
     */
    static void writeReportCsv(java.io.Writer out, List<ScanRecord> records) throws java.io.IOException {
        out.write("Time,Folder,File,Outcome,Detail,Duration (ms)\r\n");
        for (ScanRecord r : records) {
            // e.g. 0 ms becomes 1970-01-01T00:00:00Z.
            out.write(java.time.format.DateTimeFormatter.ISO_INSTANT
                    .format(java.time.Instant.ofEpochMilli(r.time)));
            out.write(',');
            out.write(csv(r.folder));
            out.write(',');
            out.write(csv(r.file));
            out.write(',');
            out.write(r.outcome);
            out.write(',');
            out.write(csv(r.detail));
            out.write(',');
            out.write(Long.toString(r.tookMs));
            out.write("\r\n");
        }
    }

    /**
     * CSV cell (RFC 4180): quote-escape when needed and neutralise spreadsheet
     * formula injection by prefixing risky leading characters.
     */
    static String csv(String s) {
        // Null and empty input both become an empty cell.
        if (s == null || s.isEmpty()) {
            return "";
        }
        char first = s.charAt(0);
        // A leading =, +, -, @, tab or CR gets an apostrophe, so =SUM(A1) becomes '=SUM(A1) and
        // spreadsheets read the cell as text.
        if (first == '=' || first == '+' || first == '-' || first == '@'
                || first == '\t' || first == '\r') {
            s = "'" + s;
        }
        // Quoting is decided after the prefix and inner quotes are doubled. So a,b becomes "a,b",
        // and say "hi" becomes "say ""hi""".
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0
                || s.indexOf('\r') >= 0) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Starts a full sweep of all folders, unless a previous sweep is still
     * being worked off.
     */
    void queueForScanAllFolders() {
        // The check and the fill happen under one lock, so two triggers cannot both start a sweep.
        // A sweep still in progress turns the daily trigger into a no-op.
        synchronized (sweepFolders) {
            if (!sweepFolders.isEmpty() || !sweepFiles.isEmpty()) {
                logInfo("Sweep: still " + sweepFolders.size() + " folders to go, not started again");
                return;
            }
            // Only the FolderInfo is queued; nextChunk resolves it to a Folder later and skips
            // folders removed in the meantime.
            for (Folder folder : getController().getFolderRepository().getFolders()) {
                sweepFolders.add(folder.getInfo());
            }
        }
        scheduleScan();
    }

    /**
     * Adds one folder to the sweep queue without the in-progress check, so a folder may be queued
     * again while its files are still waiting.
     */
    void queueForScan(Folder folder) {
        Reject.ifNull(folder, "Folder");
        synchronized (sweepFolders) {
            sweepFolders.add(folder.getInfo());
        }
        scheduleScan();
    }

    /**
     * Non-scannable files are dropped here, so deletions and directories reported by folder events
     * never enter the dirty map.
     */
    void queueForScan(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "FileInfo");
        if (!isScannable(fileInfo)) {
            return;
        }
        synchronized (dirtyFiles) {
            dirtyFiles.put(fileInfo, fileInfo);
        }
        scheduleScan();
    }

    /**
     * A file that may be scanned: not a folder, not deleted, and its folder
     * not excluded.
     */
    private boolean isScannable(FileInfo fi) {
        // Evaluated at each queue and sweep step, so excluding a folder in the server config
        // applies to files queued afterwards.
        return !fi.isDeleted() && !fi.isDiretory()
                && !DAOProvider.getInstance(getController()).getMaintenanceFolderManager().isMaintenanceFolderInfo(fi.getFolderInfo());
    }

    /**
     * Scan next work unit: bounded chunk of "added/changed" files (priority),
     * if not empty; else up to SWEEP_CHUNK files from sweep folders. TreeMap
     * key order is kept for "dirty" files.
     */
    private List<FileInfo> nextChunk() {
        synchronized (dirtyFiles) {
            // Dirty files always come first; while any are waiting, the sweep makes no progress.
            if (!dirtyFiles.isEmpty()) {
                List<FileInfo> chunk = new ArrayList<>(Math.min(SWEEP_CHUNK, dirtyFiles.size()));
                Iterator<FileInfo> it = dirtyFiles.keySet().iterator();
                // Removing through the iterator takes files in comparator order and drops them
                // from the map. A file queued again during its scan is therefore added anew and
                // scanned once more.
                while (it.hasNext() && chunk.size() < SWEEP_CHUNK) {
                    chunk.add(it.next());
                    it.remove();
                }
                return chunk;
            }
        }

        // The next folder is expanded only after the previous folder's files have all been taken.
        boolean nextFolder;
        synchronized (sweepFolders) {
            nextFolder = sweepFiles.isEmpty() && !sweepFolders.isEmpty();
        }
        if (nextFolder) {
            // Slow part (may use a lot of memory with many files per folder)
            // outside the locks.
            FolderInfo fiInfo;
            synchronized (sweepFolders) {
                // Polled under its own short lock, because listing a large folder can be slow, and
                // holding the lock would block queueing, hasWork and status calls.
                fiInfo = sweepFolders.poll();
            }
            // A folder removed since it was queued resolves to null and is skipped. This call then
            // returns an empty chunk, and the scanner's finally block reschedules for the next
            // folder.
            Folder folder = fiInfo == null ? null : getController().getFolderRepository().getFolder(fiInfo);
            if (folder != null) {
                List<FileInfo> neue = new ArrayList<>();
                for (FileInfo fi : folder.getKnownFiles()) {
                    if (isScannable(fi)) {
                        neue.add(fi);
                    }
                }
                // Only scannable files are added, so a folder with none leaves sweepFiles empty.
                synchronized (sweepFolders) {
                    sweepFiles.addAll(neue);
                }
            }
        }

        List<FileInfo> chunk;
        synchronized (sweepFolders) {
            // A folder of 2,300 scannable files is worked off as 1,000, 1,000 and 300 before the
            // next folder is expanded.
            chunk = new ArrayList<>(Math.min(SWEEP_CHUNK, sweepFiles.size()));
            while (chunk.size() < SWEEP_CHUNK && !sweepFiles.isEmpty()) {
                chunk.add(sweepFiles.poll());
            }
        }
        return chunk;
    }

    /**
     * Whether files are left to scan (used to decide whether the worker runs
     * again after a work unit).
     */
    private boolean hasWork() {
        // Unlike getQueueLength, this counts queued folders too, so a run that emptied sweepFiles
        // still reschedules to expand the next folder.
        synchronized (dirtyFiles) {
            if (!dirtyFiles.isEmpty()) {
                return true;
            }
        }
        synchronized (sweepFolders) {
            return !sweepFiles.isEmpty() || !sweepFolders.isEmpty();
        }
    }

    private void scheduleScan() {
        // While a run holds the lock nothing is scheduled. The run unlocks before checking hasWork
        // in its finally block, so files queued meanwhile are still picked up.
        if (!scannerLock.isLocked()) {
            // Compare-and-set lets only one caller schedule; others find the trigger pending and
            // return.
            if (scheduled.compareAndSet(false, true)) {
                getController().schedule(() -> {
                    // Cleared before the run, so the run's own rescheduling in finally can set it
                    // again.
                    scheduled.set(false); // allow re-scheduling
                    new DirtyFilesScanner().run();
                }, delay);
            }
        }
    }

    /**
     * Carries out malware handling for all findings (processFinding does one).
     * If this was switched off in between, whatever is still unprocessed is
     * logged and left untouched — nothing already processed is undone.
     */
    private void processFindings(Collection<Pair<FileInfo, Result>> findings) {
        // Findings are handled one at a time, so a deactivation in between leaves the remaining
        // ones untouched.
        for (Pair<FileInfo, Result> finding : findings) {
            if (!running) {
                logInfo("Switched off: " + findings.size() + " findings not removed");
                return;
            }
            try {
                processFinding(finding.getFirst(), finding.getSecond());
            } catch (RuntimeException e) {
                // Best-effort: one broken finding must not abort the rest.
                logWarning(finding.getFirst().toDetailString() + ": not removed: " + e, e);
            }
        }
    }

    private void processFinding(FileInfo fileInfo, Result r) {
        // A finding whose folder no longer exists is logged and skipped.
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        if (folder == null) {
            logWarning(fileInfo.toDetailString() + ": not removed, folder gone");
            return;
        }
        // Only act if the scanned file is still the current version (race
        // guard, e.g. the file changed while it was being scanned).
        FileInfo op = folder.getFile(fileInfo);
        // Example: if version 3 was scanned but the folder now holds version 4, or the same
        // version with another date or size, the file is left in place.
        if (op == null || op.isDeleted()
                || !op.isVersionDateAndSizeIdentical(fileInfo)) {
            logInfo(fileInfo.toDetailString() + ": not removed, changed since the scan");
            return;
        }
        // Remove locally (archived).
        folder.removeFilesLocal(fileInfo);
        Account owner = DAOProvider.getInstance(getController()).getAccountDAO().findOwnerOfFolder(fileInfo.getFolderInfo());
        logInfo(fileInfo.toDetailString() + ": malware " + r.getName() + " removed (archived), owner "
                + (owner != null ? owner.getUsername() : "none"));
        if (owner != null) {
            // Each finding mails its own notification with a one-element collection, so several
            // findings in one run send several mails.
            sendNotifications(owner, Collections.singleton(new Pair<>(fileInfo, r)));
        } else {
            logWarning(fileInfo.getFolderInfo() + ": no owner, malware notification not sent");
        }
    }

    private void sendNotifications(Account owner, Collection<Pair<FileInfo, Result>> findings) {
        MailSender mailer = MailSender.getInstance(getController());
        // No address means no mail; the removal has already happened by then.
        String to = mailer.getEmailAddress(owner);
        if (StringUtils.isBlank(to)) {
            logWarning(owner.getUsername() + ": malware notification not sent, email address unknown");
            return;
        }
        AccountContextBuilder contextBuilder = new AccountContextBuilder(getController());
        VelocityContext context = new VelocityContext();
        contextBuilder.populate(context, owner);
        context.put("account", owner);
        // Texts are translated for the server's configured locale, with the owner passed in.
        Translator t = Translator.findOrCreate(null, DAOProvider.getInstance(getController()).getMaintenanceFolderManager().getResourcesClassLoader(), owner);
        context.put("t", t);
        // The template receives the account, the translator as t, the findings and the protection
        // type name.
        context.put("findings", findings);
        context.put("malwareProtectionType", "ClamAV");
        String body = EmailTemplate.CLOUD_MALWARE_PROTECT_NOTIFICATION.render(getController(), context, owner);
        MimeMessage message = mailer.createMessage(to, t.get("mail.subject.cmp_notification"), body);
        try {
            // Set the sender address and finalize the headers before sending.
            message.setFrom(mailer.getFromAddress());
            // saveChanges updates the message headers from its content. If preparing fails it is
            // only logged, and sending is still tried below.
            message.saveChanges();
        } catch (Exception e) {
            logWarning(to + ": malware notification not prepared: " + e, e);
        }
        if (mailer.send(message)) {
            logInfo("Cloud Malware Protect: Malware notification sent to " + to);
        } else {
            logWarning(to + ": malware notification not sent");
        }
    }

    /**
     * Single consumer-scanner. Alongside it, at most one scheduled trigger waits
     */
    private class DirtyFilesScanner implements Runnable {

        /**
         * Filled from nextChunk at the start of each run and cleared in finally.
         */
        private final List<FileInfo> fileInfos = new LinkedList<>();
        /**
         * Each trigger creates a new scanner, so this counts the failures of one run only.
         */
        private int connFailures; // connection failures this run, to throttle log noise

        @Override
        public void run() {
            // A trigger that finds the lock held returns at once; the holder's finally block
            // reschedules if work remains.
            if (!scannerLock.tryLock()) {
                // Only one scanner runs at a time.
                return;
            }
            try {
                fileInfos.clear();
                fileInfos.addAll(nextChunk());
                // Even on this early return, finally still runs and reschedules when folders
                // remain to be expanded.
                if (fileInfos.isEmpty()) {
                    return;
                }
                Collection<Pair<FileInfo, Result>> findings = new LinkedList<>();
                // Read once per run, so a change to the removal switch applies from the next run.
                boolean removeMalware = ConfigurationServerEntry.CLAMAV_REMOVE_MALWARE.getValueBoolean(getController());
                // Watch-dog count, set to the chunk size and lowered per file, so getQueueLength
                // includes the files of this run not yet done.
                inScan.set(fileInfos.size());
                for (FileInfo fileInfo : fileInfos) {
                    // Checked per file, so switching off takes effect within one clamd call.
                    if (!running) {
                        break; // switched off: stop promptly instead of scanning on
                    }
                    try {
                        Result result = scanFile(fileInfo);
                        // A null result, returned for skipped, missing or failed files, counts as
                        // not infected.
                        if (result != null && result.isInfected()) {
                            // APK uploads are never auto-removed (ClamAV
                            // false-positive safeguard): keep + log only; they
                            // get no notification, so nothing is sent downstream.
                            if (ApkSafeguard.isApkUpload(fileInfo)) {
                                logInfo("Keeping APK upload (not treated as malware): " + result.getName()
                                        + " in " + fileInfo.toDetailString());
                            } else {
                                // Only non-APK infections reach findings, so APK uploads are never
                                // removed or mailed about; scanFile has already recorded them as
                                // INFECTED_KEPT.
                                findings.add(new Pair<>(fileInfo, result));
                            }
                        }
                    } catch (Exception e) {
                        // One failing file does not stop the chunk; the loop moves on to the next
                        // file.
                        logSevere(fileInfo.toDetailString() + ": not scanned: " + e, e);
                    }
                    // Not reached on break, so the remaining count stays until finally sets it to
                    // 0.
                    inScan.decrementAndGet();
                }
                if (isFine()) {
                    logFine("Scanned " + fileInfos.size() + " files");
                }
                // One aggregated warning instead of one log line per file when clamd is unreachable
                if (connFailures > 1) {
                    // With a single failure the warning from scanFile suffices. From two on, this
                    // sums up the failures that were logged at fine level.
                    logWarning("ClamAV server unreachable: " + connFailures + " files not scanned this cycle");
                }
                if (!findings.isEmpty()) {
                    logFine("Found " + findings.size() + "x malware: " + findings);
                    // With removal off, findings are only logged; the files stay and the history
                    // shows them as INFECTED.
                    if (removeMalware) {
                        processFindings(findings);
                    }
                }
            } catch (Exception e) {
                logSevere("Scan: not completed: " + e, e);
            } finally {
                // Reset in finally, so an exception or early return never leaves a stale count.
                inScan.set(0);
                fileInfos.clear();
                // Unlocking before the hasWork check means a file queued while this run held the
                // lock, when scheduleScan skipped scheduling, is still found here.
                scannerLock.unlock();
                // Rescheduling stops once switched off; deactivate has emptied the queues anyway.
                if (running && hasWork()) {
                    scheduleScan();
                }
            }
        }

        /**
         * Scans the given file with clamd and records the outcome.
         *
         * @param fileInfo
         * @return the scan result, or null if the file was not scanned
         */
        private Result scanFile(FileInfo fileInfo) {
            // Checked again because the FileInfo may have been queued long before; nothing is
            // recorded for these files.
            if (fileInfo.isDiretory() || fileInfo.isDeleted()) {
                return null;
            }
            // A missing disk path is recorded as ERROR but not counted in scansDone or scanErrors.
            Path file = fileInfo.getDiskFile(getController().getFolderRepository());
            if (file == null) {
                logFine("File on storage not found: " + fileInfo.toDetailString());
                record(fileInfo, "ERROR", "file on storage not found", 0L);
                return null;
            }
            try {
                // Cap the stream size; an unset (0) config falls back to the
                // wire maximum, so a zero can never disable the check.
                long configured = ConfigurationServerEntry.CLAMAV_STREAM_MAX_BYTES.getValueLong(getController());
                // Example: a configured 0 uses 2,097,152,000 bytes, 10,485,760 stays 10,485,760,
                // and 5,000,000,000 is cut to 2,097,152,000.
                long cap = configured <= 0L ? CLAMAV_MAX_STREAM_BYTES : Math.min(configured, CLAMAV_MAX_STREAM_BYTES);
                // Files over the cap get a SKIPPED record but count in none of the counters.
                if (Files.size(file) > cap) {
                    logInfo("File too large, skipped (not scanned), exceeds " + cap + " bytes: " + fileInfo.toDetailString());
                    record(fileInfo, "SKIPPED", "exceeds " + cap + " bytes", 0L);
                    return null;
                }
                long start = System.currentTimeMillis();
                // The absolute path is handed to the sender, and took covers the whole call.
                Result result = sender.send(file.toAbsolutePath());
                long took = System.currentTimeMillis() - start;
                // scansDone equals scansOK plus scanFindings plus scanErrors, since every path
                // from here, including the catch, increments exactly one of them along with it.
                scansDone.incrementAndGet();
                lastFileName = file.getFileName().toString();
                if (result == null || !result.isValidResponse()) {
                    // No verdict: counted as error, file kept.
                    scanErrors.incrementAndGet();
                    lastResult = "no verdict";
                    logFine("No clamd verdict for " + fileInfo.toDetailString() + " (@ " + file + "). File kept; will re-scan.");
                    record(fileInfo, "NO_VERDICT", "", took);
                    // Returned unchanged, whether null or not; the file is kept and recorded as
                    // NO_VERDICT.
                    return result;
                } else if (result.isInfected()) {
                    // APK findings are counted here too, even though the scanner loop keeps those
                    // files.
                    scanFindings.incrementAndGet();
                    lastResult = result.getName();
                    if (ApkSafeguard.isApkUpload(fileInfo)) {
                        record(fileInfo, "INFECTED_KEPT", result.getName() + " (APK false-positive safeguard)", took);
                    } else {
                        record(fileInfo, "INFECTED", result.getName(), took);
                    }
                } else {
                    scansOK.incrementAndGet();
                    lastResult = "clean";
                    record(fileInfo, "CLEAN", "", took);
                }
                if (isFine()) {
                    logFine("ClamAV scan result, took " + took + "ms: " + fileInfo.toDetailString() + " -> " + result);
                }
                return result;
            } catch (Exception e) {
                // Send error (e.g. timeout, connection refused). Only the
                // first failure of a run is logged as a warning.
                scansDone.incrementAndGet();
                scanErrors.incrementAndGet();
                lastFileName = file.getFileName().toString();
                lastResult = "error";
                String msg = "ClamAV server connection failed, " + fileInfo.toDetailString() + " not scanned (@ " + file + "): " + e;
                // Every exception from the try block ends here. Only the first one per run is
                // logged as a warning, and the rest go to fine and into the run's summary.
                connFailures++;
                if (connFailures == 1) {
                    logWarning(msg);
                } else {
                    logFine(msg);
                }
                // Recorded with 0 ms because no timing is kept on failure.
                record(fileInfo, "ERROR", String.valueOf(e), 0L);
                return null;
            }
        }
    }

    /**
     * Follows folder creation, removal and moves, so new folders get the folder listener and
     * removed ones drop it.
     */
    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // The listener moves from the old folder object to the new one.
            e.getOldFolder().removeFolderListener(folderListener);
            e.getFolder().addFolderListener(folderListener);
        }
    }

    /**
     * Feeds folder change events into the dirty map; queueForScan filters out deleted files and
     * directories.
     */
    private class MyFolderAdapter extends FolderAdapter {

        @Override
        public void scanResultCommitted(FolderEvent e) {
            // Commits without detected changes are ignored.
            if (!e.getScanResult().isChangeDetected()) {
                return;
            }
            // Scan only new, changed, restored and moved files (not "deleted").
            for (FileInfo fileInfo : e.getScanResult().getNewFiles()) {
                queueForScan(fileInfo);
            }
            for (FileInfo fileInfo : e.getScanResult().getChangedFiles()) {
                queueForScan(fileInfo);
            }
            for (FileInfo fileInfo : e.getScanResult().getRestoredFiles()) {
                queueForScan(fileInfo);
            }
            // Only the values of the moved-files map are queued.
            for (FileInfo fileInfo : e.getScanResult().getMovedFiles().values()) {
                queueForScan(fileInfo);
            }
        }

        @Override
        public void fileChanged(FolderEvent e) {
            // Every file of the event is queued; queueForScan drops deleted files and directories.
            for (FileInfo fileInfo : e.getScannedFileInfos()) {
                queueForScan(fileInfo);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

}
