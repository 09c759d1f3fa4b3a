/*
 * Serializes one file or directory entry into an already opened JSONWriter as a single JSON
 * object, for web and API listings. The public write overloads all funnel into one private write,
 * which optionally rewrites the link target to the top folder for subfolder navigation. It then
 * emits the basic attributes, the permission, tags and modification data, builds download and open
 * URLs, and finishes with either lock details or a syncing marker. writeLockFields is static, so
 * other writers can emit the same lock keys outside a full file object.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.SyncStatus;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.VelocityTools;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Writes a FileInfo as a JSON object to a JSONWriter.
 */
public class FileInfoJSONConverter extends PFComponent {

    /**
     * Values written under "webSyncStatus": "edit" when this node or a connected server holds the
     * lock, "locked" when any other member holds it.
     */
    public static final String LOCK_STATUS_EDIT = "edit";
    public static final String LOCK_STATUS_LOCKED = "locked";

    /**
     * Values for the "subFolder" key, written only when an AccessMode is passed; "interrupted"
     * marks a subfolder that does not inherit permissions.
     */
    public static final String SUB_FOLDER_INHERITING = "inheriting";
    public static final String SUB_FOLDER_INTERRUPTED = "interrupted";

    public FileInfoJSONConverter(Controller controller) {
        super(controller);
    }

    /**
     * Appends the lock keys to the current object and does not open or close one, so the caller
     * must already be inside jw.object(). lockTaken hides the device name and makes lockRemovable
     * false. The account username and device id appear only for logged-in callers, and lockCreated
     * falls back to 0 when the lock has no creation date.
     */
    public static void writeLockFields(JSONWriter jw, Lock lock, boolean lockTaken, boolean isLoggedIn)
            throws JSONException {
        jw.key("lockUsername").value(lock.getAccountDisplayName());
        jw.key("lockDeviceName").value(
                (!lockTaken && lock.getMemberInfo() != null) ? lock.getMemberInfo().getNick() : "");
        if (isLoggedIn) {
            jw.key("lockAccountUsername").value(
                    lock.getAccountInfo() != null ? lock.getAccountInfo().getUsername() : "");
            if (lock.getMemberInfo() != null) {
                jw.key("lockDeviceId").value(lock.getMemberInfo().id);
            }
        }
        jw.key("lockCreated").value(lock.getCreated() != null ? lock.getCreated().getTime() : 0);
        jw.key("lockRemovable").value(!lockTaken);
    }

    public void write(JSONWriter jw, FileInfo fInfo) throws JSONException {
        write(jw, fInfo, null, null, null);
    }

    public void write(JSONWriter jw, FileInfo info, AccessMode mode, FolderInfo fInfo) throws JSONException {
        write(jw, info, null, mode, fInfo);
    }

    public void write(JSONWriter jw, FileInfo fInfo, Account account) throws JSONException {
        write(jw, fInfo, account, null, null);
    }

    /**
     * Both fInfo and jw are checked first, so a null argument fails before any output is written.
     * mode takes precedence over account for the permission key. fInfo2 only decides the subFolder
     * value.
     */
    private void write(JSONWriter jw, FileInfo fInfo, Account account, AccessMode mode, FolderInfo fInfo2)
            throws JSONException {
        Reject.ifNull(fInfo, "File Info");
        Reject.ifNull(jw, "JSON writer");
        Controller controller = getController();
        FolderInfo folderInfoOfFile = fInfo.getFolderInfo();
        FolderInfo folderToLinkTo = folderInfoOfFile;
        String fileNameForFileLink = fInfo.getRelativeName();
        // In navigation view for an account, a subfolder file is addressed through its top folder.
        // For example, location path "a/b" and file "x.txt" give relativeName "a/b/x.txt", and
        // that path is reused for the download and open URLs.
        if (account != null && folderInfoOfFile.isSubFolder()
                && folderInfoOfFile.getTopFolder() != null && SubFolderNavigation.isNavigationView(controller)) {
            folderToLinkTo = folderInfoOfFile.getTopFolder();
            fileNameForFileLink = folderInfoOfFile.locationPath() + "/" + fileNameForFileLink;
        }
        boolean isDir = fInfo.isDiretory();

        jw.object();

        if (isDir) {
            jw.key("type").value("dir");
        } else {
            jw.key("type").value("file");
        }

        jw.key("deleted").value(fInfo.isDeleted());
        // True when the folder repository yields a local FileInfo for this entry, meaning this
        // node has its own record of it.
        jw.key("local").value(fInfo.getLocalFileInfo(controller.getFolderRepository()) != null);
        jw.key("relativeName").value(fileNameForFileLink);
        jw.key("fileName").value(fInfo.getFilenameOnly());
        jw.key("folderName").value(folderToLinkTo.getLocalizedName());

        jw.key("size").value(fInfo.getSize());
        jw.key("version").value(fInfo.getVersion());

        // With a mode, permission is the mode name and subFolder falls back to "inheriting" when
        // fInfo2 is null. With only an account, permission comes from that account's access on the
        // file's own folder, not the top folder used for links. With neither, no permission key is
        // written.
        if (mode != null) {
            jw.key("permission").value(mode.name());
            jw.key("subFolder").value(
                    fInfo2 != null && !fInfo2.inheritsPermissions() ? SUB_FOLDER_INTERRUPTED : SUB_FOLDER_INHERITING);
        } else if (account != null) {
            jw.key("permission").value(account.getAllowedAccess(folderInfoOfFile).name());
        }

        jw.key("tags").array();
        for (String tag : fInfo.getTagsList()) {
            jw.value(tag);
        }
        jw.endArray();

        if (null != fInfo.getModifiedDate()) {
            jw.key("modifiedDate").value(Format.formatDateWithTimeCanonical(fInfo.getModifiedDate()));
            jw.key("modifiedDateMS").value(fInfo.getModifiedDate().getTime());
        }
        // The modifying device's nick is shown only when that device is not a server.
        if (fInfo.getModifiedBy() != null && !fInfo.getModifiedBy().getNode(getController(), true).isServer()) {
            jw.key("modifiedBy").value(fInfo.getModifiedBy().getNick());
        }
        if (fInfo.getModifiedByAccount() != null) {
            jw.key("modifiedByAccount").value(fInfo.getModifiedByAccount().getDisplayName());
            // The display name is always written, but the username is left out for the
            // UNKNOWN_FROM_ARCHIVE placeholder account.
            if (!FileInfo.UNKNOWN_FROM_ARCHIVE.equals(fInfo.getModifiedByAccount())) {
                jw.key("modifiedByAccountUsername").value(fInfo.getModifiedByAccount().getUsername());
            }
        }

        String resourceURL;
        if (isDir) {
            resourceURL = getURL(
                    "/download/" + VelocityTools.base64Encode(folderToLinkTo.id) + "/" + VelocityTools.URLEncode(fileNameForFileLink));
        } else {
            String fileExt = fInfo.getExtension();
            // Files without an extension get no externalView or openURL key. Directories never get
            // them.
            if (fileExt != null) {
                jw.key("externalView").value(isExternalExtension(controller, fileExt));
                if (isExternalExtension(controller, fileExt)) {
                    jw.key("openURL").value(getOpenURL(folderToLinkTo.id, fileNameForFileLink));
                }
            }
            resourceURL = getURL(
                    "/download/" + VelocityTools.base64Encode(folderToLinkTo.id) + "/" + VelocityTools.URLEncode(fileNameForFileLink));
        }
        jw.key("resourceURL").value(resourceURL);


        // Lock state wins over sync state, so a locked file never reports "syncing". A locked file
        // whose lock object is null gets no status at all.
        if (fInfo.isLocked(getController())) {
            Lock lock = fInfo.getLock(getController());
            if (lock != null) {
                // Display lock status
                String lockStatus = LOCK_STATUS_LOCKED;
                boolean isLocked = false;
                // isLocked ends up true if the lock owner is either this node or any connected
                // server. writeLockFields then reports lockRemovable false and hides the device
                // name.
                if (getMySelf().getInfo().equals(lock.getMemberInfo())) {
                    lockStatus = LOCK_STATUS_EDIT;
                    isLocked = true;
                }
                for (Member server : getController().getNodeManager().getNodesAsCollection()) {
                    if (server.isServer() && server.getInfo().equals(lock.getMemberInfo())) {
                        lockStatus = LOCK_STATUS_EDIT;
                        isLocked = true;
                    }
                }
                jw.key("webSyncStatus").value(lockStatus);
                // isLoggedIn is false here, so the lock account username and device id are never
                // emitted by this path.
                writeLockFields(jw, lock, isLocked, false);
            }
        } else if (SyncStatus.of(getController(), fInfo) == SyncStatus.SYNCING) {
            jw.key("webSyncStatus").value("syncing");
        }

        jw.endObject();
    }

    private boolean isExternalExtension(Controller controller, String extension) {
        String ext = StringUtils.lowerCase(extension);
        // The non-short-circuit | asks every provider in turn, even once one has already matched.
        // The extension is lowercased first, so "DOCX" and "docx" behave the same.
        return InlineViewProvider.ONLYOFFICE.handlesExtension(ext, controller) |
                InlineViewProvider.WOPI.handlesExtension(ext, controller) |
                InlineViewProvider.MS_OFFICE.handlesExtension(ext, controller) |
                InlineViewProvider.GOOGLE_DOCS.handlesExtension(ext, controller) |
                InlineViewProvider.BROWSER.handlesExtension(ext, controller);
    }

    private String getURL(String path) {
        return LinkBuilder.buildUrl(getController(), path);
    }

    private String getOpenURL(String folderID, String relativeName) {
        return getURL(
                "/open/" + VelocityTools.base64Encode(folderID) + "/" + VelocityTools.URLEncode(relativeName));
    }
}
