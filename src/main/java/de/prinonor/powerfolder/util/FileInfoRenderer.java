/*
 * Produces display strings and HTML fragments for file entries, each method taking a FileInfo and
 * using the controller inherited from PFComponent to reach the folder repository or member nodes.
 * The modifier name and avatar methods share one account lookup that prefers the account stored on
 * the file and falls back to the account of the modifying node. directoryThumbs asks a folder's
 * DAO for up to four non-deleted pictures and turns them into absolute thumbnail links. The name,
 * extension and icon helpers split and classify a file by its extension, and text meant for output
 * goes through VelocityTools.escapeXSite.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.util.FileTypes;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class providing render methods for FileInfo's
 * 
 */
public class FileInfoRenderer extends PFComponent {

    public FileInfoRenderer(Controller controller) {
        super(controller);
    }

    /**
     * Returns the display name of the user that modified the file.
     * 
     * @param fileInfo the file to get the modifier
     * @return the modifier or null if unknown
     */
    public String modifierDisplayName(FileInfo fileInfo) {
        AccountInfo ai = getModifierAccountInfo(fileInfo);
        if (ai == null) {
            return null;
        }
        // The display name is escaped because it is written into markup; an unknown modifier
        // yields null, not an empty string.
        return VelocityTools.escapeXSite(ai.getDisplayName());
    }

    /**
     * Returns the avatar URI of the user that modified the file.
     * 
     * @param fileInfo the file to get the modifier
     * @return the avatar URI or null if the modifier is unknown
     */
    public String modifierAvatarURI(FileInfo fileInfo) {
        AccountInfo ai = getModifierAccountInfo(fileInfo);
        if (ai == null) {
            return null;
        }
        // The account OID becomes the last path segment, and the path stays relative, unlike the
        // absolute thumbnail URLs built in directoryThumbs.
        return "/avatars/" + ai.getOID();
    }

    private AccountInfo getModifierAccountInfo(FileInfo fileInfo) {
        // The account recorded on the file wins; only when it is absent is the modifying node
        // looked up with getNode(controller, false), so null comes back when neither source knows
        // an account.
        AccountInfo ai = fileInfo.getModifiedByAccount();
        if (ai == null) {
            Member member = fileInfo.getModifiedBy().getNode(getController(),
                false);
            if (member != null) {
                ai = member.getAccountInfo();
            }
        }
        return ai;
    }

    /**
     * Returns if a FileInfo is local available. This means some physical file
     * in the local filesystem.
     * 
     * @param fileInfo the file info to get local availibility.
     * @return if the file is local available.
     */
    public boolean local(FileInfo fileInfo) {
        // True only when the folder repository yields a local counterpart for this info.
        return fileInfo.getLocalFileInfo(getController().getFolderRepository()) != null;
    }

    /**
     * Builds one wrapping div holding up to four thumbnail images of the pictures directly in the
     * given directory, or an empty gallery placeholder div when there are none. The directory must
     * resolve to a folder in the repository, because the folder is used for the criteria, the DAO
     * and the thumbnail path without a null check.
     */
    public String directoryThumbs(DirectoryInfo di) {
        Folder folder = di.getFolder(getController().getFolderRepository());
        FileInfoCriteria fic = new FileInfoCriteria();
        fic.addMySelf(folder);
        fic.setPath(di);
        // FILES_ONLY keeps subdirectories out of the results, so only files in this path are
        // counted as pictures.
        fic.setType(FileInfoCriteria.Type.FILES_ONLY);
        Collection<FileInfo> fileInfos = folder.getDAO().findFiles(fic);
        List<FileInfo> images = new ArrayList<FileInfo>(4);
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.isDeleted()) {
                continue;
            }
            if (FileTypes.isPicture(fileInfo.getExtension())) {
                images.add(fileInfo);
            }
            // The size check comes after the add, so the loop stops as soon as the fourth picture
            // is found; which four are shown follows the order the DAO returns.
            if (images.size() >= 4) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"directoryThumbsMain\">");
        for (FileInfo image : images) {
            // The folder id is base64-encoded and the relative name URL-encoded so both fit into
            // the path, and size=64 is passed as a query parameter to the thumbnail path.
            String url = "/thumb/" + VelocityTools.base64Encode(folder.getId())
                + '/'
                + VelocityTools.URLEncode(image.getRelativeName())
                + "?size=64";
            String thumbUrl = LinkBuilder.buildUrl(getController(), url);
            sb.append("<img src=\"");
            sb.append(thumbUrl);
            sb.append("\" class=\"directoryThumbs\"/>");
        }
        // Without pictures the main div still gets content, a placeholder div, so the markup is
        // never empty.
        if (images.isEmpty()) {
            sb.append("<div class=\"galleryFolder\"></div>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * @param fileInfo
     * @return The file name without the extension (Not suitable for urls)
     */
    public String filename(FileInfo fileInfo) {
        String extension = fileInfo.getExtension();
        String filenameOnly = fileInfo.getFilenameOnly();
        // The name is cut by the extension length plus its dot, e.g. "photo.jpg": length 9,
        // extension "jpg" gives end 9 - 3 - 1 = 5, so "photo". This assumes filenameOnly ends with
        // a dot and that extension. Without an extension the whole name is kept.
        int end = filenameOnly.length();
        if (extension.length() > 0) {
            end -= extension.length();
            end--; // remove the '.' before the extension
        }
        return VelocityTools.escapeXSite(filenameOnly.substring(0, end));
    }

    /**
     * 
     * @param fileInfo
     * @return The lowercase filename extension, if any. Empty for music and
     *         pictures. Escaped for output.
     */
    public String extension(FileInfo fileInfo) {
        String extension = fileInfo.getExtension();
        // Music and pictures get no extension text; their type is shown through iconClass instead.
        if (FileTypes.isMusic(extension) || FileTypes.isPicture(extension)) {
            return "";
        }
        // A non-empty extension is lowercased and gets a leading dot, e.g. "PDF" becomes ".pdf".
        if (extension.length() > 0) {
            return "." + VelocityTools.escapeXSite(extension.toLowerCase());
        }
        // Do not prepend . if there is no extension.
        return VelocityTools.escapeXSite(extension.toLowerCase());
    }

    /**
     * Returns the css class for the additional icon.
     * 
     * @param fileInfo
     * @return the css class for the additional icon.
     */
    public String iconClass(FileInfo fileInfo) {
        // A null fileInfo passes a null extension to the FileTypes checks, and anything that is
        // neither music nor a picture falls through to the data icon.
        String extension = fileInfo != null ? fileInfo.getExtension() : null;
        if (FileTypes.isMusic(extension)) {
            return "typeicon_music";
        } else if (FileTypes.isPicture(extension)) {
            return "typeicon_pic";
        }
        return "typeicon_data";
    }
}
