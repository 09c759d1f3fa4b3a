/*
 * Receives the reports browsers send when a page breaks the Content-Security-Policy (the policy's
 * report-uri): logs the page, the violated directive and the blocked source of each report, in
 * one bounded line, and answers 204. Reports are read up to 16 KiB and rate-limited per client.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.util.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CspReportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(CspReportServlet.class.getName());
    private static final int MAX_REPORT_BYTES = 16 * 1024;
    /** At most 30 reports per client and minute are logged. */
    private static final int MAX_REPORTS = 30;
    private static final long REPORT_WINDOW_MS = 60 * 1000L;

    private final transient Controller controller;

    public CspReportServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            ServletUtils.checkRateLimit(req, "csp-report", MAX_REPORTS, REPORT_WINDOW_MS);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        byte[] body;
        try (InputStream in = req.getInputStream()) {
            body = in.readNBytes(MAX_REPORT_BYTES);
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String description;
        try {
            JSONObject json = new JSONObject(text);
            JSONObject report = json.optJSONObject("csp-report");
            if (report == null) {
                report = json;
            }
            description = "page " + report.optString("document-uri", "-") + ", directive "
                + report.optString("violated-directive",
                    report.optString("effective-directive", "-"))
                + ", blocked " + report.optString("blocked-uri", "-");
        } catch (JSONException e) {
            description = "unreadable report";
        }
        LOG.warning("CSP violation reported by " + LoginAuditor.describeClientAddress(req)
            + " on " + (controller.getMySelf() != null ? controller.getMySelf().getNick() : "-")
            + ": " + LoginAuditor.escapeAndTruncate(description, 400));
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }
}
