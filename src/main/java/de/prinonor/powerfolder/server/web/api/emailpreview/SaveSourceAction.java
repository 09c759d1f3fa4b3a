/*
 * Writes HTML sent in the data parameter as the custom version of a resolved email template. The
 * steps run in a fixed order: permission check, a 503 refusal when the Velocity tools report no
 * sandbox, name resolution, parameter check, then write and rescan. Nothing touches disk until
 * every check has passed.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Save edited HTML source to a custom template.
 */
public class SaveSourceAction extends AbstractEmailPreviewAction {

    public SaveSourceAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        if (!checkPermissions(request, response)) return;

        // Block saves in non-sandboxed mode
        if (!VelocityTools.isSandboxed()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                "Editing email templates is disabled");
            return;
        }

        // A null name ends the request here; any error response for it is left to resolveFilename.
        String resolvedName = resolveFilename(request, response);
        if (resolvedName == null) return;

        // An empty string is accepted and written as an empty template; only an absent parameter
        // is rejected.
        String source = request.getParameter("data");
        if (source == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing data parameter");
            return;
        }

        Path customFile = getCustomTemplatePath(resolvedName);
        // Creating the parent first lets a save succeed when the custom directory does not exist
        // yet; writeString then replaces any earlier content.
        Files.createDirectories(customFile.getParent());
        Files.writeString(customFile, source);

        // Re-scan the changed file
        var emailFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        if (emailFolder != null) {
            emailFolder.scanChangedFile(
                FileInfoFactory.lookupInstance(emailFolder, customFile));
        }

        logInfo("Saved customized email template: %s", resolvedName);
        response.getWriter().write("{\"saved\":true}");
    }
}
