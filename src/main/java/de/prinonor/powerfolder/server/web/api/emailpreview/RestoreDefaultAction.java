/*
 * Deletes a customized email template so the built-in one applies again, once the shared base
 * action has checked permissions and resolved the name. A missing custom file gets a JSON answer
 * with restored false, not an error. After removal the root folder is asked to rescan the path so
 * its records follow the disk.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.util.EmailTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remove a custom email template, restoring the default.
 */
public class RestoreDefaultAction extends AbstractEmailPreviewAction {

    public RestoreDefaultAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        if (!checkPermissions(request, response)) return;

        String resolvedName = resolveFilename(request, response);
        if (resolvedName == null) return;

        Path customFile = getCustomTemplatePath(resolvedName);
        // Absence is not an error: the caller gets a normal body saying the default is already in
        // use, and nothing is rescanned.
        if (!Files.exists(customFile)) {
            response.getWriter().write(
                "{\"restored\":false,\"reason\":\"already using default\"}");
            return;
        }

        EmailTemplate.removeCustomTemplate(customFile.getParent(), resolvedName);

        // Re-scan the changed file
        var emailFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        // Without a root folder the template is still removed; only the rescan is skipped.
        if (emailFolder != null) {
            emailFolder.scanChangedFile(
                FileInfoFactory.lookupInstance(emailFolder, customFile));
        }

        logInfo("Restored default email template: %s", resolvedName);
        response.getWriter().write("{\"restored\":true}");
    }
}
