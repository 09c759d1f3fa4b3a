/*
 * Builds org.json objects describing shared file links and the files or folders they point to.
 * toJSON produces the full link record for link management: creator, counters, dates, URLs,
 * permission, password presence and upload settings. convert produces a lighter view of the link's
 * target. It delegates to FolderInfoJSONConverter when the link points at a folder's base
 * directory, otherwise it uses convertFileInfo with its own download and open URL helpers.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileLinkJSONConverter extends PFComponent implements JSONConverter<FileLink> {

    private final static Logger log = Logger.getLogger(FileInfo.class.getName());
    /**
     * Written as "password" for protected links, so the JSON carries only this fixed marker and
     * never the password itself.
     */
    private static final String PASSWORD_UNCHANGED = "PASSWORD_UNCHANGED";

    public FileLinkJSONConverter(Controller controller) {
        super(controller);
    }

    public JSONObject toJSON(Controller controller, FileLink fileLink) throws JSONException {
        FileInfo fileInfo = fileLink.getFileInfo(controller);

        // relLink is built before relName is trimmed, so a root link still ends in "/". For
        // example, directory "docs/a" gives relName "/docs/a", while a base directory gives "/",
        // which then becomes "". That empty value is what sets isRoot.
        String relName = "/" + fileInfo.getDirectory().getRelativeName();
        String relLink = LinkBuilder.buildUrl(controller, "files") + "/" +
                VelocityTools.base64Encode(fileLink.getFolderInfo().getId()) + relName;
        if (relName.length() == 1) {
            relName = "";
        }

        String accountUsername = fileLink.getAccountUsername();

        JSONObject item = new JSONObject();

        // accountDisplayname is always present. It is empty when the link has no username or the
        // account store cannot find it.
        if (StringUtils.isNotBlank(accountUsername)) {
            Account account = DAOProvider.getInstance(controller).getAccountDAO().findByUsername(accountUsername);
            if (account != null) {
                item.put("accountDisplayname", account.getDisplayName());
            } else {
                item.put("accountDisplayname", "");
            }
        } else {
            item.put("accountDisplayname", "");
        }

        item.put("ID", fileLink.getId());
        item.put("name", fileLink.getDisplayName());
        item.put("downloads", fileLink.getDownloads());
        item.put("maxDownloads", fileLink.getMaxDownloads());

        if (null != fileLink.getCreationDate()) {
            item.put("creationDate", Format.formatDateWithTimeCanonical(fileLink.getCreationDate()));
        }

        if (null != fileLink.getExpirationDate()) {
            item.put("expirationDate", Format.formatDateWithTimeCanonical(fileLink.getExpirationDate()));
            item.put("expirationDateMS", fileLink.getExpirationDate().getTime());
        }

        item.put("relName", relName);
        item.put("relLink", relLink);
        item.put("link", LinkBuilder.buildUrl(controller, fileLink.getLinkURI()));
        item.put("downloadUrl", LinkBuilder.buildUrl(controller, fileLink.getDownloadURI()));
        item.put("folder", fileLink.getFolderInfo().getName());
        item.put("folderDisplay", fileLink.getFolderInfo().getLocalizedName() + relName);
        // Falls back to the AccessMode.NO_ACCESS constant when the link has no public permission,
        // and writes the mode's string form otherwise.
        item.put("permission", fileLink.getPublicPermission() != null ?
                (Object) fileLink.getPublicPermission().getMode().toString() : (Object) AccessMode.NO_ACCESS);
        item.put("password", fileLink.isPasswordProtected() ? PASSWORD_UNCHANGED : "");
        item.put("isFile", fileInfo.isFile());
        item.put("documentPublicEditingEnabled", ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(controller));
        item.put("fileID", fileLink.getFolderInfo().getId());
        item.put("isPasswordProtected", fileLink.isPasswordProtected());
        // Anonymous links carry isAnonymous and no accountOid. Links with a creator carry
        // accountOid and no isAnonymous key.
        if (null == fileLink.getCreator()) {
            item.put("isAnonymous", true);
        } else {
            item.put("accountOid", fileLink.getCreator().getOID());
        }
        Folder folder = fileLink.getFolderInfo().getFolder(controller);

        // isDeleted is written only when the folder exists here and a lookup by folder and
        // relative name finds the file.
        if (folder != null) {
            FileInfo fi = folder.getFile(FileInfoFactory.lookupInstance(fileLink.getFolderInfo(), fileLink.getRelativeName()));
            if (fi != null) {
                item.put("isDeleted", fi.isDeleted());
            }
        }

        item.put("isRoot", relName.isEmpty());
        // Uploads count as allowed only for a read-write public permission. The server-wide switch
        // is reported separately, and the two are not combined here.
        item.put("isUploadAllowed", fileLink.getPublicPermission() instanceof FolderReadWritePermission);
        item.put("serverAllowsFileLinkUploads", ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(controller));
        // Any NullPointerException, IOException or JSONException while reading the upload form
        // metadata yields hasUploadForm false and no uploadForm key, instead of failing the whole
        // record.
        try {
            item.put("uploadForm", FileLinkAPIServlet.getUploadFormMetaData(fileLink.getFolderInfo().getFolder(controller)));
            item.put("hasUploadForm", true);
        } catch (NullPointerException | IOException | JSONException e) {
            item.put("hasUploadForm", false);
        }
        return item;
    }

    @Override
    public JSONObject convert(FileLink fileLink) {
        if (fileLink.getFileInfo(getController()).isBaseDirectory()) {
            return convertFolder(fileLink.getFolderInfo());
        } else {
            return convertFileInfo(fileLink.getFileInfo(getController()));
        }
    }

    /**
     * A JSONException stops filling the object and is only logged, so the caller may get a partial
     * object rather than an exception. size is skipped for lookup instances.
     */
    public JSONObject convertFileInfo(FileInfo fileInfo) {
        JSONObject obj = new JSONObject();


        try {
            obj.put("type", fileInfo.isDiretory() ? "dir" : "file");
            obj.put("relativeName", fileInfo.getRelativeName());
            obj.put("fileName", fileInfo.getFilenameOnly());
            if (!fileInfo.isLookupInstance()) {
                obj.put("size", fileInfo.getSize());
            }
            obj.put("resourceURL", getResourceURL(fileInfo));
            // getOpenURL returns null for extensions no viewer handles, and org.json's put with a
            // null value leaves the key out.
            obj.put("openURL", getOpenURL(fileInfo));
            obj.put("externalView", isExternalExtension(getController(), fileInfo.getExtension()));
        } catch (JSONException e) {
            log.fine("Error While Building JSONObject for FileInfo" + fileInfo);
        }
        return obj;
    }

    private String getResourceURL(FileInfo fInfo) {
        return getURL("/download/" + VelocityTools.base64Encode(fInfo.getFolderInfo().getId()) + "/" + VelocityTools.URLEncode(fInfo.getRelativeName()));
    }

    private String getOpenURL(FileInfo fInfo) {
        // Unlike FileInfoJSONConverter, the extension is passed on without lowercasing and may be
        // null.
        if (!isExternalExtension(getController(), fInfo.getExtension())) return null;
        return getURL("/open/" + VelocityTools.base64Encode(fInfo.getFolderInfo().id) + "/" + VelocityTools.URLEncode(fInfo.getRelativeName()));
    }

    private String getURL(String path) {
        return LinkBuilder.buildUrl(getController(), path);
    }

    private boolean isExternalExtension(Controller controller, String extension) {
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.WOPI.handlesExtension(extension, controller)
                | InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller)
                | InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller)
                | InlineViewProvider.BROWSER.handlesExtension(extension, controller);
    }

    private JSONObject convertFolder(FolderInfo folderInfo) {
        return new FolderInfoJSONConverter(getController()).convert(folderInfo);
    }
}
