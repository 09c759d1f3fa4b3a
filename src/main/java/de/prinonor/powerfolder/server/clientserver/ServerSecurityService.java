package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.activity.InvitationListener;
import de.prinonor.powerfolder.activity.PermissionListener;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.ServerFolderSettingsManager;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.federation.FederationAccountClient;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.TokenPolicy;
import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.server.security.ldap.LdapQuery;
import de.prinonor.powerfolder.server.invitation.AccountRefresher;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.invitation.quota.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.util.AdminPermissionChecker;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.WebSupport;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.auth.AuthFilter;
import de.prinonor.powerfolder.server.web.auth.LoginAuditor;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerSecurityService extends AbstractServerService implements
        SecurityService {

    /**
     * Used only by the static revokeAllFolderPermissions, which cannot reach the inherited
     * instance logging helpers.
     */
    private static final Logger LOG = Logger
            .getLogger(ServerSecurityService.class.getName());
    /**
     * Both lists stay null until the first listener is added; every place that fires events checks
     * for null first.
     */
    private Collection<InvitationListener> invitationListeners;
    private Collection<PermissionListener> permissionListeners;

    // Guards granting ownership against concurrent requests
    private Object lock = new Object();

    /**
     * Same wording as the messages thrown by transferOwnership and setFolderPermission when
     * ownership of a sub folder is refused; those spell the text out inline.
     */
    public static final String SUBFOLDER_KEEPS_OWNER = "a subfolder keeps the owner of its top folder";

    public ServerSecurityService(Controller controller) {
        super(controller);
    }


    // AuthGate for this service

    public boolean loginAllowed(String username, char[] password) {
        // The login gates let every caller through; credentials are judged by the login methods
        // themselves, which answer false rather than throw.
        return true;
    }

    public boolean loginAllowed(String username, byte[] password) {
        return true;
    }

    public boolean loginAllowed(String username) {
        return true;
    }

    public boolean logoutAllowed() {
        return true;
    }

    public boolean isLoggedInAllowed() {
        return true;
    }

    public boolean getAccountDetailsAllowed() {
        // Only a logged-in account may fetch its details or request a one-time password; both
        // operations call requiresLogin again.
        return getAccount() != null;
    }

    public boolean requestOTPAllowed() {
        return getAccount() != null;
    }


    // Methods for auth

    @Override
    public boolean login(String username, char[] password) {
        try {
            // A failed authentication and a null result from authenticate both become false, so
            // callers learn only success or failure, never the reason.
            return getSecurityManager().authenticate(username, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    @Override
    public boolean login(String username, byte[] password) {
        try {
            return getSecurityManager().authenticate(username, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    @Override
    public boolean login(String token) {
        try {
            return getSecurityManager().authenticate(token) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    @Override
    public void logout() {
        getSecurityManager().logout();
    }

    @Override
    public boolean isLoggedIn() {
        // Counts a login made through the web session as well as one made over a node connection.
        return ServerSecurityManager.isLoggedInViaWebOrServer(getController());
    }

    @Override
    public AccountDetails getAccountDetails() {
        // requiresLogin throws for anonymous callers. The full details are collected first and
        // then handed to filterDetails together with a predicate marking the folders the calling
        // node must not receive; a web request has no calling node, so its predicate marks
        // nothing.
        return AccountDetailsUtils.filterDetails(
                accountDetailsOf(requiresLogin()),
                visibleFolderFilter(getCallSource()));
    }

    /**
     * Hides FolderInfos the consuming client should not see: sub folders for
     * old protocols or when sub folders are withheld from the caller, and
     * folders hidden from legacy clients.
     */
    private Predicate<FolderInfo> visibleFolderFilter(Member caller) {
        // No calling node (a web request) or a call from this server itself gets a predicate that
        // matches nothing, so no folder is withheld.
        if (caller == null || caller.isMySelf()) {
            return f -> false;
        }
        ConnectionHandler conHan = caller.getPeer();
        Identity id = conHan != null ? conHan.getIdentity() : null;
        // A node without connection or identity is treated as having the newest protocol, so only
        // the configuration rule in hidesSubFoldersFrom can still hide sub folders from it.
        int protocolVersion = id != null ? id.getProtocolVersion() : Integer.MAX_VALUE;
        // Worked thresholds: a node at protocol 113 has sub folders hidden, one at 114 keeps them
        // unless hidesSubFoldersFrom applies; a node at 109 additionally loses folders marked
        // hidden from legacy, while 110 and above do not.
        boolean hideSubs = protocolVersion <= 113 || hidesSubFoldersFrom(getController(), caller);
        boolean hideLegacy = protocolVersion < 110;
        // The settings lookup runs per folder when the predicate is applied, and only when
        // hideLegacy is true, thanks to short-circuit evaluation.
        return f -> (hideSubs && f.isSubFolder())
                || (hideLegacy && getSettingsDAO().isHiddenFromLegacy(f));
    }

    /**
     * True if sub folder metadata must be withheld from this caller rather than
     * sent to it.
     */
    public static boolean hidesSubFoldersFrom(Controller controller, Member caller) {
        // This server itself and other server nodes always receive sub folder metadata; any other
        // node receives it only while the sub folder clients switch is enabled. A null caller is
        // never withheld from.
        return caller != null && !caller.isMySelf() && !caller.isServer()
                && !ConfigurationServerEntry.FOLDER_SUBFOLDER_CLIENTS_ENABLED
                        .getValueBoolean(controller);
    }

    /** True if the given sub folder's metadata must be withheld from this caller. */
    public static boolean hidesSubFoldersFrom(
            Controller controller, Member caller, FolderInfo folder) {
        // Top folders and a null folder are never withheld; a sub folder is withheld under the
        // same rule as the caller-only variant.
        return folder != null && folder.isSubFolder() && hidesSubFoldersFrom(controller, caller);
    }

    @Override
    public String requestOTP() {
        // The OTP is generated and set on the account, checked with LoginUtil, and only then
        // stored; an invalid account or an invalid OTP returns null with nothing persisted.
        Account account = requiresLogin();
        if (!account.isValid()) {
            logWarning("Unable to generate valid OTP for invalid account "
                    + account);
            return null;
        }
        String otp = account.generateAndSetOTP();
        if (!LoginUtil.isOTPValid(otp)) {
            logWarning("Unable to generate valid OTP for "
                    + account.getUsername());
            return null;
        }

        // Only a valid OTP reaches this update, so a failed generation leaves the stored account
        // unchanged.
        getDAOProvider().getAccountDAO().store(account);

        return otp;
    }

    /**
     * Generates a new login token for the current session
     *
     * @param validForDevice
     *            if token should be valid for and limited to device
     * @param validForWebDAV
     *            if token should be a WebDAV token
     * @return the valid login token or null if unable to generate
     */
    private String generateToken(boolean validForDevice, boolean validForWebDAV) {
        // No explicit lifetime and no notes, so issueToken takes the lifetime from the
        // configuration entry of the caller's scope and the account policy.
        return issueToken(validForDevice, validForWebDAV, null, null);
    }

    /**
     * Shared issuance path for all API tokens. Resolves the lifetime (the
     * caller's explicit value or the scope's configuration entry), generates
     * and stores the token.
     *
     * @param validForDevice
     *            if token should be valid for and limited to a device
     * @param validForWebDAV
     *            if token should be a WebDAV token
     * @param lifetimeSeconds
     *            explicit lifetime, or null to use the scope's configured value
     * @param notes
     *            optional user-facing notes, or null for none
     * @return the valid login token or null if unable to generate
     */
    private String issueToken(boolean validForDevice, boolean validForWebDAV,
            Long lifetimeSeconds, String notes) {
        // Returns null rather than throwing for an invalid account or for an admin refused by
        // isLoggedInByAdminToken; requestTokensIOS throws in the first case.
        final Account account = requiresLogin();
        if (!account.isValid()) {
            logWarning("Unable to generate token for invalid account " + account);
            return null;
        }
        if (isLoggedInByAdminToken(account)) {
            return null;
        }
        final Member caller = getCallSource();

        // Determine if the caller is a webbrowser or apps
        // call from null and not on mobile: Webbrowser
        boolean android = caller == null && WebAuth.isCurrentRequestMobile();
        // The flags split every caller into exactly one kind: without a calling node the current
        // HTTP request decides between Android and a browser; with a calling node it is either an
        // iOS device (apps) or any other client.
        boolean isWeb = caller == null && !android;
        boolean isClient = caller != null && !caller.isIOS();
        boolean isApps = caller != null && caller.isIOS();

        ConfigurationServerEntry config;
        // WebDAV wins over the caller kind, so a WebDAV token requested from a desktop client
        // still gets the WebDAV lifetime; Android shares the apps entry.
        if (validForWebDAV) {
            config = ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS;
        } else if (isWeb) {
            config = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        } else if (isClient) {
            config = ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS;
        } else if (isApps || android) {
            // Android uses the apps config
            config = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS;
        } else {
            config = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        }
        // An explicit lifetime, as passed by requestExplicitWebDAVToken, skips the
        // account-specific policy lookup entirely.
        if (lifetimeSeconds == null) {
            lifetimeSeconds = TokenPolicy.lifetimeForAccount(getController(), config, account);
        }

        // A zero or negative lifetime, whether configured or explicit, aborts with a
        // SecurityException before any token exists.
        if (lifetimeSeconds <= 0) {
            throw new SecurityException("Token based authentication configuration invalid");
        }

        // Only device-bound requests from a connected node bind the token to that node; browser,
        // WebDAV and Android requests always get an unbound token.
        MemberInfo device = validForDevice && caller != null ? caller.getInfo() : null;

        // Seconds become milliseconds before being handed to newAccessToken as validityEnd; for
        // example 86400 seconds gives 86,400,000.
        long validityEnd = lifetimeSeconds * 1000L;
        Token token = Token.newAccessToken(validityEnd, account.createInfo(), device);
        String token64 = token.generateSecret();
        // The secret is generated before the checks; a token that reports invalid or yields a
        // blank secret is dropped without being stored.
        if (!token.isValid() || StringUtils.isBlank(token64)) {
            logWarning("Unable to generate valid token for "
                    + account.getUsername());
            return null;
        }

        // The Android and WebDAV marks are set after validation and before storing, so the stored
        // token carries them. A token with notes does not get setWebDAV even when validForWebDAV
        // is true.
        if (android) {
            token.setAndroid();
        }
        if (notes != null) {
            token.setNotes(notes);
        } else if (validForWebDAV) {
            token.setWebDAV();
        }

        // Tokens of server admins are logged at info level, all others only at fine level; the
        // location shown is the node nick or, for node-less callers, WebDAV, Android or Web.
        if (isInfo() && account.hasPermission(AdminPermission.INSTANCE)) {
            logInfo("Generated admin token for " + account.getUsername()
                    + " @ "
                    + (caller != null ? caller.getNick()
                        : validForWebDAV ? "WebDAV" : android ? "Android" : "Web")
                    + ": " + token.getId() + ". Valid for " + lifetimeSeconds + "s.");
        } else if (isFine()) {
            logFine("Generated token for " + account.getUsername()
                    + " @ "
                    + (caller != null ? caller.getNick()
                        : validForWebDAV ? "WebDAV" : android ? "Android" : "Web")
                    + ": " + token.getId() + ". Valid for " + lifetimeSeconds + "s.");
        }

        // Storing is the last step, so every early return above leaves no token behind; only the
        // secret string goes back to the caller.
        getDAOProvider().getTokenDAO().store(token);

        return token64;
    }

    /**
     * A server admin who is logged in by a token must not get any further
     * token.
     *
     * @return {@code true} if the caller is logged in by such a token and a
     *         token request must be refused
     */
    private boolean isLoggedInByAdminToken(Account account) {
        // Refuses only when both hold: TokenPolicy sees admin permission on the account and the
        // security manager reports a pending login. Without a security manager nothing is refused.
        ServerSecurityManager securityManager = ServerSecurityManager.instance(getController());
        if (TokenPolicy.hasAdminPermission(account)
                && securityManager != null && securityManager.isLoginPending()) {
            logInfo(account.getUsername()
                    + ": No new token for a server admin logged in by token");
            return true;
        }
        return false;
    }

    public boolean requestTokenAllowed() {
        return getAccount() != null;
    }

    @Override
    public String requestToken() {
        // Device-bound, non-WebDAV token with the configured lifetime for the caller's scope.
        return generateToken(true, false);
    }

    public boolean requestTokensIOSAllowed() {
        // Also needs a calling node, because the iOS tokens are bound to devices derived from it;
        // browser requests have none.
        return getAccount() != null && getCallSource() != null;
    }

    /**
     * Issues device-bound tokens for an iOS host app and for its shell
     * extension and file provider, whose devices are derived from the calling
     * device. Anything but an iOS device is rejected.
     *
     * @return the token secrets by device ID
     */
    @Override
    @Nullable
    public Map<String, String> requestTokensIOS() {
        // Every failure here throws a SecurityException, except the admin-token case, which
        // returns null. The three tokens are stored one after another, so a failure on the second
        // or third leaves the earlier ones stored.
        final Account account = requiresLogin();
        if (!account.isValid()) {
            throw new SecurityException("Unable to generate token for invalid account " + account);
        }
        if (isLoggedInByAdminToken(account)) {
            return null;
        }
        // The apps lifetime always applies here and there is no explicit override as in
        // issueToken.
        long tokenValidityTime = TokenPolicy.lifetimeForAccount(getController(),
                ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS, account);
        if (tokenValidityTime <= 0) {
            throw new SecurityException("Token based authentication configuration invalid");
        }

        final Member caller = getCallSource();
        if (caller == null) {
            throw new SecurityException("Unable get calling device");
        }

        var resultMap = new HashMap<String, String>();

        if (isFine()) {
            logFine("Requesting token for " + account.getUsername() + ", device: " + caller);
        }
        var memberInfo = caller.getInfo();
        var accountInfo = account.createInfo();
        // Both host app and plain iOS nodes are accepted; any other device is refused before a
        // token is created.
        if (!memberInfo.isIOSHostApp() && !memberInfo.isIOS()) {
            throw new SecurityException("Invalid iOS node " + memberInfo.getId());
        }
        var validityEnd = tokenValidityTime * 1000L;
        var token = Token.newAccessToken(validityEnd, accountInfo, memberInfo);
        var tokenSecret = token.generateSecret();
        if (!token.isValid() || StringUtils.isBlank(tokenSecret)) {
            throw new SecurityException("Unable to generate valid token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated host app token for " + account.getUsername() + " @ " + caller.getNick()
                    + ": " + token.getId());
        }
        getDAOProvider().getTokenDAO().store(token);
        // The host app token is keyed by the calling node's own ID.
        resultMap.put(memberInfo.getId(), tokenSecret);
        // create Finder Extension token
        var memberInfoFinderExt = new MemberInfo(memberInfo.getNick(),
                memberInfo.getId().replaceAll("_HA$", "") + "_SE",
                memberInfo.getNetworkId());
        // The shell extension device ID drops a trailing _HA and appends _SE: X_HA yields X_SE,
        // while an ID without that suffix just gets _SE appended. Nick and network ID are copied
        // from the caller.
        var tokenValidityFinderExt = Token.newAccessToken(validityEnd, accountInfo, memberInfoFinderExt);
        var tokenSecretFinderExt = tokenValidityFinderExt.generateSecret();

        if (!tokenValidityFinderExt.isValid() || StringUtils.isBlank(tokenSecretFinderExt)) {
            throw new SecurityException("Unable to generate valid shell extensions token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated shell extension token for " + account.getUsername() + " @ " + memberInfoFinderExt
                    + ": " + tokenValidityFinderExt.getId());
        }
        // The derived node info is stored before its token, so the device the token names exists
        // in the node store.
        getDAOProvider().getMemberInfoDAO().store(memberInfoFinderExt);
        getDAOProvider().getTokenDAO().store(tokenValidityFinderExt);
        resultMap.put(memberInfoFinderExt.getId(), tokenSecretFinderExt);

        // Same derivation with _FP, so a host app calling as X_HA receives a map with the keys
        // X_HA, X_SE and X_FP.
        var memberInfoIOSExt = new MemberInfo(memberInfo.getNick(),
                memberInfo.getId().replaceAll("_HA$", "") + "_FP",
                memberInfo.getNetworkId());
        var tokenValidityIOSExt = Token.newAccessToken(validityEnd, accountInfo, memberInfoIOSExt);
        var tokenSecretIOSExt = tokenValidityIOSExt.generateSecret();
        if (!tokenValidityIOSExt.isValid() || StringUtils.isBlank(tokenSecretIOSExt)) {
            throw new SecurityException("Unable to generate valid file provider token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated file provider token for " + account.getUsername() + " @ " + memberInfoIOSExt
                    + ": " + tokenValidityIOSExt.getId());
        }
        getDAOProvider().getMemberInfoDAO().store(memberInfoIOSExt);
        getDAOProvider().getTokenDAO().store(tokenValidityIOSExt);
        resultMap.put(memberInfoIOSExt.getId(), tokenSecretIOSExt);

        // Only the secrets are returned; the token IDs appear in the logs.
        return resultMap;
    }

    public boolean requestWebDAVTokenAllowed() {
        return getAccount() != null;
    }

    @Override
    public String requestWebDAVToken() {
        return generateToken(false, true);
    }

    /**
     * Issues a WebDAV token with an explicit lifetime. The effective lifetime
     * is derived from the requested one, the configured WebDAV lifetime, the
     * admin permission of the account and the login state of the current
     * request. A token issued for a completed login is marked as long-lived
     * and audited.
     *
     * @param lifetimeSeconds
     *            requested lifetime in seconds
     * @return the login token secret
     */
    public String requestExplicitWebDAVToken(long lifetimeSeconds) {
        // Reads the current HTTP request to decide whether the login is completed; that flag
        // drives both the lifetime policy and whether the token gets long-lived notes and an audit
        // entry.
        final Account account = requiresLogin();
        final HttpServletRequest request = WebAuth.getCurrentRequest();
        final boolean completedSession = AuthFilter.isLoginCompleted(getController(),
                request, account);
        // TokenPolicy combines the requested lifetime, the configured WebDAV lifetime, the admin
        // flag and the completed-login flag; the result is passed as an explicit lifetime, so
        // issueToken skips its own policy lookup.
        long lifetime = TokenPolicy.effectiveLifetime(lifetimeSeconds,
                TokenPolicy.configuredLifetimeSeconds(getController(),
                        ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS),
                TokenPolicy.hasAdminPermission(account),
                completedSession);
        String notes = completedSession ? "webdav:long-lived-admin" : null;
        String secret = issueToken(false, true, lifetime, notes);
        // Auditing happens only when a token was really issued, since issueToken returns null for
        // invalid accounts and refused admins. The token ID and expiry are read back from the
        // secret.
        if (completedSession && secret != null) {
            LoginAuditor.logApiTokenCreated(getController(), request,
                    account, Token.extractId(secret), Token.getValidTo(secret));
        }
        return secret;
    }

    public boolean getAccountInfosAllowed(Collection<MemberInfo> nodes) {
        return true; // Every client may access account infos -> server checks permissions
    }

    @Override
    public Map<MemberInfo, AccountInfo> getAccountInfos(
            Collection<MemberInfo> nodeInfos)
    {
        // A null collection is rejected; an empty one yields an empty map, as does any anonymous
        // call that is not from a server node.
        Reject.ifNull(nodeInfos, "Nodes is null");
        Account account = getAccount();
        if (nodeInfos.isEmpty() || (account == null && !callFromServerNode())) {
            return Collections.emptyMap(); // external non-accounts do get nothing
        }

        // Server nodes and admins see every node's account info; for others the caller's folders
        // are loaded once here and reused for each node.
        boolean canSeeAllNodeInfos = callFromServerNode() ||
                (account != null && account.hasPermission(AdminPermission.INSTANCE));
        final Collection<FolderInfo> accountFoldersCache =
                !canSeeAllNodeInfos && account != null ? account.getFolders() : null;

        Map<MemberInfo, AccountInfo> accountInfos = new HashMap<>(nodeInfos.size());
        int processed = 0;
        for (MemberInfo memberInfo : nodeInfos) {
            // Nodes that cannot be resolved and server nodes are skipped before the counter, so
            // they never count toward the cap.
            Member node = memberInfo.getNode(getController(), false);
            if (node == null || node.isServer()) {
                continue; // server would not get an account info
            }
            AccountInfo nodeAccountInfo = node.getAccountInfo();
            // A node without an account is always reported, mapped to a null value.
            if (canSeeAllNodeInfos || nodeAccountInfo == null ||
                    canSeeAccountInfo(account, accountFoldersCache, nodeAccountInfo))
            {
                accountInfos.put(node.getInfo(), nodeAccountInfo);
            }
            // The counter rises only for resolved non-server nodes and is checked after the put:
            // the 51st such node is still added, then the loop stops, so at most 51 entries are
            // returned.
            if (++processed > 50) {
                logWarning(getCallSource() +
                        ": Tried to get account infos for more than 50 computers");
                break;
            }
        }
        return accountInfos;
    }

    private boolean canSeeAccountInfo(
            Account account, Collection<FolderInfo> accountFoldersCache,
            AccountInfo infoInQuestion)
    {
        // Visibility is granted for the caller's own account, for any account in the same
        // non-blank organization, or for an account sharing at least one folder with the caller;
        // two blank organizations never match.
        if (account == null || accountFoldersCache == null) {
            return false;
        }
        if (account.getOID().equals(infoInQuestion.getOID())) {
            return true;
        }
        // The other account is loaded because its AccountInfo carries no folders or organization;
        // an OID no longer in the database is invisible.
        Account accountInQuestion = getDAOProvider().getAccountDAO()
                .getById(infoInQuestion.getOID());
        if (accountInQuestion == null) {
            return false;
        }
        String organizationOID = account.getOrganizationOID();
        if (StringUtils.isNotBlank(organizationOID)
                && organizationOID.equals(accountInQuestion.getOrganizationOID())) {
            return true;
        }
        for (FolderInfo fi : accountInQuestion.getFolders()) {
            if (accountFoldersCache.contains(fi)) {
                return true;
            }
        }
        return false;
    }

    public boolean searchNodesAllowed(String query) {
        return getAccount() != null;
    }

    @Override
    public Collection<MemberInfo> searchNodes(String query) {
        // Any logged-in account may search; at most the first 25 matches are returned.
        requiresLogin();

        return getDAOProvider().getMemberInfoDAO().findFirstMatches(query, 25);
    }

    public boolean hasPermissionAllowed(AccountInfo account,
           Permission permission) {
        // Server nodes may ask about any account; other callers need a login and must pass
        // canAccessPermission.
        if (callFromServerNode()) {
            return true;
        }
        Account acc = getAccount();
        return acc != null && canAccessPermission(acc, account, permission);
    }

    public boolean hasPermissionsAllowed(AccountInfo account, List<Permission> permissions) {
        // Every listed permission must pass; a null list is admitted and hasPermissions then
        // answers with an empty list.
        if (callFromServerNode()) {
            return true;
        }
        Account acc = getAccount();
        if (acc == null) {
            return false;
        }
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (!canAccessPermission(acc, account, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    // calling account must have admin permissions or
    // - requesting own permissions
    // - or requesting folder permissions
    private boolean canAccessPermission(Account acc, AccountInfo account, Permission permission) {
        // A non-admin may ask about their own account for any permission, or about anyone for a
        // folder permission naming a folder; all else, such as another account's admin permission,
        // needs server admin rights.
        if (account != null && acc.getOID().equals(account.getOID())) {
            return true;
        }
        if (permission instanceof FolderPermission &&
                ((FolderPermission) permission).getFolder() != null) {
            return true;
        }
        return acc.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Checks whether an account has a certain permission.
     */
    @Override
    public boolean hasPermission(AccountInfo account, Permission permission) {
        // Delegates to the controller's security manager without further checks; the gate decides
        // who may ask.
        return getController().getSecurityManager().hasPermission(account, permission);
    }

    @Override
    public List<Boolean> hasPermissions(AccountInfo account, List<Permission> permissions) {
        // Null or empty input yields an empty list; otherwise result i answers permission i, in
        // input order.
        if (permissions == null || permissions.isEmpty()) {
            return Collections.emptyList();

        }
        List<Boolean> results = new ArrayList<>(permissions.size());
        for (Permission permission : permissions) {
            results.add(getController().getSecurityManager().hasPermission(account, permission));
        }
        return results;
    }

    @Deprecated
    public boolean getDefaultPermissionAllowed(FolderInfo folder) {
        // The gate admits server nodes and logged-in accounts, while the operation always answers
        // null.
        return callFromServerNode() || getAccount() != null;
    }

    @Deprecated
    public FolderPermission getDefaultPermission(FolderInfo folder) {
        return null;
    }

    public boolean getFolderPermissionsAllowed(FolderInfo folder) {
        return canReadFolderPermissions(folder);
    }

    public boolean getAllFolderPermissionsAllowed(FolderInfo folder) {
        return canReadFolderPermissions(folder);
    }

    private boolean canReadFolderPermissions(FolderInfo folder) {
        // Both listing operations need at least read permission on the folder, as judged by the
        // security manager.
        Account account = getAccount();
        return account != null && folder != null &&
                // user must have at least read permissions to view existing folder permissions there
                getSecurityManager().hasPermission(account, FolderPermission.read(folder));
    }

    @Override
    public Map<AccountInfo, FolderPermission> getFolderPermissions(FolderInfo folder) {
        // Scans every permission of every account holding the folder and keeps those on exactly
        // this folder; if an account holds several, the last one met wins. Groups are left out
        // here, unlike getAllFolderPermissions.
        requiresPermission(FolderPermission.read(folder));
        Collection<Account> accounts = getDAOProvider().getAccountDAO()
                .findAllWithFolder(folder);
        Map<AccountInfo, FolderPermission> permissions = new HashMap<>(
                accounts.size());
        for (Account acnt : accounts) {
            for (Permission p : acnt.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission fp = ((FolderPermission) p);
                    if (fp.getFolder().equals(folder)) {
                        permissions.put(acnt.createInfo(), fp);
                    }
                }
            }
        }
        if (isFiner()) {
            logFiner("getFolderPermission(" + folder + "): " + permissions);
        }
        return permissions;
    }

    @Override
    public Map<D2DObject, FolderPermission> getAllFolderPermissions(
            FolderInfo folder) {
        requiresPermission(FolderPermission.read(folder));

        Map<D2DObject, FolderPermission> allPermissions;
        // Keys mix AccountInfo and group info objects, hence the D2DObject key type; the map is
        // sized for one entry per holder.
        Collection<Account> people = getDAOProvider().getAccountDAO().findAllWithFolder(folder);
        Collection<Group> groups = getDAOProvider().getGroupDAO().findWithFolderPermission(folder);

        allPermissions = new HashMap<>(people.size() + groups.size());
        // First add the people with permission
        for (Account acnt : people) {
            for (Permission p : acnt.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission fp = ((FolderPermission) p);
                    if (fp.getFolder().equals(folder)) {
                        allPermissions.put(acnt.createInfo(), fp);
                    }
                }
            }
        }

        // Groups follow with the same exact-folder filter, each keyed by its own info.
        for (Group group : groups) {
            for (Permission p : group.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission fp = ((FolderPermission) p);
                    if (fp.getFolder().equals(folder)) {
                        allPermissions.put(group.createInfo(), fp);
                    }
                }
            }
        }
        return allPermissions;
    }

    /**
     * Notify admin that something got publicly shared
     */
    private void schedulePublicShareNotice(final FolderInfo folder,
                                           final FolderPermission publicShare) {
        // Nothing is sent unless the internal-use feature is enabled. The account is read on the
        // calling thread before the task is started on the IO provider.
        if (Feature.INTERNAL_USE.isDisabled()) {
            return;
        }
        final Account account = getAccount();
        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                sendPublicShareEmail(account, folder, publicShare);
            }
        });
    }

    /**
     * Notify admin that something got publicly shared
     */
    private void sendPublicShareEmail(Account account,
                                      FolderInfo folder, FolderPermission publicShare) {
        // Plain-text mail to the mail sender's admin address naming the account, the folder name
        // and the folder URL.
        if (publicShare == null) {
            return;
        }

        // admin email content
        String folderUrl = LinkBuilder.folderUrl(getController(), folder);
        MailSender mailSender = MailSender.getInstance(getController());
        String m = "User: " + account.getUsername();
        m += "\njust publicly shared the following folder:";
        m += "\nFolder: " + folder.getName();
        m += "\nURL: " + folderUrl;
        m += '\n';

        // get admin address
        String adminAddy = mailSender.getAdminAddress();

        // Send.
        mailSender.sendMail(adminAddy, "Publicly shared folder "
                + folder.getName() + " by " + account.getUsername(), m);

    }

    @Override
    public FolderPermission obtainFolderPermission(FolderInfo folder) {
        // Runs its own gate, so a caller without login gets NotAuthorizedException before
        // requiresLogin is reached.
        if (!obtainFolderPermissionAllowed(folder)) {
            throw new NotAuthorizedException();
        }
        Account account = requiresLogin();

        return obtainOwnerPermission(account, folder);
    }

    public boolean obtainFolderPermissionAllowed(FolderInfo folder) {
        return getAccount() != null;
    }

    /**
     * Grants ownership of the folder to the account if no other account or
     * group holds a permission on it.
     *
     * @return the owner permission or null if none was granted
     */
    private FolderPermission obtainOwnerPermission(Account account,
                                                   FolderInfo foInfo) {
        // A null folder and meta folders are rejected outright; server admins return null before
        // the lock and never get an explicit owner permission this way.
        Reject.ifNull(foInfo, "FolderInfo");
        Reject.ifTrue(foInfo.isMetaFolder(),
                "Obtain folder permission not allowed for meta folders");

        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Admins do not get any explicit permissions here
            return null;
        }

        // The check-then-grant sequence runs under this instance's lock, so two requests for the
        // same new folder passing through here cannot both find it free.
        synchronized (lock) {

            // The account is reloaded so the checks and the grant work on the stored state; an
            // account missing from the database is rejected.
            Account accountFromDB = getDAOProvider().getAccountDAO()
                    .getById(account.getOID());
            Reject.ifNull(accountFromDB, String.format("%s: not found in database", account));

            FolderOwnerPermission folderPermission = FolderPermission
                    .owner(foInfo);

            // Already owner?
            if (accountFromDB.hasPermission(folderPermission)) {
                logFine(accountFromDB + " already has " + folderPermission);
                return folderPermission;
            }

            // Account has permission to create folders?
            if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController())
                    && !getSecurityManager().hasPermission(accountFromDB,
                            FolderCreatePermission.INSTANCE)) {
                // Only in strict mode is the create permission required. The message names the
                // session account from getAccount(), not accountFromDB.
                throw new SecurityException("Permission denied to "
                    + getAccount().getUsername()
                    + ". " + FolderCreatePermission.INSTANCE);
            }

            // Subfolders cannot obtain ownership
            if (foInfo.isSubFolder()) {
                logFine(foInfo
                        + ": Not granting ownership of a subfolder to "
                        + accountFromDB);
                return null;
            }

            // Folder already created somewhere else
            if (isKnownFolder(foInfo)) {
                logFine(foInfo
                        + ": Not granting ownership of a known folder to "
                        + accountFromDB);
                return null;
            }

            // Ownership goes only to the first claimant: any other account with a permission on
            // the folder, or any group with one, blocks the grant and the method returns null
            // instead of throwing.
            Collection<Account> oldOwners = getDAOProvider().getAccountDAO()
                    .findAllWithFolder(foInfo);

            Account oldOwner = null;
            for (Account candidate : oldOwners) {
                if (!candidate.getOID().equals(accountFromDB.getOID())) {
                    oldOwner = candidate;
                    break;
                }
            }

            if (oldOwner != null) {
                logFine(foInfo + ": Not granting ownership to "
                        + accountFromDB
                        + ". Permission held by " + oldOwner);
                return null;
            }

            boolean groupPermission = !getDAOProvider().getGroupDAO()
                    .findWithFolderPermission(foInfo).isEmpty();
            if (groupPermission) {
                logFine(foInfo + ": Not granting ownership to "
                    + accountFromDB + ". Permission held by a group");
                return null;
            }

            // Check folder limit
            if (accountFromDB.getMaxFolders() != null && accountFromDB.getMaxFolders().intValue() >= 0
                    && accountFromDB.getFolders().size() >= accountFromDB.getMaxFolders().intValue()) {
                // A null or negative limit means no limit. With a limit of 5 and 5 folders held
                // the request throws; with 4 it proceeds; a limit of 0 refuses every new folder.
                throw new MaxFoldersExceededException(accountFromDB);
            }

            // Granted and stored inside the lock, so the next waiting request finds this owner
            // among the folder's accounts.
            accountFromDB.grant(folderPermission);
            getDAOProvider().getAccountDAO().store(accountFromDB);
            logFine(accountFromDB + ": Granted ownership on " + foInfo);
            return folderPermission;
        }
    }

    /**
     * @return true of this server knows the folder in it's database.
     */
    private boolean isKnownFolder(FolderInfo foInfo) {
        // A folder known in the database makes obtainOwnerPermission return null.
        return ServerFolderService.isFolderKnown(getController(),
                getDAOProvider(), foInfo);
    }

    public boolean getInvitationsAllowed() {
        return getAccount() != null;
    }

    public boolean getInvitationsAllowed(FolderInfo folder) {
        Account account = getAccount();
        // Listing a folder's invitations needs read access to that folder as the account itself
        // reports it.
        return account != null && folder != null && account.hasReadPermissions(folder);
    }


    @Override
    public Collection<FolderPermission> getInvitations() {
        // Invitations of the account are returned as their permissions only; join requests and,
        // for nodes that must not see sub folders, invitations to sub folders are left out.
        Collection<FolderPermission> permissions = new LinkedList<>();
        InvitationDAO invitationDAO = getDAOProvider().getInvitationDAO();

        Account account = requiresLogin();

        // Invitations to sub folders are hidden from callers that must not see sub folders
        Member member = getCallSource();
        Collection<Invitation> invitations = invitationDAO
                .findByRecipient(account);
        for (Invitation invitation : invitations) {
            // JoinRequests are not listed
            if (!invitation.isJoinRequest()
                    && !hidesSubFoldersFrom(getController(), member, invitation.folder)) {
                permissions.add(invitation.getPermission());
            }
        }
        return permissions;
    }

    @Override
    public Map<AccountInfo, FolderPermission> getInvitations(
            FolderInfo folder) {
        if (!getInvitationsAllowed(folder)) {
            throw new NotAuthorizedException();
        }

        // Recipients are resolved by node ID; an invitation whose recipient resolves to no account
        // is logged and skipped. Two invitations for the same account collapse to the last one.
        Map<AccountInfo, FolderPermission> invitorPermissions = new HashMap<>();
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        Collection<Invitation> invitations = getDAOProvider().getInvitationDAO()
                .findByFolder(folder);
        for (Invitation invitation : invitations) {
            // JoinRequests are not listed
            if (invitation.isJoinRequest()) {
                continue;
            }
            FolderPermission permission = invitation.getPermission();
            Account invitee = accountDAO.findByUsername(invitation.getRecipient());
            if (invitee == null) {
                logFine(invitation.getRecipient()
                        + ": Recipient for invitation to " + folder
                        + " not found.");
            } else {
                invitorPermissions.put(invitee.createInfo(), permission);
            }
        }
        return invitorPermissions;
    }

    public boolean acceptInvitationAllowed(Invitation invitation) {
        return mayRespondToInvitation(invitation);
    }

    public boolean declineInvitationAllowed(Invitation invitation) {
        return mayRespondToInvitation(invitation);
    }

    /**
     * An account may only respond to a {@link Invitation} that references its
     * own account inside the invitation. The actual persisted
     * {@link Invitation} is the only thing we can trust.
     */
    private boolean mayRespondToInvitation(Invitation invitation) {
        // Only the stored invitation is consulted; from the client object just the OID is used.
        // The recipient is lower-cased and trimmed before the login-token lookup, and the caller
        // must equal that account.
        Account account = getAccount();
        if (account == null || invitation == null || invitation.getOID() == null) {
            return false;
        }
        Invitation storedInvite = getDAOProvider().getInvitationDAO().getById(invitation.getOID());
        if (storedInvite == null) {
            return true; // the called method handles the missing invitation
        }
        if (storedInvite.isJoinRequest() || storedInvite.getRecipient() == null) {
            return false; // join requests or invitations without any recipient
        }
        Account invitationAccount = getDAOProvider()
                .getAccountDAO().findByLogin(storedInvite.getRecipient()
                        .toLowerCase().trim());
        return account.equals(invitationAccount);
    }

    @Override
    public void acceptInvitation(Invitation invitation) {
        // The federation forward at the end runs for this entry; the two-argument form with
        // dontForward true skips it.
        acceptInvitation(invitation, false);
    }

    public void acceptInvitation(Invitation invitation, boolean dontForward) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();

        // The client's invitation only supplies the OID; every later step reads storedInvite. A
        // missing one is treated as already processed and merely logged.
        Invitation storedInvite = getDAOProvider().getInvitationDAO()
                .getById(invitation.getOID());
        if (storedInvite == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                    + ": Maybe already accepted");
            return;
        }

        if (storedInvite.isJoinRequest()) {
            throw new SecurityException("A join request must be approved by a folder admin");
        }

        // Sender and recipient are looked up by lower-cased, trimmed login token; a recipient that
        // resolves to no account fails the equality check below.
        Account sender = getDAOProvider().getAccountDAO().findByLogin(
                storedInvite.getSender().toLowerCase().trim());
        Account recipient = getDAOProvider().getAccountDAO().findByLogin(
                storedInvite.getRecipient().toLowerCase().trim());
        // Accept only for own account
        if (!account.equals(recipient)) {
            throw new SecurityException(
                    "You cannot accept an invitation for another user");
        }

        FolderPermission newPermission = storedInvite.getPermission();

        // The new owner
        if (newPermission != null && newPermission.getMode() == AccessMode.OWNER) {
            // Owner invitations take their own path: transferOwnership demotes other owners and
            // grants ownership, then the invitation is deleted and the reply sent. Listeners, the
            // snapshot and federation forwarding are not run for this path.
            transferOwnership(recipient, storedInvite);
            getDAOProvider().getInvitationDAO().delete(storedInvite);
            sendInvitationReply(storedInvite, true);
            return;
        }

        // Limited users are capped at the configured mode. Example: with the limit READ and an
        // invitation for READ_WRITE, READ on that folder neither implies nor equals READ_WRITE, so
        // READ is granted; an invitation at or below the limit passes unchanged.
        if (newPermission != null && recipient.isLimitedUser()) {
            AccessMode limitedMode = AccessMode.valueOf(
                    ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController()));

            FolderPermission maxLimitedPermission = FolderPermission.get(
                    storedInvite.folder, limitedMode);
            if (!maxLimitedPermission.implies(newPermission) && !maxLimitedPermission.equals(newPermission)) {
                newPermission = maxLimitedPermission; // limits permissions
            }
        }

        recipient.grant(newPermission);
        // Notify event listeners
        if (sender == null) {
            // Retries the sender with the raw, not normalized, login token when the normalized
            // lookup found nothing.
            sender = getDAOProvider().getAccountDAO().findByLogin(
                    storedInvite.getSender());
        }
        if (sender != null && invitationListeners != null) {
            final Account senderF = sender;
            invitationListeners.forEach(l -> l.invitationAccept(senderF, storedInvite));
        }

        // The recipient is stored before the invitation is deleted, so the invitation disappears
        // only after the grant is persisted.
        getDAOProvider().getAccountDAO().store(recipient);
        getDAOProvider().getInvitationDAO().delete(storedInvite);
        // The snapshot records the folder's permissions including the new grant.
        new FolderPermissionSnapshot(storedInvite.folder).save(getController());

        // An invitation from a federated service gets no reply mail here; instead the folder is
        // linked to that server through ServerFolderSettingsManager.
        boolean pendingInvite = storedInvite.getServer() != null
                && storedInvite.getServer().isFederatedService();
        if (!pendingInvite) {
            sendInvitationReply(storedInvite, true);
        } else {
            new ServerFolderSettingsManager(getController()).setFolderServer(
                    storedInvite.getPermission().getFolder(), storedInvite.getServer());
        }
        // Forward the acceptance to the federated servers
        if (!dontForward
                && ConfigurationEntry.SERVER_FEDERATION_ENABLED
                        .getValueBoolean(getController()) && ConfigurationEntry.SERVER_FEDERATED_SHARING
                            .getValueBoolean(getController())) {
            // Forwarding needs both federation and federated sharing enabled and is skipped when
            // dontForward is set.
            new FederationInvitationService(getController())
                    .sendInvitationAccept(storedInvite);
        }
        logInfo(recipient + " accepted invitation to "
                + storedInvite.getPermission().getFolder() + " with "
                + storedInvite.getPermission().getMode());
    }

    @Override
    public void declineInvitation(Invitation invitation) {
        declineInvitation(invitation, false);
    }

    public void declineInvitation(Invitation invitation, boolean dontForward) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();

        // Same resolution as acceptInvitation: only the stored invitation counts, join requests
        // are refused and only the recipient may decline.
        Invitation storedInvite = getDAOProvider().getInvitationDAO().getById(invitation.getOID());
        if (storedInvite == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                    + ": Maybe already declined");
            return;
        }

        if (storedInvite.isJoinRequest()) {
            throw new SecurityException("A join request must be declined by a folder admin");
        }

        Account recipient = getDAOProvider().getAccountDAO().findByLogin(
                storedInvite.getRecipient().toLowerCase().trim());
        // Decline only for own account
        if (!account.equals(recipient)) {
            throw new SecurityException(
                    "You cannot decline an invitation for another user");

        }

        // Notify event listeners
        Account sender = getDAOProvider().getAccountDAO().findByUsername(storedInvite.getSender());
        // The sender is tried first as a node ID, then as a raw login token; if neither resolves,
        // listeners are simply not told.
        if (sender == null) {
            sender = getDAOProvider().getAccountDAO().findByLogin(storedInvite.getSender());
        }
        if (sender != null && invitationListeners != null) {
            final Account senderF = sender;
            invitationListeners.forEach(l -> l.invitationDecline(senderF, storedInvite));
        }

        // The invitation is deleted before the reply mail and forwarding; nothing is granted on
        // decline.
        getDAOProvider().getInvitationDAO().delete(storedInvite);

        boolean pendingInvite = storedInvite.getServer() != null
                && storedInvite.getServer().isFederatedService();
        if (!pendingInvite) {
            sendInvitationReply(storedInvite, false);
        }

        if (!dontForward
                && ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            FederationInvitationService invService = new FederationInvitationService(getController());
            invService.sendInvitationDecline(storedInvite);
        }

        logInfo(recipient + " DECLINED invitation to "
                + storedInvite.getPermission().getFolder() + " with "
                + storedInvite.getPermission().getMode());
        // The recipient's account is refreshed after a decline; acceptInvitation does not do this.
        new AccountRefresher(getController()).refreshAccounts(recipient);
    }

    private void transferOwnership(Account recipient, Invitation invitation) {
        // Each precondition throws before anything changes: the sender resolves to an account, the
        // folder is no sub folder, the recipient is no server admin and has a non-zero storage
        // size.
        Account invitor = getDAOProvider().getAccountDAO().findByLogin(invitation.getSender());
        FolderInfo foInfo = invitation.getPermission().getFolder();
        Reject.ifNull(invitor, "The invitor was not found.");
        Reject.ifTrue(grantsSubFolderOwnership(getController(), invitation.getPermission()),
                foInfo + ": a subfolder keeps the owner of its top folder");
        Reject.ifTrue(recipient.hasPermission(AdminPermission.INSTANCE),
                "Unable to set admin-account " + recipient.getUsername()
                + " as owner of folder " + foInfo.getName());
        Reject.ifTrue(recipient.getOSSubscription().getStorageSize() == 0,
                "Unable to change owner. Target account "
                + recipient.getUsername() + " has 0 GB space (no quota).");

        boolean owner = recipient.hasOwnerPermission(foInfo);
        // When the server forbids ownership changes, only an account that already owns the folder
        // may accept, the same rule as in setFolderPermission.
        boolean changingOwnerAllowed = ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
                    .getValueBoolean(getController()) || owner;
        if (!changingOwnerAllowed) {
            throw new SecurityException(
                    "Not allowed to change owner on this server.");
        }

        // The sender must still be a server admin or the current owner when the invitation is
        // accepted, not only when it was sent.
        boolean invitorIsAdmin = invitor.hasPermission(AdminPermission.INSTANCE);
        boolean invitorIsOwner = invitor.hasOwnerPermission(foInfo);
        if (!invitorIsAdmin && !invitorIsOwner) {
            throw new SecurityException("Only a server admin or the previous "
                    + "owner of a folder can invite a new owner");
        }

        // Remove previous owners
        Account previousOwner = revokeOtherOwners(foInfo, recipient);
        // Other owners are demoted first so the folder is left with a single owner; the returned
        // account only feeds the log line.
        recipient.grant(FolderPermission.owner(foInfo));
        getDAOProvider().getAccountDAO().store(recipient);

        logInfo(foInfo + ": New owner is now " + recipient
                + (previousOwner != null ? ". Last owner was " + previousOwner : ""));
    }

    /**
     * Sends a {@link InvitationReplyMailer} to the sender of the invitation
     *
     * @param notice whether the invitation was accepted or declined
     * @param invitation the invitation
     */
    private void sendInvitationReply(final Invitation invitation, final boolean notice) {
        // The reply goes to the invitation's sender; without a sender account nothing is sent. The
        // recipient may be null, and the mailer then leaves the recipient fields out; rendering
        // and sending run in a task on the IO provider.
        Reject.ifNull(invitation, "Invitation is null");

        final Account sender = getDAOProvider().getAccountDAO().findByLogin(invitation.getSender());
        if (sender == null) {
            logWarning("Could not send invitation response to " + invitation.getSender() + " no account found with this name or email");
            return;
        }

        final Account recipient = getDAOProvider().getAccountDAO().findByLogin(invitation.getRecipient());

        final InvitationReplyMailer mailer = new InvitationReplyMailer(invitation, sender, recipient, notice);

        getController().getIOProvider().startIO(() -> mailer.sendEmail());
    }

    public boolean requestJoinAllowed(Invitation invitation) {
        // The recipient of a join request names the requester; it must match the caller's username
        // or one of its emails, ignoring case.
        Account account = getAccount();
        if (account == null || invitation == null || !invitation.isJoinRequest()
                || invitation.getPermission() == null) {
            return false; // no join request
        }
        String joinRecipient = invitation.getRecipient();
        return joinRecipient != null && (account.getUsername().equalsIgnoreCase(joinRecipient)
                || account.getEmails().stream().anyMatch(email -> email.equalsIgnoreCase(joinRecipient)));
    }

    @Override
    public void requestJoin(Invitation invitation) {
        Reject.ifNull(invitation, "Invitation");
        Reject.ifFalse(invitation.isJoinRequest(), "Not a join request");
        Account account = requiresLogin();

        // Checks run in this order: moderation available, recipient is the caller, folder is a
        // moderated top folder, available to the caller's organization, caller not yet a member,
        // no pending request. Any failure throws and nothing is stored.
        if (!AdminPermissionChecker.isModerationEnabled(getController())) {
            throw new SecurityException("Moderated folders are disabled on this server");
        }

        FolderInfo folder = invitation.getPermission().getFolder();
        String joinRecipient = invitation.getRecipient();
        boolean sameAccount = joinRecipient != null && (account.getUsername().equalsIgnoreCase(joinRecipient)
                || account.getEmails().stream().anyMatch(email -> email.equalsIgnoreCase(joinRecipient)));
        if (!sameAccount) {
            throw new SecurityException("You cannot request to join a folder for another user");
        }

        // Whatever permission the client sent is replaced by read on the same folder, so a stored
        // join request asks for read only.
        invitation.setPermission(FolderPermission.read(folder));

        // Only moderated top folders accept join requests
        FolderSettings fs = getDAOProvider().getFolderSettingsDAO().getById(folder.getId());
        if (fs == null || !fs.isModerated() || folder.isSubFolder()) {
            throw new SecurityException("Folder is not moderated: " + folder.getLocalizedName());
        }
        if (!AdminPermissionChecker.isAvailableForOrganization(getController(), account,
                fs.getOrganizationOID())) {
            throw new SecurityException(
                    "Folder is not available for your organization: " + folder.getLocalizedName());
        }
        // Membership counts a permission on the folder itself or on any of its sub folders, see
        // isMemberOfFolder.
        if (isMemberOfFolder(account, folder)) {
            throw new SecurityException("You are already a member of this folder: "
                    + folder.getLocalizedName());
        }
        if (findPendingJoinRequest(folder, account) != null) {
            throw new SecurityException(
                    "A join request for this folder is already pending: " + folder.getLocalizedName());
        }

        // Sender and creation time are set from the caller only after every check passed.
        invitation.setCreatedNowBy(account);
        getDAOProvider().getInvitationDAO().store(invitation);
        logInfo(account + " requested to join moderated folder " + folder);

        // Notify folder admins
        notifyFolderAdmins(invitation, account);
    }

    /**
     * The folder itself plus all of its sub folders.
     */
    private Collection<FolderInfo> folderAndSubfolders(FolderInfo folder) {
        Collection<FolderInfo> folders = new ArrayList<>();
        folders.add(folder);
        folders.addAll(getDAOProvider().getFolderInfoDAO().getSubFolders(folder));
        return folders;
    }

    public boolean approveJoinRequestAllowed(Invitation invitation, Collection<String> groupIds,
                                             String comment, boolean grantDirectAccess) {
        // Needs folder admin rights on the stored request and group admin rights for every named
        // existing group.
        return mayManageJoinRequest(invitation) && mayAssignGroups(getAccount(), groupIds);
    }

    /**
     * May the caller assign all of the given groups? Every existing group needs
     * {@link GroupAdminPermission} for it.
     */
    private boolean mayAssignGroups(Account account, Collection<String> groupIds) {
        // A null list passes; blank IDs and IDs of groups that no longer exist also pass here and
        // are handled by approveJoinRequest, which skips blank IDs and refuses unknown groups.
        if (groupIds == null) {
            return true;
        }
        for (String id : groupIds) {
            Group target = StringUtils.isBlank(id) ? null : getDAOProvider().getGroupDAO().getById(id);
            if (target != null && !account.hasPermission(new GroupAdminPermission(target))) {
                return false;
            }
        }
        return true;
    }

    public boolean declineJoinRequestAllowed(Invitation invitation, String comment) {
        return mayManageJoinRequest(invitation);
    }

    /**
     * Fast rejection for callers which lack the folder admin permission of a
     * stored join request.
     */
    private boolean mayManageJoinRequest(Invitation invitation) {
        // A missing stored request or one that is no join request is let through so the operation
        // can report it itself; otherwise the caller needs admin on the request's folder.
        Account account = getAccount();
        if (account == null || invitation == null || invitation.getOID() == null) {
            return false;
        }
        Invitation storedRequest = getDAOProvider().getInvitationDAO().getById(invitation.getOID());
        if (storedRequest == null || !storedRequest.isJoinRequest()) {
            return true; // let the method itself handle it
        }
        FolderPermission require = storedRequest.getPermission();
        return require != null && account.hasPermission(FolderPermission.admin(require.getFolder()));
    }

    @Override
    public boolean approveJoinRequest(Invitation invitation, Collection<String> groupIds,
                                      String comment, boolean grantDirectAccess) {
        Reject.ifNull(invitation, "Invitation");
        Account admin = requiresLogin();

        // An approval must add the requester to at least one group, grant a direct permission, or
        // both; a null or empty group list with grantDirectAccess false is refused.
        boolean assignsGroups = groupIds != null && !groupIds.isEmpty();
        if (!assignsGroups && !grantDirectAccess) {
            throw new SecurityException(
                    "Approval must assign at least one group or a direct permission");
        }

        // A missing request or one that is no join request returns false, treated as already
        // processed.
        Invitation storedInvite = getDAOProvider().getInvitationDAO().getById(invitation.getOID());
        if (storedInvite == null || !storedInvite.isJoinRequest()) {
            logWarning(invitation.folder + ": Not found " + invitation
                    + ": Join request maybe already processed");
            return false;
        }
        FolderInfo folder = storedInvite.getPermission().getFolder();
        if (!admin.hasPermission(FolderPermission.admin(folder))) {
            throw new SecurityException("Only a folder admin may approve a join request");
        }

        Account requester = getDAOProvider().getAccountDAO().findByLogin(
                storedInvite.getRecipient().toLowerCase().trim());
        // A requester whose account is gone ends the request: it is deleted and true is returned,
        // with nothing granted and no mail sent.
        if (requester == null) {
            logWarning(folder + ": Requester of join request not found: "
                    + storedInvite.getRecipient() + ". Deleting request.");
            getDAOProvider().getInvitationDAO().delete(storedInvite);
            return true;
        }

        // Without folder settings the organization check runs with a null organization OID; an
        // ineligible requester makes the admin decline instead.
        FolderSettings fs = getDAOProvider().getFolderSettingsDAO().getById(folder.getId());
        if (!AdminPermissionChecker.isAvailableForOrganization(getController(), requester,
                fs != null ? fs.getOrganizationOID() : null)) {
            throw new SecurityException(
                    folder.getLocalizedName() + ": No longer available for the organization of the requester,"
                            + " decline the request instead");
        }

        // Resolve all groups of this folder up front; one that is not a member
        // of this folder (or does not exist anymore) rejects the whole approval
        List<Group> memberships = new ArrayList<>();
        if (assignsGroups) {
            // groups of the folder and its sub folders
            Collection<Group> folderGroups = getDAOProvider().getGroupDAO().findWithFolderPermission(
                    folderAndSubfolders(folder));
            // Each group must hold a permission on the folder or one of its sub folders and be
            // administered by the approving admin. All groups are resolved before any change, so
            // one bad ID aborts with nothing granted and the request stays open.
            for (String groupId : groupIds) {
                if (StringUtils.isBlank(groupId)) {
                    continue;
                }
                Group group = getDAOProvider().getGroupDAO().getById(groupId);
                if (group == null || folderGroups == null || !folderGroups.contains(group)) {
                    throw new SecurityException("Group is not a member of this folder: " + groupId);
                }
                if (!admin.hasPermission(new GroupAdminPermission(group))) {
                    logWarning(group.getName() + ": " + admin + " may not manage this group,"
                            + " join request to " + folder + " stays open");
                    throw new SecurityException("Only an admin of this group may assign it: " + group.getName());
                }
                memberships.add(group);
            }
        }

        if (grantDirectAccess) {
            // The direct permission comes from the invitation passed by the caller, not from the
            // stored request, which requestJoin set to read; it must name the same folder and be
            // READ or READ_WRITE.
            FolderPermission perm = invitation.getPermission();
            if (perm == null || !folder.equals(perm.getFolder())) {
                throw new SecurityException("Permission does not match the folder of the join request");
            }
            AccessMode mode = perm.getMode();
            if (mode != AccessMode.READ && mode != AccessMode.READ_WRITE) {
                throw new SecurityException("Only READ or READ_WRITE may be granted for a join request");
            }
            // Limited users are capped at the configured mode, as in acceptInvitation.
            if (requester.isLimitedUser()) {
                FolderPermission limitedPerm = FolderPermission.get(folder,
                        AccessMode.valueOf(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController())));
                if (!limitedPerm.implies(perm) && !limitedPerm.equals(perm)) {
                    perm = limitedPerm; // limits permissions
                }
            }
            requester.grant(perm);
        }
        // Groups are added after the direct grant and the requester is stored once for both.
        memberships.forEach(requester::addGroup);
        getDAOProvider().getAccountDAO().store(requester);

        // Listeners get the requester as the first argument here, where acceptInvitation passes
        // the sender.
        if (invitationListeners != null) {
            invitationListeners.forEach(l -> l.invitationAccept(requester, storedInvite));
        }
        // Deletion, snapshot, account refresh and reply mail follow the store, in that order.
        getDAOProvider().getInvitationDAO().delete(storedInvite);
        new FolderPermissionSnapshot(folder).save(getController());
        new AccountRefresher(getController()).refreshAccounts(requester);

        sendJoinReplyEmail(storedInvite, requester, admin, comment, true);

        logInfo(admin + " APPROVED join request of " + requester + " to " + folder);
        return true;
    }

    @Override
    public boolean declineJoinRequest(Invitation invitation, String comment) {
        Reject.ifNull(invitation, "Invitation");
        Account admin = requiresLogin();

        Invitation storedInvite = getDAOProvider().getInvitationDAO().getById(invitation.getOID());
        if (storedInvite == null || !storedInvite.isJoinRequest()) {
            logWarning(invitation.folder + ": Not found " + invitation
                    + ": Join request maybe already processed");
            return false;
        }
        FolderInfo folder = storedInvite.getPermission().getFolder();
        if (!admin.hasPermission(FolderPermission.admin(folder))) {
            throw new SecurityException("Only a folder admin may decline a join request");
        }

        // The requester may no longer exist; the request is deleted anyway, and only the listener
        // call and the mail depend on the account.
        Account requester = getDAOProvider().getAccountDAO().findByLogin(
                storedInvite.getRecipient().toLowerCase().trim());
        if (invitationListeners != null && requester != null) {
            invitationListeners.forEach(l -> l.invitationDecline(requester, storedInvite));
        }
        getDAOProvider().getInvitationDAO().delete(storedInvite);

        if (requester != null) {
            sendJoinReplyEmail(storedInvite, requester, admin, comment, false);
        }

        logInfo(admin + " DECLINED join request of " + storedInvite.getRecipient()
                + " to " + folder);
        return true;
    }

    private boolean isMemberOfFolder(Account account, FolderInfo folder) {
        // Example: a permission on a sub folder whose top folder is the requested folder counts as
        // membership, so that account cannot file a join request for the top folder.
        for (FolderInfo memberFolder : account.getFolders()) {
            if (memberFolder == null) {
                continue;
            }
            if (memberFolder.equals(folder)) {
                return true;
            }
            if (memberFolder.isSubFolder() && folder.equals(memberFolder.getTopFolder())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pending join request of this account for that folder, if any.
     */
    private Invitation findPendingJoinRequest(FolderInfo folder, Account account) {
        // Returns the first join request whose recipient matches the username or an email,
        // ignoring case; ordinary invitations to the same account are ignored.
        Collection<Invitation> invitations = getDAOProvider().getInvitationDAO().findByFolder(
                folder);
        if (invitations == null) {
            return null;
        }
        for (Invitation invitation : invitations) {
            if (!invitation.isJoinRequest()) {
                continue;
            }
            String recp = invitation.getRecipient();
            if (!account.getUsername().equalsIgnoreCase(recp)
                    && !account.getEmails().stream().anyMatch(email -> email.equalsIgnoreCase(recp))) {
                continue;
            }
            return invitation;
        }
        return null;
    }

    /**
     * Sends emails with a pending join request to all folder admins in the
     * background. Direct folder admins as well as admins through a group of
     * the folder are notified.
     */
    private void notifyFolderAdmins(final Invitation invitation, final Account requester) {
        // The lookup of moderators and all mails run in a task on the IO provider, after
        // requestJoin has stored the request.
        getController().getIOProvider().startIO(() -> notifyModerators(invitation, requester));
    }

    private void notifyModerators(Invitation invitation, Account requester) {
        FolderInfo folder = invitation.getPermission().getFolder();
        FolderAdminPermission adminPermission = FolderPermission.admin(folder);

        // Candidates are keyed by OID so an account holding the folder directly and through a
        // group is mailed once.
        Map<Object, Account> admins = new HashMap<>();
        Collection<Account> folderAccounts = getDAOProvider().getAccountDAO().findAllWithFolder(folder);
        if (folderAccounts != null) {
            for (Account acc : folderAccounts) {
                admins.put(acc.getOID(), acc);
            }
        }
        Collection<Group> folderGroups = getDAOProvider().getGroupDAO().findWithFolderPermission(folder);
        if (folderGroups != null) {
            for (Group group : folderGroups) {
                // Only groups that themselves hold admin on the folder contribute their members.
                if (!group.hasPermission(adminPermission)) {
                    continue;
                }
                Collection<Account> groupMembers = getDAOProvider().getAccountDAO().findAllMembersOf(group);
                if (groupMembers != null) {
                    for (Account acc : groupMembers) {
                        admins.put(acc.getOID(), acc);
                    }
                }
            }
        }

        for (Account admin : admins.values()) {
            // Every candidate is checked for admin on the folder, which drops direct holders with
            // lower rights; the requester is never mailed about their own request.
            if (admin.equals(requester) || !admin.hasPermission(adminPermission)) {
                continue;
            }
            sendJoinRequestEmails(invitation, requester, admin);
        }
    }

    private void sendJoinRequestEmails(Invitation invitation, Account requester, Account admin) {
        FolderInfo folder = invitation.getPermission().getFolder();
        MailSender sender = MailSender.getInstance(getController());
        // Admins without an email address are skipped with a fine log rather than a warning.
        String adminEmail = sender.getEmailAddress(admin);
        if (StringUtils.isBlank(adminEmail)) {
            logFine("Unable to send join request mail to " + admin
                    + ". No email address found");
            return;
        }

        VelocityContext context = new VelocityContext();
        new WebSupport.AccountContextBuilder(getController()).populate(context, admin);
        Translator translator = Translator.findOrCreate(null, DAOProvider.getInstance(
                getController()).getMaintenanceFolderManager().getResourcesClassLoader(), admin);
        // The link points to the files page with the request's OID as URL-encoded joinRequestID
        // parameter.
        String processUrl = LinkBuilder.buildUrl(getController(), "/files") + "?joinRequestID="
                + Util.encodeForURL(invitation.getOID());

        context.put("language", admin.getLanguage());
        context.put("t", translator);
        String folderName = SubFolderNavigation.emailDisplayName(getController(), folder);
        context.put("folderName", folderName);
        context.put("recipientName", admin.getDisplayName());
        context.put("requesterName", requester.getDisplayName());
        context.put("requesterUsername", requester.getUsername());
        // The comment passes through VelocityTools.emailComment before rendering, while the
        // has-comment flag is taken from the raw text.
        context.put("requesterComment", VelocityTools.emailComment(invitation.getInvitationText()));
        context.put("hasRequesterComment", StringUtils.isNotBlank(invitation.getInvitationText()));
        context.put("processURL", processUrl);

        String content = EmailTemplate.FOLDER_JOIN_REQUEST.render(getController(), context, admin);
        String subject = translator.get("mail.subject.join_request", folderName);
        MimeMessage message = sender.createMessage(adminEmail, subject, content);
        // A failure while setting the sender or saving changes is logged, and the message is still
        // handed to sendMessage.
        try {
            message.setFrom(sender.getFromAddress());
            message.saveChanges();
        } catch (Exception e) {
            logWarning(
                    "Failed to prepare join request email to " + adminEmail + ". " + e, e);
        }
        if (sender.send(message)) {
            logFine("Join request for " + folder.getLocalizedName()
                    + " sent to folder admin " + adminEmail);
        } else {
            logWarning("Failed to send join request email to " + adminEmail);
        }
    }

    /**
     * Notifies the requester that his join request was approved or declined.
     */
    private void sendJoinReplyEmail(final Invitation invitation, final Account requester,
                                    final Account admin, final String comment, final boolean approved) {
        // Address lookup, rendering and sending all run inside the task; the approved mail carries
        // a folder link, the declined one does not.
        getController().getIOProvider().startIO(() -> {
            FolderInfo folder = invitation.getPermission().getFolder();
            MailSender sender = MailSender.getInstance(getController());
            String email = sender.getEmailAddress(requester);
            if (StringUtils.isBlank(email)) {
                logWarning(
                        "Unable to send join request response to " + requester + ". No email address found");
                return;
            }

            VelocityContext context = new VelocityContext();
            new WebSupport.AccountContextBuilder(getController()).populate(context, requester);
            Translator translator = Translator.findOrCreate(null, DAOProvider.getInstance(
                    getController()).getMaintenanceFolderManager().getResourcesClassLoader(), requester);
            context.put("language", requester.getLanguage());
            context.put("t", translator);
            String folderName = SubFolderNavigation.emailDisplayName(getController(), folder);
            context.put("folderName", folderName);
            context.put("recipientName", requester.getDisplayName());
            context.put("folderAdminName", admin.getDisplayName());
            context.put("folderAdminComment", VelocityTools.emailComment(comment));
            context.put("hasFolderAdminComment", StringUtils.isNotBlank(comment));
            if (approved) {
                context.put("folderURL", LinkBuilder.folderUrl(getController(), folder));
            }

            // Template and subject key are chosen together from the approved flag.
            EmailTemplate template = approved ? EmailTemplate.FOLDER_JOIN_REQUEST_APPROVED
                    : EmailTemplate.FOLDER_JOIN_REQUEST_DECLINED;
            String subjectKey = approved ? "mail.subject.join_request_approved"
                    : "mail.subject.join_request_declined";
            String content = template.render(getController(), context, requester);
            String subject = translator.get(subjectKey, folderName);
            MimeMessage msg = sender.createMessage(email, subject, content);
            try {
                msg.setFrom(sender.getFromAddress());
                msg.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to prepare join request response email to " + email
                        + ". " + e, e);
            }
            if (sender.send(msg)) {
                logFine("Join request response (" + (approved ? "approved" : "declined")
                        + ") for " + folder.getLocalizedName() + " sent to " + email);
            } else {
                logWarning("Failed to send join request response email to " + email);
            }
        });
    }

    public boolean setFolderPermissionAllowed(AccountInfo accountInfo,
              FolderInfo folder, FolderPermission permission)
    {
        Account account = getAccount();
        // Besides admin on the folder, the gate already refuses an owner permission on a sub
        // folder, a veto setFolderPermission applies again.
        return account != null && accountInfo != null && folder != null &&
                getSecurityManager().hasPermission(account, FolderPermission.admin(folder)) &&
                !grantsSubFolderOwnership(getController(), permission);
    }

    @Override
    public void setFolderPermission(AccountInfo accountInfo, FolderInfo folder,
                                    FolderPermission permission) {
        // Client calls never force; force only suppresses listener events and the outgoing
        // federation update, not any check.
        setFolderPermission(accountInfo, folder, permission, false);
    }

    public void setFolderPermission(AccountInfo accountInfo, FolderInfo folder,
                                    FolderPermission permission, boolean force) {
        Reject.ifNull(accountInfo, "AccountInfo");
        Reject.ifNull(folder, "FolderInfo is null");

        // A null permission removes the invitee's permission on the folder; only a non-null one
        // must name the same folder.
        if (permission != null) {
            // The permission must be on the same folder
            Reject.ifFalse(folder.equals(permission.getFolder()),
                "Mismatch: Permission needs to be on same folder");
        }

        // The caller must administer the folder; the returned account is the actor in every later
        // check and event.
        final Account caller = requiresPermission(FolderPermission.admin(folder));

        if (grantsSubFolderOwnership(getController(), permission)) {
            throw new IllegalArgumentException(
                    folder + ": a subfolder keeps the owner of its top folder");
        }

        Account invitee = getDAOProvider().getAccountDAO().getById(accountInfo.getOID());
        Reject.ifNull(invitee, "Target Account not found");

        // A caller changing their own permission is refused when nothing else would leave them
        // admin of the folder.
        if (wouldLockOutSelf(caller, invitee, folder, permission)) {
            throw new SecurityException(folder + ": " + caller.getUsername()
                    + " would lock themselves out");
        }

        // currentOwner is read before any change; it both permits ownership changes the server
        // otherwise forbids and blocks removing an owner below.
        boolean currentOwner = invitee.hasOwnerPermission(folder);
        boolean limitedUser = invitee.isLimitedUser();
        boolean limitedOwnerRequestPlaceholder = false;
        boolean limitedPermissionReset = false;

        // Limited users are capped at the configured mode. Example: limit READ_WRITE, requested
        // OWNER: the permission becomes READ_WRITE, the owner-request flag is set, and
        // limitedPermissionReset makes the method throw at the end after storing the reduced
        // permission.
        if (limitedUser && permission != null) {
            AccessMode limitedMode = AccessMode.valueOf(
                    ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController()));

            FolderPermission maxLimitedPermission = FolderPermission.get(
                    folder, limitedMode);
            if (!maxLimitedPermission.implies(permission) && !maxLimitedPermission.equals(permission)) {
                // an owner permission was requested
                limitedOwnerRequestPlaceholder = permission.getMode() == AccessMode.OWNER;
                permission = maxLimitedPermission; // limits permissions
                limitedPermissionReset = true;
            }
        }

        // Federated users are not allowed to be admins
        if (invitee.getServer() != null && invitee.getServer().isFederatedService() &&
                permission instanceof FolderAdminPermission) {
            // Checked after capping, so a limited federated account is judged by the reduced
            // permission.
            throw new IllegalArgumentException(
                    "Setting unsupported permission: ADMIN to federated account "
                    + invitee.getUsername() + " on " + permission.getFolder().getName());
        }

        Account previousOwner = null;
        // Owner assignment needs an invitee that is no server admin and has a non-zero storage
        // size, and ownership changes must be allowed on this server unless the invitee already
        // owns the folder.
        if (permission != null && permission.getMode() == AccessMode.OWNER) {
            // new ownership
            Reject.ifTrue(invitee.hasPermission(AdminPermission.INSTANCE),
                    "Unable to set admin-account " + invitee.getUsername()
                    + " as owner of folder " + folder.getName());
            Reject.ifTrue(invitee.getOSSubscription().getStorageSize() == 0,
                    "Unable to change owner. Target account "
                    + invitee.getUsername() + " has 0 GB space (no quota).");

            boolean ownershipChangeable = ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
                        .getValueBoolean(getController()) || currentOwner;
            if (!ownershipChangeable) {
                throw new SecurityException(
                        "Not allowed to change owner on this server.");
            }

            // Admins and admins of the invitee's organization pass ownership directly
            boolean admin = caller.hasPermission(AdminPermission.INSTANCE);
            boolean organizationAdmin = invitee.isMemberOfOrganization() &&
                    caller.hasPermission(
                            OrganizationAdminPermission.of(invitee.getOrganizationOID()));
            // Server admins and admins of the invitee's organization set the owner at once,
            // demoting the others. Anyone else must own the folder and only starts a handover by
            // invitation; the method returns there without changing permissions, notifying
            // listeners or saving a snapshot.
            if (admin || organizationAdmin) {
                previousOwner = revokeOtherOwners(folder, invitee);
            } else {
                requiresPermission(FolderPermission.owner(folder));
                StatusCode statusCode = passOwnership(caller, invitee, folder);
                logFine("Changing owner of Folder %s from %s to %s: %d",
                        folder.getId(), caller.getUsername(),
                        invitee.getUsername(), statusCode.getCode());
                return;
            }
        } else if (currentOwner) {
            // revoke old ownership
            throw new SecurityException("Unable to remove owner "
                    + invitee.getUsername());
        }

        // The previous permission is read before revoking and decides the listener event below.
        // All folder permissions of the invitee are then revoked, so the new one replaces rather
        // than adds.
        FolderPermission currentPermission = invitee.getPermissionFor(folder);
        // Old permissions for this folder are removed
        invitee.revokeAllFolderPermission(folder);
        if (permission != null) {
            // With folder admin display disabled, ADMIN is not granted; the old permission is
            // already revoked, so the invitee ends without a direct permission on the folder. When
            // ADMIN came from capping a requested OWNER, the call fails instead.
            if (permission.getMode()  == AccessMode.ADMIN &&
                    !ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController())) {
                logWarning("User '" + invitee.getUsername()
                        + "' tried to set FolderAdminPermission to  Folder '"
                        + permission.getFolder().getName()
                        + "' although it is disabled to set FolderAdminPermission");
                if (limitedPermissionReset && limitedOwnerRequestPlaceholder) {
                    throw new SecurityException(
                            "Cannot pass ownership to '" + invitee.getDisplayName()
                            + "'. User does not have enough quota.");
                }
            } else {
                invitee.grant(permission); // Permission removed already
            }
        }

        // Notify listeners
        if (permissionListeners != null && !force) {
            // Removed fires when a permission is dropped, received when one is added to nothing,
            // changed when one replaces another; a null-to-null call fires nothing.
            final Account callerF = caller;
            final Account inviteeF = invitee;
            if (currentPermission != null && permission == null) {
                permissionListeners.forEach(l -> l.permissionRevoked(callerF, currentPermission, inviteeF));
            }
            if (currentPermission == null && permission != null) {
                final FolderPermission permissionF = permission;
                permissionListeners.forEach(l -> l.permissionGranted(callerF, permissionF, inviteeF));
            }
            if (currentPermission != null && permission != null) {
                final FolderPermission permissionF = permission;
                permissionListeners.forEach(l -> l.permissionChanged(callerF, permissionF, inviteeF));
            }
        }

        // File system ACLs are touched only on a Windows server node; this runs before the account
        // is stored, so an ACL failure throws before the permission change is persisted.
        if (OSUtil.isWindowsSystem() && getMySelf().isServer()) {
            applyFileAcl(folder, permission, invitee);
        }

        getDAOProvider().getAccountDAO().store(invitee);

        if (permission instanceof FolderOwnerPermission) {
            logInfo(folder + ": New owner is now " + invitee
                    + (previousOwner != null ? ". Last owner was " + previousOwner : ""));
        }

        // The reduced permission is already stored when this exception reports the cap, so the
        // caller learns the effective mode; the federation sync and the snapshot below are not
        // reached.
        if (limitedPermissionReset) {
            // notify about restriction
            throw new SecurityException("Highest permission for "
                    + invitee.getUsername() + " is " + permission.getMode());
        }

        // Unless forced, the chosen mode, NO_ACCESS for a removal, is sent for the invitee; the
        // folder's accounts are then synced to the partners even when forced.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()) &&
                ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            if (!force) {
                String chosenPermission = permission != null ?
                        permission.getMode().name() : AccessMode.NO_ACCESS.name();
                FederationAccountClient client =
                        new FederationAccountClient(getController());
                client.notifyPermissionChange(invitee, folder, chosenPermission);
            }

            // Sync the accounts of this folder on the federation partners
            Collection<Account> owners =
                    getDAOProvider().getAccountDAO().findAllWithFolder(folder);
            FederationAccountClient syncClient =
                    new FederationAccountClient(getController());
            syncClient.syncFolderAccounts(owners);
        }

        // The snapshot records the folder's permissions after the change.
        new FolderPermissionSnapshot(folder).save(getController());
    }

    /**
     * True if assigning {@code permission} to {@code target} would leave the
     * caller without admin access to {@code folder} while naming the caller as
     * the actor -- the self-lockout guard.
     */
    static boolean wouldLockOutSelf(
            Account caller, Account target, FolderInfo folder, FolderPermission permission) {
        // Only self-changes matter, and a new permission covering admin never locks out. The
        // caller's direct permission on this folder is ignored because it is being replaced; any
        // other permission or any group giving admin keeps the caller in.
        if (!caller.equals(target) || (permission != null && permissionCovers(
                permission, FolderPermission.admin(folder)))) {
            return false;
        }
        FolderPermission direct = target.getDirectPermissionFor(folder);
        for (Permission current : target.getPermissions()) {
            if (!current.equals(direct) && permissionCovers(
                    current, FolderPermission.admin(folder))) {
                return false;
            }
        }
        for (Group group : target.getGroups()) {
            if (group.hasPermission(FolderPermission.admin(folder))) {
                return false;
            }
        }
        return true;
    }

    private static boolean permissionCovers(Permission current, Permission required) {
        // A permission covers another when it equals or implies it.
        return current.equals(required) || current.implies(required);
    }

    /**
     * Vetoes assigning {@code permission} to {@code target}, as the account
     * variant of {@link #refusesGroupPermission}: a complete self-lockout is
     * refused.
     *
     * @return translation key of the warning, {@code null} if allowed
     */
    public String refusesAccountPermission(
            Account caller, Account target, FolderInfo folder, FolderPermission permission) {
        // Accounts are only checked for self-lockout; there is no last-admin check as for groups.
        return wouldLockOutSelf(caller, target, folder, permission)
                ? "api.folder.locks_out_self" : null;
    }

    /**
     * Ownership of a sub folder cannot be granted: a sub folder keeps the
     * owner of its top folder.
     *
     * @return whether the permission would grant ownership of a sub folder
     */
    public static boolean grantsSubFolderOwnership(
            Controller controller, FolderPermission permission) {
        // Only OWNER permissions are checked; the folder is resolved through ServiceRegistry
        // before its sub folder flag is read, and an unresolvable folder is not vetoed.
        if (permission == null || permission.getMode() != AccessMode.OWNER) {
            return false;
        }
        FolderInfo folder = ServiceRegistry.resolveFolderInfo(
                controller, permission.getFolder());
        return folder != null && folder.isSubFolder();
    }

    /**
     * Vetoes assigning {@code permission} to {@code group}, as invalid or not
     * allowed because the change would lock out the caller.
     *
     * @return translation key of the warning, {@code null} if allowed
     */
    public String refusesGroupPermission(
            Account caller, Group group, FolderInfo folder, FolderPermission permission) {
        // Server admins are never refused. The lockout check runs first, so a change failing both
        // checks reports the lockout key.
        if (caller.hasPermission(AdminPermission.INSTANCE)) {
            return null;
        }
        if (groupWouldLockOut(caller, group, folder, permission)) {
            return "api.folder.locks_out";
        }
        if (wouldLeaveNoAdmin(group, folder, permission)) {
            return "api.folder.last_admin";
        }
        return null;
    }

    static boolean groupWouldLockOut(
            Account caller, Group group, FolderInfo folder, FolderPermission permission) {
        // Any of the caller's own permissions covering admin, including the one on this folder,
        // keeps them in. Example: a caller who is admin only through group G is locked out by
        // setting G to READ; if G is not one of the caller's groups the answer is false.
        if (caller.hasPermission(AdminPermission.INSTANCE)
                || (permission != null && permissionCovers(
                        permission, FolderPermission.admin(folder)))) {
            return false;
        }
        for (Permission current : caller.getPermissions()) {
            if (current != null && permissionCovers(
                    current, FolderPermission.admin(folder))) {
                return false;
            }
        }
        boolean adminGroup = false;
        for (Group current : AccountDetailsUtils.resolveGroups(caller)) {
            if (current.equals(group)) {
                adminGroup = true;
            } else {
                for (Permission perm : current.getPermissions()) {
                    // Another group keeps the caller admin of the folder
                    if (perm != null && permissionCovers(perm, FolderPermission.admin(folder))) {
                        return false;
                    }
                }
            }
        }
        return adminGroup;
    }

    /**
     * True if {@code holder} administers {@code folder}, the new permission
     * would drop that, and no other member of {@code others} holds admin
     * permission on the folder. Assigning would leave the folder without any
     * admin.
     */
    static boolean isSoleAdminAmong(
            Object holder, FolderInfo folder, FolderPermission permission,
            Collection<?> others) {
        // The holder itself may appear among others and is skipped by equality; any other holder
        // with a permission covering admin ends the search with false.
        if (!holdsAdminOutside(holder, folder, permission)) {
            return false; // holder does not administer the folder -> cannot drop an admin
        }
        FolderAdminPermission required = FolderPermission.admin(folder);
        for (Object other : others) {
            if (other != null && !other.equals(holder)) {
                for (Permission current : permissionsOf(other)) {
                    if (current != null && permissionCovers(current, required)) {
                        return false; // another admin remains
                    }
                }
            }
        }
        return true;
    }

    /**
     * True if {@code holder} administers {@code folder} by its direct
     * permission and the new {@code permission} does not give admin.
     */
    private static boolean holdsAdminOutside(
            Object holder, FolderInfo folder, FolderPermission permission) {
        // Only the holder's direct permission on the folder counts as admin it could lose; admin
        // through other sources is not considered.
        FolderAdminPermission required = FolderPermission.admin(folder);
        if (permission != null && permissionCovers(permission, required)) {
            return false; // the new permission provides admin
        }
        FolderPermission direct = directPermissionOf(holder, folder);
        return direct != null && permissionCovers(direct, required);
    }

    private static Collection<Permission> permissionsOf(Object holder) {
        // Objects other than accounts and groups have no permissions and never count as remaining
        // admins.
        if (holder instanceof Account) {
            return ((Account) holder).getPermissions();
        }
        if (holder instanceof Group) {
            return ((Group) holder).getPermissions();
        }
        return Collections.emptyList();
    }

    private static FolderPermission directPermissionOf(Object holder, FolderInfo folder) {
        if (holder instanceof Account) {
            return ((Account) holder).getDirectPermissionFor(folder);
        }
        if (holder instanceof Group) {
            return ((Group) holder).getPermissionFor(folder);
        }
        return null;
    }

    /**
     * Would assigning {@code permission} to {@code target} leave the folder
     * without any admin ({@link #isSoleAdminAmong})?
     */
    private boolean wouldLeaveNoAdmin(Object target, FolderInfo folder, FolderPermission permission) {
        // Candidates are the accounts and groups of the folder and its ancestors; the
        // LinkedHashSet drops duplicates found through several folders.
        if (!holdsAdminOutside(target, folder, permission)) {
            return false; // not about to lose an admin holder
        }
        Set<Object> others = new LinkedHashSet<>();
        for (FolderInfo relatedFolder : relatedFolders(folder)) {
            others.addAll(getDAOProvider().getAccountDAO().findAllWithFolder(relatedFolder));
            others.addAll(getDAOProvider().getGroupDAO().findWithFolderPermission(relatedFolder));
        }
        return isSoleAdminAmong(target, folder, permission, others);
    }

    /**
     * The folder itself and, for a sub folder, also its top folder and the
     * sub folders above it.
     */
    private List<FolderInfo> relatedFolders(FolderInfo folder) {
        // Example: for a sub folder at path a/b/c, the top folder and sub folders a and a/b are
        // added, but not a/bc, because the prefix test includes the slash. Descendants are never
        // added and the list is unsorted.
        List<FolderInfo> related = new ArrayList<>();
        related.add(folder);
        FolderInfo topFolder = folder.isSubFolder() ? folder.getTopFolder() : null;
        String ownSubPath = folder.locationPath();
        if (topFolder == null || ownSubPath == null) {
            return related; // main folder, no deeper permission inheritance
        }
        related.add(topFolder);
        for (FolderInfo other : getDAOProvider().getFolderInfoDAO().getSubFolders(topFolder)) {
            String otherSubPath = other.locationPath();
            // Ancestors of this folder within the same tree
            if (otherSubPath != null && ownSubPath.startsWith(otherSubPath + "/")) {
                related.add(other);
            }
        }
        return related;
    }

    public boolean interruptInheritanceAllowed(FolderInfo folder,
            SecurityService.InheritanceInterruptMode mode) {
        return mayChangeInheritance(folder);
    }

    public boolean restoreInheritanceAllowed(FolderInfo folder) {
        return mayChangeInheritance(folder);
    }

    private boolean mayChangeInheritance(FolderInfo subFolder) {
        Account account = getAccount();
        // Only sub folders have inheritance to change; the caller needs admin on the sub folder
        // itself.
        return account != null && subFolder != null && subFolder.isSubFolder() &&
                getSecurityManager().hasPermission(account, FolderPermission.admin(subFolder));
    }

    @Override
    public void interruptInheritance(FolderInfo subFolderInfo,
            SecurityService.InheritanceInterruptMode mode) {
        Reject.ifNull(subFolderInfo, "SubFolderInfo");
        Reject.ifNull(mode, "Mode");
        Reject.ifFalse(subFolderInfo.isSubFolder(), subFolderInfo + ": Not a subfolder");
        Account caller = requiresPermission(FolderPermission.admin(subFolderInfo));

        // The folder is mounted if needed; its current flag decides idempotency, so a repeated
        // call only logs.
        Folder subFolder = getMountedFolder(subFolderInfo);
        if (!subFolder.getInfo().inheritsPermissions()) {
            logWarning(subFolder.getInfo() + ": Permission inheritance already interrupted");
            return; // idempotent
        }

        FolderInfo topFolder = subFolder.getInfo().getTopFolder();
        // The top folder's owner is found before the change and keeps ownership of the sub folder
        // afterwards; a top folder without owner leaves the sub folder without one.
        Account topFolderOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(topFolder);

        Map<Account, AccessMode> seedAccounts = new HashMap<>();
        Map<Group, AccessMode> seedGroups = new HashMap<>();
        // RESTORE_ARCHIVED seeds from the last snapshot and falls back to ADOPT_SNAPSHOT when
        // there is none; ADOPT_SNAPSHOT seeds from direct permissions along the inheritance chain.
        // Any other mode leaves both seed maps empty.
        if (mode == SecurityService.InheritanceInterruptMode.RESTORE_ARCHIVED
                && !loadArchivedPermissions(subFolderInfo, seedAccounts, seedGroups)) {
            // Fallback: no archive -> the inherited permissions become explicit
            logWarning(subFolderInfo + ": No archived permissions to restore - adopting the currently"
                    + " inherited ones instead");
            mode = SecurityService.InheritanceInterruptMode.ADOPT_SNAPSHOT;
        }
        // Seeds are collected while the sub folder still inherits; the chain runs up to the first
        // ancestor that interrupted inheritance.
        if (mode == SecurityService.InheritanceInterruptMode.ADOPT_SNAPSHOT) {
            seedAccounts = collectAccountModes(subFolder);
            seedGroups = collectGroupModes(subFolder);
        }

        // Turn off inheritance
        subFolder.setInheritsPermissions(false);
        // The info is read back after the flag change, so the stored FolderInfo and every
        // permission granted below refer to the non-inheriting state.
        FolderInfo changedInfo = subFolder.getInfo();
        getDAOProvider().getFolderInfoDAO().store(changedInfo);

        // The owner of the top folder does not lose access to the sub folder
        if (topFolderOwner != null) {
            topFolderOwner.grant(FolderPermission.owner(changedInfo));
            getDAOProvider().getAccountDAO().store(topFolderOwner);
        } else {
            logFine(changedInfo + ": Top folder " + topFolder + " has no owner - interrupted"
                    + " subfolder left without owner");
        }

        // Seed the explicit permissions of the sub folder
        for (Map.Entry<Account, AccessMode> entry : seedAccounts.entrySet()) {
            Account seeded = entry.getKey();
            // The top folder owner already holds the owner permission above
            if (seeded.equals(topFolderOwner)) {
                continue;
            }
            // OWNER seeds become ADMIN so the sub folder keeps one owner, the top folder owner; an
            // account that owned an ancestor sub folder is seeded with ADMIN.
            seeded.grant(FolderPermission.get(changedInfo, toInheritedMode(entry.getValue())));
            getDAOProvider().getAccountDAO().store(seeded);
        }
        for (Map.Entry<Group, AccessMode> entry : seedGroups.entrySet()) {
            Group seeded = entry.getKey();
            // Group holders of the owner mode degrade to ADMIN
            seeded.grant(FolderPermission.get(changedInfo, toInheritedMode(entry.getValue())));
            getDAOProvider().getGroupDAO().store(seeded);
        }

        // The caller keeps admin access - the top owner already holds it
        if (!caller.equals(topFolderOwner)
                && !caller.hasPermission(FolderPermission.admin(changedInfo))) {
            // Granted only when the caller is not the top owner and has no admin on the sub folder
            // yet, for example from a seed.
            caller.grant(FolderPermission.admin(changedInfo));
            getDAOProvider().getAccountDAO().store(caller);
        }

        logInfo(changedInfo + ": Interrupted permission inheritance by " + caller.getUsername()
                + " (mode " + mode + ", owner "
                + (topFolderOwner != null ? topFolderOwner.getUsername() : "none")
                + "), seeded with " + describeHolders(seedAccounts, seedGroups));
    }

    @Override
    public void restoreInheritance(FolderInfo subFolderInfo) {
        Reject.ifNull(subFolderInfo, "SubFolderInfo");
        Reject.ifFalse(subFolderInfo.isSubFolder(), subFolderInfo + ": Not a subfolder");
        // Idempotency is judged from the passed info here, while interruptInheritance reads the
        // mounted folder.
        Account caller = requiresPermission(FolderPermission.admin(subFolderInfo));

        if (subFolderInfo.inheritsPermissions()) {
            logWarning(subFolderInfo + ": Permission inheritance already active");
            return; // idempotent
        }

        Folder subFolder = getMountedFolder(subFolderInfo);

        // Archive current permissions before changing anything. If this fails
        // we cannot restore meaningfully later on - better not restore at all.
        if (!new FolderPermissionSnapshot(subFolderInfo).save(getController())) {
            throw new IllegalStateException(subFolderInfo + ": Could not archive permissions"
                    + " - aborting restore to avoid unrecoverable loss");
        }

        // Direct modes are recorded only for the log line; the snapshot saved above is what
        // RESTORE_ARCHIVED reads later. Every permission of each holder on the sub folder is
        // revoked, not just the direct one.
        Map<Account, AccessMode> revokedAccounts = new HashMap<>();
        Map<Group, AccessMode> revokedGroups = new HashMap<>();
        for (Account holder : getDAOProvider().getAccountDAO().findAllWithFolder(subFolderInfo)) {
            FolderPermission direct = holder.getDirectPermissionFor(subFolderInfo);
            if (direct != null) {
                revokedAccounts.put(holder, direct.getMode());
            }
            holder.revokeAllFolderPermission(subFolderInfo);
            getDAOProvider().getAccountDAO().store(holder);
        }
        for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(subFolderInfo)) {
            FolderPermission direct = group.getDirectPermissionFor(subFolderInfo);
            if (direct != null) {
                revokedGroups.put(group, direct.getMode());
            }
            group.revokeAllFolderPermissions(subFolderInfo);
            getDAOProvider().getGroupDAO().store(group);
        }

        // Inheritance is switched on only after all explicit permissions are gone.
        subFolder.setInheritsPermissions(true);
        getDAOProvider().getFolderInfoDAO().store(subFolder.getInfo());

        logInfo(subFolderInfo + ": Restored permission inheritance by " + caller.getUsername()
                + ", archived and revoked " + describeHolders(revokedAccounts, revokedGroups));
    }

    /**
     * Loads the archived permissions of the most recent snapshot and re-resolves
     * them against the live entities - holders deleted in the meantime are
     * reported and skipped. Returns false if no snapshot exists.
     */
    private boolean loadArchivedPermissions(FolderInfo subFolderInfo,
            Map<Account, AccessMode> accounts, Map<Group, AccessMode> groups) {
        // Archived holders are matched by OID, so current accounts and groups get the archived
        // mode; vanished holders or those without an archived mode go into one warning. An
        // existing but empty snapshot still returns true, so no fallback happens.
        FolderPermissionSnapshot snapshot = FolderPermissionSnapshot.load(
                getController(), subFolderInfo);
        if (snapshot == null) {
            return false;
        }
        List<String> gone = new ArrayList<>();
        if (snapshot.getAccounts() != null) {
            for (Account archived : snapshot.getAccounts()) {
                AccessMode mode = snapshot.archivedModeOf(archived);
                Account live = getDAOProvider().getAccountDAO().getById(archived.getOID());
                if (live != null && mode != null) {
                    accounts.put(live, mode); // archived mode, current entity
                } else {
                    gone.add("account " + archived.getUsername() + "/" + archived.getOID());
                }
            }
        }
        if (snapshot.getGroups() != null) {
            for (Group archived : snapshot.getGroups()) {
                AccessMode mode = snapshot.archivedModeOf(archived);
                Group live = getDAOProvider().getGroupDAO().getById(archived.getOID());
                if (live != null && mode != null) {
                    groups.put(live, mode);
                } else {
                    gone.add("group " + archived.getName() + "/" + archived.getOID());
                }
            }
        }
        if (!gone.isEmpty()) {
            logWarning(subFolderInfo + ": Archived permissions of " + gone.size()
                    + " holders cannot be restored - they no longer exist: " + gone);
        }
        return true;
    }

    private static String describeHolders(
            Map<Account, AccessMode> accounts, Map<Group, AccessMode> groups) {
        // Example: one account u1 with OID 7 at READ and no groups gives 1 account [u1/7=READ];
        // setLength cuts the trailing comma and space after the last entry. Two empty maps give
        // the word nothing.
        StringBuilder result = new StringBuilder();
        if (!accounts.isEmpty()) {
            result.append(accounts.size()).append(
                    accounts.size() == 1 ? " account [" : " accounts [");
            accounts.forEach((account, mode) -> result.append(account.getUsername())
                    .append('/').append(account.getOID()).append('=').append(mode).append(", "));
            result.setLength(result.length() - 2);
            result.append(']');
        }
        if (!groups.isEmpty()) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(groups.size()).append(
                    groups.size() == 1 ? " group [" : " groups [");
            groups.forEach((group, mode) -> result.append(group.getName())
                    .append('/').append(group.getOID()).append('=').append(mode).append(", "));
            result.setLength(result.length() - 2);
            result.append(']');
        }
        return result.length() > 0 ? result.toString() : "nothing";
    }

    /**
     * The owner mode degrades to {@link AccessMode#ADMIN}, any other mode
     * stays.
     */
    private static AccessMode toInheritedMode(AccessMode previousMode) {
        return previousMode == AccessMode.OWNER ? AccessMode.ADMIN : previousMode;
    }

    /**
     * The folder of the given sub folder, mounted on this server if it is not
     * yet.
     */
    private Folder getMountedFolder(FolderInfo subFolderInfo) {
        // Mounting goes through the server plugin's folder mounter; if the folder still cannot be
        // found the change aborts before anything is modified.
        Folder subFolder = subFolderInfo.getFolder(getController());
        if (subFolder == null) {
            // Mount the folder
            PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(subFolderInfo);
            subFolder = subFolderInfo.getFolder(getController());
        }
        if (subFolder == null) {
            throw new IllegalStateException(subFolderInfo + ": Folder not mounted on this server"
                    + " - cannot change inheritance");
        }
        return subFolder;
    }

    /**
     * The sub folder itself plus its ancestors, nearest first, up to the first
     * ancestor sub folder that does not inherit permissions.
     */
    private List<FolderInfo> inheritanceChain(Folder subFolder) {
        // The interrupting ancestor itself is included, as its permissions are explicit; the top
        // folder never stops the walk and is always last.
        List<FolderInfo> chain = new ArrayList<>();
        chain.add(subFolder.getInfo());
        for (FolderInfo ancestor : foldersAbove(getDAOProvider(), subFolder.getInfo())) {
            chain.add(ancestor);
            if (ancestor.isSubFolder() && !ancestor.inheritsPermissions()) {
                break; // inheritance interrupted further up
            }
        }
        return chain;
    }

    /**
     * The ancestor sub folders of the given sub folder - not including the
     * sub folder itself, most specific ancestor first, the top folder is always
     * the oldest ancestor. Empty if info is not a sub folder or has no location
     * path.
     */
    public static List<FolderInfo> foldersAbove(
            DAOProvider daoProvider, FolderInfo info) {
        // Example: own path a/b/c with sub folders a, a/b and a/bc gives a/b, a, then the top
        // folder: a/bc fails the prefix test and sorting by path length, longest first, puts the
        // nearest ancestor first.
        List<FolderInfo> chain = new ArrayList<>();
        FolderInfo top = info.isSubFolder() ? info.getTopFolder() : null;
        String ownSubPath = info.locationPath();
        if (top == null || ownSubPath == null) {
            return chain;
        }
        for (FolderInfo other : daoProvider.getFolderInfoDAO().getSubFolders(top)) {
            String otherSubPath = other.locationPath();
            if (otherSubPath != null && ownSubPath.startsWith(otherSubPath + "/")) {
                chain.add(other);
            }
        }
        chain.sort(Comparator.comparingInt(
                (FolderInfo fi) -> fi.locationPath().length()).reversed());
        chain.add(top);
        return chain;
    }

    /**
     * Accounts with a direct permission on any folder of the chain, and their
     * highest mode - the nearest sub folder wins a tie.
     */
    private Map<Account, AccessMode> collectAccountModes(Folder subFolder) {
        // Accounts are tracked by OID so the same account loaded for several folders counts once.
        // A higher AccessMode ordinal replaces the stored mode, an equal one does not, so the
        // nearest folder in the chain keeps a tie.
        Map<Account, AccessMode> result = new HashMap<>();
        Map<String, AccessMode> processedModes = new HashMap<>(); // OID -> mode
        Map<String, Account> processedAccounts = new HashMap<>(); // OID -> account
        for (FolderInfo folder : inheritanceChain(subFolder)) {
            for (Account inherited :
                    getDAOProvider().getAccountDAO().findAllWithFolder(folder)) {
                FolderPermission direct = inherited.getDirectPermissionFor(folder);
                if (direct == null) {
                    continue;
                }
                AccessMode existing = processedModes.get(inherited.getOID());
                if (existing == null || direct.getMode().ordinal() > existing.ordinal()) {
                    processedModes.put(inherited.getOID(), direct.getMode());
                    processedAccounts.put(inherited.getOID(), inherited);
                }
            }
        }
        for (Map.Entry<String, Account> entry : processedAccounts.entrySet()) {
            result.put(entry.getValue(), processedModes.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Like collectAccountModes, for groups instead of accounts.
     */
    private Map<Group, AccessMode> collectGroupModes(Folder subFolder) {
        // Same OID keying and ordinal rule as collectAccountModes, using the groups' direct
        // permissions.
        Map<Group, AccessMode> result = new HashMap<>();
        Map<String, AccessMode> processedModes = new HashMap<>();
        Map<String, Group> processedGroups = new HashMap<>();
        for (FolderInfo folder : inheritanceChain(subFolder)) {
            for (Group inherited
                    : getDAOProvider().getGroupDAO().findWithFolderPermission(folder)) {
                FolderPermission direct = inherited.getDirectPermissionFor(folder);
                if (direct == null) {
                    continue;
                }
                AccessMode existing = processedModes.get(inherited.getOID());
                if (existing == null || direct.getMode().ordinal() > existing.ordinal()) {
                    processedModes.put(inherited.getOID(), direct.getMode());
                    processedGroups.put(inherited.getOID(), inherited);
                }
            }
        }
        for (Map.Entry<String, Group> entry : processedGroups.entrySet()) {
            result.put(entry.getValue(), processedModes.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Passes ownership of the folder by sending an owner invitation to the
     * new owner.
     */
    private StatusCode passOwnership(@NotNull Account fromAccount, @NotNull Account toAccount,
                                     @NotNull FolderInfo foInfo) {
        // Passing to oneself succeeds at once. Shibboleth accounts with an email are invited by
        // their first email, others by username; an existing invitation for that name counts as
        // success.
        if (fromAccount.equals(toAccount)) {
            return StatusCode.OK;
        }

        String token = toAccount.getUsername();
        // Correct way is to invite using email
        if (toAccount.authByShibboleth() && !toAccount.getEmails().isEmpty()) {
            token = toAccount.getEmails().get(0);
        }
        if (getDAOProvider().getInvitationDAO().hasInvitation(foInfo, token)) {
            return StatusCode.OK; // already invited
        }

        // Test quota
        long storageSize = toAccount.getOSSubscription().getStorageSize();
        // Zero storage, or less than the folder's total size, fails with PRECONDITION_FAILED: a 10
        // GB quota against a 12 GB folder fails. If the folder is not hosted here its size cannot
        // be checked and the handover proceeds.
        if (storageSize == 0) {
            return StatusCode.PRECONDITION_FAILED;
        }
        Folder folder = foInfo.getFolder(getController());
        if (folder != null && storageSize < folder.getStatistic().getTotalSize()) {
            return StatusCode.PRECONDITION_FAILED;
        } else if (folder == null) {
            logWarning("Unable to check quota while passing ownership to "
                    + toAccount.getUsername() + ". Folder not hosted here");
        }

        // Start ownership change by invitation. The full permission rights are
        // given when the other clients accepts the invitation
        FolderPermission fp = FolderPermission.get(foInfo, AccessMode.OWNER);
        // Sent through the FolderService; ownership moves only when the recipient accepts, in
        // acceptInvitation through transferOwnership.
        Invitation invitation = new Invitation(fp);
        invitation.setSenderDevice(getController().getMySelf().getInfo());
        invitation.setSender(fromAccount.getUsername()); // username only, not email
        invitation.setRecipient(token); // username or email

        FolderService folderService = getService(FolderService.class);
        folderService.sendInvitation(invitation, true);
        return StatusCode.OK;
    }



    private void applyFileAcl(FolderInfo folder, FolderPermission permission,
                              Account invitee) {
        // ACLs change only when ACL import is enabled and the invitee has a non-blank LDAP DN.
        if (!ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController())) {
            return;
        }

        if (StringUtils.isBlank(invitee.getLdapDN())) {
            logFine(invitee + " was not imported via LDAP -> not changing ACL");
            // If the account was not imported via LDAP we do not change the permission
            return;
        }

        Folder f = folder.getFolder(getController());
        Path path = f.getLocalBase();
        // A lookup error or no result both abort with a SecurityException, so setFolderPermission
        // stores nothing.
        UserPrincipal userPrincipal = null;
        try {
             userPrincipal = lookupUserPrincipal(path, invitee);
        } catch (IOException e) {
            throw new SecurityException("Could not retrieve user name. " + e.getMessage());
        }

        if (userPrincipal == null) {
            throw new SecurityException("The LDAP/AD connection could not be established.");
        }

        // We remove the permissions
        if (permission == null) {
            revokeFileAcl(userPrincipal, path);
        } else {
            grantFileAcl(permission, userPrincipal, path);
        }
    }

    private void grantFileAcl(FolderPermission permission, UserPrincipal userPrincipal,
                              Path path) {
        // Read maps to the read set, read/write and admin share the write set, owner gets the
        // owner set and also becomes file owner.
        Set<AclEntryPermission> perms = null;
        boolean changeOwner = false;
        if (permission instanceof FolderReadPermission) {
            perms = readPermissions();
        } else if (permission instanceof FolderReadWritePermission
                || permission instanceof FolderAdminPermission) {
            perms = writePermissions();
        } else if (permission instanceof FolderOwnerPermission) {
            perms = ownerPermissions();
            changeOwner = true;
        }

        AclFileAttributeView aclAttr = Files.getFileAttributeView(
                path, AclFileAttributeView.class);
        if (aclAttr == null) {
            logWarning("Could not set ACLs. The file system does not support ACLs.");
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }

        List<AclEntry> acl = null;
        try {
            acl = aclAttr.getAcl();
            // The new entry allows the chosen set and is inherited by directories and files below
            // the folder base.
            AclEntry newEntry = AclEntry.newBuilder()
                    .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(perms)
                    .setPrincipal(userPrincipal).build();
            // The new entry is inserted right before the first existing entry of the same
            // principal, which stays in place after it, or appended if there is none.
            int i = 0;
            for (AclEntry aclEntry : acl) {
                if (aclEntry.principal().equals(userPrincipal)) {
                    acl.add(i, newEntry);
                    break;
                }
                i++;
            }
            if (i == acl.size()) {
                acl.add(newEntry);
            }
        } catch (IOException e) {
            logWarning("Could not retrieve the current ACLs while trying " +
                    "to set new ACLs. " + e);
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }

        try {
            aclAttr.setAcl(acl);
        } catch (IOException e) {
            logWarning("Could not set new ACLs while trying " +
                    "to set new ACLs. " + e);
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }

        // Ownership moves only after the new ACL was written.
        if (changeOwner) {
            try {
                aclAttr.setOwner(userPrincipal);
            } catch (IOException e) {
                logWarning("Could not set new owner while trying " +
                        "to set new ACLs. " + e);
                throw new SecurityException("Could not set the new owner. " +
                        "Please contact your administrator.");
            }
        }
    }

    private void revokeFileAcl(UserPrincipal userPrincipal, Path path) {
        // Every entry for the principal is removed, whatever its type; the remaining entries keep
        // their order.
        AclFileAttributeView aclAttr = Files.getFileAttributeView(
                path, AclFileAttributeView.class);
        if (aclAttr == null) {
            logWarning("Could not remove ACLs. The file system does not support ACLs.");
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }

        List<AclEntry> acl = null;
        List<AclEntry> newAcl = null;
        try {
            acl = aclAttr.getAcl();
            newAcl = new ArrayList<>(acl.size() - 1);
            for (AclEntry aclEntry : acl) {
                if (aclEntry.principal().equals(userPrincipal)) {
                    continue;
                }
                newAcl.add(aclEntry);
            }
        } catch (IOException e) {
            logWarning("Could not retrieve the current ACLs while trying " +
                    "to remove ACLs. " + e);
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }

        try {
            aclAttr.setAcl(newAcl);
        } catch (IOException e) {
            logWarning("Could not set new ACLs while trying " +
                    "to remove ACLs. " + e);
            throw new SecurityException("Could not change the permission. " +
                    "Please contact your administrator.");
        }
    }

    private UserPrincipal lookupUserPrincipal(Path path, Account invitee) throws IOException {
        // Each LDAP configuration is asked in turn for the sAMAccountName of the entry with the
        // invitee's DN, escaped as filter value; a failing server is logged at fine level and the
        // next one tried. The first non-blank answer is resolved through the file system's
        // principal lookup service.
        String distinguishedName = null;
        for (LDAPConfiguration ldapConfiguration :
                PowerFolderServerPlugin.getInstance(getController()).getLdapConfigurations()) {
            try {
                distinguishedName = (String) LdapQuery.sendSearch(
                        ldapConfiguration.getServerURL(), ldapConfiguration.getSearchUsername(),
                        Util.toString(LoginUtil.deobfuscate(ldapConfiguration.getPasswordObf())),
                        ldapConfiguration.getSearchBase(),
                        "(distinguishedName=" + LdapSearch.escapeFilterValue(invitee.getLdapDN()) + ")",
                        "sAMAccountName");
            } catch (IllegalStateException | NamingException e) {
                logFine("Retrieving account name failed. " + e);
            }
            if (StringUtils.isNotBlank(distinguishedName)) {
                break;
            }
        }
        if (distinguishedName == null) {
            return null;
        }
        return path.getFileSystem().getUserPrincipalLookupService()
                .lookupPrincipalByName(distinguishedName);
    }

    private static Set<AclEntryPermission> readPermissions() {
        // The builders nest: writePermissions starts from a new read set and ownerPermissions from
        // a new write set, so each call returns its own mutable set.
        Set<AclEntryPermission> acloPerms = new HashSet<>();
        acloPerms.add(AclEntryPermission.EXECUTE);
        acloPerms.add(AclEntryPermission.READ_ACL);
        acloPerms.add(AclEntryPermission.READ_ATTRIBUTES);
        acloPerms.add(AclEntryPermission.READ_DATA);
        acloPerms.add(AclEntryPermission.READ_NAMED_ATTRS);
        acloPerms.add(AclEntryPermission.SYNCHRONIZE);
        return acloPerms;
    }

    private static Set<AclEntryPermission> writePermissions() {
        Set<AclEntryPermission> acloPerms = readPermissions();
        acloPerms.add(AclEntryPermission.APPEND_DATA);
        acloPerms.add(AclEntryPermission.DELETE);
        acloPerms.add(AclEntryPermission.WRITE_ATTRIBUTES);
        acloPerms.add(AclEntryPermission.WRITE_DATA);
        acloPerms.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        return acloPerms;
    }

    private static Set<AclEntryPermission> ownerPermissions() {
        Set<AclEntryPermission> acloPerms = writePermissions();
        acloPerms.add(AclEntryPermission.DELETE_CHILD);
        acloPerms.add(AclEntryPermission.WRITE_OWNER);
        acloPerms.add(AclEntryPermission.WRITE_ACL);
        return acloPerms;
    }

    /**
     * Removes all other owner permissions than the assigned one to the same
     * folder. Replaces each removed permission with admin or read/write
     * permission.
     */
    private Account revokeOtherOwners(FolderInfo foInfo, Account assignedUser) {
        // Each other owning account loses ownership and gets folder admin when folder admin
        // display is on, else read/write, and is stored; with several former owners only the last
        // one handled is returned.
        Collection<Account> allWithFolder = getDAOProvider()
                .getAccountDAO().findAllWithFolder(foInfo);
        if (allWithFolder.isEmpty()) {
            return null;
        }
        Account previousOwner = null;
        FolderOwnerPermission folderOwnerPermission = FolderPermission
                .owner(foInfo);
        for (Account other : allWithFolder) {
            if (other.equals(assignedUser)) {
                continue;
            }
            if (!other.hasPermission(folderOwnerPermission)) {
                continue;
            }
            other.revoke(folderOwnerPermission);
            FolderPermission nextPermission;
            if (ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController())) {
                nextPermission = FolderPermission.admin(foInfo);
            } else {
                nextPermission = FolderPermission.readWrite(foInfo);
            }
            other.grant(nextPermission);
            getDAOProvider().getAccountDAO().store(other);
            logInfo(foInfo + ": Removed owner " + other + ". Granted: "
                    + nextPermission);
            previousOwner = other;
        }
        return previousOwner;
    }

    // Federation related methods
    public boolean getHostingServiceAllowed(String username) {
        // Server nodes may always ask; any other caller, even without login, may when federation
        // and federated login are both enabled.
        if (callFromServerNode()) {
            return true;
        }
        return ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController())
                && ConfigurationEntry.SERVER_FEDERATED_LOGIN
                    .getValueBoolean(getController());
    }

    @Override
    public ServerInfo getHostingService(String username) {
        if (!getHostingServiceAllowed(username)) {
            throw new NotAuthorizedException();
        }
        // A blank username or an account with no known server yields null, not an exception.
        if (StringUtils.isBlank(username)) {
            return null;
        }
        ServerInfo service = new FederationDirectory(getController()).findServer(username);
        if (service == null) {
            logFine("Can't find service for account " + username);
            return null;
        }
        return service;
    }

    // Listener stuff *************************************************

    /**
     * Adds an invitation listener
     */
    public void addInvitationListener(InvitationListener listener) {
        // Lists are created lazily; a listener added twice is notified twice.
        if (invitationListeners == null) {
            invitationListeners = new ArrayList<>();
        }
        invitationListeners.add(listener);
    }

    /**
     * Adds a permission listener
     */
    public void addPermissionListener(PermissionListener listener) {
        if (permissionListeners == null) {
            permissionListeners = new ArrayList<>();
        }
        permissionListeners.add(listener);
    }

    /**
     * Removes a invitation listener
     */
    public void removeInvitationListener(InvitationListener listener) {
        // Removing from an absent or empty list does nothing.
        if (invitationListeners != null && !invitationListeners.isEmpty()) {
            invitationListeners.remove(listener);
        }
    }

    /**
     * Removes a permission listener
     */
    public void removePermissionListener(PermissionListener listener) {
        if (permissionListeners != null && !permissionListeners.isEmpty()) {
            permissionListeners.remove(listener);
        }
    }


    /**
     * Gets the settings for a folder from the database.
     */
    private FolderSettings getFolderSettings(FolderInfo folderInfo) {
        return getSettingsDAO().getById(folderInfo.id);
    }

    /**
     * Creates a AccountDetails for the given account.
     */
    private AccountDetails accountDetailsOf(Account account) {
        return AccountDetailsUtils.collectDetails(getController(), account);
    }

    /**
     * Stores/persists the provided folder settings
     *
     * @param folderSettings
     *            the folder security settings
     */
    private synchronized void storeFolderSettings(FolderSettings folderSettings) {
        // Synchronized on this service instance, unlike the lock object used for ownership grants.
        Reject.ifNull(folderSettings, "Folder security settings are null");
        getSettingsDAO().store(folderSettings);
        if (isFine()) {
            logFine("Updated " + folderSettings + " by " + getAccount());
        }
    }

    private FolderSettingsDAO getSettingsDAO() {
        return getDAOProvider().getFolderSettingsDAO();
    }

    public boolean notifyAccountStateChangedAllowed(Account... accounts) {
        // Only server nodes and server admins may trigger account refreshes.
        if (callFromServerNode()) {
            return true;
        }
        final Account account = getAccount();
        return account != null && account.hasPermission(AdminPermission.INSTANCE);
    }

    @Override
    public void notifyAccountStateChanged(final Account... accounts) {
        // Checks its own gate, then hands the refresh of all given accounts to the IO provider.
        if (!notifyAccountStateChangedAllowed(accounts)) {
            throw new NotAuthorizedException();
        }
        getController().getIOProvider().startIO(() -> {
            new AccountRefresher(getController()).refreshAccounts(accounts);
        });
    }

    private void notifyFolderSettingsChanged(FolderSettings folderSettings) {
        Reject.ifNull(folderSettings, "FolderSettings");
        // Only connected nodes whose last folder list contains the folder get an
        // AccountStateChanged message, sent asynchronously.
        for (Member member : getController().getNodeManager()
                .getConnectedNodes()) {
            FolderList lastFL = member.getLastFolderList();
            if (lastFL != null
                    && lastFL.contains(folderSettings.getFolder(), member)) {
                member.sendMessagesAsynchron(new AccountStateChanged(member.getInfo(), 1));
            }
        }
    }

    /**
     * Revokes all permissions on the folder from all accounts and groups.
     */
    public static synchronized Collection<Account> revokeAllFolderPermissions(
            final DAOProvider daoProvider, final FolderInfo folder) {
        // One transaction: every account holding the folder loses all its permissions on it, then
        // every group with a permission on it is stripped and stored. Static and synchronized on
        // the class, so calls through here run one at a time; the affected accounts are returned.
        Reject.ifNull(daoProvider, "DAOProvider");
        Reject.ifNull(folder, "FolderInfo");
        final ArrayList<Account> revoked = new ArrayList<>();
        daoProvider.getDatabaseManager().runIsolated(
                "PFS-5931 revoke " + folder, () -> {
                    revoked.addAll(daoProvider.getAccountDAO().findAllWithFolder(folder));
                    for (Account account : revoked) {
                        FolderPermission removed = account.getPermissionFor(folder);
                        account.revokeAllFolderPermission(folder);
                        LOG.fine("Revoked " + removed + " from " + account);
                    }
                    if (!revoked.isEmpty()) {
                        daoProvider.getAccountDAO().store(revoked.toArray(new Account[0]));
                    }
                    for (Group group : daoProvider.getGroupDAO().findWithFolderPermission(folder)) {
                        group.revokeAllFolderPermissions(folder);
                        daoProvider.getGroupDAO().store(group);
                        LOG.fine("Revoked access to " + folder + " from group " + group.getName());
                    }
                });
        return revoked;
    }

    /**
     * Sends Invitation Reply Email
     */
    private class InvitationReplyMailer {
        /**
         * account is the invitation sender and the one who receives the mail; recipient is the
         * invitee and may be null; notice true means accepted.
         */
        private final Invitation invitation;
        private final Account account;
        private final Account recipient;
        private final boolean notice;

        public InvitationReplyMailer(Invitation invitation, Account account,
                Account recipient, boolean notice)
        {
            this.invitation = invitation;
            this.account = account;
            this.recipient = recipient;
            this.notice = notice;
        }

        public void sendEmail() {
            // Translator and language follow the sender's account, as the mail goes to the sender;
            // the invitor field shows the display name when set, otherwise the username.
            final MailSender sender = MailSender.getInstance(getController());

            VelocityContext ctx = new VelocityContext();
            new WebSupport.AccountContextBuilder(getController()).populate(ctx,
                    account);

            Translator translator = Translator.findOrCreate(null, DAOProvider.getInstance(
                    getController()).getMaintenanceFolderManager().getResourcesClassLoader(), account);
            ctx.put("language", account.getLanguage());
            ctx.put("t", translator);
            ctx.put("invitationResponseSubject",
                    translator.get("mail.invitation_response.salutation"));
            ctx.put("folderName", SubFolderNavigation.emailDisplayName(getController(),
                    invitation.getPermission().getFolder()));
            ctx.put("permission", translator.get(invitation.getPermission().getMode().getTranslationKey()));
            ctx.put("inviteeUsername", invitation.getRecipient());
            if (account.getDisplayName() == null) {
                ctx.put("invitorUsername", account.getUsername());
            } else {
                ctx.put("invitorUsername", account.getDisplayName());
            }
            ctx.put("senderAccount", account);
            ctx.put("senderName", account.getDisplayName());
            ctx.put("senderUsername", account.getUsername());

            if (recipient != null) {
                ctx.put("recipientAccount", recipient);
                ctx.put("recipientName", recipient.getDisplayName());
                ctx.put("recipientUsername", recipient.getUsername());
            }

            String statusText;
            if (notice) {
                statusText = translator.get("mail.invitation_response.accepted");
            } else {
                statusText = translator.get("mail.invitation_response.declined");
            }
            ctx.put("status", statusText);

            String content = EmailTemplate.INVITATION_RESPONSE.render(getController(), ctx, account);

            // The address is checked only after rendering; a sender without address gets a warning
            // and no mail.
            final String email = sender.getEmailAddress(account);
            if (StringUtils.isBlank(email)) {
                logWarning("Unable to send invitation reply to " + account
                        + ". No email address found");
                return;
            }
            var msg = sender.createMessage(email, translator.get("mail.invitation_response.salutation"), content);
            // Errors while preparing the message are logged and the message is still passed to
            // sendMessage.
            try {
                msg.setFrom(sender.getFromAddress());
                msg.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + email + ". " + e, e);
            }

            // Send.
            if (sender.send(msg)) {
                logFine("Invitation to "
                        + invitation.getPermission().getFolder()
                        .getLocalizedName() + " sent to "
                        + email);
            } else {
                logWarning("Failed to send email to " + email);
            }
        }
    }




}
