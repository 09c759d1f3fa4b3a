/*
 * Writes a deployment file answer: binary content as a download under its file name, not to be
 * cached (the cluster's servers and keys change).
 */
package de.prinonor.powerfolder.server.web.deployment;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

final class DeploymentResponses {

    private DeploymentResponses() {
    }

    static void sendFile(HttpServletResponse resp, String fileName, byte[] content)
        throws IOException
    {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        resp.setContentLength(content.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(content);
        }
    }
}
