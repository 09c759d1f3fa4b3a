/*
 * Deletes every customized e-mail template (each editable template and its language variants) so
 * the bundled ones apply again; email.css stays. The maintenance folder rescans each removed file.
 * Answers {"restored": <number of removed files>}.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.util.EmailTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remove all custom email templates, restoring the defaults.
 */
public class RestoreAllAction extends AbstractEmailPreviewAction {

    public RestoreAllAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        if (!checkPermissions(request, response)) return;

        Path dir = getCustomTemplateDir();
        List<Path> removed = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            for (EmailTemplate template : EmailTemplate.values()) {
                if (!template.shouldCopy()) {
                    continue;
                }
                // The template and its language variants, e.g. folder_invitation_de.vm.
                Pattern variant = Pattern.compile(Pattern.quote(template.getName())
                    + "(_[a-z]{2,3}(_[A-Z]{2})?)?\\.vm");
                List<Path> files;
                try (Stream<Path> list = Files.list(dir)) {
                    files = list.filter(
                        p -> variant.matcher(p.getFileName().toString()).matches()).toList();
                }
                for (Path file : files) {
                    EmailTemplate.removeCustomTemplate(dir, file.getFileName().toString());
                    removed.add(file);
                }
            }
        }

        // Re-scan the changed files
        Folder emailFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        if (emailFolder != null) {
            for (Path file : removed) {
                emailFolder.scanChangedFile(FileInfoFactory.lookupInstance(emailFolder, file));
            }
        }

        logInfo("Restored %d default email templates", removed.size());
        JSONObject json = new JSONObject();
        json.put("restored", removed.size());
        json.write(response.getWriter());
    }
}
