/*
 * Answers the Velocity source of an e-mail template for editing: the customized copy if there is
 * one, else the bundled default. Answers {"source": "...", "customized": true|false}.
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
 * Read the HTML source of an email template.
 */
public class GetSourceAction extends AbstractEmailPreviewAction {

    public GetSourceAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException {

        if (!checkPermissions(request, response)) return;

        String resolvedName = resolveFilename(request, response);
        if (resolvedName == null) return;

        Path customFile = getCustomTemplatePath(resolvedName);
        boolean hasCopy = Files.exists(customFile);
        String source = hasCopy
            ? Files.readString(customFile, StandardCharsets.UTF_8)
            : readBundled(resolvedName);

        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("customized", hasCopy && !source.equals(readBundled(resolvedName)));
        json.write(response.getWriter());
    }
}
