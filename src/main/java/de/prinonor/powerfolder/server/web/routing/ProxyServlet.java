/*
 * Forwards a request to another server of the cluster (the ServerInfo in the request attribute
 * TARGET_SERVER) and streams its answer back: same method, path, query, headers and body,
 * addressed to the target's web URL, with X-Forwarded-* headers, the client address as this node
 * saw it and a mark that the request was proxied. A form the filters have read already is sent
 * again from its parameters; to a federated partner the account's access token there (header
 * Token) takes the place of the Authorization meant for this server. A server receiving a request
 * with that mark from a cluster node, a trusted proxy or loopback (isProxied) serves it locally
 * instead of forwarding it again. A target that does not answer gives 502.
 */
package de.prinonor.powerfolder.server.web.routing;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.AuthenticationFilter;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class ProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ProxyServlet.class.getName());

    /** Request attribute holding the ServerInfo to forward to. */
    public static final String TARGET_SERVER_ATTRIBUTE = "TARGET_SERVER";
    /** Request attribute holding the web URL of the server the request is made for. */
    public static final String SERVICE_URL_ATTRIBUTE = "serviceURL";
    /** Header marking a forwarded request; its value is the id of the forwarding node. */
    public static final String PROXIED_HEADER = "X-PF-Proxied";
    /** Header carrying the client address as the forwarding node saw it. */
    public static final String VERIFIED_CLIENT_HEADER = "X-PF-Verified-Client";
    /** Request attribute set when the request came from a cluster node that forwarded it. */
    public static final String PEER_IS_CLUSTER_NODE_ATTRIBUTE = "pf.int1855.peerIsClusterNode";

    /** Headers that belong to one connection and are not forwarded. */
    private static final Set<String> HOP_BY_HOP = new HashSet<>(Arrays.asList("connection",
        "keep-alive", "proxy-authenticate", "proxy-authorization", "te", "trailer", "trailers",
        "transfer-encoding", "upgrade", "host", "content-length", PROXIED_HEADER.toLowerCase(
            Locale.ROOT), VERIFIED_CLIENT_HEADER.toLowerCase(Locale.ROOT)));
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 5 * 60 * 1000;

    private final transient Controller controller;
    private final transient CloseableHttpClient httpClient;

    public ProxyServlet(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(READ_TIMEOUT_MS).setRedirectsEnabled(false).build();
        this.httpClient = HttpClients.custom().setDefaultRequestConfig(config)
            .disableRedirectHandling().disableCookieManagement().disableContentCompression()
            .disableAutomaticRetries().setMaxConnTotal(200).setMaxConnPerRoute(50).build();
    }

    /**
     * @return true if a node of the cluster (or a trusted proxy, or this host) forwarded the
     *         request. Marks it with PEER_IS_CLUSTER_NODE_ATTRIBUTE then.
     */
    public static boolean isProxied(HttpServletRequest request) {
        if (request == null || request.getHeader(PROXIED_HEADER) == null) {
            return false;
        }
        if (Boolean.TRUE.equals(request.getAttribute(PEER_IS_CLUSTER_NODE_ATTRIBUTE))) {
            return true;
        }
        Controller controller = AuthenticationFilter.getRequestController(request);
        boolean fromNode = controller != null
            && ServletUtils.isAllowedAddress(request.getRemoteAddr(), controller);
        if (fromNode) {
            request.setAttribute(PEER_IS_CLUSTER_NODE_ATTRIBUTE, Boolean.TRUE);
        }
        return fromNode;
    }

    /**
     * Forwards the request to the server in TARGET_SERVER and writes its answer.
     *
     * @throws ClientProtocolException
     *             if the request cannot be expressed to the target.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Object target = request.getAttribute(TARGET_SERVER_ATTRIBUTE);
        if (!(target instanceof ServerInfo)
            || StringUtils.isBlank(((ServerInfo) target).getWebUrl()))
        {
            throw new ClientProtocolException("No target server with web URL to proxy "
                + request.getRequestURI() + " to: " + target);
        }
        ServerInfo server = (ServerInfo) target;
        String url = server.getURL(request.getRequestURI())
            + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(url);
        // A federated partner knows the account by the access token it gave for it, not by the
        // credentials this server checked.
        Account account = server.isFederatedService() ? WebAuth.getSessionAccount() : null;
        String token = account != null ? account.getToken(server) : null;
        if (StringUtils.isNotBlank(token)) {
            builder.setHeader("Token", token);
        }
        for (String name : Collections.list(request.getHeaderNames())) {
            if (HOP_BY_HOP.contains(name.toLowerCase(Locale.ROOT))
                || StringUtils.isNotBlank(token) && "authorization".equalsIgnoreCase(name))
            {
                continue;
            }
            for (String value : Collections.list(request.getHeaders(name))) {
                builder.addHeader(name, value);
            }
        }
        String forwardedFor = request.getHeader("X-Forwarded-For");
        builder.setHeader("X-Forwarded-For", (forwardedFor != null ? forwardedFor + ", " : "")
            + request.getRemoteAddr());
        if (request.getHeader("X-Forwarded-Proto") == null) {
            builder.setHeader("X-Forwarded-Proto", request.getScheme());
        }
        if (request.getHeader("X-Forwarded-Host") == null && request.getHeader("Host") != null) {
            builder.setHeader("X-Forwarded-Host", request.getHeader("Host"));
        }
        builder.setHeader(PROXIED_HEADER, controller.getMySelf() != null
            ? controller.getMySelf().getId() : "node");
        String client = ServletUtils.getClientIp(request);
        if (client != null) {
            builder.setHeader(VERIFIED_CLIENT_HEADER, client);
        }
        Object serviceUrl = request.getAttribute(SERVICE_URL_ATTRIBUTE);
        if (serviceUrl != null) {
            builder.setHeader(SERVICE_URL_ATTRIBUTE, serviceUrl.toString());
        }
        if (isForm(request)) {
            // The filters have read the form already: its parameters become the body again.
            builder.setEntity(new UrlEncodedFormEntity(formParameters(request),
                StandardCharsets.UTF_8));
        } else if (request.getContentLengthLong() > 0
            || request.getHeader("Transfer-Encoding") != null)
        {
            builder.setEntity(new InputStreamEntity(request.getInputStream(),
                request.getContentLengthLong()));
        }

        try (CloseableHttpResponse answer = httpClient.execute(builder.build())) {
            copyResponse(answer, response);
        } catch (ClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to proxy " + request.getRequestURI() + " to "
                + server.getName() + ": " + e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
                    "Server " + server.getName() + " not reachable");
            }
        }
    }

    private static boolean isForm(HttpServletRequest request) {
        return "POST".equalsIgnoreCase(request.getMethod()) && request.getContentType() != null
            && request.getContentType().toLowerCase(Locale.ROOT)
                .startsWith("application/x-www-form-urlencoded");
    }

    /** The parameters of the request less those its query string gives, which stay there. */
    private static List<NameValuePair> formParameters(HttpServletRequest request) {
        List<NameValuePair> query = request.getQueryString() != null
            ? URLEncodedUtils.parse(request.getQueryString(), StandardCharsets.UTF_8)
            : new ArrayList<>();
        List<NameValuePair> form = new ArrayList<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            for (String value : parameter.getValue()) {
                NameValuePair pair = new BasicNameValuePair(parameter.getKey(), value);
                if (!query.remove(pair)) {
                    form.add(pair);
                }
            }
        }
        return form;
    }

    private static void copyResponse(HttpResponse answer, HttpServletResponse response)
        throws IOException
    {
        response.setStatus(answer.getStatusLine().getStatusCode());
        for (Header header : answer.getAllHeaders()) {
            if (!HOP_BY_HOP.contains(header.getName().toLowerCase(Locale.ROOT))) {
                response.addHeader(header.getName(), header.getValue());
            }
        }
        HttpEntity entity = answer.getEntity();
        if (entity == null) {
            return;
        }
        if (entity.getContentLength() >= 0) {
            response.setContentLengthLong(entity.getContentLength());
        }
        try (InputStream in = entity.getContent()) {
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }

    @Override
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            LOG.fine("Unable to close proxy connections: " + e);
        }
    }
}
