/*
 * The file records of one folder, by domain: the own domain holds this node's records of its disk
 * files (kept up to date by the folder's scans), other domains the records other members reported
 * (by their node id). Held in memory and written as JSON lines (one record per line) to the file
 * FileInfos.json in the folder's system directory; store marks the records dirty and save writes
 * them when something changed. When the folder gets a changed description (rename, inheritance),
 * the records are rebased onto it.
 */
package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.Reject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class FileInfoDAO {

    private static final Logger LOG = Logger.getLogger(FileInfoDAO.class.getName());

    /** The domain of this node's own records. */
    public static final String DOMAIN_MYSELF = "";

    /** Name of the file holding the records in the folder's system directory. */
    public static final String DB_FILENAME = "FileInfos.json";

    private final Path dbFile;
    private volatile FolderInfo folderInfo;
    /** Records by domain, then by relative name. */
    private final Map<String, Map<String, FileInfo>> domains = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    /**
     * @param folderInfo
     *            the folder of the records
     * @param dbFile
     *            the file to load the records from and save them to
     */
    public FileInfoDAO(FolderInfo folderInfo, Path dbFile) {
        Reject.ifNull(folderInfo, "Folder");
        this.folderInfo = folderInfo;
        this.dbFile = dbFile;
    }

    private static String domainKey(String domain) {
        return domain == null ? DOMAIN_MYSELF : domain;
    }

    private Map<String, FileInfo> records(String domain) {
        return domains.computeIfAbsent(domainKey(domain), d -> new ConcurrentHashMap<>());
    }

    /**
     * @param fileInfo
     *            names the file (by relative name)
     * @param domain
     *            the domain, null for this node's own records
     * @return the record of the file in the domain, null if none
     */
    public FileInfo find(FileInfo fileInfo, String domain) {
        if (fileInfo == null) {
            return null;
        }
        Map<String, FileInfo> records = domains.get(domainKey(domain));
        return records == null ? null : records.get(fileInfo.getRelativeName());
    }

    /** @return all records of the domain (null for this node's own records). */
    public Collection<FileInfo> findAllFiles(String domain) {
        Map<String, FileInfo> records = domains.get(domainKey(domain));
        return records == null ? Collections.emptyList() : new ArrayList<>(records.values());
    }

    /** @return the domains that hold records, the own one as DOMAIN_MYSELF. */
    public Collection<String> getDomains() {
        return new ArrayList<>(domains.keySet());
    }

    /**
     * @return the records of the criteria's domains (this node's own if none are named) that
     *         match the criteria, in the criteria's order and up to its maximum number.
     */
    public List<FileInfo> findFiles(FileInfoCriteria criteria) {
        Collection<String> searched = criteria.getDomains().isEmpty()
            ? Collections.singleton(DOMAIN_MYSELF) : criteria.getDomains();
        List<FileInfo> result = new ArrayList<>();
        for (String domain : searched) {
            Map<String, FileInfo> records = domains.get(domainKey(domain));
            if (records == null) {
                continue;
            }
            for (FileInfo fileInfo : records.values()) {
                if (criteria.matches(fileInfo)) {
                    result.add(fileInfo);
                }
            }
        }
        Comparator<FileInfo> order = criteria.getComparator();
        result.sort(order != null ? order : Comparator.comparing(FileInfo::getRelativeName));
        if (criteria.getMaxResults() > 0 && result.size() > criteria.getMaxResults()) {
            return new ArrayList<>(result.subList(0, criteria.getMaxResults()));
        }
        return result;
    }

    /** @return the number of records (deleted ones too) in the domain. */
    public int count(String domain) {
        Map<String, FileInfo> records = domains.get(domainKey(domain));
        return records == null ? 0 : records.size();
    }

    /** Stores the records in the domain (null for this node's own), replacing earlier ones. */
    public void store(String domain, FileInfo... fileInfos) {
        Map<String, FileInfo> records = records(domain);
        for (FileInfo fileInfo : fileInfos) {
            records.put(fileInfo.getRelativeName(), fileInfo);
        }
        dirty = true;
    }

    /** Removes the records from the domain. */
    public void delete(String domain, FileInfo... fileInfos) {
        Map<String, FileInfo> records = domains.get(domainKey(domain));
        if (records == null) {
            return;
        }
        for (FileInfo fileInfo : fileInfos) {
            records.remove(fileInfo.getRelativeName());
        }
        dirty = true;
    }

    /** Removes all records of the domain. */
    public void deleteDomain(String domain) {
        if (domains.remove(domainKey(domain)) != null) {
            dirty = true;
        }
    }

    /**
     * Rebases all records onto the changed description of the folder (same id). The database file
     * does not hold the description, so nothing needs to be written.
     */
    public synchronized void changeFolderInfo(FolderInfo newFolderInfo) {
        Reject.ifFalse(folderInfo.equals(newFolderInfo), newFolderInfo + " is another folder");
        folderInfo = newFolderInfo;
        for (Map<String, FileInfo> records : domains.values()) {
            records.replaceAll((name, fileInfo) -> rebase(fileInfo, newFolderInfo));
        }
    }

    private static FileInfo rebase(FileInfo f, FolderInfo folderInfo) {
        if (f.isDeleted()) {
            return FileInfoFactory.unmarshallDeletedFile(folderInfo, f.getRelativeName(),
                f.getOID(), f.getModifiedBy(), f.getModifiedByAccount(), f.getModifiedDate(),
                f.getVersion(), f.getHashes(), f.isDiretory(), f.getTags());
        }
        return FileInfoFactory.unmarshallExistingFile(folderInfo, f.getRelativeName(), f.getOID(),
            f.getSize(), f.getModifiedBy(), f.getModifiedByAccount(), f.getModifiedDate(),
            f.getVersion(), f.getHashes(), f.isDiretory(), f.getTags());
    }

    /** Reads the records from the database file, if there is one. */
    public synchronized void load() throws IOException {
        domains.clear();
        if (dbFile == null || Files.notExists(dbFile)) {
            dirty = false;
            return;
        }
        int lineNumber = 0;
        try (BufferedReader reader = Files.newBufferedReader(dbFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(line);
                    FileInfo fileInfo = fromJSON(folderInfo, json);
                    records(json.optString("domain", DOMAIN_MYSELF))
                        .put(fileInfo.getRelativeName(), fileInfo);
                } catch (JSONException | IllegalArgumentException e) {
                    LOG.warning(dbFile + ": skipping unreadable record in line " + lineNumber
                        + ": " + e);
                }
            }
        }
        dirty = false;
    }

    /** Writes the records to the database file if they changed since the last load or save. */
    public synchronized void save() throws IOException {
        if (!dirty || dbFile == null) {
            return;
        }
        Files.createDirectories(dbFile.getParent());
        Path temp = dbFile.resolveSibling(DB_FILENAME + ".writing");
        dirty = false;
        try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Map<String, FileInfo>> domain : domains.entrySet()) {
                for (FileInfo fileInfo : domain.getValue().values()) {
                    JSONObject json = toJSON(fileInfo);
                    if (!DOMAIN_MYSELF.equals(domain.getKey())) {
                        json.put("domain", domain.getKey());
                    }
                    writer.write(json.toString());
                    writer.newLine();
                }
            }
        } catch (IOException | RuntimeException e) {
            dirty = true;
            throw e;
        }
        try {
            Files.move(temp, dbFile, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.move(temp, dbFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e2) {
                dirty = true;
                throw e2;
            }
        }
    }

    /** @return true if records changed since the last load or save. */
    public boolean isDirty() {
        return dirty;
    }

    /** @return the record as JSON object (as written to the database file). */
    public static JSONObject toJSON(FileInfo fileInfo) {
        JSONObject json = new JSONObject();
        json.put("name", fileInfo.getRelativeName());
        json.put("dir", fileInfo.isDiretory());
        json.put("deleted", fileInfo.isDeleted());
        json.put("size", fileInfo.getSize());
        json.put("version", fileInfo.getVersion());
        if (fileInfo.getModifiedDate() != null) {
            json.put("modified", fileInfo.getModifiedDate().getTime());
        }
        json.putOpt("oid", fileInfo.getOID());
        json.putOpt("hashes", fileInfo.getHashes());
        json.putOpt("tags", fileInfo.getTags());
        MemberInfo member = fileInfo.getModifiedBy();
        if (member != null) {
            json.put("memberId", member.getId());
            json.putOpt("memberNick", member.getNick());
            json.putOpt("memberNetwork", member.getNetworkId());
        }
        AccountInfo account = fileInfo.getModifiedByAccount();
        if (account == FileInfo.UNKNOWN_FROM_ARCHIVE) {
            json.put("accountUnknown", true);
        } else if (account != null) {
            json.putOpt("accountOID", account.getOID());
            json.putOpt("accountName", account.getUsername());
        }
        return json;
    }

    /** @return the record of the folder read from a JSON object written by toJSON. */
    public static FileInfo fromJSON(FolderInfo folderInfo, JSONObject json) {
        String name = json.getString("name");
        Date modified = json.has("modified") ? new Date(json.getLong("modified")) : null;
        MemberInfo member = json.has("memberId") ? new MemberInfo(json.optString("memberNick", null),
            json.getString("memberId"), json.optString("memberNetwork", null)) : null;
        AccountInfo account = null;
        if (json.optBoolean("accountUnknown")) {
            account = FileInfo.UNKNOWN_FROM_ARCHIVE;
        } else if (json.has("accountOID") || json.has("accountName")) {
            account = new AccountInfo(json.optString("accountOID", null),
                json.optString("accountName", null));
        }
        String oid = json.optString("oid", null);
        String hashes = json.optString("hashes", null);
        String tags = json.optString("tags", null);
        int version = json.getInt("version");
        boolean dir = json.optBoolean("dir");
        if (json.optBoolean("deleted")) {
            return FileInfoFactory.unmarshallDeletedFile(folderInfo, name, oid, member, account,
                modified, version, hashes, dir, tags);
        }
        return FileInfoFactory.unmarshallExistingFile(folderInfo, name, oid, json.optLong("size"),
            member, account, modified, version, hashes, dir, tags);
    }
}
