/*
 * Watches folder scan and file-change events and, when a file under a skin directory in
 * resources/web-resources/skins is new, changed or deleted, touches that skin's Default.config.
 * Touching sets the file's modification time to now and rescans it, so the folder records it as
 * changed. A Default.config file itself never triggers a touch. Only scanResultCommitted and
 * fileChanged do any work; the other callbacks are empty.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

public class SkinConfigUpdater extends PFComponent implements FolderListener {

    SkinConfigUpdater(Controller controller) {
        super(controller);
    }

    private void updateSkinDefaultConfig(FolderEvent folderEvent, FileInfo fInfo) {
        if (!fInfo.getRelativeName().startsWith("resources/web-resources/skins")) {
            return;
        }
        if (fInfo.getFilenameOnly().equals("Default.config")) {
            return;
        }
        String skinDir = fInfo.getRelativeName().replace("resources/web-resources/skins", "");
        if (skinDir.startsWith("/")) {
            skinDir = skinDir.substring(1);
        }
        skinDir = skinDir.replaceAll("/.*", "");
        // Blank only for the skins directory itself; a plain file directly inside it is taken as a
        // skin name, and a missing Default.config then leads to the warning below.
        if (StringUtils.isBlank(skinDir)) {
            return;
        }
        String defConfigFile = "resources/web-resources/skins/" + skinDir + "/Default.config";
        Folder folder = folderEvent.getFolder();
        // Two lookups follow: the newest version decides whether the warning is logged, while the
        // folder's own record is the one that gets touched.
        FileInfo defConfigLookup = FileInfoFactory.lookupInstance(folder.getInfo(), defConfigFile);
        FileInfo defConfig = defConfigLookup.getNewestVersion(folderEvent.getFolder());
        FileInfo defConfigInDb = folder.getFile(defConfigLookup);
        if (defConfig == null) {
            logWarning("No Default.config file in skin directory: " + folder.getLocalBase().resolve(defConfigFile));
            return;
        }
        // A Default.config that has a newest version but no record in this folder is left alone,
        // with no warning.
        if (defConfigInDb == null) {
            return;
        }
        try {
            // The time on disk is set first, and the rescan then lets the folder pick up the new
            // timestamp.
            Path defConfigPath = folder.getDiskFile(defConfigInDb);
            Files.setLastModifiedTime(defConfigPath, FileTime.fromMillis(System.currentTimeMillis()));
            folder.scanChangedFile(defConfigInDb);
        } catch (NoSuchFileException e) {
            // File is gone, nothing to touch
        } catch (IOException e) {
            // Logged and not rethrown, so the rest of the event's files are still processed.
            logInfo("Cannot modify default config file:" + e, e);
        }
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {

    }

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {

    }

    @Override
    public void scanResultCommitted(FolderEvent event) {
        // A scan with no detected change skips all three lists.
        if (!event.getScanResult().isChangeDetected()) {
            return;
        }
        // New, changed and deleted files all qualify, so three files changed in one skin touch its
        // Default.config three times.
        for (FileInfo fInfo : event.getScanResult().getNewFiles()) {
            updateSkinDefaultConfig(event, fInfo);
        }
        for (FileInfo fInfo : event.getScanResult().getChangedFiles()) {
            updateSkinDefaultConfig(event, fInfo);
        }
        for (FileInfo fInfo : event.getScanResult().getDeletedFiles()) {
            updateSkinDefaultConfig(event, fInfo);
        }
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {

    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {

    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
        // Each scanned file in the event is checked on its own.
        for (FileInfo fInfo : folderEvent.getScannedFileInfos()) {
            updateSkinDefaultConfig(folderEvent, fInfo);
        }
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {

    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {

    }
}
