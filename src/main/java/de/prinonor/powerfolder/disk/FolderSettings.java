/*
 * The local settings of one folder of the repository: its base directory, sync profile, archive
 * versions and transfer details. They are kept in the config as the entry "f.<entryId>.<field>"
 * (id, name, dir, versions, syncprofile, excludes, sync-patterns, dlscript, commit-dir,
 * sync-warn-seconds, topfolder: the top folder id of a sub folder); the static methods read and remove such entries, save writes one.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSettings {

    private static final Logger LOG = Logger.getLogger(FolderSettings.class.getName());

    public static final String PREFIX = "f.";
    public static final String FIELD_ID = ".id";
    public static final String FIELD_NAME = ".name";
    public static final String FIELD_DIR = ".dir";
    public static final String FIELD_VERSIONS = ".versions";
    public static final String FIELD_SYNC_PROFILE = ".syncprofile";
    public static final String FIELD_EXCLUDES = ".excludes";
    public static final String FIELD_SYNC_PATTERNS = ".sync-patterns";
    public static final String FIELD_DOWNLOAD_SCRIPT = ".dlscript";
    public static final String FIELD_COMMIT_DIR = ".commit-dir";
    public static final String FIELD_SYNC_WARN_SECONDS = ".sync-warn-seconds";
    public static final String FIELD_TOP_FOLDER = ".topfolder";

    /** Placeholder at the start of a directory that stands for the user's home directory. */
    public static final String USER_HOME_PLACEHOLDER = "$user.home";

    private static final Pattern ENTRY_KEY = Pattern.compile("^f\\.([^.]+)\\.[^.]+.*$");

    private final Path localBaseDir;
    private final SyncProfile syncProfile;
    private final String downloadScript;
    private final int versions;
    private final boolean syncPatterns;
    private final Path commitDir;
    private final int syncWarnSeconds;
    private String configEntryId;

    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, int versions) {
        this(localBaseDir, syncProfile, null, versions, true, null, 0);
    }

    /**
     * @param downloadScript
     *            script run after a download into the folder, null for none
     * @param versions
     *            the number of archived versions per file
     * @param syncPatterns
     *            whether the exclude patterns are shared with the other members
     * @param commitDir
     *            the directory completed files are copied into, null for none
     * @param syncWarnSeconds
     *            seconds without sync after which a warning is shown, 0 for the default
     */
    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, String downloadScript,
        int versions, boolean syncPatterns, Path commitDir, int syncWarnSeconds)
    {
        Reject.ifNull(localBaseDir, "Local base dir");
        Reject.ifNull(syncProfile, "Sync profile");
        this.localBaseDir = localBaseDir;
        this.syncProfile = syncProfile;
        this.downloadScript = downloadScript;
        this.versions = versions;
        this.syncPatterns = syncPatterns;
        this.commitDir = commitDir;
        this.syncWarnSeconds = syncWarnSeconds;
        this.configEntryId = IdGenerator.makeId();
    }

    /** @return the ids of all folder entries in the properties, sorted. */
    public static Set<String> loadEntryIds(Properties properties) {
        Set<String> ids = new TreeSet<>();
        for (String key : properties.stringPropertyNames()) {
            Matcher matcher = ENTRY_KEY.matcher(key);
            if (matcher.matches()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }

    /** @return the folder id of the entry, null if none is set. */
    public static String loadFolderID(Properties properties, String entryId) {
        return properties.getProperty(PREFIX + entryId + FIELD_ID);
    }

    /** @return the folder name of the entry, null if none is set. */
    public static String loadFolderName(Properties properties, String entryId) {
        return properties.getProperty(PREFIX + entryId + FIELD_NAME);
    }

    /** @return the id of the top folder of a sub folder entry, null for a top folder. */
    public static String loadTopFolderID(Properties properties, String entryId) {
        return properties.getProperty(PREFIX + entryId + FIELD_TOP_FOLDER);
    }

    /** @return the exclude patterns of the entry in their stored form, null if none are set. */
    public static String loadExcludes(Properties properties, String entryId) {
        return properties.getProperty(PREFIX + entryId + FIELD_EXCLUDES);
    }

    /**
     * Reads the settings of a folder entry. A relative directory lies in the folders base dir the
     * properties name; an entry without a directory is placed there under its name.
     *
     * @param defaultVersions
     *            archive versions if the entry sets none
     * @param defaultSyncProfileFieldList
     *            sync profile if the entry sets none (or an unknown one)
     * @param mapUserDirectories
     *            true to resolve a directory starting with {@value #USER_HOME_PLACEHOLDER} or "~"
     *            against the home directory of the user running the program
     * @param requireExistingDir
     *            true to refuse an entry whose directory does not exist
     * @return the settings, or null if the entry cannot be turned into settings
     */
    public static FolderSettings load(Properties properties, String entryId,
        int defaultVersions, String defaultSyncProfileFieldList, boolean mapUserDirectories,
        boolean requireExistingDir)
    {
        String prefix = PREFIX + entryId;
        String dir = properties.getProperty(prefix + FIELD_DIR);
        if (StringUtils.isBlank(dir)) {
            dir = loadFolderName(properties, entryId);
        }
        if (StringUtils.isBlank(dir)) {
            LOG.warning("Folder entry " + entryId + " has neither directory nor name");
            return null;
        }
        dir = dir.trim();
        if (mapUserDirectories && (dir.startsWith(USER_HOME_PLACEHOLDER) || dir.startsWith("~"))) {
            String rest = dir.startsWith("~") ? dir.substring(1)
                : dir.substring(USER_HOME_PLACEHOLDER.length());
            dir = System.getProperty("user.home") + rest;
        }
        Path localBase;
        try {
            localBase = Paths.get(dir);
            String basedir = ConfigurationEntry.FOLDER_BASEDIR.getValue(properties);
            if (!localBase.isAbsolute() && StringUtils.isNotBlank(basedir)) {
                localBase = Paths.get(basedir).resolve(localBase);
            }
        } catch (InvalidPathException e) {
            LOG.warning("Folder entry " + entryId + " has an invalid directory: " + dir);
            return null;
        }
        if (requireExistingDir && !java.nio.file.Files.isDirectory(localBase)) {
            LOG.warning("Folder entry " + entryId + ": directory does not exist: " + localBase);
            return null;
        }
        SyncProfile profile;
        try {
            profile = SyncProfile.getSyncProfileByFieldList(
                properties.getProperty(prefix + FIELD_SYNC_PROFILE));
        } catch (IllegalArgumentException e) {
            try {
                profile = SyncProfile.getSyncProfileByFieldList(defaultSyncProfileFieldList);
            } catch (IllegalArgumentException e2) {
                LOG.warning("Folder entry " + entryId + ": no valid sync profile. " + e2.getMessage());
                return null;
            }
        }
        int versions = parseInt(properties.getProperty(prefix + FIELD_VERSIONS), defaultVersions);
        String syncPatternsValue = properties.getProperty(prefix + FIELD_SYNC_PATTERNS);
        boolean syncPatterns = StringUtils.isBlank(syncPatternsValue)
            || Boolean.parseBoolean(syncPatternsValue.trim());
        String commitDirValue = properties.getProperty(prefix + FIELD_COMMIT_DIR);
        Path commitDir = null;
        if (StringUtils.isNotBlank(commitDirValue)) {
            try {
                commitDir = Paths.get(commitDirValue.trim());
            } catch (InvalidPathException e) {
                LOG.warning("Folder entry " + entryId + ": invalid commit dir ignored: " + commitDirValue);
            }
        }
        String downloadScript = properties.getProperty(prefix + FIELD_DOWNLOAD_SCRIPT);
        FolderSettings settings = new FolderSettings(localBase, profile,
            StringUtils.isBlank(downloadScript) ? null : downloadScript, versions, syncPatterns,
            commitDir, parseInt(properties.getProperty(prefix + FIELD_SYNC_WARN_SECONDS), 0));
        settings.configEntryId = entryId;
        return settings;
    }

    private static int parseInt(String value, int defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Removes every key of the folder entry from the properties. */
    public static void removeEntries(Properties properties, String entryId) {
        String prefix = PREFIX + entryId + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                properties.remove(key);
            }
        }
    }

    /**
     * Writes these settings as the entry {@link #getConfigEntryId()} of the folder.
     *
     * @param excludes
     *            the exclude patterns of the folder in their stored form (DiskItemFilter)
     */
    public void save(Properties properties, FolderInfo folderInfo, String excludes) {
        removeEntries(properties, configEntryId);
        String prefix = PREFIX + configEntryId;
        properties.setProperty(prefix + FIELD_ID, folderInfo.getId());
        properties.setProperty(prefix + FIELD_NAME, folderInfo.getName());
        properties.setProperty(prefix + FIELD_DIR, localBaseDir.toString());
        properties.setProperty(prefix + FIELD_VERSIONS, String.valueOf(versions));
        properties.setProperty(prefix + FIELD_SYNC_PROFILE, syncProfile.getFieldList());
        properties.setProperty(prefix + FIELD_SYNC_PATTERNS, String.valueOf(syncPatterns));
        if (folderInfo.isSubFolder()) {
            properties.setProperty(prefix + FIELD_TOP_FOLDER, folderInfo.getTopFolder().getId());
        }
        if (StringUtils.isNotBlank(excludes)) {
            properties.setProperty(prefix + FIELD_EXCLUDES, excludes);
        }
        if (downloadScript != null) {
            properties.setProperty(prefix + FIELD_DOWNLOAD_SCRIPT, downloadScript);
        }
        if (commitDir != null) {
            properties.setProperty(prefix + FIELD_COMMIT_DIR, commitDir.toString());
        }
        if (syncWarnSeconds != 0) {
            properties.setProperty(prefix + FIELD_SYNC_WARN_SECONDS, String.valueOf(syncWarnSeconds));
        }
    }

    /** @return settings equal to these but with another base directory (and the same entry id). */
    public FolderSettings changeBaseDir(Path newLocalBaseDir) {
        FolderSettings settings = new FolderSettings(newLocalBaseDir, syncProfile, downloadScript,
            versions, syncPatterns, commitDir, syncWarnSeconds);
        settings.configEntryId = configEntryId;
        return settings;
    }

    /** @return settings equal to these but with another sync profile (and the same entry id). */
    public FolderSettings changeSyncProfile(SyncProfile newSyncProfile) {
        FolderSettings settings = new FolderSettings(localBaseDir, newSyncProfile, downloadScript,
            versions, syncPatterns, commitDir, syncWarnSeconds);
        settings.configEntryId = configEntryId;
        return settings;
    }

    /** @return settings equal to these but with another number of versions (same entry id). */
    public FolderSettings changeVersions(int newVersions) {
        FolderSettings settings = new FolderSettings(localBaseDir, syncProfile, downloadScript,
            newVersions, syncPatterns, commitDir, syncWarnSeconds);
        settings.configEntryId = configEntryId;
        return settings;
    }

    /** Gives these settings a new config entry id, so they are saved as a new entry. */
    public void generateNewConfigEntryId() {
        configEntryId = IdGenerator.makeId();
    }

    public String getConfigEntryId() {
        return configEntryId;
    }

    public Path getLocalBaseDir() {
        return localBaseDir;
    }

    public String getLocalBaseDirString() {
        return localBaseDir.toString();
    }

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public String getDownloadScript() {
        return downloadScript;
    }

    /** @return the number of archived versions per file. */
    public int getVersions() {
        return versions;
    }

    public boolean isSyncPatterns() {
        return syncPatterns;
    }

    public Path getCommitDir() {
        return commitDir;
    }

    public int getSyncWarnSeconds() {
        return syncWarnSeconds;
    }

    @Override
    public String toString() {
        return "FolderSettings[" + configEntryId + ": " + localBaseDir + ", " + syncProfile
            + ", versions " + versions + "]";
    }
}
