/*
 * The server's mail templates: one constant per mail the code sends, each a Velocity template
 * <name>.vm under RESOURCE_DIR on the classpath, rendered with the context the caller fills. A
 * template in the language of the account (or, without one, the server's default language), named
 * <name>_<language>.vm, is taken when there is one. Customized copies live in the maintenance
 * folder's resources dir under TARGET_DIR, which the branding class loader puts in front of the
 * bundled ones under the same name.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeSingleton;

public enum EmailTemplate {

    PASSWORD_RECOVER(true),
    FOLDER_INVITATION(true),
    CHANGE_OWNERSHIP(true),
    INVITATION_RESPONSE(true),
    FOLDER_JOIN_REQUEST(true),
    FOLDER_JOIN_REQUEST_APPROVED(true),
    FOLDER_JOIN_REQUEST_DECLINED(true),
    ORGANIZATION_CHANGED(true),
    NOTIFY_ON_FILE_CONFLICT(true),
    CLOUD_MALWARE_PROTECT_NOTIFICATION(true),
    INVOICE_CHARGED(true),
    OVERDUE_INVOICE_WARNING(true),
    /** The booking record of the accounting export, an attachment and not a mail text. */
    FREEFIBU_EDI(false);

    /** Classpath directory of the bundled templates and their include files. */
    public static final String RESOURCE_DIR = "web-resources/templates/mail";
    /**
     * Directory of the customized templates below the maintenance folder's resources dir; the
     * same as RESOURCE_DIR, so a copy there replaces the bundled template of that name.
     */
    public static final String TARGET_DIR = RESOURCE_DIR;

    private static final Logger LOG = Logger.getLogger(EmailTemplate.class.getName());
    private static final String EXTENSION = ".vm";

    private final boolean copy;

    EmailTemplate(boolean copy) {
        this.copy = copy;
    }

    /** @return the template's name, e.g. "password_recover". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** @return the file name of the template, e.g. "password_recover.vm". */
    public String getFileName() {
        return getName() + EXTENSION;
    }

    /** @return true if the template is copied to the maintenance folder for admins to edit. */
    public boolean shouldCopy() {
        return copy;
    }

    /** Renders the template in the server's default language. */
    public String render(Controller controller, VelocityContext context) {
        return render(controller, context, null);
    }

    /**
     * @param account
     *            the recipient, whose language chooses the template variant; may be null.
     * @return the rendered text, or null if the template cannot be read or rendered.
     */
    public String render(Controller controller, VelocityContext context, Account account) {
        Reject.ifNull(context, "Context");
        String source = RESOURCE_DIR + '/' + getFileName();
        try {
            if (!RuntimeSingleton.isInitialized()) {
                // Not started through the server plugin: read the bundled templates.
                VelocityTools.initVelocity(EmailTemplate.class.getClassLoader());
            }
            String language = account != null ? account.getLanguage() : null;
            if (StringUtils.isBlank(language) && controller != null) {
                language = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(controller);
            }
            if (StringUtils.isNotBlank(language)) {
                String localized = RESOURCE_DIR + '/' + getName() + '_' + language.trim() + EXTENSION;
                if (Velocity.resourceExists(localized)) {
                    source = localized;
                }
            }
            StringWriter writer = new StringWriter();
            Velocity.getTemplate(source, "UTF-8").merge(context, writer);
            return writer.toString();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to render mail template " + source + ": " + e, e);
            return null;
        }
    }

    /**
     * Deletes the customized template of that file name from the given directory, so the bundled
     * one applies again. A missing file is no error.
     */
    public static void removeCustomTemplate(Path templateDir, String fileName) throws IOException {
        Reject.ifNull(templateDir, "Template dir");
        Reject.ifBlank(fileName, "File name");
        Path file = templateDir.resolve(fileName).normalize();
        Reject.ifFalse(file.getParent() != null && file.getParent().equals(templateDir.normalize()),
            "Not a template of " + templateDir + ": " + fileName);
        if (Files.deleteIfExists(file)) {
            LOG.fine("Removed custom mail template " + file);
        }
    }
}
