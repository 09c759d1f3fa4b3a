/*
 * Renders e-mail templates for the template editor: the preview and the test mail. The template
 * gets a context of example values (the viewing account as recipient and sender, an example
 * folder, links to this server), and the variant of the wanted language when there is one.
 * Velocity reads the customized copies in front of the bundled templates, so a preview shows the
 * edited version.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.StringWriter;
import java.util.Date;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeSingleton;

public class EmailPreviewHelper extends PFComponent {

    private static final String EXAMPLE_FOLDER = "Example folder";

    public EmailPreviewHelper(Controller controller) {
        super(controller);
    }

    /**
     * @param language
     *            the language of the variant to render; the template's default text without a
     *            variant of that language.
     * @param account
     *            the viewer, shown as recipient and sender of the example mail.
     * @return the rendered text, or null if the template could not be rendered.
     */
    public String renderTemplate(EmailTemplate template, String language, Account account) {
        VelocityContext context = exampleContext(account);
        if (!RuntimeSingleton.isInitialized()) {
            VelocityTools.initVelocity(getDAOProvider().getMaintenanceFolderManager()
                .getResourcesClassLoader());
        }
        String source = EmailTemplate.RESOURCE_DIR + '/' + template.getFileName();
        if (StringUtils.isNotBlank(language)) {
            String localized = EmailTemplate.RESOURCE_DIR + '/' + template.getName() + '_'
                + language.trim() + ".vm";
            if (Velocity.resourceExists(localized)) {
                source = localized;
            }
        }
        try {
            StringWriter writer = new StringWriter();
            Velocity.getTemplate(source, "UTF-8").merge(context, writer);
            return writer.toString();
        } catch (RuntimeException e) {
            logWarning("Unable to render email template " + source + ": " + e, e);
            return null;
        }
    }

    private VelocityContext exampleContext(Account account) {
        String name = account != null ? account.getDisplayName() : "Jane Doe";
        String serverURL = LinkBuilder.buildUrl(getController(), "");
        VelocityContext context = new VelocityContext();
        context.put("account", account);
        context.put("targetName", name);
        context.put("senderName", name);
        context.put("folderName", EXAMPLE_FOLDER);
        context.put("message", "This is an example message.");
        context.put("date", new Date());
        context.put("serverURL", serverURL);
        context.put("loginURL", LinkBuilder.buildUrl(getController(), "/login"));
        context.put("resetURL", LinkBuilder.buildUrl(getController(), "/recover"));
        context.put("folderURL", LinkBuilder.buildUrl(getController(), "/folders"));
        context.put("folderstableURL", LinkBuilder.buildUrl(getController(), "/folders"));
        context.put("folderOnline", Boolean.TRUE);
        context.put("newAccount", Boolean.FALSE);
        return context;
    }

    private de.prinonor.powerfolder.server.db.DAOProvider getDAOProvider() {
        return de.prinonor.powerfolder.server.db.DAOProvider.getInstance(getController());
    }
}
