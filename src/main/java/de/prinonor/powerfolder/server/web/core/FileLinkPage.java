/*
 * The page of a file link, /getlink/<link id>: the linked file with its download (/dl/<link id>),
 * or the files of a linked directory with theirs and, where the link grants read-write and the
 * server takes link uploads, the upload form. The link's own rules decide first: validity,
 * download limit and public permission (FileLink), the password policy, and the password form of
 * a link with a password; the token of a given password goes on with the downloads.
 * The visitor's name and mail that the folder's upload form asked go on with the uploads.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.folder.FileInfoCriteriaFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class FileLinkPage extends PageServlet {

    public FileLinkPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/filelink.vm";
    }

    /**
     * @return whether the link's password rules admit the request: the link has a password where
     *         the policy requires one, and the request gives that password or its token.
     */
    public static boolean admits(Controller controller, FileLink link, HttpServletRequest request) {
        if (isPasswordMissing(controller, link)) {
            return false;
        }
        String secret = ServletUtils.getLinkSecret(request);
        return !link.isPasswordProtected() || link.isCorrectPassword(secret)
            || link.isCorrectToken(secret);
    }

    private static boolean isPasswordMissing(Controller controller, FileLink link) {
        return FileLinkPasswordPolicy.REQUIRED.name().equalsIgnoreCase(
            ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(controller))
            && !link.isPasswordProtected();
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        RequestFolderContext context = RequestFolderContext.getInstanceFromRequest(request);
        FileLink link = context.getFileLink();
        if (link == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        FileInfo item = link.getFileInfo(getController());
        VelocityContext vc = getContext();
        vc.put("link", link);
        if (!link.hasReadPermissions(getController(), item,
            ServletUtils.getRequestHost(request)) || isPasswordMissing(getController(), link))
        {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            vc.put("refused", true);
            return;
        }
        if (!admits(getController(), link, request)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            vc.put("passwordRequired", true);
            vc.put("wrongPassword", ServletUtils.getLinkSecret(request) != null);
            return;
        }
        vc.put("fileLinkToken", link.getPasswordFingerprint());
        vc.put("item", item);
        Folder folder = context.getFolder2();
        if (item.isDiretory() && folder != null) {
            vc.put("entries", folder.searchFiles(FileInfoCriteriaFactory.forFolder(folder,
                link.getRelativeName(), null, false, false)));
            vc.put("uploadEnabled", link.getPublicPermission() instanceof FolderReadWritePermission
                && (ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController())
                || ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController())));
            // The visitor's name and mail from the upload form go on with the uploads.
            vc.put("uploadName", request.getParameter("uploadName"));
            vc.put("uploadMail", request.getParameter("uploadMail"));
        }
    }
}
