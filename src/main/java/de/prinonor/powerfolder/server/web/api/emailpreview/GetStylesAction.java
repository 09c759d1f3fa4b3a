/*
 * Answers the stylesheet shared by all e-mail templates for editing: the customized email.css of
 * the maintenance folder if there is one, else the bundled default ("" without one). Answers
 * {"source": "...", "customized": true|false}.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read the CSS styles of the shared email.css file.
 */
public class GetStylesAction extends AbstractEmailPreviewAction {

    public GetStylesAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        if (!checkPermissions(request, response)) return;

        Path cssFile = getEmailCssPath();
        boolean hasCopy = Files.exists(cssFile);
        JSONObject json = new JSONObject();
        json.put("source", hasCopy
            ? Files.readString(cssFile, StandardCharsets.UTF_8)
            : readBundled(EMAIL_CSS));
        json.put("customized", hasCopy);
        json.write(response.getWriter());
    }
}
