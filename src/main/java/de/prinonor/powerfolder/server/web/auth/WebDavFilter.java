/*
 * Servlet filter that answers WebDAV OPTIONS probes itself. For DAV requests with method OPTIONS
 * on servlet path "/", it adds the DAV capability and Allow headers and ends the request without
 * calling the chain. OPTIONS requests whose servlet path starts with /_vti or /MSOffice get a 404
 * and also stop there. Every other request, including DAV requests with other methods, continues
 * down the chain unchanged.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.server.util.ServletUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;

/**
 * Filter incoming WebDAV OPTIONS requests.
 * <ul>
 *   <li> On the root path, answers that WebDAV is supported.
 *   <li> Requests to /_vti and /MSOffice paths get a 404.
 * </ul>
 * All other requests are passed on.
 */
public class WebDavFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain)
        throws IOException, ServletException {

        // Non-HTTP requests skip every check and go straight to the chain.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;

            if (ServletUtils.isWebDAVRequest(httpServletRequest)) {

                if (HttpMethod.OPTIONS.is(httpServletRequest.getMethod())) {
                    String path = httpServletRequest.getServletPath();
                    if ("/".equals(path)) {
                        httpServletResponse.addHeader("DAV", "1, 2");
                        // addHeader adds rather than replaces, so the response carries two
                        // separate Allow headers with different method lists.
                        httpServletResponse.addHeader("Allow",
                            "OPTIONS, MKCOL, PUT, PROPFIND, LOCK, UNLOCK");
                        httpServletResponse.addHeader("Allow",
                            "OPTIONS, GET, HEAD, POST, DELETE, "
                                + "TRACE, PROPPATCH, COPY, MOVE, "
                                + "LOCK, UNLOCK, PROPFIND, PUT");
                        // Returning without calling the chain sends just these headers with the
                        // container's default status, and no servlet runs.
                        httpServletResponse.addHeader("MS-Author-Via", "DAV");
                        // This confirms to windows explorer that we accept WebDAV.
                        return;
                    } else {
                        // All Microsoft blind requests return not-found
                        if (path.startsWith("/_vti")
                            || path.startsWith("/MSOffice"))
                        {
                            // setStatus is used instead of sendError, so the 404 goes out with no
                            // error page body.
                            httpServletResponse.setStatus(404);
                            return;
                        }
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }
}
