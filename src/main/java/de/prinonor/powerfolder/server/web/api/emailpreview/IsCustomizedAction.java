/*
 * Tells whether an e-mail template has been customized: a copy of it exists in the maintenance
 * folder's template dir and differs from the bundled version. Answers {"customized":true|false}.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check whether an email template differs from its default.
 */
public class IsCustomizedAction extends AbstractEmailPreviewAction {

    public IsCustomizedAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        if (!checkPermissions(request, response)) return;

        String resolvedName = resolveFilename(request, response);
        if (resolvedName == null) return;

        JSONObject json = new JSONObject();
        json.put("customized", isCustomized(resolvedName));
        json.write(response.getWriter());
    }
}
