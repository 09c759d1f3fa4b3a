/*
 * The locks on files of the folders of the repository. A lock names the node and account that hold
 * it; locks of this node are editing locks (e.g. a file open in the document editor). The locks of
 * a folder are kept in memory and written to the file Locks.json in its system directory, so they
 * survive a restart; they are read when first asked for.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.logging.Loggable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class Locking extends Loggable {

    /** The name of the file with the locks in a folder's system directory. */
    public static final String LOCKS_FILENAME = "Locks.json";

    private final FolderRepository repository;
    /** Locks by folder, then by relative name. */
    private final Map<FolderInfo, Map<String, Lock>> locks = new ConcurrentHashMap<>();
    /** Locks created before this time (ms) were released by releaseAll and are not read back. */
    private volatile long releasedBefore;

    Locking(FolderRepository repository) {
        this.repository = repository;
    }

    /** @return true if the folder of the file is hosted here, so its locks are known here. */
    public boolean knowsLocksOf(FileInfo fileInfo) {
        return fileInfo != null && repository.getFolder(fileInfo.getFolderInfo()) != null;
    }

    /** @return true if the file is locked. */
    public boolean isLocked(FileInfo fileInfo) {
        return getLock(fileInfo) != null;
    }

    /** @return the lock on the file, null if it is not locked. */
    public Lock getLock(FileInfo fileInfo) {
        Map<String, Lock> folderLocks = locksOf(fileInfo);
        return folderLocks == null ? null : folderLocks.get(fileInfo.getRelativeName());
    }

    /** @return true if the file is locked by this node for editing. */
    public boolean isEditing(FileInfo fileInfo) {
        Lock lock = getLock(fileInfo);
        return lock != null && Objects.equals(lock.getMemberInfo(), repository.getMySelfInfo());
    }

    /**
     * Locks the file for the account on this node, replacing an earlier lock.
     *
     * @return true if locked; false if the folder is not hosted here
     */
    public boolean lock(FileInfo fileInfo, AccountInfo accountInfo) {
        return lock(fileInfo, repository.getMySelfInfo(), accountInfo);
    }

    /**
     * Locks the file for the node and account, replacing an earlier lock.
     *
     * @return true if locked; false if the folder is not hosted here
     */
    public boolean lock(FileInfo fileInfo, MemberInfo memberInfo, AccountInfo accountInfo) {
        Map<String, Lock> folderLocks = locksOf(fileInfo);
        if (folderLocks == null) {
            return false;
        }
        FileInfo lookup = FileInfoFactory.lookupInstance(fileInfo.getFolderInfo(),
            fileInfo.getRelativeName());
        folderLocks.put(fileInfo.getRelativeName(), new Lock(lookup, memberInfo, accountInfo,
            new Date()));
        save(fileInfo.getFolderInfo());
        logFine("Locked " + fileInfo + " for " + accountInfo);
        return true;
    }

    /**
     * Removes the lock on the file.
     *
     * @param by
     *            the account removing the lock, for the log; null if unknown
     * @return true if the file is not locked anymore; false if the folder is not hosted here
     */
    public boolean unlock(FileInfo fileInfo, AccountInfo by) {
        Map<String, Lock> folderLocks = locksOf(fileInfo);
        if (folderLocks == null) {
            return false;
        }
        Lock removed = folderLocks.remove(fileInfo.getRelativeName());
        if (removed != null) {
            save(fileInfo.getFolderInfo());
            logFine("Unlocked " + fileInfo + " (" + removed + ") by " + by);
        }
        return true;
    }

    /**
     * Releases every lock held so far, also those of folders not mounted yet: locks created
     * before this call are dropped when their folder's locks are read.
     */
    public void releaseAll() {
        releasedBefore = System.currentTimeMillis();
        int released = 0;
        for (Map.Entry<FolderInfo, Map<String, Lock>> entry : locks.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                released += entry.getValue().size();
                entry.getValue().clear();
                save(entry.getKey());
            }
        }
        logFine("Released all locks (" + released + " in memory)");
    }

    /** Drops the locks of a folder from memory (they stay on disk). */
    void forget(FolderInfo folderInfo) {
        locks.remove(folderInfo);
    }

    private Map<String, Lock> locksOf(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        Folder folder = repository.getFolder(fileInfo.getFolderInfo());
        if (folder == null) {
            return null;
        }
        return locks.computeIfAbsent(folder.getInfo(), fi -> load(folder));
    }

    private Map<String, Lock> load(Folder folder) {
        Map<String, Lock> folderLocks = new ConcurrentHashMap<>();
        Path file = folder.getSystemSubDir().resolve(LOCKS_FILENAME);
        if (Files.notExists(file)) {
            return folderLocks;
        }
        try {
            JSONArray array = new JSONArray(Files.readString(file, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String name = json.getString("name");
                MemberInfo member = json.has("memberId") ? new MemberInfo(
                    json.optString("memberNick", null), json.getString("memberId"),
                    json.optString("memberNetwork", null)) : null;
                AccountInfo account = json.has("accountOID") || json.has("accountName")
                    ? new AccountInfo(json.optString("accountOID", null),
                        json.optString("accountName", null)) : null;
                long created = json.optLong("created");
                if (created < releasedBefore) {
                    continue;
                }
                folderLocks.put(name, new Lock(FileInfoFactory.lookupInstance(folder.getInfo(),
                    name), member, account, new Date(created)));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            logWarning(folder + ": Unable to read locks from " + file + ": " + e);
        }
        return folderLocks;
    }

    private synchronized void save(FolderInfo folderInfo) {
        Folder folder = repository.getFolder(folderInfo);
        Map<String, Lock> folderLocks = locks.get(folderInfo);
        if (folder == null || folderLocks == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Lock> entry : folderLocks.entrySet()) {
            Lock lock = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("name", entry.getKey());
            json.put("created", lock.getCreated().getTime());
            if (lock.getMemberInfo() != null) {
                json.put("memberId", lock.getMemberInfo().getId());
                json.putOpt("memberNick", lock.getMemberInfo().getNick());
                json.putOpt("memberNetwork", lock.getMemberInfo().getNetworkId());
            }
            if (lock.getAccountInfo() != null) {
                json.putOpt("accountOID", lock.getAccountInfo().getOID());
                json.putOpt("accountName", lock.getAccountInfo().getUsername());
            }
            array.put(json);
        }
        Path file = folder.getSystemSubDir().resolve(LOCKS_FILENAME);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(LOCKS_FILENAME + ".writing");
            Files.writeString(temp, array.toString(), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logWarning(folder + ": Unable to write locks to " + file + ": " + e);
        }
    }
}
