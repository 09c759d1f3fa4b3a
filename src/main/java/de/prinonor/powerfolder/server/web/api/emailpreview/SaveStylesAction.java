/*
 * Overwrites the one email stylesheet shared by all templates with the CSS sent in the data
 * parameter, then asks the root folder to rescan it. Unlike template saves, there is no name
 * resolution and no sandbox check here. Only permissions and the presence of the parameter gate
 * the write.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FileInfoFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Save edited CSS styles for the shared email.css file.
 */
public class SaveStylesAction extends AbstractEmailPreviewAction {

    public SaveStylesAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        if (!checkPermissions(request, response)) return;

        String source = request.getParameter("data");
        if (source == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing data parameter");
            return;
        }
        Path cssFile = getEmailCssPath();

        // Parent directories are created so the write also works before any style was customized;
        // an existing file is replaced entirely.
        Files.createDirectories(cssFile.getParent());
        Files.writeString(cssFile, source);

        // Re-scan the changed file
        var emailFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        if (emailFolder != null) {
            emailFolder.scanChangedFile(
                FileInfoFactory.lookupInstance(emailFolder, cssFile));
        }

        logInfo("Saved email.css styles");
        response.getWriter().write("{\"saved\":true}");
    }
}
