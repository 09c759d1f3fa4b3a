/*
 * Base of the HTML pages of the web interface. Each GET or POST gets a fresh Velocity context
 * with the values every page uses (translator, account, base URL, CSRF token, CSP nonce, skin,
 * assets), then the page's doRequest fills in its own values or answers by itself (redirect,
 * error, JSON). Unless doRequest committed the response, the page's template is rendered with
 * that context: read from the classpath under web-resources/templates/, inserted strings
 * HTML-escaped by the XssEscapeHandler; a missing template answers 404.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.AuthFilter3;
import de.prinonor.powerfolder.server.web.auth.CspFilter;
import de.prinonor.powerfolder.server.web.auth.XssEscapeHandler;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeSingleton;

public abstract class PageServlet extends BaseServlet {

    /** Directory of the page templates on the classpath. */
    public static final String TEMPLATE_DIR = LinkBuilder.WEB_RESOURCES + "/templates/";

    /** The context of the request this thread serves. */
    private final ThreadLocal<VelocityContext> context = new ThreadLocal<>();

    protected PageServlet(Controller controller) {
        super(controller);
    }

    /** @return the template of the page, relative to web-resources/templates/. */
    public abstract String getTemplateFilename();

    /**
     * Handles the request: fills getContext() for the template, or answers by itself.
     */
    public abstract void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    /** @return the Velocity context of the request in progress. */
    protected final VelocityContext getContext() {
        VelocityContext vc = context.get();
        if (vc == null) {
            throw new IllegalStateException("No page request in progress");
        }
        return vc;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        handle(request, response);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        context.set(createContext(request));
        try {
            doRequest(request, response);
            if (!response.isCommitted()) {
                render(response);
            }
        } finally {
            context.remove();
        }
    }

    private VelocityContext createContext(HttpServletRequest request) {
        Controller c = getController();
        VelocityContext vc = new VelocityContext();
        Account account = getAccount();
        Translator t = getTranslator(request);
        vc.put("t", t);
        vc.put("vt", VelocityTools.getInstance());
        vc.put("language", Translator.getLanguage(request));
        vc.put("account", account);
        vc.put("isLoggedIn", account != null);
        vc.put("isAdmin", account != null && account.hasPermission(AdminPermission.INSTANCE));
        vc.put("baseURL", LinkBuilder.getBaseUrl(c));
        vc.put("loginURL", LinkBuilder.loginPageUrl(c));
        vc.put("webTitle", ConfigurationServerEntry.WEB_TITLE.getValue(c));
        vc.put("requestURI", request.getRequestURI());
        LinkBuilder linkBuilder = LinkBuilder.forController(c);
        if (linkBuilder != null) {
            vc.put("assets", linkBuilder.getAssets());
        }
        HttpSession session = request.getSession(false);
        if (session != null) {
            vc.put("CSRFToken", session.getAttribute(AuthFilter3.CSRF_TOKEN_ATTRIBUTE));
        }
        CspFilter.addNonceChecked(vc, request, true);
        String skin = skinManager.resolveSkin(request, account);
        vc.put("currentSkin", skin);
        skinManager.applySkinContext(vc, skin);
        return vc;
    }

    /**
     * Merges the page's template with the context. A missing template ends as 404 (through the
     * ExceptionHandlingFilter).
     */
    private void render(HttpServletResponse response) throws IOException, ServletException {
        if (!RuntimeSingleton.isInitialized()) {
            VelocityTools.initVelocity(getDAOProvider() != null
                ? getDAOProvider().getMaintenanceFolderManager().getResourcesClassLoader()
                : PageServlet.class.getClassLoader());
        }
        String name = TEMPLATE_DIR + getTemplateFilename();
        Template template;
        try {
            template = Velocity.getTemplate(name, "UTF-8");
        } catch (ResourceNotFoundException e) {
            throw new ServletException("Template of page not found: " + name, e);
        }
        VelocityContext vc = getContext();
        XssEscapeHandler.attach(getController(), vc);
        ServletUtils.disableCaching(response);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        Writer writer = response.getWriter();
        template.merge(vc, writer);
        writer.flush();
    }
}
