/*
 * Wraps the rest of the servlet filter chain and turns the exceptions it throws into log entries
 * and, for some kinds, HTTP error responses. Security failures become 403, license limit failures
 * 412 with a translated message, IllegalArgumentException 400, and ServletExceptions caused by
 * ResourceNotFoundException 404. Each message is passed through VelocityTools.escapeXSite before
 * it goes into the response. All other exceptions and Errors are logged through logRequestError
 * and rethrown unchanged, so outer handlers still see them. Catch order matters: EofException is
 * an IOException and must be caught before the IOException clause.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.limit.LimitExceededException;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.AuthenticationFilter;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.eclipse.jetty.io.EofException;

/**
 * Catches and logs exceptions.
 */
public class ExceptionHandlingFilter implements Filter {

    private static final Logger logger = Logger
        .getLogger(ExceptionHandlingFilter.class.getName());

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig arg0) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
        FilterChain chain) throws IOException, ServletException
    {
        try {
            chain.doFilter(req, res);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            // The URI and remote address are appended only for HTTP requests; for other request
            // types the logged message stays bare.
            String msg = "";
            if (req instanceof HttpServletRequest) {
                msg = " to " + ((HttpServletRequest) req).getRequestURI()
                    + " from " + req.getRemoteAddr();
            }
            // NO stack needed. Just notice.
            logger.warning(e.getMessage() + msg);
            if (res instanceof HttpServletResponse) {
                HttpServletResponse response = (HttpServletResponse) res;
                // The exception ends here once the 403 is sent, so nothing further up sees it. A
                // non-HTTP response has no status to set, so the exception is rethrown instead.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, VelocityTools.escapeXSite(e.getMessage()));
            } else {
                throw e;
            }
        } catch (Error e) {
            // Errors are logged with their stack trace and then always rethrown.
            logRequestError(Level.WARNING, req, "Error in servlet: "
                + e.toString(), e);
            throw e;
        } catch (LimitExceededException licenseException) {
            // The translator's class loader comes from the server context of the request's
            // controller when one is attached, otherwise from the current thread.
            final Controller controller = AuthenticationFilter
                    .getRequestController(req);
            ClassLoader classLoader;
            if (controller != null) {
                final DAOProvider daoProvider = DAOProvider.getInstance(controller);
                classLoader = daoProvider.getMaintenanceFolderManager().getResourcesClassLoader();
            } else {
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            final Translator translator = Translator.findOrCreate((HttpServletRequest) req, classLoader, null);

            logger.warning(licenseException.translatedMessage(translator));

            if (res instanceof HttpServletResponse) {
                HttpServletResponse response = (HttpServletResponse) res;
                String msg = licenseException.translatedMessage(translator);
                // 412 Precondition Failed carries the license message translated by the translator
                // found for this request.
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                        VelocityTools.escapeXSite(msg));
            } else {
                throw licenseException;
            }
        } catch (EofException e) {
            // Logged without a stack trace and rethrown; with a null error, logRequestError writes
            // only its FINER and FINE lines.
            logRequestError(Level.WARNING, req, e.toString(), null);
            throw e;
        } catch (RemoteCallException e) {
            // A ConnectionException cause is logged by message only, without a trace; any other
            // cause is logged with the full trace.
            if (e.getCause() instanceof ConnectionException) {
                logRequestError(Level.WARNING, req, e.getMessage(), null);
            } else {
                logRequestError(Level.WARNING, req, e.toString(), e);
            }
            throw e;
        } catch (IllegalArgumentException e) {
            // The exception is not rethrown here, so the 400 with the escaped message is the final
            // answer.
            HttpServletResponse response = (HttpServletResponse) res;
            String msg = e.getMessage();
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    VelocityTools.escapeXSite(msg));
            logRequestError(Level.WARNING, req, e.toString(), e);
        } catch (RuntimeException e) {
            // RuntimeExceptions wrapping an EofException go to FINE without a trace; all others go
            // to WARNING with a trace. Both kinds are rethrown.
            if (e.getCause() instanceof EofException) {
                logRequestError(Level.FINE, req, e.toString(), null);
            } else {
                logRequestError(Level.WARNING, req, e.toString(), e);
            }
            throw e;
        } catch (IOException e) {
            logRequestError(Level.WARNING, req, e.toString(), e);
            throw e;
        } catch (ServletException e) {
            // Only a ResourceNotFoundException cause becomes a 404, and the body uses the cause's
            // message, not the wrapper's. Every other ServletException is logged at SEVERE and
            // rethrown.
            if (e.getCause() instanceof ResourceNotFoundException) {
                String msg = "";
                if (req instanceof HttpServletRequest) {
                    msg = " to " + ((HttpServletRequest) req).getRequestURI()
                        + " from " + req.getRemoteAddr();
                }
                logger.warning(e.getMessage() + msg);
                if (res instanceof HttpServletResponse) {
                    HttpServletResponse response = (HttpServletResponse) res;
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, VelocityTools.escapeXSite(e.getCause().getMessage()));
                } else {
                    throw e;
                }
            } else {
                logRequestError(Level.SEVERE, req, "ServletException in servlet: "
                    + e, e);
                throw e;
            }
        }
    }

    /**
     * General request exception logger.
     */
    private static void logRequestError(Level level, ServletRequest req,
        String msg, Throwable error)
    {
        String msgDetails = "";
        String msgPrefix = "";
        // For HTTP requests the prefix is the URI, extended with '#' and the action parameter when
        // present. For example, /foo with action=save gives "/foo#save ".
        if (req instanceof HttpServletRequest) {
            HttpServletRequest httpReq = (HttpServletRequest) req;
            String uri = httpReq.getRequestURI();
            if (httpReq.getParameter("action") != null) {
                uri += "#" + httpReq.getParameter("action");
            }
            // The full request description is built only when FINER is enabled, because only the
            // FINER line uses it.
            if (logger.isLoggable(Level.FINER)) {
                msgDetails += uri + "\n";
                msgDetails += ServletUtils.describeRequest(httpReq);
            }
            msgPrefix += uri + " ";
        }

        // The line at the caller's level is written only with a non-null error and only while FINE
        // is off. When FINE is on, the FINE line below carries the error instead, so it is not
        // logged twice. With a null error, no line at the caller's level is written.
        if (error != null && !logger.isLoggable(Level.FINE)) {
            logger.log(level, msgPrefix + msg, error);
        }
        // The FINER line adds the request details, and the FINE line repeats the error with its
        // trace.
        logger.log(Level.FINER, msgDetails + " " + String.valueOf(error), error);
        logger.log(Level.FINE, String.valueOf(error), error);
    }
}
