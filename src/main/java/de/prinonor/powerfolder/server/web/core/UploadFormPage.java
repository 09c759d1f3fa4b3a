/*
 * The public upload form of a folder, /preparefilelink?folderID=<folder id>: the address the
 * folders API hands out for the form it keeps in lp<folder id>.json (createUploadForm). The page
 * shows the form's heading and description and asks the visitor's name and e-mail and, where the
 * form has one, its password. The folder service then makes the visitor's upload directory, named
 * after the name, and its read-write link (prepareFileLink, which refuses an expired form), and the
 * visitor goes on to the link's page with its upload form, which sends the name and e-mail with
 * the uploads for the upload notification (UploadNotifier).
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

public class UploadFormPage extends PageServlet {

    public UploadFormPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/upload_form.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Folder folder = RequestFolderContext.getInstanceFromRequest(request).getFolder2();
        JSONObject form = folder != null
            && ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController())
            ? FileLinkAPIServlet.getUploadFormMetaData(folder) : new JSONObject();
        if (!form.has("folderID")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        VelocityContext vc = getContext();
        vc.put("folderID", folder.getId());
        vc.put("heading", form.optString("heading"));
        vc.put("uploadFormDescription", form.optString("description"));
        String password = form.optString("password");
        vc.put("passwordRequired", StringUtils.isNotBlank(password));
        String name = request.getParameter("name");
        if (!"POST".equals(request.getMethod()) || StringUtils.isBlank(name)) {
            return;
        }
        vc.put("name", name);
        String mail = request.getParameter("mail");
        vc.put("mail", mail);
        String given = StringUtils.isBlank(request.getParameter("password")) ? ""
            : request.getParameter("password");
        if (StringUtils.isNotBlank(password) && !MessageDigest.isEqual(
            password.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8)))
        {
            logInfo("Wrong password for the upload form of " + folder + " from "
                + request.getRemoteAddr());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            vc.put("wrongPassword", true);
            return;
        }
        String linkId;
        try {
            linkId = getService(FolderService.class).prepareFileLink(folder.getInfo(), name, null,
                StringUtils.isBlank(password) ? null : password.toCharArray(), null);
        } catch (NotAuthorizedException e) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            vc.put("refused", true);
            return;
        }
        FileLink link = linkId != null ? getDAOProvider().getFileLinkDAO().findByID(linkId) : null;
        if (link == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The visitor gave the password here already; its token opens the link's page. The name
        // and mail go on to its upload form, for the upload notification.
        String token = link.getPasswordFingerprint();
        response.sendRedirect(LinkBuilder.buildUrl(getController(), link.getLinkURI()
            + "?uploadName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
            + (StringUtils.isNotBlank(mail)
                ? "&uploadMail=" + URLEncoder.encode(mail, StandardCharsets.UTF_8) : "")
            + (token != null ? "&fileLinkToken=" + token : "")));
    }
}
