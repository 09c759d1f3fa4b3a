/*
 * Keeps a serializable record of who may access a folder (accounts, groups, the organization and
 * shared file links) and moves it between the database, a binary serialized file and a JSON copy.
 * capture and save read the live database. save writes the binary file into the folder's system
 * directory through a temporary file, then writes the JSON copy and a timestamped history copy.
 * saveRecord and loadRecord do only the binary part for archive folders and tie the record to the
 * archive path. Reading goes through SnapshotInputStream, which maps a former class name onto this
 * class; readObject then fills the fields by value type, and load rewrites such a file under the
 * current name. Writing goes through SnapshotOutputStream, which turns Hibernate collections into
 * plain ones, and the JSON form restores accounts and groups but never links.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent record of a folder's permissions. Captured from the database
 * and stored as a binary Java serialized file together with a JSON copy and
 * a timestamped JSON history.
 * 
 * Snapshots written under a former class name with the same field types are
 * still read and stored again under the current class name.
 */
public class FolderPermissionSnapshot extends Loggable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used by the static methods, which have no instance and so cannot use the inherited log
     * methods.
     */
    private static final Logger LOG = Logger.getLogger(FolderPermissionSnapshot.class.getName());

    /**
     * Name of the binary record in the folder's system directory; load looks for JSON_FILENAME
     * beside whatever file it is given.
     */
    public static final String DB_FILENAME = "FolderPermissionSnapshot.db";

    public static final String JSON_FILENAME = "FolderPermissionSnapshot.json";

    /**
     * Subdirectory of the system directory that collects one JSON copy per save, named
     * JSON_FILENAME, an underscore, the HISTORY_FORMATTER timestamp and .json.
     */
    public static final String HISTORY_SUBDIR = "FolderPermissionSnapshot";

    /**
     * Pattern for timestamp of file history.
     */
    private static final DateTimeFormatter HISTORY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Indent of JSON output.
     */
    private static final int JSON_INDENT = 2;

    /**
     * Never null after construction, after JSON loading or after the renamed-class read path,
     * which throws without it.
     */
    private FolderInfo folderInfo;

    /**
     * For archive records this is the normalized absolute archive path that loadRecord compares
     * against; save sets it to the settings base path or the parent of the system directory
     * instead.
     */
    private String folderPath;

    /**
     * Null when the folder settings name no organization.
     */
    private Organization organization;

    /**
     * Holds the database objects after readDatabase and detached copies after capture or loadJSON;
     * null on a freshly constructed snapshot until one of them runs.
     */
    private List<Account> accounts;

    private List<Group> groups;

    /**
     * Always empty for a snapshot read from JSON, since the JSON links are not read back.
     */
    private List<FileLink> links;

    /** Sorted field types of snapshots written under a former class name. */
    private static final List<String> RENAMED_FIELD_TYPES = List.of(
            "Lde/prinonor/powerfolder/light/FolderInfo;",
            "Lde/prinonor/powerfolder/security/Organization;",
            "Ljava/lang/String;",
            "Ljava/util/List;",
            "Ljava/util/List;",
            "Ljava/util/List;");

    /**
     * Only the folder is required; all other fields stay null until a database read, a JSON read
     * or deserialization fills them.
     */
    public FolderPermissionSnapshot(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        this.folderInfo = folderInfo;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public Organization getOrganization() {
        return organization;
    }

    /**
     * The list itself is returned, so changes by callers affect what a later write of this
     * snapshot stores.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<FileLink> getLinks() {
        return links;
    }

    /**
     * Read a snapshot of the permissions from the local folder backup.
     * The binary database file is read first, with the JSON file as the
     * fallback.
     *
     * @param dbFile
     *            the binary record with the full permissions
     * @return the read snapshot, <code>null</code> if neither file holds a
     *         permission record
     */
    public static FolderPermissionSnapshot load(Path dbFile) {
        // Without the binary file, the JSON copy beside it is the only source; a JSON snapshot
        // never carries shared links, hence the warning.
        if (!Files.exists(dbFile)) {
            FolderPermissionSnapshot json = loadJSON(dbFile.resolveSibling(JSON_FILENAME));
            if (json != null) {
                LOG.warning(dbFile + ": Missing, permissions taken from " + JSON_FILENAME
                        + " (shared links are not restored)");
            }
            return json;
        }
        // The modification time is read before the object, so the rewrite below can detect a save
        // that replaced the file after this read.
        FileTime time;
        FolderPermissionSnapshot snapshot;
        String renamedClassName;
        try (SnapshotInputStream in = new SnapshotInputStream(
                new BufferedInputStream(Files.newInputStream(dbFile)))) {
            time = Files.getLastModifiedTime(dbFile);
            // A different top-level object fails the cast with ClassCastException, which the catch
            // below handles like any other read error.
            snapshot = (FolderPermissionSnapshot) in.readObject();
            // Non-null only when the stream mapped a former class name onto this class.
            renamedClassName = in.renamedClassName;
        } catch (Exception e) {
            // Any failure while reading, including a corrupt stream or an unknown class, falls
            // back to the JSON copy, which may itself give null.
            FolderPermissionSnapshot json = loadJSON(dbFile.resolveSibling(JSON_FILENAME));
            LOG.warning(dbFile + ": Unable to read, "
                    + (json != null ? "permissions taken from " + JSON_FILENAME + " (shared links are not restored)"
                            : "no usable " + JSON_FILENAME)
                    + ". " + e);
            return json;
        }
        if (renamedClassName != null) {
            LOG.info(dbFile + ": Written as " + renamedClassName + ", stored again under the kept class name");
            // Passing the earlier modification time makes saveToDbFile skip the rewrite if the
            // file changed meanwhile, so a fresher record is not replaced by this converted one.
            snapshot.saveToDbFile(dbFile, time);
        }
        return snapshot;
    }

    /**
     * Recognizes a snapshot written under a former class name. Its field
     * types are the same, only the class name is unknown.
     */
    static boolean isRenamedSnapshot(ObjectStreamClass desc) {
        // Primitive fields are described by their one-letter type code and object fields by their
        // JVM signature; a List field gives Ljava/util/List;. After sorting, a former snapshot
        // yields exactly the six entries of RENAMED_FIELD_TYPES, with the three List signatures
        // last because Lde sorts before Ljava/lang and Ljava/lang before Ljava/util.
        List<String> types = new ArrayList<>();
        for (ObjectStreamField field : desc.getFields()) {
            types.add(field.isPrimitive() ? String.valueOf(field.getTypeCode()) : field.getTypeString());
        }
        types.sort(null);
        // Any extra, missing or differently typed field rejects the descriptor, for example a
        // seventh field or a Set in place of one List.
        if (!RENAMED_FIELD_TYPES.equals(types)) {
            return false;
        }
        try {
            // A descriptor whose class still loads is left alone. This excludes this class itself,
            // whose field types match too; false skips static initialization.
            Class.forName(desc.getName(), false, FolderPermissionSnapshot.class.getClassLoader());
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    /**
     * Reads a snapshot written under a former class name by assigning its
     * field values by their types.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Streams other than SnapshotInputStream, and snapshots under the current name, use the
        // default mapping by field name.
        if (!(in instanceof SnapshotInputStream)
                || ((SnapshotInputStream) in).renamedClassName == null) {
            in.defaultReadObject();
            return;
        }
        // The values are then matched by their runtime type, not by field name, because the former
        // class's field names need not match those of this class.
        ObjectInputStream.GetField fields = in.readFields();
        for (ObjectStreamField field : fields.getObjectStreamClass().getFields()) {
            // Primitive fields carry nothing this class keeps and are skipped as null.
            Object value = field.isPrimitive() ? null : fields.get(field.getName(), null);
            if (value instanceof FolderInfo) {
                this.folderInfo = (FolderInfo) value;
            } else if (value instanceof String) {
                this.folderPath = (String) value;
            } else if (value instanceof Organization) {
                this.organization = (Organization) value;
            } else if (value instanceof List && !((List<?>) value).isEmpty()) {
                List<?> list = (List<?>) value;
                if (list.get(0) instanceof Account) {
                    this.accounts = (List<Account>) value;
                } else if (list.get(0) instanceof Group) {
                    this.groups = (List<Group>) value;
                } else if (list.get(0) instanceof FileLink) {
                    this.links = (List<FileLink>) value;
                }
            }
        }
        // Without a FolderInfo the snapshot cannot be tied to a folder, so the read fails instead
        // of returning a half-filled object.
        if (folderInfo == null) {
            throw new InvalidObjectException("Permission snapshot without folder");
        }
        // Unset lists become empty lists, so callers iterating them meet no null after this path;
        // a former snapshot with an empty group list ends with groups empty.
        accounts = accounts != null ? accounts : new ArrayList<>();
        groups = groups != null ? groups : new ArrayList<>();
        links = links != null ? links : new ArrayList<>();
    }

    /**
     * Reads a JSON record from the archived file system folder. Owners of
     * inheriting subfolders are skipped.
     *
     * @param jsonFile
     *            the JSON record
     * @return the snapshot, <code>null</code> if it cannot be read or does
     *         not reference a folder
     */
    public static FolderPermissionSnapshot loadJSON(Path jsonFile) {
        // A missing file gives null without a warning, unlike unreadable content further down.
        if (!Files.exists(jsonFile)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(Files.readString(jsonFile));
            // A record without a folder id cannot be tied to a folder and yields null.
            String folderId = json.optString("folderId", "");
            if (StringUtils.isBlank(folderId)) {
                return null;
            }
            FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId, json.optString("folderName", ""));
            FolderPermissionSnapshot snapshot = new FolderPermissionSnapshot(folderInfo);
            // optString gives an empty string for a missing key, so a blank or absent path ends as
            // null; buildJSON writes an empty string for a null path, so the null round-trips.
            snapshot.folderPath = StringUtils.isNotBlank(json.optString("folderPath"))
                    ? json.getString("folderPath") : null;

            snapshot.accounts = new ArrayList<>();
            JSONArray members = json.optJSONArray("members");
            // Checking members != null in the loop condition lets a record without the array pass
            // with no members.
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                FolderPermission permission = permissionOf(folderInfo, member);
                // Entries with no id, or with a blank or unknown permission, are dropped. Owner
                // permissions on subfolders that inherit permissions are dropped too.
                if (StringUtils.isNotBlank(member.optString("id"))
                        && permission != null && !isOwnerOfInheritingSubFolder(permission)) {
                    snapshot.accounts.add(AccountFactory
                            .archivedCopy(member.getString("id"), member.optString("username", null), permission));
                }
            }

            snapshot.groups = new ArrayList<>();
            JSONArray groups = json.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                FolderPermission permission = permissionOf(folderInfo, group);
                if (StringUtils.isNotBlank(group.optString("id")) && permission != null) {
                    // Each archived group is a new Group holding only the permission on this
                    // folder; a group without a usable permission or id is left out.
                    Group gr = new Group(group.getString("id"), group.optString("name", null));
                    gr.grant(permission);
                    snapshot.groups.add(gr);
                }
            }

            // The sharedLinks array written by buildLinksJSON is not read back, so links is always
            // empty here.
            snapshot.links = new ArrayList<>();
            return snapshot;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            LOG.warning(jsonFile + ": Unable to read. " + e);
            return null;
        }
    }

    /**
     * Whether the permission is an owner permission on a subfolder that
     * inherits its permissions.
     */
    private static boolean isOwnerOfInheritingSubFolder(FolderPermission permission) {
        return permission instanceof FolderOwnerPermission
                && permission.getFolder().isSubFolder() && permission.getFolder().inheritsPermissions();
    }

    /**
     * Turns an entry's permission string into a FolderPermission on this folder.
     * AccessMode.valueOf needs the exact constant name; a blank value gives null silently, and an
     * unknown one gives null with a warning.
     */
    private static FolderPermission permissionOf(FolderInfo folderInfo, JSONObject jsonObject) {
        String mode = jsonObject.optString("permission", "");
        if (StringUtils.isBlank(mode)) {
            return null;
        }
        try {
            return FolderPermission.get(folderInfo, AccessMode.valueOf(mode));
        } catch (IllegalArgumentException e) {
            LOG.warning(folderInfo + ": Archived permission of " + jsonObject.optString("id") + " skipped, unknown: "
                    + mode);
            return null;
        }
    }

    /**
     * Load the archived permissions from the local backup of the folder.
     *
     * @param controller
     *            the controller
     * @param folderInfo
     *            the folder to load the permissions for
     * @return the snapshot, <code>null</code> if none is archived
     */
    public static FolderPermissionSnapshot load(Controller controller, FolderInfo folderInfo) {
        // Only the JSON copy is read here, never the binary file, so links are never returned, and
        // ofFolder guards against a record that belongs to another folder.
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(folderInfo, "FolderInfo");
        Folder folder = folderInfo.getFolder(controller);
        // A folder unknown to the controller, or one without a system directory, has nothing
        // archived.
        if (folder == null || folder.getSystemSubDir() == null) {
            return null;
        }
        return ofFolder(loadJSON(folder.getSystemSubDir().resolve(JSON_FILENAME)), folderInfo);
    }

    /** Only snapshots of the folder itself are of use. */
    static FolderPermissionSnapshot ofFolder(FolderPermissionSnapshot snapshot, FolderInfo folderInfo) {
        // A null snapshot passes through as null. A snapshot of another folder id is discarded,
        // for example a JSON copy of folder A placed in folder B's system directory.
        if (snapshot != null && snapshot.folderInfo != null && !folderInfo.getId().equals(snapshot.folderInfo.getId())) {
            LOG.warning(folderInfo + ": Archived permissions ignored, they are those of "
                    + snapshot.folderInfo.getId());
            return null;
        }
        return snapshot;
    }

    /**
     * The archived permission of an account on the folder.
     *
     * @param account
     *            the account to look up
     * @return the archived access mode, <code>null</code> if the folder was
     *         not shared with the account
     */
    public AccessMode archivedModeOf(Account account) {
        // A blank OID cannot match, so it gives null instead of comparing. Members are matched by
        // OID only; the first match wins, and its permission on folderInfo gives the mode, which
        // is null if that copy holds none.
        if (account == null || accounts == null || StringUtils.isBlank(account.getOID())) {
            return null;
        }
        for (Account member : accounts) {
            if (account.getOID().equals(member.getOID())) {
                return modeOf(member.getPermissionFor(folderInfo));
            }
        }
        return null;
    }

    /**
     * The archived permission of a group on the folder.
     *
     * @param group
     *            the group to look up
     * @return the archived access mode, <code>null</code> if the folder was
     *         not shared with the group
     */
    public AccessMode archivedModeOf(Group group) {
        // Same lookup as for accounts: the first group with an equal non-blank OID decides, and
        // null means no archived group or no permission on this folder.
        if (group == null || groups == null || StringUtils.isBlank(group.getOID())) {
            return null;
        }
        for (Group archived : groups) {
            if (group.getOID().equals(archived.getOID())) {
                return modeOf(archived.getPermissionFor(folderInfo));
            }
        }
        return null;
    }

    private static AccessMode modeOf(FolderPermission permission) {
        return permission != null ? permission.getMode() : null;
    }

    /**
     * Creates a detached snapshot of the permissions, holding copies of the
     * accounts and groups with exactly their permissions on the folder.
     *
     * @param daoProvider
     *            the DAO provider to read the database
     * @param folderInfo
     *            the folder to archive permissions of
     * @return the snapshot
     */
    public static FolderPermissionSnapshot capture(DAOProvider daoProvider, FolderInfo folderInfo) {
        // folderInfo itself is checked by the constructor.
        Reject.ifNull(daoProvider, "DAOProvider");
        FolderPermissionSnapshot snapshot = new FolderPermissionSnapshot(folderInfo);
        // readDatabase fills the lists with database objects. The loops below replace accounts and
        // groups with copies that hold only the permission on this folder; links keep the database
        // objects.
        snapshot.readDatabase(daoProvider);

        List<Account> detachedAccounts = new ArrayList<>();
        for (Account account : snapshot.accounts) {
            // archivedCopy receives the account's permission on this folder as read at this
            // moment.
            detachedAccounts.add(AccountFactory.archivedCopy(account.getOID(), account.getUsername(),
                    account.getPermissionFor(folderInfo)));
        }
        snapshot.accounts = detachedAccounts;

        List<Group> detachedGroups = new ArrayList<>();
        for (Group group : snapshot.groups) {
            Group detached = new Group(group.getOID(), group.getName());
            FolderPermission permission = group.getPermissionFor(folderInfo);
            // A group without a permission on this folder is still kept as a copy, but
            // buildGroupsJSON later skips it with a warning.
            if (permission != null) {
                detached.grant(permission);
            }
            detachedGroups.add(detached);
        }
        snapshot.groups = detachedGroups;

        // folderPath is not set here; saveRecord sets it before writing. Missing settings leave
        // organization null.
        snapshot.resolveOrganization(daoProvider.getFolderSettingsDAO().getById(folderInfo.id), daoProvider);
        return snapshot;
    }

    /**
     * Read the permissions from the database.
     */
    private void readDatabase(DAOProvider daoProvider) {
        // Each call replaces all three lists with new lists holding the query results, so a later
        // write reflects the database at that moment and drops earlier copies.
        accounts = new ArrayList<>(daoProvider.getAccountDAO().findAllWithFolder(folderInfo));
        groups = new ArrayList<>(daoProvider.getGroupDAO().findWithFolderPermission(folderInfo));
        links = new ArrayList<>(daoProvider.getFileLinkDAO().findByFolder(folderInfo));
    }

    /**
     * Serialize a snapshot into the archive record of an archived folder.
     *
     * @param recordFile
     *            the binary record inside the archive folder
     * @param archivePath
     *            the archive folder the record documents
     */
    public void saveRecord(Path recordFile, Path archivePath) {
        Reject.ifNull(archivePath, "Archive path");
        // The path is stored in normalized absolute form so that loadRecord, which normalizes the
        // same way, compares equal even when a relative path or dot segments were passed.
        this.folderPath = archivePath.toAbsolutePath().normalize().toString();
        try {
            // If the directory cannot be created nothing is written; the caller sees only the
            // warning.
            Files.createDirectories(recordFile.getParent());
        } catch (IOException e) {
            logWarning(recordFile + ": Unable to create the directory of the archive record. " + e);
            return;
        }
        // No expected time is passed, so an existing record is always replaced.
        saveToDbFile(recordFile);
    }

    /**
     * Read the record stored inside an archive folder.
     *
     * @param recordFile
     *            the binary record inside the archive folder
     * @param archivePath
     *            the archive folder to check the record against
     * @return the snapshot, <code>null</code> on missing or unreadable
     *         records or records of another archive path
     */
    public static FolderPermissionSnapshot loadRecord(Path recordFile, Path archivePath) {
        // Anything other than a regular file, including a missing file or a directory, gives null.
        if (!Files.isRegularFile(recordFile)) {
            return null;
        }
        FolderPermissionSnapshot snapshot;
        try (SnapshotInputStream in = new SnapshotInputStream(
                new BufferedInputStream(Files.newInputStream(recordFile)))) {
            // Unlike load, a record under a former class name is read but not rewritten, and there
            // is no JSON fallback.
            snapshot = (FolderPermissionSnapshot) in.readObject();
        } catch (Exception e) {
            LOG.warning(recordFile + ": Unable to read the record of archive " + archivePath + ". " + e);
            return null;
        }
        // A record without a FolderInfo, or one whose folderPath differs (for example after being
        // copied into another archive folder), is rejected; a null folderPath never matches.
        if (snapshot == null || snapshot.folderInfo == null
                || !archivePath.toAbsolutePath().normalize().toString().equals(snapshot.folderPath)) {
            // The record must document exactly this archive path.
            return null;
        }
        return snapshot;
    }

    /**
     * Store a snapshot of the current database permissions inside the folder
     * backup directory. The binary database file and a JSON copy are
     * written.
     *
     * @param controller
     *            the controller
     * @return <code>true</code> if a permission snapshot was saved
     */
    public boolean save(Controller controller) {
        Reject.ifNull(controller, "Controller");
        Folder folder = folderInfo.getFolder(controller);
        // With no folder or no system directory there is nowhere to store the snapshot, so false
        // is returned.
        if (folder == null || folder.getSystemSubDir() == null) {
            return false;
        }
        Path systemSubDir = folder.getSystemSubDir();
        DAOProvider daoProvider = DAOProvider.getInstance(controller);
        // The lists are reloaded here, replacing what the snapshot held before. Unlike capture,
        // the database objects themselves are serialized, with any Hibernate collections in them
        // made plain by SnapshotOutputStream.
        readDatabase(daoProvider);
        FolderSettings folderSettings = daoProvider.getFolderSettingsDAO().getById(folderInfo.id);
        resolveOrganization(folderSettings, daoProvider);
        // Organization and path are set before the binary write because both are serialized.
        resolveFolderPath(folderSettings, systemSubDir);
        try {
            // Write failures are logged inside saveToDbFile and writeJSON and do not change the
            // result, so true means only that no RuntimeException escaped.
            saveToDbFile(systemSubDir.resolve(DB_FILENAME));
            writeJSON(systemSubDir);
            return true;
        } catch (RuntimeException e) {
            logWarning(folderInfo + ": Error while saving permission snapshot. " + e, e);
            return false;
        }
    }

    /**
     * Store the snapshot as binary Java serialized file.
     */
    private void saveToDbFile(Path dbFile) {
        saveToDbFile(dbFile, null);
    }

    /**
     * Store the snapshot as binary Java serialized file. If expectedTime is
     * not <code>null</code>, the file is replaced only if it has the given
     * last modification time. A record written meanwhile is not replaced by
     * an older one.
     */
    private void saveToDbFile(Path dbFile, FileTime expectedTime) {
        // The record is first written next to the target with .writing appended, for example
        // FolderPermissionSnapshot.db.writing, so an interrupted write leaves the old record
        // untouched.
        Path tempFile = dbFile.resolveSibling(dbFile.getFileName() + ".writing");
        try {
            try (ObjectOutputStream out = new SnapshotOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(tempFile)))) {
                out.writeObject(this);
            }
            // The check runs after the temporary file is written and before the move; if the
            // target changed since the caller read it, the new data is discarded. A missing target
            // makes getLastModifiedTime throw NoSuchFileException, which is handled below as a
            // failed write.
            if (expectedTime != null && !expectedTime.equals(Files.getLastModifiedTime(dbFile))) {
                logFine(dbFile + ": Saved meanwhile, not replaced");
                Files.delete(tempFile);
                return;
            }
            try {
                // The atomic move keeps readers from seeing a half-written record; where the file
                // store cannot move atomically, a replacing move is used.
                Files.move(tempFile, dbFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile, dbFile, StandardCopyOption.REPLACE_EXISTING);
            }
            if (isFiner()) {
                logFiner("Permission snapshot stored to " + dbFile);
            }
        } catch (IOException e) {
            logWarning(dbFile + ": Writing failed. " + e);
            // The temporary file is removed after any failure so the next save starts without a
            // stale .writing file.
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e1) {
                // Cleanup error, ignored
            }
        }
    }

    private void writeJSON(Path systemSubDir) {
        try {
            // If the directory cannot be created, neither the current JSON nor the history copy is
            // written.
            Files.createDirectories(systemSubDir);
        } catch (IOException e) {
            logWarning("Could not create directory " + systemSubDir + ". " + e);
            return;
        }
        String jsonString;
        try {
            // The text is built once and written to both the current file and the history copy, so
            // both hold identical text ending with a line separator.
            jsonString = buildJSON().toString(JSON_INDENT) + System.lineSeparator();
        } catch (JSONException e) {
            logWarning("Failed to build JSON for " + folderInfo + ". " + e);
            return;
        }
        // Current record
        writeToFile(systemSubDir.resolve(JSON_FILENAME), jsonString);
        // History copy in the history directory
        try {
            Path historyDir = systemSubDir.resolve(HISTORY_SUBDIR);
            Files.createDirectories(historyDir);
            // The timestamp is local time at second resolution, so two saves within the same
            // second map to the same history name, and the later one replaces the earlier.
            String timestamp = LocalDateTime.now().format(HISTORY_FORMATTER);
            writeToFile(historyDir.resolve(JSON_FILENAME + "_" + timestamp + ".json"), jsonString);
        } catch (IOException e) {
            logWarning("Unable to create history directory. " + e);
        }
    }

    private JSONObject buildJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Null values are written as empty strings so every key is always present; loadJSON reads
        // back only folderId, folderName, folderPath, members and groups.
        json.put("folderName", folderInfo.getLocalizedName());
        json.put("folderId", folderInfo.getId());
        json.put("folderPath", folderPath != null ? folderPath : "");
        json.put("organizationOID", organization != null ? organization.getOID() : "");
        json.put("organization", organization != null ? organization.getName() : "");
        json.put("members", buildMembersJSON());
        json.put("groups", buildGroupsJSON());
        json.put("sharedLinks", buildLinksJSON());
        return json;
    }

    private JSONArray buildMembersJSON() throws JSONException {
        JSONArray members = new JSONArray();
        // Accounts without a permission on this folder are left out with a warning, so the JSON
        // can list fewer members than the binary file.
        for (Account account : accounts) {
            FolderPermission permission = account.getPermissionFor(folderInfo);
            if (permission == null) {
                logWarning(folderInfo + ": " + account + " should have permission but information is missing.");
                continue;
            }
            JSONObject member = new JSONObject();
            member.put("username", account.getUsername());
            member.put("id", account.getOID());
            member.put("permission", permission.getMode().toString());
            members.put(member);
        }
        return members;
    }

    private JSONArray buildGroupsJSON() throws JSONException {
        JSONArray groupArray = new JSONArray();
        for (Group group : groups) {
            FolderPermission permission = group.getPermissionFor(folderInfo);
            if (permission == null) {
                logWarning(folderInfo + ": " + group + " should have permission but information is missing.");
                continue;
            }
            JSONObject groupJSON = new JSONObject();
            groupJSON.put("name", group.getName());
            groupJSON.put("id", group.getOID());
            groupJSON.put("permission", permission.getMode().toString());
            groupArray.put(groupJSON);
        }
        return groupArray;
    }

    private JSONArray buildLinksJSON() throws JSONException {
        JSONArray linksArray = new JSONArray();
        // A missing public permission or date is written as an empty string; dates use the
        // toString of whatever type the link returns.
        for (FileLink link : links) {
            JSONObject linkJSON = new JSONObject();
            linkJSON.put("id", link.getId());
            linkJSON.put("path", link.getRelativeName());
            linkJSON.put("creator", link.getAccountUsername());
            linkJSON.put("permission",
                    link.getPublicPermission() != null ? link.getPublicPermission().getMode().toString() : "");
            linkJSON.put("passwordProtected", link.isPasswordProtected());
            linkJSON.put("createdAt", link.getCreationDate() != null ? link.getCreationDate().toString() : "");
            linkJSON.put("validTill", link.getExpirationDate() != null ? link.getExpirationDate().toString() : "");
            linksArray.put(linkJSON);
        }
        return linksArray;
    }

    /**
     * Failures are logged and never thrown, so writeJSON goes on to the history copy even after
     * the current file failed.
     */
    private void writeToFile(Path file, String content) {
        try {
            Files.deleteIfExists(file);
            Files.writeString(file, content);
            logFine("Permission snapshot stored to " + file);
        } catch (IOException e) {
            logWarning("Writing file " + file + " failed. " + e);
        }
    }

    /**
     * Turns Hibernate collections into plain collections with equal content
     * when a record is serialized. Other Hibernate objects are not stored;
     * a collection whose copy fails is stored empty.
     */
    static Object plain(Object value) {
        // Only classes whose name starts with org.hibernate. are touched, checked by name;
        // everything else, null included, is written unchanged.
        if (value == null || !value.getClass().getName().startsWith("org.hibernate.")) {
            return value;
        }
        Object replacement = emptyLike(value);
        // A Hibernate object that is neither a Map nor a Collection is written as null.
        if (replacement == null) {
            LOG.fine(value.getClass().getName() + ": Not stored in the permission snapshot");
            return null;
        }
        try {
            // Copying reads the whole source collection. If that throws, the empty replacement is
            // still written, so the rest of the record survives with this one collection empty.
            if (replacement instanceof Map) {
                ((Map) replacement).putAll((Map) value);
            } else {
                ((Collection) replacement).addAll((Collection) value);
            }
        } catch (RuntimeException e) {
            LOG.warning(value.getClass().getName() + ": Stored empty in the permission snapshot. " + e);
        }
        return replacement;
    }

    /**
     * An empty collection of the same order and comparator as the given one.
     *
     * @return the empty collection, <code>null</code> for an unknown type
     */
    private static Object emptyLike(Object value) {
        // Narrower types are tested first because a SortedMap is also a Map and a SortedSet also a
        // Set; a sorted set with a reverse comparator thus becomes a TreeSet with that comparator,
        // not a LinkedHashSet.
        if (value instanceof SortedMap) {
            return new TreeMap<>(((SortedMap<?, ?>) value).comparator());
        } else if (value instanceof Map) {
            return new LinkedHashMap<>();
        } else if (value instanceof SortedSet) {
            return new TreeSet<>(((SortedSet<?>) value).comparator());
        } else if (value instanceof Set) {
            // LinkedHashSet and LinkedHashMap keep the order in which addAll and putAll visit the
            // source.
            return new LinkedHashSet<>();
        } else if (value instanceof Collection) {
            return new ArrayList<>();
        }
        return null;
    }

    /**
     * Looks up the organization of the folder settings, if any.
     */
    private void resolveOrganization(FolderSettings folderSettings, DAOProvider daoProvider) {
        // organization is cleared when there are no settings or no organization OID, so a snapshot
        // reused by save keeps none from an earlier call.
        if (folderSettings != null && StringUtils.isNotBlank(folderSettings.getOrganizationOID())) {
            organization = daoProvider.getOrganizationDAO().getById(folderSettings.getOrganizationOID());
        } else {
            organization = null;
        }
    }

    /**
     * Documents the folder location. The base path of the folder settings
     * is preferred, else the parent of the system directory is used.
     */
    private void resolveFolderPath(FolderSettings folderSettings, Path systemSubDir) {
        // Without a base path, a system directory /data/folder/sysdir gives /data/folder; a system
        // directory with no parent leaves the path null.
        if (folderSettings != null && folderSettings.getBasePath() != null) {
            this.folderPath = folderSettings.getBasePath().toString();
        } else if (systemSubDir.getParent() != null) {
            this.folderPath = systemSubDir.getParent().toString();
        } else {
            this.folderPath = null;
        }
    }

    /**
     * Resolves the program's own classes with the class loader of this class
     * and maps a snapshot written under a former class name onto this class.
     */
    static final class SnapshotInputStream extends LookAheadObjectInputStream {

        /**
         * Classes under this prefix are loaded through the class loader of this class; all others
         * are left to the superclass.
         */
        private static final String PACKAGE_PREFIX = "de.prinonor.powerfolder.";

        /**
         * Set once, at the first former-name descriptor. readObject checks it to choose the
         * field-by-type path, and load reads it afterwards to decide on a rewrite.
         */
        private String renamedClassName;

        SnapshotInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (desc.getName().startsWith(PACKAGE_PREFIX)) {
                // Passing false loads the class without initializing it.
                return Class.forName(desc.getName(), false, FolderPermissionSnapshot.class.getClassLoader());
            }
            return super.resolveClass(desc);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            // Only the first former-name descriptor in a stream is mapped. The replacement is the
            // local descriptor of this class, so the object is built as FolderPermissionSnapshot
            // and its readObject runs.
            ObjectStreamClass desc = super.readClassDescriptor();
            if (renamedClassName == null && isRenamedSnapshot(desc)) {
                renamedClassName = desc.getName();
                return ObjectStreamClass.lookup(FolderPermissionSnapshot.class);
            }
            return desc;
        }
    }

    /**
     * Copies Hibernate collections into plain collections while writing;
     * other Hibernate objects are not stored.
     */
    static final class SnapshotOutputStream extends ObjectOutputStream {

        SnapshotOutputStream(OutputStream out) throws IOException {
            super(out);
            // Without this call the stream would never invoke replaceObject.
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
            // Runs for every object written, this snapshot included; plain returns the snapshot
            // unchanged because its class name is outside org.hibernate.
            return plain(obj);
        }
    }
}
