/*
 * Decides, for each HTTP request, whether to pass it down the local filter chain, forward it
 * through the ProxyServlet to another server, or answer with a redirect. Bypass prefixes are
 * checked first, then CMIS migration requests are pinned to the main server, requested folders are
 * mounted, and numbered rules run in order: the folder's host, then the account's server for
 * normal users or a chosen target server for admins, then an optional proxy to this same server,
 * then local handling. The helpers share state through the request attributes "TARGET_SERVER",
 * "serviceURL" and targetServerID and through the session, and ProxyServlet.isProxied stops a
 * request from being forwarded a second time.
 */
package de.prinonor.powerfolder.server.web.routing;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.federation.FederationManager;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.FolderMountPolicy;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.ClientProtocolException;

public class ReverseProxyFilter extends PFComponent implements Filter {

    /**
     * Response headers that carry the local server's id and name; they are set only on requests
     * answered by the local chain.
     */
    private static final String SERVER_ID_HEADER = "PF-Server-ID";
    private static final String SERVER_NAME_HEADER = "PF-Server-Name";
    /**
     * One key used three ways: as a request attribute, as a request parameter and as a session
     * attribute. proxyToTargetServer reads them in that order.
     */
    public static final String TARGET_SERVER_ID_ATTRIBUTE = "targetServerID";
    private ProxyServlet proxyServlet;
    private ClusterManager clusterManager;
    private FolderMountPolicy folderMounter;
    /**
     * Read once in the constructor, so a change to the setting applies only to filters built after
     * it.
     */
    private boolean reverseProxyToSelf;
    /**
     * Matched with startsWith, so each entry is a prefix: "/files" also matches "/filesystem", and
     * "/css" matches "/css2/x". Any match leads to the same action, so the HashSet's iteration
     * order does not matter.
     */
    public static Set<String> bypassPaths = new HashSet<>();

    static {
        bypassPaths.add("/rpc");
        bypassPaths.add("/payment");
        bypassPaths.add("/activate");
        bypassPaths.add("/service");
        bypassPaths.add("/login");
        bypassPaths.add("/logout");
        bypassPaths.add("/favicon.ico");
        bypassPaths.add("/js");
        bypassPaths.add("/css");
        bypassPaths.add("/icon");
        bypassPaths.add("/skins");
        bypassPaths.add("/admin/groups");
        bypassPaths.add("/download_client");
        bypassPaths.add("/client_deployment");
        bypassPaths.add("/outlook");
        bypassPaths.add("/cluster");
        bypassPaths.add("/cmp/monitor");
        bypassPaths.add("/testavailability");
        bypassPaths.add("/branding");
        bypassPaths.add("/locales");
        bypassPaths.add("/images");
        bypassPaths.add("/fonts");
        bypassPaths.add("/avatars");
        bypassPaths.add("/websocket");
        bypassPaths.add("/websocket_client");
        bypassPaths.add("/d2d");
        bypassPaths.add("/api/idpd");
        bypassPaths.add("/files");
        bypassPaths.add("/wapi/messages");
        bypassPaths.add("/wapi/logs");
    }

    /**
     * Construct with controller.
     * @param controller
     * @param proxyServlet
     */
    public ReverseProxyFilter(Controller controller,
        ProxyServlet proxyServlet) {
        // Both plugin services are fetched eagerly here and handed to Reject.ifNull; doFilter
        // fetches them again if either field is still null.
        super(controller);
        this.proxyServlet = proxyServlet;
        folderMounter = PowerFolderServerPlugin.getInstance(getController())
            .getFolderMounter();
        Reject.ifNull(folderMounter, "Folder mounter");

        clusterManager = PowerFolderServerPlugin.getInstance(getController())
            .getClusterService();
        Reject.ifNull(clusterManager, "Cluster manager");
        reverseProxyToSelf = ConfigurationServerEntry.HTTP_REVERSE_PROXY_TO_SELF
            .getValueBoolean(getController());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException
    {

        // Non-HTTP requests pass straight through, without the server headers.
        if (!(request instanceof HttpServletRequest)
            || !(response instanceof HttpServletResponse))
        {
            chain.doFilter(request, response);
            return;
        }
        if (folderMounter == null) {
            folderMounter = PowerFolderServerPlugin.getInstance(
                getController()).getFolderMounter();
        }
        if (clusterManager == null) {
            clusterManager = PowerFolderServerPlugin.getInstance(
                getController()).getClusterService();
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String requestURI = httpRequest.getRequestURI();
        // A bypassed request is always served locally and never proxied or redirected. Folder
        // mounting is skipped for it.
        for (String bypassPath : bypassPaths) {
            if (requestURI.startsWith(bypassPath)) {
                addServerHeaders(httpResponse);
                chain.doFilter(request, response);
                return;
            }
        }

        // Special case, route CMIS migration requests to the main server
        if (isCmisMigrationPath(requestURI)) {
            // Stores the main server's id under the same key that proxyToTargetServer reads first,
            // so it outranks a parameter or session value. That method is only reached for admin
            // accounts, when no group is set and the folder rule did not handle the request. If
            // there is no main server, nothing is set.
            ServerInfo serverInfo = clusterManager.getMasterServer();
            if (serverInfo != null) {
                httpRequest.setAttribute(TARGET_SERVER_ID_ATTRIBUTE,
                    serverInfo.getId());
            }
        }

        // Null for anonymous requests, which skips Rule 2 entirely.
        Account account = WebAuth.getSessionAccount();
        RequestFolderContext folderContext = RequestFolderContext
            .getInstanceFromRequest(httpRequest);

        // Folder the request refers to, if any
        String folderId = folderContext.getFolderId();

        // Check if there is a folder to mount
        mountRequestedFolders(httpRequest);

        // Only Proxy to folder host if we are not accessing group
        if (folderContext.getGroup() == null) {

            // Rule 1: If we have a folder using it's host
            if (StringUtils.isNotBlank(folderId)) {
                // A true result means the response has already been produced, by proxying or by
                // the local chain, and nothing more may be written. A false result falls through
                // to Rule 2, even after a 503 status has been set.
                if (proxyForFolder(httpRequest, httpResponse, chain, folderId)) {
                    return;
                }
            }

            // Rule 2: If we cannot know the folder but have an authentication
            // then use the account's location
            if (account != null) {
                // Normal users follow their account's assigned server. Admins instead follow an
                // explicitly chosen server and fall back to their own account server.
                if (!account.hasPermission(AdminPermission.INSTANCE)) {
                    if (proxyToAccountServer(httpRequest, httpResponse,
                        account))
                    {
                        return;
                    }
                } else {
                    // Admins: proxy to the selected target server
                    if (proxyToTargetServer(httpRequest, httpResponse, account))
                    {
                        return;
                    }
                }
            }
        }

        // Rule 3: Default: Know nothing, just proxy
        boolean proxied = ProxyServlet.isProxied(httpRequest);
        // The proxied check keeps a request that has already gone through a proxy from being sent
        // to this server again in a loop. A request the proxy could not forward goes on to Rule 4
        // unless its answer is under way already.
        if (reverseProxyToSelf && !proxied) {
            httpRequest.setAttribute("TARGET_SERVER",
                PowerFolderServerPlugin.getInstance(getController())
                    .getServerInfo());
            try {
                proxyServlet.service(httpRequest, httpResponse);
                return;
            } catch (ClientProtocolException e) {
                if (proxyFailed(httpRequest, httpResponse, e)) {
                    return;
                }
            }
        }

        // Rule 4: Default: just continue locally
        addServerHeaders(httpResponse);
        // Rule 4 is the only path besides bypass and the federated token case that adds the server
        // headers.
        chain.doFilter(request, response);
    }

    private static boolean isCmisMigrationPath(String path) {
        // These are prefix checks, so any sub-path of these three roots matches as well.
        return path.startsWith("/admin/cmis-migration-dashboard")
            || path.startsWith("/wapi/cmis-migration")
            || path.startsWith("/api/cmis-migration");
    }
    
    /**
     * Works out which server an admin should be routed to, in this order: request attribute, then
     * request parameter, then session attribute, then the account's own server. For example, a
     * request carrying ?targetServerID=X stores X in the session, so later requests without the
     * parameter still go to X. Returns true only if the request was proxied; it returns false when
     * no id is found, the request is already proxied, the target is this server, or the target is
     * unknown or dead.
     */
    private boolean proxyToTargetServer(HttpServletRequest request,
        HttpServletResponse response, Account account) throws ServletException,
        IOException
    {
        // Dirty access to proxied boolean
        boolean proxied = ProxyServlet.isProxied(request);
        
        String targetServerId = (String)request.getAttribute(TARGET_SERVER_ID_ATTRIBUTE);
        boolean fromAttribute = StringUtils.isNotBlank(targetServerId);
        if (StringUtils.isBlank(targetServerId)) {
            targetServerId = request.getParameter(TARGET_SERVER_ID_ATTRIBUTE);
        }
        if (StringUtils.isBlank(targetServerId)) {
            // getSession(false) never creates a session, so anonymous or sessionless requests do
            // not keep a choice.
            HttpSession session = request.getSession(false);
            if (session != null) {
                targetServerId = (String)session.getAttribute(TARGET_SERVER_ID_ATTRIBUTE);
            }
        }
        if (StringUtils.isBlank(targetServerId) && account != null) {
            targetServerId = account.getServer() != null ? account.getServer().getId() : null;
        }
        
        // Nothing todo for us.
        if (StringUtils.isBlank(targetServerId)) {
            return false;
        }
        
        HttpSession session = request.getSession(false);
        if (session != null && !fromAttribute) {
            // Stored before the local, proxied and dead checks run, so the choice sticks even when
            // this request ends up served locally. A value taken from the account's server is
            // stored this way too.
            session.setAttribute(TARGET_SERVER_ID_ATTRIBUTE, targetServerId);
        }
        
        if (proxied) {
           if (isFine()) {
               logFine("Request from " + request.getRemoteAddr() + " already proxied by PowerFolder, serving local");
           }
           return false;
        }
        
        // Check if this is the local server
        if (PowerFolderServerPlugin.getInstance(getController()).getServerInfo().getId().equals(targetServerId)) {
            return false;
        }

        // An id with no database entry gives null and is served locally without a log line.
        ServerInfo targetServer = DAOProvider.getInstance(getController()).getServerInfoDAO().findByID(targetServerId);
        // If found and not dead: proxy, else serve local.
        if (targetServer != null && !clusterManager.isDead(targetServer)) {
            // The ProxyServlet receives its destination through this request attribute.
            request.setAttribute("TARGET_SERVER", targetServer);
            try {
                proxyServlet.service(request, response);
            } catch (ClientProtocolException e) {
                return proxyFailed(request, response, e);
            }
            return true;
        } else {
            if (targetServer != null && isFine()) {
                logFine("Serving request locally. Won't reverse proxy from "
                    + request.getRemoteAddr() + " to dead server "
                    + targetServer.getName());
            }
        }
        return false;
    }

    /**
     * Routes a normal user to the cluster server the account is assigned to. It first repairs a dead
     * assignment, then prefers a browser redirect when the two servers have different web URLs,
     * and otherwise proxies. Returns true only when a redirect was sent or the request was
     * proxied.
     */
    private boolean proxyToAccountServer(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException,
        ServletException
    {
        // Dirty access to proxied boolean
        boolean proxied = ProxyServlet.isProxied(request);
        ServerInfo server = account.getServer();
        ServerInfo localServer = PowerFolderServerPlugin.getInstance(
            getController()).getServerInfo();
        // The account of a federated partner is served here: the partner forwards its requests
        // with the account's access token, and none go back to it.
        if (server != null && server.isFederatedService()) {
            return false;
        }

        if (server != null && !localServer.equals(server)) {
            // Fix assigned server if not alive
            if (clusterManager.reassignIfServerDead(account)) {
                server = account.getServer();
                DAOProvider.getInstance(getController()).getAccountDAO().store(account);
            }
        }

        if (server != null && !localServer.equals(server)
            && StringUtils.isNotBlank(localServer.getWebUrl())
            && StringUtils.isNotBlank(server.getWebUrl()))
        {
            // The full local URL is rewritten by swapping the web URL prefix. For example, with a
            // local web URL "A" and an account server web URL "B", "A/files/x" becomes
            // "B/files/x".
            String uri = LinkBuilder.buildUrl(getController(),
                request.getRequestURI());
            String rewritten = uri.replace(localServer.getWebUrl(),
                server.getWebUrl());
            // An unchanged string means the local web URL did not occur in the built URL or both
            // web URLs are equal; in that case the code proxies instead of redirecting.
            if (!rewritten.equals(uri)) {
                // getRequestURI excludes the query string, so it is added back here to keep
                // parameters across the redirect.
                if (StringUtils.isNotBlank(request.getQueryString())) {
                    rewritten += "?";
                    rewritten += request.getQueryString();
                }
                if (isFine()) {
                    logFine(account.getUsername() + " is hosted on "
                        + server.getName() + ". "
                        + "Requested URI: " + request.getRequestURI()
                        + ". Sending redirect to " + rewritten);
                }
                response.sendRedirect(rewritten);
                return true;
            } else {
                // Proxying happens only when the target is alive and the request has not already
                // passed through a proxy. Otherwise the method returns false and doFilter goes on
                // to Rule 3 or 4.
                if (clusterManager.isAlive(server)) {
                    if (!proxied) {
                        if (isFine()) {
                            logFine(account.getUsername()
                                + " is served by " + server.getName()
                                + ". Proxing request to node: "
                                + request.getRequestURI());
                        }
                        request.setAttribute("TARGET_SERVER", server);
                        try {
                            proxyServlet.service(request, response);
                        } catch (ClientProtocolException e) {
                            return proxyFailed(request, response, e);
                        }
                        return true;
                    } else {
                        if (isFine()) {
                            logFine("Request from " + request.getRemoteAddr()
                                + " already proxied by PowerFolder, "
                                + "serving local");
                        }
                    }
                } else {
                    logFine("Serving request locally. Won't reverse proxy from "
                        + request.getRemoteAddr() + " to dead server "
                        + server.getName());
                }
            }
        }
        return false;
    }

    /**
     * Routes a request for a specific folder to the server the folder is mounted on. A folder on a
     * dead cluster server is taken over locally when the mount succeeds. A remote host with a web
     * URL gets the request proxied, with special cases for offline federated services and missing
     * access tokens. Returns true only when the response was produced here.
     */
    private boolean proxyForFolder(HttpServletRequest request,
        HttpServletResponse response, FilterChain chain, String folderId)
        throws ServletException, IOException
    {
        DAOProvider daoProvider = DAOProvider.getInstance(getController());

        FolderInfo folderInfo = daoProvider.getFolderInfoDAO().findByID(
            folderId);

        ServerInfo mountedOn = folderInfo != null ? daoProvider
            .getFolderSettingsDAO().findHostServer(folderInfo) : null;
        // True whenever a mount record exists, including when the folder is mounted on this
        // server, which then ends at the final return false.
        boolean iShouldMount = mountedOn != null;

        // Check if we should mount that folder
        if (iShouldMount) {
            if (isFine()) {
                logFine("Folder (" + folderId + ") is mounted on "
                    + mountedOn);
            }

            ServerInfo localServer = PowerFolderServerPlugin.getInstance(
                getController()).getServerInfo();
            // Only cluster servers are taken over when dead. A federated service host stays the
            // target even when it is unreachable.
            if (!mountedOn.equals(localServer) && mountedOn.isClusterServer()) {
                if (clusterManager.isDead(mountedOn)
                    && folderMounter.mount(folderInfo))
                {
                    // Folder is mounted on dead host.
                    mountedOn = localServer;
                }
            }

            if (!mountedOn.equals(localServer)) {
                String requestUrl = LinkBuilder.buildUrl(getController(),
                    request.getRequestURI());
                String redirectUrl = null;
                // Builds the remote URL by swapping the web URL prefix when the local web URL is
                // known, or asks the mount host to build it from the bare URI otherwise. It stays
                // null if the host has no web URL.
                if (mountedOn.getWebUrl() != null) {
                    if (localServer.getWebUrl() != null) {
                        redirectUrl = requestUrl.replace(
                            localServer.getWebUrl(), mountedOn.getWebUrl());
                    } else {
                        redirectUrl = mountedOn.getURL(request.getRequestURI());
                    }
                }
                // In this branch the request is proxied rather than redirected; redirectUrl is
                // used for logging and for the equality test.
                if (mountedOn.getWebUrl() != null
                    && !redirectUrl.equals(requestUrl))
                {
                    if (isFine()) {
                        logFine(mountedOn + " is hosted on "
                            + mountedOn.getName() + ". "
                            + "Requested URI: " + request.getRequestURI()
                            + ". Sending redirect to " + redirectUrl);
                    }
                    if (mountedOn.isFederatedService()
                        && !FederationManager.isOnline(mountedOn))
                    {
                        // An offline federated host gets a 503 status, but the method returns
                        // false, so doFilter still goes on to the account rules and the default
                        // rules.
                        response.setStatus(
                            StatusCode.SERVICE_UNAVAILABLE.getCode());
                        return false;
                    }

                    // Without a token for the federated service, removing or
                    // leaving the folder is answered locally
                    if (mountedOn.isFederatedService()) {
                        Account account = WebAuth.getSessionAccount();
                        if (account != null) {
                            String token = account.getToken(mountedOn);
                            if (StringUtils.isBlank(token)) {
                                // Without an access token for the federated service, the
                                // "removeFolder" and "leave" actions are answered by the local
                                // chain. The method returns true, so doFilter stops there. Other
                                // actions are still proxied.
                                if ("removeFolder"
                                    .equals(request.getParameter("action")))
                                {
                                    String target = redirectUrl;
                                    if (StringUtils
                                        .isNotBlank(request.getQueryString()))
                                    {
                                        target += "?";
                                        target += request.getQueryString();
                                    }
                                    logInfo(account.getUsername()
                                        + " has no Access-Token, answering local: "
                                        + target);
                                    addServerHeaders(response);
                                    chain.doFilter(request, response);
                                    return true;
                                } else if ("leave".equals(request
                                    .getParameter("action")))
                                {
                                    String target = redirectUrl;
                                    if (StringUtils
                                        .isNotBlank(request.getQueryString()))
                                    {
                                        target += "?";
                                        target += request.getQueryString();
                                    }
                                    logInfo(account.getUsername()
                                        + " has no Access-Token, answering local: "
                                        + target);
                                    addServerHeaders(response);
                                    chain.doFilter(request, response);
                                    return true;
                                }
                            }
                        }
                    }
                    // Returning false here lets doFilter continue to Rule 2 instead of forwarding
                    // a second time.
                    if (isAlreadyProxied(request, mountedOn)) {
                        return false;
                    }

                    // Along with the target, the proxy also gets the local web URL under the
                    // "serviceURL" attribute.
                    request.setAttribute("serviceURL", localServer.getWebUrl());
                    request.setAttribute("TARGET_SERVER", mountedOn);
                    try {
                        proxyServlet.service(request, response);
                    } catch (ClientProtocolException e) {
                        return proxyFailed(request, response, e);
                    }
                    return true;
                } else {
                    // Reached when the host has no web URL or the rewrite left the URL unchanged;
                    // proxying then depends only on whether the host is alive.
                    if (clusterManager.isAlive(mountedOn)) {
                        if (!isAlreadyProxied(request, mountedOn)) {
                            if (isFine()) {
                                logFine(mountedOn + " is mounted on "
                                    + mountedOn.getName()
                                    + ". Proxing request to node: "
                                    + request.getRequestURI());
                            }
                            request.setAttribute("TARGET_SERVER", mountedOn);
                            try {
                                proxyServlet.service(request, response);
                            } catch (ClientProtocolException
                                | NullPointerException e)
                            {
                                return proxyFailed(request, response, e);
                            }
                            return true;
                        }
                    } else {
                        // A dead cluster host would have been taken over above if its local mount
                        // had succeeded. Reaching here means that mount failed, or the host is not
                        // a cluster server.
                        logWarning("Not proxying request from "
                            + request.getRemoteAddr() + " for folder "
                            + folderId + " to its host " + mountedOn.getName()
                            + ": host is not answering (restarting?), "
                            + "serving locally instead");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Logs a request the ProxyServlet could not forward. Unless the answer is under way already,
     * false lets the caller serve it locally instead of leaving it empty.
     */
    private boolean proxyFailed(HttpServletRequest request,
        HttpServletResponse response, Exception e)
    {
        logWarning("Proxying request from " + request.getRemoteAddr() + " for "
            + request.getRequestURI() + " to " + request.getAttribute("TARGET_SERVER")
            + " failed" + (response.isCommitted() ? ": " : ", serving locally: ") + e);
        return response.isCommitted();
    }

    /**
     * Logs the folder's host for diagnosis and reports whether the request came in through a proxy
     * already.
     */
    private boolean isAlreadyProxied(HttpServletRequest request,
        ServerInfo info)
    {
        // Already proxied?
        if (ProxyServlet.isProxied(request)) {

            if (isFine()) {
                logFine("Request from " + request.getRemoteAddr()
                    + " already proxied by PowerFolder, "
                    + "serving local. Folder " + info);
            }
            return true;
        }
        return false;
    }

    /**
     * Mounts the folders the request refers to.
     * 
     * @param request
     */
    private void mountRequestedFolders(HttpServletRequest request) {

        // Mounting is tried for three cases that can overlap: a logged-in account (one folder by
        // id, or all of the account's folders when no id is given), an anonymous public file link,
        // and file link preparation or WOPI requests.
        RequestFolderContext folderContext = RequestFolderContext
            .getInstanceFromRequest(request);
        String folderId = folderContext.getFolderId();

        // Mount specified folder
        Account account = WebAuth.getSessionAccount();
        if (account != null) {
            if (StringUtils.isBlank(folderId)) {
                // The count is used only for logging, and only when it is positive.
                int count = folderMounter.mountAccount(account);
                if (count > 0 && isFine()) {
                    logFine(request.getRequestURI() + " -> mounted " + count
                        + " folders of " + account.getUsername());
                }
            } else {
                // A mount that returns false logs nothing. The lookup result is passed to the
                // mounter without a null check.
                FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
                if (folderMounter.mount(folderInfo)) {
                    if (isFine()) {
                        logFine(request.getRequestURI() + " -> mounted folder "
                            + folderInfo.getFolder(getController()).getName());
                    }
                }
            }
        }

        // Mount folder of public file link
        if (account == null && folderContext.isFileLinkRequest()) {
            // Runs only for anonymous requests; a link or folder info that is missing skips the
            // mount.
            FileLink link = folderContext.getFileLink();
            if (link != null && link.getFolderInfo() != null
                && folderMounter.mount(link.getFolderInfo())) {
                if (isFine()) {
                    logFine(request.getRequestURI()
                        + " -> mounted folder of public link "
                        + link.getFolderInfo());
                }
            }
        }

        // Mount folder for file link preparation or WOPI requests.
        if (request.getRequestURI().startsWith("/preparefilelink")
            || folderContext.isFileLinkMountRequest()
            || folderContext.isWopiRequest()) {
            // For WOPI the folder comes from the resolved token instead of the request context. An
            // unresolved token leaves folderId null before the lookup.
            if (folderContext.isWopiRequest()) {
                WOPIToken token = WOPIToken.resolve(getController(), request);
                folderId = token != null ? token.getFolderId() : null;
            }
            FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
            folderMounter.mount(folderInfo);
        }
    }

    /**
     * Looks up the local server on each call, so the headers always reflect the plugin's current
     * server info.
     */
    private void addServerHeaders(HttpServletResponse response) {
        ServerInfo localServer = PowerFolderServerPlugin.getInstance(
            getController()).getServerInfo();
        response.setHeader(SERVER_ID_HEADER, localServer.getId());
        response.setHeader(SERVER_NAME_HEADER, localServer.getName());
    }

    /**
     * Nothing to set up or release here; all state is set in the constructor or loaded lazily in
     * doFilter.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {

    }
}
