/*
 * Serves the terms-of-service page and records whether the logged-in account accepts or declines
 * the terms. A GET reads client_deployment/tos.html from the server's config folder into the
 * Velocity context for the tos.vm template, along with an optional return URI and a login flag. A
 * POST dispatches on the action parameter to accept or decline. Each of those stores the account
 * through the account DAO and then redirects. doRequest reads the current account once and passes
 * it down to both paths.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TosServlet extends PageServlet implements Servlet {

    /**
     * Resolved once, when the servlet instance is built, so every request reads the terms from
     * this same config folder object.
     */
    private Folder tosFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();

    public TosServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/tos.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                             HttpServletResponse response)
            throws ServletException, IOException
    {
        Account account = getAccount();

        // Methods other than GET and POST match neither branch, and nothing is written to the
        // response here.
        if ("get".equalsIgnoreCase(request.getMethod())) {
            showTos(request, response, account);
        } else if ("post".equalsIgnoreCase(request.getMethod())) {
            handlePost(request, response, account);
        }
    }

    private void showTos(HttpServletRequest request,
                         HttpServletResponse response,
                         Account account) throws IOException
    {
        // The lookup key is replaced by the folder's own entry for that path. A missing or deleted
        // entry sends the visitor to the site root instead of rendering the page without terms.
        FileInfo fileInfo = FileInfoFactory.lookupInstance(tosFolder.getInfo(), "client_deployment/tos.html");
        fileInfo = tosFolder.getFile(fileInfo);
        if (fileInfo == null || fileInfo.isDeleted()) {
            response.sendRedirect(LinkBuilder.buildUrl(getController(), "/"));
            return;
        }
        Path file = fileInfo.getDiskFile(getController().getFolderRepository());
        StringBuilder text = new StringBuilder();
        // readLine strips line endings and each line is re-joined with a bare LF. CRLF files
        // therefore come out with LF endings, and the text always ends with a newline, even when
        // the file had none.
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            final char LF = 0xA;
            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append(line).append(LF);
            }
        }
        getContext().put("tos", text.toString());
        // The URL to return to once the terms are accepted.
        String originalURI = request.getParameter("originalURI");
        if (StringUtils.isNotBlank(originalURI)) {
            // The parameter is escaped before it reaches the template. Any &#47; or &#37; entities
            // in the escaped value are then turned back into '/' and '%', so a path with
            // percent-encoded parts keeps its form.
            originalURI= VelocityTools.escapeXSite(originalURI)
                    .replace("&#47;", "/").replace("&#37;", "%");
            getContext().put("originalURI", originalURI);
        }
        // Anonymous visitors get isLoggedIn false. Only a logged-in account can act through the
        // POST actions.
        getContext().put("isLoggedIn", null != account);
    }

    private void handlePost(HttpServletRequest request, HttpServletResponse response,
                            Account account) throws IOException {
        String action = request.getParameter("action");
        // A blank action is rejected before the account is checked, so an anonymous post also gets
        // this error.
        if (StringUtils.isBlank(action)) {
            sendError(request, response, "No action was passed");
            response.flushBuffer();
            return;
        }
        // Without an account, a post with a non-blank action writes nothing and only flushes the
        // buffer.
        if (null != account) {
            if ("accept".equalsIgnoreCase(action)) {
                accept(request, response, account);
            } else if ("decline".equalsIgnoreCase(action)) {
                decline(request, response, account);
            } else {
                sendError(request, response, "Unknown action");
            }
        }
        // Runs after every branch, so any redirect or error already set is committed before
        // returning.
        response.flushBuffer();
    }

    private void decline(HttpServletRequest request, HttpServletResponse response,
                         Account account) throws IOException {
        Reject.ifNull(account, "Account");
        // Mark the terms as not agreed to
        account.setAgreedToSVersion(-1);
        // The -1 is persisted before the redirect to logout, so the stored account keeps that
        // value after the session ends.
        getDAOProvider().getAccountDAO().store(account);
        // Log out user
        response.sendRedirect(getURL("logout"));
    }

    private void accept(HttpServletRequest request, HttpServletResponse response,
                        Account account) throws IOException {
        Reject.ifNull(account, "Account");
        Integer tosVersion = ConfigurationServerEntry.SERVER_TOS_VERSION.
                getValueInt(getController());
        // When SERVER_TOS_VERSION is unset, the account's recorded version stays as it was. The
        // account is still stored and redirected.
        if (null != tosVersion) {
            account.setAgreedToSVersion(tosVersion);
        }
        getDAOProvider().getAccountDAO().store(account);
        // The return URI gets the same escape-and-restore step as in showTos. A missing or blank
        // value falls back to WEB_INDEX_URI.
        String originalURI = request.getParameter("originalURI");
        if (StringUtils.isNotBlank(originalURI)) {
            originalURI = VelocityTools.escapeXSite(originalURI)
                    .replace("&#47;", "/").replace("&#37;", "%");
        }
        if (StringUtils.isNotBlank(originalURI)) {
            response.sendRedirect(getURL(originalURI));
        } else {
            response.sendRedirect(getURL(ConfigurationServerEntry.WEB_INDEX_URI.getValue(getController())));
        }
    }

}
