/*
 * Base of the e-mail template editor actions (EmailPreviewServlet): only server admins may call
 * them. The template is named by the "template" parameter, as the template's name
 * ("password_recover"), its constant or its file name; only the templates the server copies for
 * editing are accepted. Customized copies live in the maintenance folder's resources dir under
 * EmailTemplate.TARGET_DIR, next to the shared email.css.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractEmailPreviewAction extends AbstractAPIAction {

    protected static final String TEMPLATE_PARAM = "template";
    protected static final String LANGUAGE_PARAM = "language";
    protected static final String EMAIL_CSS = "email.css";

    protected AbstractEmailPreviewAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * @return the template named by the request, or null after answering 400 (no name) or 404
     *         (no editable template of that name).
     */
    protected final EmailTemplate resolveTemplate(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String name = request.getParameter(TEMPLATE_PARAM);
        if (StringUtils.isBlank(name)) {
            missingParameters(request, response, TEMPLATE_PARAM);
            return null;
        }
        String trimmed = name.trim();
        for (EmailTemplate template : EmailTemplate.values()) {
            if (template.shouldCopy() && (template.getName().equalsIgnoreCase(trimmed)
                || template.getFileName().equalsIgnoreCase(trimmed)))
            {
                return template;
            }
        }
        notFound(request, response, "Email template");
        return null;
    }

    /**
     * @return the file name of the template named by the request, e.g. "password_recover.vm", or
     *         null after an error answer.
     */
    protected final String resolveFilename(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        EmailTemplate template = resolveTemplate(request, response);
        return template != null ? template.getFileName() : null;
    }

    /**
     * @return the directory of the customized templates in the maintenance folder.
     * @throws IOException
     *             if the server has no maintenance folder.
     */
    protected final Path getCustomTemplateDir() throws IOException {
        Folder maintenance = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        if (maintenance == null) {
            throw new IOException("No maintenance folder for customized email templates");
        }
        return maintenance.getLocalBase().resolve(MaintenanceFolderManager.RESOURCES_DIR)
            .resolve(EmailTemplate.TARGET_DIR);
    }

    /**
     * @return the path of the customized copy of the template file.
     */
    protected final Path getCustomTemplatePath(String fileName) throws IOException {
        return getCustomTemplateDir().resolve(fileName);
    }

    /**
     * @return the path of the customized stylesheet shared by all mail templates.
     */
    protected final Path getEmailCssPath() throws IOException {
        return getCustomTemplateDir().resolve(EMAIL_CSS);
    }

    /**
     * @return the bundled (default) version of a file of the mail templates dir, "" if there is
     *         none.
     */
    protected final String readBundled(String fileName) throws IOException {
        String resource = EmailTemplate.RESOURCE_DIR + '/' + fileName;
        try (InputStream in = EmailTemplate.class.getClassLoader().getResourceAsStream(resource)) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
        }
    }

    /**
     * @return true if a customized copy of the template exists that differs from the bundled one.
     */
    protected final boolean isCustomized(String fileName) throws IOException {
        Path custom = getCustomTemplatePath(fileName);
        return Files.exists(custom)
            && !Files.readString(custom, StandardCharsets.UTF_8).equals(readBundled(fileName));
    }

    /**
     * @return the language of the preview: the "language" parameter, else the caller's language,
     *         else the server's default language.
     */
    protected final String getLanguage(HttpServletRequest request) {
        String language = request.getParameter(LANGUAGE_PARAM);
        if (StringUtils.isNotBlank(language)) {
            return language.trim();
        }
        Account account = getAccount();
        if (account != null && StringUtils.isNotBlank(account.getLanguage())) {
            return account.getLanguage();
        }
        return ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController());
    }
}
