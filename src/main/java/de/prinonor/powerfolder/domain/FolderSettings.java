/*
 * Persists one folder's settings as a Hibernate-cached entity whose id is the folder's own id:
 * hosting server, storage base path, sync profile, archive version count, organization, storage
 * and item counters, moderation and a block counter. The setters for path, archive versions and
 * sync profile report whether the value changed, so callers can tell a real update from a no-op.
 * The base path is stored as a string column and turned into a Path on demand, with encrypted
 * storage mapped to a crypto path on every read. Audit fields are created lazily before creation
 * or modification is recorded.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.jetbrains.annotations.NotNull;

@Entity
@Table(indexes = {
        @Index(name = "IDX_FOSET_ORG_ID", columnList = "organizationOID")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FolderSettings implements Serializable, Auditable {
    // Each constant equals the name of the field it refers to.
    public static final String PROPERTYNAME_ID = "id";
    public static final String PROPERTYNAME_FOLDER = "folder";
    public static final String PROPERTYNAME_SERVER = "server";
    public static final String PROPERTYNAME_SYNC_PROFILE = "syncProfile";
    public static final String PROPERTYNAME_BASE_PATH = "basePath";
    public static final String PROPERTYNAME_ORGANIZATION_ID = "organizationOID";
    public static final String PROPERTYNAME_USED_STORAGE = "usedStorage";
    public static final String PROPERTYNAME_ARCHIVED_STORAGE = "archivedStorage";
    public static final String PROPERTYNAME_ITEMS_COUNT = "itemsCount";
    public static final String PROPERTYNAME_BLOCKS = "blocks";
    public static final String PROPERTYNAME_MODERATED = "moderated";

    private static final long serialVersionUID = 100L;

    // Assigned only by the public constructor from the folder's id; nothing generates it.
    @Id
    private String id;

    @ManyToOne
    @JoinColumn(name = "folderInfo_id")
    private FolderInfo folder;

    @ManyToOne
    @JoinColumn(name = "serverInfo_id")
    private ServerInfo server;

    private String organizationOID;

    @Column(length = 2048)
    private String basePath;

    // Not persisted, so after loading it is null until getBasePath or setBasePath rebuilds it from
    // basePath.
    @Transient
    private Path theRealPath;
    private int archiveVersions;
    private String syncProfile;
    private int blocks;
    private boolean moderated;

    // These counters start at zero for new instances; being boxed, they can still be set to null.
    private Long usedStorage = 0L;

    private Long archivedStorage = 0L;

    private Long itemsCount = 0L;


    @Embedded
    @Fetch(FetchMode.JOIN)
    public AuditFields auditFields = new AuditFields();

    // Leaves id and folder null.
    @SuppressWarnings("unused")
    protected FolderSettings() {
    }

    public FolderSettings(@NotNull FolderInfo folder) {
        // Meta folders are refused before any field is set, so such an instance never exists.
        Reject.ifTrue(folder.isMetaFolder(), String.format("%s: Creating folder settings on meta folder not allowed", folder));
        this.id = folder.id;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public void setFolder(FolderInfo folder) {
        this.folder = folder;
    }

    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    // True with either a non-blank base path or a server set; a path alone is enough even without
    // a server.
    public boolean isStoredInCloud() {
        return StringUtils.isNotBlank(basePath) || server != null;
    }

    public boolean isStoredInFederation() {
        return server != null && server.isFederatedService();
    }

    // The plain Path is cached on first use, but a path ending in the encryption suffix is mapped
    // to a fresh crypto path on every call and the cache is not returned. A blank or null basePath
    // without that suffix yields null.
    public Path getBasePath() {
        if (theRealPath == null && StringUtils.isNotBlank(basePath)) {
            theRealPath = Paths.get(basePath);
        }

        // This tests only for null, so a blank string still reaches the suffix check.
        if (basePath != null && EncryptedFileSystemUtils.endsWithEncryptionSuffix(Paths.get(basePath))) {
            return EncryptedFileSystemUtils.getCryptoPath(Paths.get(basePath));
        } else {
            return theRealPath;
        }
    }

    // Returns false and leaves the cache untouched when the value is equal, including null to
    // null. Otherwise the cached Path is replaced at once, so getBasePath never serves a path for
    // the old string.
    public boolean setBasePath(String basePath) {
        if (Util.equals(this.basePath, basePath)) {
            return false;
        }

        this.basePath = basePath;

        if (StringUtils.isNotBlank(this.basePath)) {
            theRealPath = Paths.get(this.basePath);
        } else {
            theRealPath = null;
        }
        return true;
    }


    // Unlike getBasePath, this gives the stored string with no encryption mapping.
    public String getStoragePathAsString() {
        return basePath;
    }

    public int getArchiveVersions() {
        return archiveVersions;
    }

    // Returns false for an unchanged value, true after storing a new one.
    public boolean setArchiveVersions(int archiveVersions) {
        if (this.archiveVersions == archiveVersions) {
            return false;
        }
        this.archiveVersions = archiveVersions;
        return true;
    }

    public String getSyncProfile() {
        return syncProfile;
    }

    public boolean setSyncProfile(String syncProfile) {

        if (Util.equals(this.syncProfile, syncProfile)) {
            return false;
        }
        this.syncProfile = syncProfile;
        return true;
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    // Goes through getBasePath, so an encrypted folder's statistic is read from its crypto path
    // under the system subdirectory; null when no base path resolves.
    public FolderStatisticInfo loadStatistic() {
        if (getBasePath() == null) {
            return null;
        }

        return FolderStatisticInfo.load(getBasePath().resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR).resolve("FolderStatistic"));
    }

    public Long getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(Long usedStorage) {
        this.usedStorage = usedStorage;
    }

    public Long getArchivedStorage() {
        return archivedStorage;
    }

    public void setArchivedStorage(Long archivedStorage) {
        this.archivedStorage = archivedStorage;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
    }

    public int getBlocks() {
        return blocks;
    }

    /**
     * @return true if this folder is currently blocked, i.e. has at least one block
     */
    public boolean isBlocked() {
        // Blocks nest: two block calls need two unblock calls before this turns false.
        return blocks > 0;
    }

    public void block() {
        blocks++;
    }

    // The count never drops below zero. Every call is logged at INFO with a stack dump, even when
    // the count was already zero.
    public void unblock() {
        if (blocks > 0) {
            blocks--;
        }
        Logger.getLogger(de.prinonor.powerfolder.disk.FolderSettings.class.getName()).log(Level.INFO, folder + ": " +
                "Unblocked called", new StackDump());
    }

    public void clearBlocks() {
        // Drops all nested blocks at once, whatever their count.
        this.blocks = 0;
    }

    public boolean isModerated() {
        return moderated;
    }

    public void setModerated(boolean moderated) {
        // Only turning moderation on is checked; turning it off always passes, and a null folder
        // skips the check.
        Reject.ifTrue(moderated && folder != null && folder.isSubFolder(), "Only a top folder can be moderated: " + folder);
        this.moderated = moderated;
    }

    @Override
    public String toString() {
        return "FolderSettings " + folder + " stored on: " + server;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; base path, profile, counters and blocks are not
        // part of identity.
        return Objects.hash(folder, id, server);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FolderSettings that)) return false;
        return Objects.equals(folder, that.folder) && Objects.equals(id, that.id) && Objects.equals(server, that.server);
    }

    @Override
    public void setCreatedNowBy(Account createdBy) {
        auditFields().setCreatedNowBy(createdBy);
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        auditFields().setModifiedNowBy(modifiedBy);
    }

    // Creates the embedded fields when they are null, for instance when Hibernate loads an
    // embedded value whose columns are all null, so the audit setters never act on null.
    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }
}
