/*
 * Records every completed file transfer of this node: one TransferLogEntry per upload or
 * download (sender, receiver, folder, file, size, start and stop time, new file or update). The
 * settings choose where: MONITOR_TRANSFER_USE_SQL stores the entries in the database,
 * MONITOR_TRANSFER_USE_CSV appends them to logs/<config name>-transfers.csv beside the config
 * file. Switched on and off in the admin settings (MonitorPluginConfigHandler).
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferFlag;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferStatus;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferType;
import de.prinonor.powerfolder.event.TransferManagerAdapter;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.transfer.Transfer;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * Plugin that adds one listener to the transfer manager and turns each completed upload or
 * download into a TransferLogEntry. Whether the entry goes to the database, the CSV file, both or
 * neither is decided again on every transfer.
 */
public class TransferMonitorPlugin extends AbstractPFPlugin {

    /**
     * The column order must match the array written in appendCsv. The header is written only when
     * the file did not exist before it was opened.
     */
    private static final String[] CSV_HEADER = { "id", "type", "status", "new/update", "sender",
        "receiver", "folder", "file", "path", "size", "start", "stop" };

    /**
     * A single instance, so stop removes the same object that start added.
     */
    private final TransferListener listener = new TransferListener();
    /**
     * Guards against adding the listener twice. Changed only inside the synchronized start and
     * stop.
     */
    private volatile boolean started;

    public TransferMonitorPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "Transfer monitor";
    }

    @Override
    public String getDescription() {
        return "Records the completed file transfers in the database or a CSV file";
    }

    @Override
    public synchronized void start() {
        // With no transfer manager yet, nothing is registered and started stays false, so a later
        // call to start can try again.
        if (started || getController().getTransferManager() == null) {
            return;
        }
        getController().getTransferManager().addListener(listener);
        started = true;
        // The settings are read here only for the log line; record reads them again for each
        // transfer, so a change takes effect without a restart.
        logInfo("Recording transfers" + (useSql() ? " in the database" : "")
            + (useCsv() ? " in " + getCsvFile() : ""));
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Without a transfer manager the removal is skipped, but started is reset either way.
        if (getController().getTransferManager() != null) {
            getController().getTransferManager().removeListener(listener);
        }
        started = false;
    }

    private boolean useSql() {
        return ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValueBoolean(getController());
    }

    private boolean useCsv() {
        return ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValueBoolean(getController());
    }

    private Path getCsvFile() {
        return Controller.getMiscFilesLocation().resolve("logs")
            .resolve(getController().getConfigName() + "-transfers.csv");
    }

    /**
     * Sender and receiver follow the direction. For an UPLOAD the sender is this node's nick and
     * the receiver the partner's; for a DOWNLOAD they are swapped.
     */
    private void record(TransferType type, Transfer transfer) {
        FileInfo file = transfer.getFile();
        Member mySelf = getController().getMySelf();
        // Without an own member the nick is recorded as an empty string.
        String me = mySelf != null ? mySelf.getNick() : "";
        String partner = transfer.getPartner().getNick();
        TransferLogEntry entry = new TransferLogEntry(type);
        entry.setTransferStatus(TransferStatus.SUCCESS);
        // Version 0 counts as a new file; any higher version, say 3, counts as an update.
        entry.setTransferFlag(file.getVersion() == 0 ? TransferFlag.NEW : TransferFlag.UPDATE);
        entry.setTransferSender(type == TransferType.UPLOAD ? me : partner);
        entry.setTransferReceiver(type == TransferType.UPLOAD ? partner : me);
        entry.setFolderName(file.getFolderInfo().getName());
        entry.setFileName(file.getFilenameOnly());
        entry.setFilePath(file.getRelativeName());
        entry.setTransferSize(file.getSize());
        entry.setStartDate(transfer.getStartTime());
        // The stop time is the moment the event is handled, not a value taken from the transfer.
        entry.setStopDate(new Date());

        // The two targets are independent. With both settings off the entry is built and then
        // dropped.
        if (useSql()) {
            DAOProvider database = DAOProvider.getInstance(getController());
            if (database != null) {
                database.getTransferLogEntryDAO().store(entry);
            } else {
                // A missing database only skips the database record; the CSV is still written if
                // it is enabled.
                logWarning("No database, transfer not recorded: " + file);
            }
        }
        if (useCsv()) {
            appendCsv(entry);
        }
    }

    /**
     * Synchronized so that transfers completing at the same time cannot interleave their lines in
     * the file.
     */
    private synchronized void appendCsv(TransferLogEntry entry) {
        Path csvFile = getCsvFile();
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Creates the logs directory on the first write.
            Files.createDirectories(csvFile.getParent());
            // Checked before opening, because the CREATE option makes the file exist afterwards.
            boolean newFile = Files.notExists(csvFile);
            // try-with-resources closes the CSVWriter before the underlying writer, which flushes
            // the line to disk.
            try (Writer out = Files.newBufferedWriter(csvFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                CSVWriter csv = new CSVWriter(out))
            {
                if (newFile) {
                    csv.writeNext(CSV_HEADER);
                }
                csv.writeNext(new String[] { entry.getOID(),
                    entry.getTransferType().name(), entry.getTransferStatus().name(),
                    entry.getTransferFlag().name(), entry.getTransferSender(),
                    entry.getTransferReceiver(), entry.getFolderName(), entry.getFileName(),
                    entry.getFilePath(), String.valueOf(entry.getTransferSize()),
                    format.format(entry.getStartDate()), format.format(entry.getStopDate()) });
            }
        } catch (IOException e) {
            // A write failure is only logged; the entry is not retried and is lost from the CSV.
            logWarning("Unable to write transfer to " + csvFile + ": " + e);
        }
    }

    private class TransferListener extends TransferManagerAdapter {

        /**
         * Listener calls run on the firing thread rather than the event dispatch thread, because
         * they write to the database and the file.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            recordSafely(TransferType.DOWNLOAD, event.getDownload());
        }

        @Override
        public void uploadCompleted(TransferManagerEvent event) {
            recordSafely(TransferType.UPLOAD, event.getUpload());
        }

        /**
         * Catching runtime failures here keeps a recording error from propagating back into the
         * transfer manager's event dispatch.
         */
        private void recordSafely(TransferType type, Transfer transfer) {
            try {
                record(type, transfer);
            } catch (RuntimeException e) {
                logWarning("Unable to record " + type + " of " + transfer.getFile() + ": " + e, e);
            }
        }
    }
}
