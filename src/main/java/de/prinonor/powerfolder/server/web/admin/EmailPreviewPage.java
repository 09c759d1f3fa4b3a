/*
 * The mail templates page (/admin/email-preview) for server admins: the templates the server
 * sends, one of them shown as the recipient would see it; showing, editing and restoring a
 * template go through the mail preview API (/wapi/emailpreview).
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailPreviewPage extends PageServlet {

    /** Path of the mail preview API. */
    static final String API_PATH = "/wapi/emailpreview";

    public EmailPreviewPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/email_preview.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();
        List<String> templates = new ArrayList<>();
        for (EmailTemplate template : EmailTemplate.values()) {
            templates.add(template.getName());
        }
        String selected = request.getParameter("template");
        if (selected == null || !templates.contains(selected)) {
            selected = templates.isEmpty() ? null : templates.get(0);
        }
        getContext().put("templates", templates);
        getContext().put("selectedTemplate", selected);
        getContext().put("apiPath", API_PATH);
    }
}
