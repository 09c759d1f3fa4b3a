/*
 * Binds each request to its controller and its account while it is processed. It puts the
 * controller on the request (getRequestController reads it back, falling back to the controller
 * of the Jetty server that received the request), authenticates the request by all methods
 * WebAuth knows (the verdict the authentication gate in front already reached is reused) and binds
 * the account to the thread for the pages and services behind, and announces a use of the admin
 * password on the API by deprecation headers. The binding is cleared when the request is done.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.core.ControllerLifecycleBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class AuthenticationFilter extends PFComponent implements Filter {

    /** Request attribute holding the controller that serves the request. */
    public static final String CONTROLLER_ATTRIBUTE_NAME = "SessionFilter.controller";

    public AuthenticationFilter(Controller controller) {
        super(controller);
    }

    /**
     * @return the controller serving the request: the one the filter put on it, else the one of
     *         the Jetty server that received it; null if neither is known.
     */
    public static Controller getRequestController(ServletRequest request) {
        if (request == null) {
            return null;
        }
        Object controller = request.getAttribute(CONTROLLER_ATTRIBUTE_NAME);
        if (controller instanceof Controller) {
            return (Controller) controller;
        }
        Request baseRequest = Request.getBaseRequest(request);
        if (baseRequest != null && baseRequest.getHttpChannel() != null
            && baseRequest.getHttpChannel().getServer() != null)
        {
            ControllerLifecycleBean bean = baseRequest.getHttpChannel().getServer()
                .getBean(ControllerLifecycleBean.class);
            if (bean != null) {
                return bean.getController();
            }
        }
        return null;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        request.setAttribute(CONTROLLER_ATTRIBUTE_NAME, getController());
        if (!(request instanceof HttpServletRequest)
            || !(response instanceof HttpServletResponse))
        {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        try {
            Account account = WebAuth.authenticate2(getController(), httpRequest);
            WebAuth.setSessionAccount(account != null && account.isValid() ? account : null,
                httpRequest);
            WebAuth.addDeprecationHeaders(httpRequest, (HttpServletResponse) response);
            chain.doFilter(request, response);
        } finally {
            WebAuth.clearSessionAccount();
        }
    }

    @Override
    public void destroy() {
    }
}
