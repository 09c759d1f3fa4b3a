/*
 * A public link to a file or directory of a folder ("share link"): whoever has the link id may
 * read, or with a read/write permission also upload, within the linked item, as long as the link
 * has not expired, its download limit is not reached and, if it has a password, the password (or
 * the token derived from it) is given. A link on a subfolder that inherits its permissions is kept
 * under the top folder, as the FileLinkDAO looks it up. The password is stored salted and hashed.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.PermissionConverter;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "FileLink", indexes = {
    @Index(name = "IDX_FILELINK_FOLDER", columnList = "folderInfo_id"),
    @Index(name = "IDX_FILELINK_CREATOR", columnList = "oid") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FileLink implements Serializable {

    private static final long serialVersionUID = 100L;
    private static final Logger LOG = Logger.getLogger(FileLink.class.getName());
    private static final PermissionConverter PERMISSIONS = new PermissionConverter();

    /** URI of the page of the link, below the server root. */
    private static final String LINK_URI_PREFIX = "/getlink/";
    /** URI of the direct download of the link, below the server root. */
    private static final String DOWNLOAD_URI_PREFIX = "/dl/";

    @Id
    @Column(length = 128)
    private String id;

    @ManyToOne
    @JoinColumn(name = "folderInfo_id")
    private FolderInfo folderInfo;

    /** The linked item in the folder, "" for the folder itself. */
    @Column(length = 2048)
    private String relativeName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    /** Null for a link that never expires. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;

    /** The account that made the link (columns oid and username), null for anonymous links. */
    @Embedded
    private AccountInfo creator;

    /** Id of the folder permission the link grants, as PermissionConverter writes it. */
    @Column(length = 1024)
    private String publicPermission;

    /** Salted hash of the password, null for a link without password. */
    @Column(length = 512)
    private String password;

    /** 0 or less for no limit. */
    private int maxDownloads = -1;

    private int downloads;

    // For Hibernate
    protected FileLink() {
    }

    /**
     * @param fileInfo
     *            the linked file or directory.
     * @param randomId
     *            true for a random id, false for an id that follows from folder and path, so the
     *            same item gets the same link id again after the link was removed.
     */
    public FileLink(FileInfo fileInfo, boolean randomId) {
        Reject.ifNull(fileInfo, "FileInfo is null");
        FileInfo linked = fileInfo;
        FolderInfo foInfo = fileInfo.getFolderInfo();
        if (foInfo.isSubFolder() && foInfo.inheritsPermissions()) {
            linked = FileInfoFactory.mapToTopFolder(fileInfo);
        }
        this.folderInfo = linked.getFolderInfo();
        this.relativeName = linked.getRelativeName();
        this.id = randomId ? IdGenerator.makeId() : idOf(folderInfo, relativeName);
        this.creationDate = new Date();
    }

    private static String idOf(FolderInfo folderInfo, String relativeName) {
        byte[] digest = sha256(folderInfo.getId() + '/' + relativeName);
        return Base58.encode(Arrays.copyOf(digest, 16));
    }

    public String getId() {
        return id;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public String getRelativeName() {
        return relativeName;
    }

    /**
     * Points the link at a new place of its item in the same folder, after the item was moved.
     */
    public void moveTo(String newRelativeName) {
        Reject.ifNull(newRelativeName, "Relative name is null");
        this.relativeName = newRelativeName;
    }

    /**
     * @return the linked item: the one the folder knows if it is mounted here, otherwise a lookup
     *         instance of folder and path.
     */
    public FileInfo getFileInfo(Controller controller) {
        FileInfo lookup = relativeName == null || relativeName.isEmpty()
            ? FileInfoFactory.lookupDirectory(folderInfo, "")
            : FileInfoFactory.lookupInstance(folderInfo, relativeName);
        Folder folder = controller.getFolderRepository().getFolder(folderInfo);
        if (folder != null) {
            FileInfo known = folder.getFile(lookup);
            if (known != null) {
                return known;
            }
        }
        return lookup;
    }

    /**
     * @return the linked item on disk, null if its folder is not mounted here.
     */
    public Path getDiskFile(Controller controller) {
        Folder folder = controller.getFolderRepository().getFolder(folderInfo);
        if (folder == null) {
            return null;
        }
        return folder.getDiskFile(getFileInfo(controller));
    }

    /**
     * @return the name of the linked item, the folder name for a link on the whole folder.
     */
    public String getDisplayName() {
        if (StringUtils.isBlank(relativeName)) {
            return folderInfo.getLocalizedName();
        }
        return relativeName.substring(relativeName.lastIndexOf('/') + 1);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public AccountInfo getCreator() {
        return creator;
    }

    public void setCreator(AccountInfo creator) {
        this.creator = creator;
    }

    /**
     * @return the user name of the creator, null for an anonymous link.
     */
    public String getAccountUsername() {
        return creator != null ? creator.getUsername() : null;
    }

    public FolderPermission getPublicPermission() {
        Permission permission = PERMISSIONS.convertToEntityAttribute(publicPermission);
        return permission instanceof FolderPermission ? (FolderPermission) permission : null;
    }

    public void setPublicPermission(FolderPermission permission) {
        this.publicPermission = PERMISSIONS.convertToDatabaseColumn(permission);
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads;
    }

    public int getDownloads() {
        return downloads;
    }

    /** Counts one download through the link, towards its download limit. */
    public void countDownload() {
        downloads++;
    }

    /**
     * @param newPassword
     *            the new password; null or blank removes the password.
     */
    public void setPassword(String newPassword) {
        this.password = StringUtils.isBlank(newPassword) ? null
            : LoginUtil.hashAndSalt(newPassword.toCharArray());
    }

    public boolean isPasswordProtected() {
        return StringUtils.isNotBlank(password);
    }

    public boolean isCorrectPassword(String candidate) {
        return isPasswordProtected() && candidate != null
            && LoginUtil.matches(candidate.toCharArray(), password);
    }

    /**
     * @return a short value that changes whenever the password changes, null for a link without
     *         password. A client that has given the password proves it with this token, and
     *         tokens bound to the link (WOPI) end with a password change.
     */
    public String getPasswordFingerprint() {
        if (!isPasswordProtected()) {
            return null;
        }
        return Base58.encode(Arrays.copyOf(sha256(id + ':' + password), 16));
    }

    public boolean isCorrectToken(String token) {
        String fingerprint = getPasswordFingerprint();
        return fingerprint != null && token != null && MessageDigest.isEqual(
            fingerprint.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the URI of the link page, below the server root.
     */
    public String getLinkURI() {
        return LINK_URI_PREFIX + id;
    }

    /**
     * @return the URI of the direct download, below the server root.
     */
    public String getDownloadURI() {
        return DOWNLOAD_URI_PREFIX + id;
    }

    /**
     * @param server
     *            the server whose web address the link is given with, null for the address below
     *            the server root only.
     * @return the link as the clients see it. The password is the stored (hashed) one.
     */
    public ShareLinkInfo toShareLinkInfo(ServerInfo server) {
        String url = getLinkURI();
        if (server != null && StringUtils.isNotBlank(server.getWebUrl())) {
            String base = server.getWebUrl();
            url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + url;
        }
        FolderPermission permission = getPublicPermission();
        boolean uploadEnabled = permission != null
            && permission.getMode().ordinal() >= AccessMode.READ_WRITE.ordinal();
        return new ShareLinkInfo(id, folderInfo.getId(), relativeName, url, expirationDate,
            Math.max(maxDownloads, 0), password, uploadEnabled);
    }

    /**
     * @param host
     *            the host the request was sent to, named when access is refused.
     * @return true if the link is valid now and lets its users read the file.
     */
    public boolean hasReadPermissions(Controller controller, FileInfo fileInfo, String host) {
        return grants(AccessMode.READ, fileInfo, host);
    }

    /**
     * @param password
     *            the password of the link, or the token derived from it; needed only if the link
     *            has a password.
     * @return true if the link is valid now and lets its users write the file.
     */
    public boolean hasWritePermissions(Controller controller, FileInfo fileInfo,
        String password)
    {
        if (isPasswordProtected() && !isCorrectPassword(password) && !isCorrectToken(password)) {
            LOG.fine(this + ": Wrong or no password to write " + fileInfo);
            return false;
        }
        return grants(AccessMode.READ_WRITE, fileInfo, null);
    }

    private boolean grants(AccessMode mode, FileInfo fileInfo, String host) {
        String refused = null;
        FolderPermission permission = getPublicPermission();
        if (fileInfo == null) {
            refused = "no file";
        } else if (expirationDate != null && expirationDate.before(new Date())) {
            refused = "expired " + expirationDate;
        } else if (maxDownloads > 0 && downloads >= maxDownloads) {
            refused = "download limit of " + maxDownloads + " reached";
        } else if (permission == null || permission.getMode().ordinal() < mode.ordinal()) {
            refused = "grants " + (permission != null ? permission.getMode() : AccessMode.NO_ACCESS);
        } else if (!covers(fileInfo)) {
            refused = fileInfo + " is not within the link";
        }
        if (refused != null) {
            LOG.fine(this + ": No " + mode + " access" + (host != null ? " on " + host : "")
                + ", " + refused);
            return false;
        }
        return true;
    }

    /**
     * @return true if the file is the linked item or lies below the linked directory.
     */
    private boolean covers(FileInfo fileInfo) {
        FileInfo file = fileInfo;
        FolderInfo foInfo = fileInfo.getFolderInfo();
        if (foInfo.isSubFolder() && foInfo.inheritsPermissions()) {
            file = FileInfoFactory.mapToTopFolder(fileInfo);
        }
        if (!folderInfo.equals(file.getFolderInfo())) {
            return false;
        }
        if (StringUtils.isBlank(relativeName)) {
            return true;
        }
        String name = file.getRelativeName();
        return name.equals(relativeName) || name.startsWith(relativeName + '/');
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    @Override
    public String toString() {
        return "FileLink " + id + " to " + folderInfo + '/' + relativeName;
    }
}
