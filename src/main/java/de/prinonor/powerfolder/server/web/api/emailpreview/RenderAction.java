/*
 * Answers the HTML preview of an e-mail template: the template named by the request, in the
 * requested language, rendered with example values for the viewing admin. The answer is the HTML
 * page itself (not JSON), so the editor can show it in a frame; 500 if it cannot be rendered.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.ServletUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Render an email template as HTML preview.
 */
public class RenderAction extends AbstractEmailPreviewAction {

    private final EmailPreviewHelper helper;

    public RenderAction(Controller controller, EmailPreviewHelper helper) {
        super(controller);
        this.helper = helper;
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        if (!checkPermissions(request, response)) return;

        EmailTemplate template = resolveTemplate(request, response);
        if (template == null) return;

        String body = helper.renderTemplate(template, getLanguage(request), getAccount());
        if (body == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Error rendering template");
            return;
        }
        ServletUtils.disableCaching(response);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(body);
    }
}
