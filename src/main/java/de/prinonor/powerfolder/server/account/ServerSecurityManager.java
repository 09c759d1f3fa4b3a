/*
 * Authenticates server logins from desktop and mobile clients, web requests and SMB sessions by
 * token, one-time password or password, and decides permissions for accounts and nodes. The three
 * login paths (token, password, SAML) run their checks in a fixed order, log the login, record
 * login history and end in postLogin. postLogin binds the member session, rehashes passwords, runs
 * login scripts, and starts folder mounting, reindexing and server switching on background
 * threads. Member sessions live in the session DAO, next to in-memory sets and a static cache of
 * the admin address ranges that every request thread shares. start() installs the permission
 * helpers and the admin account, startAccountChecks() then enables account-state events and the
 * periodic account check, and stop() turns them off again.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.AbstractSecurityManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AllFoldersAdminPermission;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderDeletePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityManagerEvent;
import de.prinonor.powerfolder.security.SecurityManagerListener;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.AccountReindexer;
import de.prinonor.powerfolder.server.accounts.CloudFolderCleaner;
import de.prinonor.powerfolder.server.accounts.FederationAccountMerger;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.AuthenticationSource;
import de.prinonor.powerfolder.server.account.auth.DatabaseLoginSource;
import de.prinonor.powerfolder.server.account.auth.LdapLoginSource;
import de.prinonor.powerfolder.server.account.auth.LdapSearch;
import de.prinonor.powerfolder.server.account.auth.NoPasswordLoginSource;
import de.prinonor.powerfolder.server.account.auth.RadiusLoginSource;
import de.prinonor.powerfolder.server.clientserver.ReferralChecker;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.ConfigurationProvider;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.invitation.limit.LimitExceededException;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.shop.CrmClient;
import de.prinonor.powerfolder.server.shop.CrmLead;
import de.prinonor.powerfolder.server.smb.ContextHolder;
import de.prinonor.powerfolder.server.util.AddressParser;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.server.util.DeviceType;
import de.prinonor.powerfolder.server.util.GeoIpLocation;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves every request and connection thread, so all mutable state here is held in
 * concurrent collections, atomics or volatile fields. Data access goes through the DAOs taken from
 * the server database in the constructor.
 */
public class ServerSecurityManager extends AbstractSecurityManager {

    private static final Logger LOG = Logger.getLogger(ServerSecurityManager.class.getName());

    /**
     * Invalid admin address range tokens that were already logged, so each is warned about once
     * per process; parseIpRanges stops adding once 100 entries are held.
     */
    private static final Set<String> warnedRanges = ConcurrentHashMap.newKeySet();

    /**
     * Minimum delay between two login processes of the same account.
     */
    public static final long LOGIN_DELAY_MILLIS = 2500;

    /** Window to drop double login history entries. */
    public static final long DUPLICATE_LOGIN_WINDOW_MILLIS = 60000;

    /**
     * Username of the admin account installed on a fresh installation by ensureAdminAccount;
     * start() also uses it to look up that account when removing the initial password file.
     */
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "password";

    /**
     * Three hours (10,800,000 ms), the repeat period of AccountCheckTask after its first run.
     */
    private static final long ACCOUNT_CHECK_PERIOD_MILLIS = 3 * 60 * 60 * 1000;
    /**
     * One hour, the span over which computeCheckDelay spreads one full run of the account checks.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000;
    /** Minimum delay per checked account. */
    private static final long MIN_CHECK_DELAY_MILLIS = 50;

    /**
     * Proxy built by ListenerSupportFactory; fireAccountStateChanged dispatches through it to
     * every registered SecurityManagerListener.
     */
    private SecurityManagerListener listenerSupport;
    private AccountDAO accountStore;
    /**
     * Set by startAccountChecks and cleared by stop; nodeAccountStateChanged and AccountCheckTask
     * do nothing while it is false. Volatile because the scheduler and connection threads read it.
     */
    private volatile boolean started;
    /**
     * Server this node runs as; installAdminAccount assigns it to the admin, and
     * nodeAccountStateChanged compares accounts against it when a node disconnects.
     */
    private ServerInfo serverInfo;
    private MemberSessionDAO sessionStore;
    private ConfigurationProvider configStore;
    private ServerInfoDAO serverStore;
    private TokenDAO tokenStore;
    private FolderSettingsDAO folderSettingsStore;

    // Account of the cluster servers
    private Account systemAccount;
    /**
     * Counts failed password attempts per account and per client address; only char[] password
     * logins go through it.
     */
    private final LoginBackoff loginThrottle;
    // Clock of the login throttle
    volatile LongSupplier clock = System::currentTimeMillis;

    private PowerFolderServerPlugin server;
    /**
     * Handle of the repeating account check, kept so stop() can unschedule it; null until
     * startAccountChecks runs.
     */
    private ScheduledFuture<?> accountCheckFuture;
    /**
     * Last warning time per account (account OID) for
     * {@link #warnMfaMissing(Account, String)}.
     */
    private final Map<String, Long> mfaWarningTimes = new ConcurrentHashMap<>();
    /**
     * One hour: warnMfaMissing logs an account again only once this much time has passed since its
     * last warning.
     */
    private static final long MFA_WARNING_INTERVAL_MILLIS = 60 * 60 * 1000;
    /**
     * Size above which warnMfaMissing prunes entries older than MFA_WARNING_INTERVAL_MILLIS.
     */
    private static final int MAX_MFA_WARNINGS = 1000;
    /** Node ids of members authenticated by token. */
    private final Set<String> pendingLoginMembers = ConcurrentHashMap.newKeySet();
    /** Node/folder pairs already reported as refused by the FOLDER_SUBFOLDER_CLIENTS gate. */
    private final Set<String> refusedSubfolders = ConcurrentHashMap.newKeySet();
    /**
     * Once refusedSubfolders holds more than this many pairs, refuseSubfolders clears the whole
     * set, so a refusal may be logged again after that.
     */
    private static final int MAX_REFUSED_FOLDERS = 1000;

    // Admin web logins from loopback warn once
    private static final AtomicBoolean loopbackWarned = new AtomicBoolean();
    // Parsed admin allowlist, the source gets compared before parsing again
    private static volatile CachedIpRanges cachedIpRanges =
            new CachedIpRanges("", Collections.emptyList());

    private static final Inet4Address LOOPBACK_ADDRESS = loopbackAddress();

    /**
     * Collects the DAOs from the server database and sets up the login throttle, the listener
     * proxy and the system account. Throws through Reject when the server plugin is null.
     */
    public ServerSecurityManager(Controller controller,
        PowerFolderServerPlugin server)
    {
        super(controller);
        Reject.ifNull(server, "Server");
        this.serverInfo = server.getServerInfo();
        this.accountStore = server.getDatabase().getAccountDAO();
        this.sessionStore = server.getDatabase().getSessionDAO();
        this.serverStore = server.getDatabase().getServerInfoDAO();
        this.configStore = server.getDatabase().getConfigurationProvider();
        this.tokenStore = server.getDatabase().getTokenDAO();
        this.folderSettingsStore = server.getDatabase().getFolderSettingsDAO();
        this.server = server;
        // The limits are read from the configuration through suppliers on each use, so a changed
        // throttle setting applies without a restart; the time comes from the clock field.
        this.loginThrottle = new LoginBackoff(
            () -> ConfigurationServerEntry.SECURITY_LOGIN_THROTTLE_ACCOUNT.getValueInt(controller),
            () -> ConfigurationServerEntry.SECURITY_LOGIN_THROTTLE_IP.getValueInt(controller),
            () -> clock.getAsLong());
        listenerSupport = ListenerSupportFactory
            .createListenerSupport(SecurityManagerListener.class);
        // In-memory account handed out by accountOf for cluster servers: admin plus all-folders
        // admin with unlimited storage. It is never stored.
        systemAccount = new AnonymousAccount();
        systemAccount.setUsername("SYSTEM");
        systemAccount.grant(AdminPermission.INSTANCE);
        systemAccount.grant(AllFoldersAdminPermission.INSTANCE);
        systemAccount.getOSSubscription().setStorageSizeUnlimited();

        selectAuthSource();

        // selectAuthSource builds a new source on every call, so this log shows the same choice
        // the first login would get.
        if (isInfo()) {
            logInfo("Using auth " + selectAuthSource());
        }
    }

    /**
     * @param controller
     *            the controller to get the instance from
     * @return the ServerSecurityManager instance or null if the controller's
     *         security manager is not a ServerSecurityManager.
     */
    public static ServerSecurityManager instance(Controller controller) {
        // Returns null, not an exception, when the controller runs a different security manager,
        // so callers must null-check.
        Reject.ifNull(controller, "Controller");
        de.prinonor.powerfolder.security.SecurityManager securityManager = controller.getSecurityManager();
        if (!(securityManager instanceof ServerSecurityManager)) {
            return null;
        }
        return (ServerSecurityManager) securityManager;
    }
    

    /**
     * Token login path. A blank or already expired token returns null without any logging; a token
     * that does not resolve to an account, or that fails a check, throws a SecurityException
     * subtype, and any other failure returns null after logging.
     */
    @Override
    public Account authenticate(String tokenString) {
        ProfilingEntry pe = Profiling.start();

        // Checked before Profiling.start's entry is used, so these early returns leave the
        // profiling entry open only on paths that exit here.
        if (StringUtils.isBlank(tokenString)) {
            return null;
        }

        if (Token.isExpired(tokenString)) {
            return null;
        }

        // Android apps below NET_VERSION_MINIMUM are refused here with a SecurityException, before
        // any token lookup.
        checkClientVersion();

        // Null for web and SMB requests; the token's node binding is then checked against null.
        Member member = ServiceRegistry.getCurrentMember();
        try {
            Account account;
            try {
                account = authenticateToken(tokenString, member != null ? member.getInfo() : null);

                if (account == null) {
                    throw new AuthenticationFailedException("Authentication " +
                            "failed. Please re-login");
                }
                // The order of the checks matters: subscription first, then activation, then admin
                // restrictions, then the validity window. Each throws a distinct SecurityException
                // type that the catch below logs and rethrows.
                if (!account.getOSSubscription().isValid()) {
                    throw new AccountExpiredException(account);
                }

                if (account.getActivationDate() == null) {
                    throw new AccountNotActiveException();
                }

                // false: this is not the SAML path, so admins using a client connection may pass
                // when LOGIN_ADMIN_CLIENT_ENABLED is on.
                checkAdminLogin(account, false);
                checkAccountValidity(account);
                logSuccessfulLogin(account, (String) null, "TOKEN");
                warnMfaMissing(account, "token");
                // postLogin itself removes the member from pendingLoginMembers, so it is added
                // only afterwards. A token-authenticated member therefore stays pending until its
                // session is removed or a later password login runs postLogin.
                postLogin(account, member, null);

                if (member != null) {
                    pendingLoginMembers.add(member.getId());
                } else {
                    // Web requests without a member get the token mark on the request instead;
                    // isLoginPending reads it back.
                    WebAuth.markTokenAuth(WebAuth.getCurrentRequest());
                }

                return account;
            } catch (Exception e) {
                // Every failure drops the member's session so a half-authenticated client keeps no
                // binding.
                if (member != null) {
                    removeMemberSession(member);
                }
                // Checked before the general SecurityException branch because it is a subtype; a
                // failed token lookup is routine and logged only at fine level.
                if (e instanceof AuthenticationFailedException) {
                    logFine("Unable to authenticate user by token. " +
                            e.getMessage() + requestSuffix());
                    throw (de.prinonor.powerfolder.security.SecurityException) e;
                }
                if (e instanceof  de.prinonor.powerfolder.security.SecurityException) {
                    logWarning("Unable to authenticate user by token. " +
                            e.getMessage() + requestSuffix());
                    throw (de.prinonor.powerfolder.security.SecurityException) e;
                }
                // Unexpected runtime errors are logged with their stack trace and end as null
                // rather than propagating to the client.
                if (e instanceof RuntimeException) {
                    logSevere("RuntimeException while authenticate user by token. "
                        + e.getMessage() + requestSuffix(), e);
                    return null;
                }

                logWarning("Unable to authenticate user by token. " + e +
                        requestSuffix());
                logFiner(e);
                return null;
            }
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Password (or other credential) login path. A blank username, a null credential or an empty
     * char[] returns null before any check. Otherwise the auth source decides, then the same
     * checks as the token path run, plus the initial admin password rule.
     */
    @Override
    public Account authenticate(String username, Object credential) {
        if (StringUtils.isBlank(username) || credential == null ||
                credential instanceof char[]
                        && ((char[]) credential).length == 0)
        {
            return null;
        }

        ProfilingEntry pe = Profiling.start();
        checkClientVersion();
        Member member = ServiceRegistry.getCurrentMember();
        try {
            // A token may come in the password field
            if (credential instanceof char[]
                    && Token.looksLikeToken((char[]) credential))
            {
                String tokenString = new String((char[]) credential);
                // Delegates to the token path only when the token resolves and its account's
                // username or one of its emails equals the given name, ignoring case. Otherwise
                // the token string falls through and is tried as an ordinary password below.
                if (!Token.isExpired(tokenString)) {
                    Account tokenAccount = authenticateToken(tokenString,
                            member != null ? member.getInfo() : null);
                    if (tokenAccount != null
                            && matchesUsernameOrEmail(tokenAccount, username))
                    {
                        return authenticate(tokenString);
                    }
                }
            }

            Account account;
            // Only char[] passwords go through the throttle. The client address comes from the web
            // request, the SMB context or the member, and an address that ServletUtils does not
            // allow is passed as forbidden.
            if (credential instanceof char[]) {
                String ip = clientAddress(member);
                boolean forbidden = ip != null
                    && !ServletUtils.isAllowedAddress(ip, getController());
                account = loginThrottle.authenticate(username, ip, forbidden,
                    () -> selectAuthSource().authenticate(username, credential));
            } else {
                // Other credential types go straight to the auth source without throttling.
                account = selectAuthSource().authenticate(username, credential);
            }
            // A null result from the source becomes a SecurityException, which the catch below
            // logs as a warning (except for the hotline user) and rethrows.
            if (account == null) {
                throw new de.prinonor.powerfolder.security.SecurityException("Unable to authenticate user " +
                        username + ". Account not found");
            }

            if (!account.getOSSubscription().isValid()) {
                throw new AccountExpiredException(account);
            }

            // The registration email is sent in the background before the refusal, so an
            // unactivated user gets a new activation mail with each login attempt.
            if (account.getActivationDate() == null) {
                sendRegistrationEmail(account);
                throw new AccountNotActiveException();
            }

            checkAdminLogin(account, false);
            checkAccountValidity(account);
            // Only this path calls checkPasswordLogin; token and SAML logins of the initial admin
            // are not held to the password change rule.
            checkPasswordLogin(account, member);
            logSuccessfulLogin(account, username, null);
            warnMfaMissing(account, "password");
            // postLogin may rehash the password and then clear the char[] credential, so nothing
            // after this line may read the credential.
            postLogin(account, member, credential);

            return account;

        } catch (InitialAdminPassword.PasswordChangeRequiredException changeRequired) {
            // Client connections cannot show the change password page, so they get a plain
            // authentication failure after their session is dropped; web and SMB callers get the
            // original exception.
            if (member != null) {
                removeMemberSession(member);
                throw new AuthenticationFailedException(changeRequired.getMessage());
            }
            throw changeRequired;
        } catch (AuthenticationFailedException e) {
            // the hotline user is not logged
            if (!"hotline".equalsIgnoreCase(username)) {
                // This branch logs at info level and rethrows without removing the member session,
                // unlike the general branch below.
                logInfo("Unable to authenticate user " + username +
                    ": " + e.getMessage() + requestSuffix());
            }
            throw e;
        } catch (Exception e) {
            if (member != null) {
                removeMemberSession(member);
            }

            // Covers the SecurityException types other than AuthenticationFailedException, for
            // example expired or inactive accounts, which are rethrown to the caller.
            if (e instanceof  de.prinonor.powerfolder.security.SecurityException) {
                // the hotline user is not logged
                if (!"hotline".equalsIgnoreCase(username)) {
                    logWarning("Unable to authenticate user " + username +
                        ": " + e.getMessage() + requestSuffix());
                }
                throw (de.prinonor.powerfolder.security.SecurityException) e;
            }
            // Limit violations during authentication are logged with their plain message and end
            // in null rather than a thrown SecurityException.
            if (e instanceof LimitExceededException) {
                logWarning("Unable to authenticate user " + username +
                    ": " + ((LimitExceededException) e).getPlainMessage() +
                    requestSuffix());
                logFiner(e);
                return null;
            }
            if (e instanceof RuntimeException) {
                logSevere("RuntimeException while authenticate user " +
                    username + ". " + e.getMessage() + requestSuffix(), e);
                return null;
            }

            logWarning("Unable to authenticate user " + username +
                ": " + e + requestSuffix());
            logFiner(e);
            return null;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Login path for accounts already authenticated by SAML: it skips the credential, subscription
     * and activation checks and passes true to checkAdminLogin, so admins arriving this way over a
     * client connection are always refused.
     */
    @Override
    public void processAfterShibbolethLogin(Account account) {
        Reject.ifNull(account, "Shibboleth account is null");
        ProfilingEntry pe = Profiling.start();
        checkAdminLogin(account, true);
        checkAccountValidity(account);
        Member member = ServiceRegistry.getCurrentMember();
        logSuccessfulLogin(account, (String) null, "SAML");
        warnMfaMissing(account, "SAML");
        postLogin(account, member, null);
        Profiling.end(pe);
    }

    /**
     * Applies only to Android web requests. It passes when no minimum is configured or the request
     * carries no app version, and throws when Util.compareVersions(minimum, client) returns true.
     */
    private void checkClientVersion() {
        HttpServletRequest request = WebAuth.getCurrentRequest();
        if (request != null && ServletUtils.isAndroid(request)) {
            // check minimum client version
            if (!ConfigurationEntry.NET_VERSION_MINIMUM.hasNonBlankValue(getController())) {
                return;
            }
            String minimumVersion = ConfigurationEntry.NET_VERSION_MINIMUM
                .getValue(getController());
            String clientVersion = ServletUtils.getAppVersion(request);
            if (clientVersion == null) {
                return;
            }
            if (StringUtils.isNotBlank(clientVersion)
                && Util.compareVersions(minimumVersion, clientVersion))
            {
                throw new de.prinonor.powerfolder.security.SecurityException(
                    "Version of App too old. Minimum required version: "
                        + minimumVersion);
            }
        }
    }

    /**
     * Restricts admin logins; other accounts return at once. Web logins of admins must pass the
     * LOGIN_ADMIN_IP_LIST check. Client and SMB logins are refused unless
     * LOGIN_ADMIN_CLIENT_ENABLED is on and the login is not SAML.
     */
    private void checkAdminLogin(Account account, boolean shibboleth) {
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }
        Member member = ServiceRegistry.getCurrentMember();
        // The block is entered for web and SMB requests (no member), for every SAML login, and for
        // any client login while the admin client setting is off. A client login with the setting
        // on skips it, including the IP check.
        if (member == null || shibboleth
            || !ConfigurationServerEntry.LOGIN_ADMIN_CLIENT_ENABLED.getValueBoolean(getController()))
        {
            String smbRemote = ContextHolder.get();
            // Client or SMB context: the login is refused outright and the member session removed,
            // before the IP allowlist is consulted.
            if (member != null || smbRemote != null) {
                logWarning(account.getUsername() + ": Admin login refused, "
                    + "only via the web. " + (member != null
                        ? describeConnection(member)
                        : "SMB from " + smbRemote));
                if (member != null) {
                    removeMemberSession(member);
                }
                throw new AuthenticationFailedException("Admin login only via the web");
            }
            // Reached only with neither member nor SMB context, which in practice means a web
            // request.
            if (!checkAdminIp(account)) {
                throw new de.prinonor.powerfolder.security.SecurityException(
                    "Unable to authenticate user " + account.getUsername() +
                    ". Login from IP forbidden");
            }
        }
    }

    /**
     * Refuses password logins of the initial admin account, except the web
     * login that changes the password.
     */
    private void checkPasswordLogin(Account account, Member member) {
        // Non-initial-admin accounts are unaffected.
        if (!InitialAdminPassword.isInitialAdminAccount(account)) {
            return;
        }
        // The only accepted case is a web request with no member and no SMB context that WebAuth
        // marks as the password change login; everything else throws
        // PasswordChangeRequiredException.
        if (member != null
            || ContextHolder.get() != null
            || !WebAuth.isPasswordChangeLogin(WebAuth.getCurrentRequest()))
        {
            logWarning(account + ": Password login refused, the password has to "
                + "be changed in the browser first"
                + (member != null ? ". " + describeConnection(member) : requestSuffix()));
            throw new InitialAdminPassword.PasswordChangeRequiredException();
        }
    }

    /**
     * @return the warning about
     *         {@link ConfigurationServerEntry#LOGIN_ADMIN_CLIENT_ENABLED}, null
     *         when off.
     */
    public static String adminClientWarning(Controller controller) {
        // Returns the warning text only while the setting is on; callers show it wherever it
        // should be visible.
        if (!ConfigurationServerEntry.LOGIN_ADMIN_CLIENT_ENABLED.getValueBoolean(controller)) {
            return null;
        }
        return "'" + ConfigurationServerEntry.LOGIN_ADMIN_CLIENT_ENABLED.getConfigKey()
            + "' is on: server admins can log in with the desktop client and "
            + "the apps from any address, without two-factor authentication, "
            + "and their client tokens live up to '"
            + ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey()
            + "'. Set it on every cluster node, turn it off after the migration";
    }

    /**
     * Builds a log fragment such as "<handler class> from <address>", with "No connection" or
     * "unknown" when the peer or its address is missing.
     */
    private static String describeConnection(Member member) {
        ConnectionHandler connection = member.getPeer();
        InetSocketAddress remote = connection != null
            ? connection.getRemoteAddress()
            : null;
        return (connection != null ? connection.getClass().getSimpleName() : "No connection")
            + " from " + (remote != null && remote.getAddress() != null
                ? remote.getAddress().getHostAddress()
                : "unknown");
    }

    /**
     * Refuses the login of an account that is not yet valid or already expired,
     * with the custom message of the server config. Admin accounts are exempt
     * always.
     */
    private void checkAccountValidity(Account account) {
        // Admins pass even outside their validity window. For others, a null validFrom or
        // validTill leaves that side open; for example, validTill one day in the past throws with
        // the configured expired message.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }
        OnlineStorageSubscription subscription = account.getOSSubscription();
        Date now = new Date();
        Date validFrom = subscription.getValidFrom();
        Date validTill = subscription.getValidTill();
        if (validFrom != null && now.before(validFrom)) {
            throw new AuthenticationFailedException(
                ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE
                    .getValue(getController()));
        }
        if (validTill != null && now.after(validTill)) {
            throw new AuthenticationFailedException(
                ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE
                    .getValue(getController()));
        }
    }

    /**
     * Returns false instead of throwing; checkAdminLogin turns false into a SecurityException. A
     * blank allowlist allows every address.
     */
    private boolean checkAdminIp(Account account) {
        String allowList = ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
            .getValue(getController());
        if (StringUtils.isBlank(allowList)) {
            return true;
        }
        try {
            HttpServletRequest request = WebAuth.getCurrentRequest();
            // Without a current web request the address stays null, and the login is refused.
            InetAddress address = request != null
                ? ServletUtils.getClientAddress(request)
                : null;
            if (address == null) {
                logWarning(account.getUsername()
                    + ": Admin login refused, client address unknown");
                return false;
            }
            if (!isInAddressRanges(allowList, address)) {
                logWarning(account.getUsername() + ": Admin login refused from "
                    + address.getHostAddress() + ", not in '"
                    + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey() + "'");
                return false;
            }
            // The compareAndSet makes this a one-time warning per process, shown only for a
            // loopback address reached without an X-Forwarded-For header.
            if (address.isLoopbackAddress()
                && request.getHeader("X-Forwarded-For") == null
                && loopbackWarned.compareAndSet(false, true))
            {
                logWarning(account.getUsername() + ": Admin web login from "
                    + "loopback allowed by '"
                    + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey()
                    + "'. A reverse proxy on this host must set X-Forwarded-For, "
                    + "or every client it forwards counts as 127.0.0.1");
            }
            return true;
        } catch (RuntimeException e) {
            logSevere("Unable to determine if login allowed by IP range. " + e);
            return false;
        }
    }

    /**
     * @param ranges comma or space separated IPv4 ranges, blank means unrestricted
     * @return true if the address matches any of the ranges or the list is blank.
     */
    public static boolean isInAddressRanges(String ranges, InetAddress address) {
        // A blank list means unrestricted and returns true even for a null address; otherwise a
        // null address is refused.
        if (StringUtils.isBlank(ranges)) {
            return true;
        }
        if (address == null) {
            return false;
        }
        InetAddress candidate = address.isLoopbackAddress() ? LOOPBACK_ADDRESS : address;
        if (!(candidate instanceof Inet4Address)) {
            return false;
        }
        // Returns on the first matching range. Tokens that fail to parse are simply absent from
        // the list, so an allowlist made only of invalid tokens matches nothing.
        for (AddressRange range : parseIpRanges(ranges)) {
            if (range.contains((Inet4Address) candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-entry cache keyed by the exact setting string: an unchanged setting reuses the
     * earlier list, and any change, even in whitespace, parses again and replaces the cache.
     */
    private static List<AddressRange> parseIpRanges(String ranges) {
        CachedIpRanges cached = cachedIpRanges;
        if (ranges.equals(cached.source)) {
            return cached.ranges;
        }
        List<AddressRange> parsed = new ArrayList<>();
        // spaces around '-' and '/' are not part of the format
        String normalized = ranges.trim().replaceAll("\\s*([-/])\\s*", "$1");
        for (String token : normalized.split("[,\\s]+")) {
            if (token.isEmpty()) {
                continue;
            }
            try {
                parsed.add(AddressRange.parseRange(token));
            } catch (ParseException e) {
                // warn once per range
                if (warnedRanges.size() < 100 && warnedRanges.add(token)) {
                    // The set's add returns true only for a new token, and nothing is added once
                    // 100 are held, so each bad token is logged once and the set stays bounded.
                    LOG.warning(token + ": Invalid IP range format in setting: "
                        + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST.getConfigKey());
                }
            }
        }
        // A new immutable holder is published through the volatile field, so readers see the
        // source and its ranges as one matching pair. Concurrent parses of different strings
        // simply overwrite each other.
        cachedIpRanges = new CachedIpRanges(ranges, Collections.unmodifiableList(parsed));
        return parsed;
    }

    private static Inet4Address loopbackAddress() {
        try {
            return (Inet4Address) java.net.InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Case-insensitive match of the given name against the username and then each email, used to
     * tie a token in a password field to the typed login name.
     */
    private boolean matchesUsernameOrEmail(Account account, String name) {
        if (account.getUsername().equalsIgnoreCase(name)) {
            return true;
        }
        for (String email : account.getEmails()) {
            if (email.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Do the dirty work of finding user account for token.
     * Perform LDAP checks if account authenticated via LDAP.
     *
     * @return account or null if not found.
     */
    private Account authenticateToken(String tokenString, MemberInfo info) {
        // Two lookups share this method. A string with a token id is looked up as a stored token.
        // A string without one is treated as a one-time password of an account.
        ProfilingEntry pe = Profiling.start();
        Account theAccount = null;
        String tokenId = Token.extractId(tokenString);
        if (StringUtils.isNotBlank(tokenId)) {
            Token token = tokenStore.getById(tokenId);
            // The stored token must both exist and validate against the full string; otherwise
            // theAccount stays null.
            if (token != null && token.validate(tokenString)) {
                if (token.getAccountInfo() != null) {
                    // A token without node binding works from any caller. A bound token works only
                    // when its node equals the caller's MemberInfo, which is null for web
                    // requests.
                    if (token.getNodeInfo() == null ||
                            token.getNodeInfo().equals(info)) {
                        theAccount = accountStore.getById(
                                token.getAccountInfo().getOID());
                    }
                    if (theAccount != null) {
                        // capTokenLifetime returns true when it shortened the token, with a
                        // stricter cap when the account is an admin; only then is the token
                        // written back.
                        if (TokenPolicy.capTokenLifetime(getController(), token,
                                TokenPolicy.hasAdminPermission(theAccount))) {
                            tokenStore.store(token);
                        }
                    }
                }
            }
        } else {
            // No token id: look up by account number
            theAccount = accountStore.findByOTP(tokenString);
            // The OTP is invalidated and persisted at once, so a second use of the same string
            // finds no account.
            if (theAccount != null) {
                // authentication by OTP will only succeed once
                theAccount.invalidateOTP();
                accountStore.updateOTP(theAccount);
            }
        }

        // Prepare checks for full login
        if (theAccount != null && theAccount.authByLDAP()) {
            // Every LDAP configuration is tried. The last configuration that loads the account
            // supplies the returned account, and any configuration whose search no longer finds
            // the account aborts the whole login.
            for (LDAPConfiguration config :
                    PowerFolderServerPlugin.getInstance(getController()).
                            getLdapConfigurations()) {
                Account ldapAccount =
                        new LdapLoginSource(getController(), config).
                                loadAccount(theAccount.getUsername(),
                                        theAccount.getLdapDN());
                if (ldapAccount != null) {
                    // Test that account still matches query
                    LdapSearch search = new LdapSearch(getController(), config);
                    // The account must still be found by the LDAP search under its username or
                    // under at least one email; a failing search counts as not found.
                    boolean findsUsername =
                            matchesLdapQuery(search, ldapAccount.getUsername());
                    for (String email : ldapAccount.getEmails()) {
                        findsUsername |= matchesLdapQuery(search, email);
                    }

                    if (!findsUsername) {
                        logInfo(ldapAccount + ": Not longer matches LDAP search " +
                                "query on username (" + ldapAccount.getUsername()
                                + ") or any email (" + ldapAccount.getEmails() + ")");
                        return null;
                    }
                    // The fresh LDAP copy replaces the stored account for the rest of the login.
                    theAccount = ldapAccount;
                }
            }
        }
        Profiling.end(pe);
        return theAccount;
    }

    /**
     * Turns a SecurityException from the LDAP search into "not found", so an unreachable directory
     * makes the token login fail instead of throwing.
     */
    private boolean matchesLdapQuery(LdapSearch search, String username) {
        try {
            return search.findAccount(username) != null;
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            return false;
        }
    }

    /**
     * Pushes the last login date to the CRM lead stored in custom field 3, on an IO thread so the
     * login does not wait; failures are only logged.
     */
    private void syncLastLoginToCrm(Account account) {
        Runnable syncTask = new Runnable() {
            @Override
            public void run() {
                try {
                    CrmClient crmClient = CrmClient.getInstance(getController());
                    if (crmClient.isEnabled()) {
                        CrmLead lead = new CrmLead();
                        // Custom 3 holds the CRM lead id
                        lead.setId(account.getCustom3());
                        lead.setLastLoginDate(account.getLastLoginDate());
                        crmClient.updateLead(lead);
                    }
                } catch (Exception e) {
                    logWarning("Unable to update last login date SugarCRM (" +
                            e + ") " + account);
                }
            }
        };
        // Runs on an IO thread; the account is captured as passed, so it carries the last login
        // date as set at that point.
        getController().getIOProvider().startIO(syncTask);
    }


    /**
     * Ends both kinds of login. A client's session is removed and listeners are told with
     * syncFolders true; the web session account is cleared in either case.
     */
    @Override
    public void logout() {
        ProfilingEntry pe = Profiling.start();
        // Try to remove session from clients
        Member member = ServiceRegistry.getCurrentMember();
        if (member != null) {
            removeMemberSession(member);
            // Fire event
            nodeAccountStateChanged(member, true);
        }

        logFine("Logout from " + (member != null ? member.getNick() : "web"));

        // Try to remove session from browsers
        WebAuth.clearSessionAccount();

        Profiling.end(pe);
    }

    /**
     * Work after a successful login: password rehash, login script, session,
     * last login date, folder mounts and server switch.
     */
    private void postLogin(Account account, Member member, Object credential) {
        // Runs first and may sleep five seconds when the same account logged in within
        // LOGIN_DELAY_MILLIS.
        throttleLogin(member, account);
        ProfilingEntry pe = Profiling.start();

        // Collects whether any step changed the account; at the end either a full store or only
        // the last login update is written.
        boolean storeAccount = false;

        // Check if we need to rehash the users password
        if ((credential instanceof char[])
            && LoginUtil.needsRehash(account.getPassword()))
        {
            // The password was correct: hash it again with the configured
            // algorithm.
            boolean toArgon2 = LoginUtil.isArgon2Enabled();

            // Password change only if already required, or for legacy hashes
            // of database accounts when configured.
            boolean passwordChangeRequired = account.isPasswordChangeRequired()
                    || (toArgon2 &&
                    LoginUtil.isLegacyHash(account.getPassword()) &&
                    (account.authByDatabase()) &&
                    ConfigurationServerEntry.SECURITY_PASSWORD_LEGACY_FORCE_CHANGE
                            .getValueBoolean(getController()));

            // The correct plain password is salted and hashed again with the configured algorithm.
            // The caller's char[] is then wiped, so it must not be used after postLogin.
            account.setPasswordSalted((char[]) credential);
            LoginUtil.clear((char[]) credential);
            storeAccount = true;
            account.setPasswordChangeRequired(passwordChangeRequired);
            logInfo(account + ": Password rehashed to " +
                    (toArgon2 ? "Argon2id" : "SHA-256") +
                    (passwordChangeRequired
                        ? ", password change required"
                        : ""));
        }

        // Both are taken before any step here updates the last login date: firstLogin feeds the
        // login script and auto configuration, previousLastLogin the server switch decision.
        boolean firstLogin = account.getLastLoginDate() == null;
        Date previousLastLogin = account.getLastLoginDate();
        // Computed once for the waiting script; the deferred script near the end computes it again
        // with the possibly reloaded account.
        boolean applicable = LoginHook.isLoginHookApplicable(account, member,
                server.getServerInfo());

        // Fire login script now if in waiting mode, otherwise after the
        // login processing.
        if (LoginHook.isLoginScriptConfigured(getController())) {
            // The waiting script runs inline, but only outside API requests. The account is stored
            // first so the script sees the current state, and reloaded after so changes made by
            // the script are not overwritten.
            if (!LoginHook.isApiRequest()
                    && LoginHook.isLoginScriptWait(getController())
                    && applicable) {
                // store account update before script execution
                accountStore.store(account);

                logInfo(account + ": Calling login script, first login: " +
                        firstLogin + ", triggered by " +
                        LoginHook.describeRequest());

                // After this call account is replaced by the reloaded copy; if the account was
                // deleted meanwhile, the reload yields null.
                LoginHook.runLoginNow(getController(), account, firstLogin);

                // Reloading
                account = accountStore.getById(account.getOID());
                logInfo(account + ": Login script completed");
            } else {
                logFine(account + ": Login script skipped - handledHere: " +
                        applicable + ", API context: " +
                        LoginHook.isApiRequest() + ", wait: " +
                        LoginHook.isLoginScriptWait(getController()) +
                        ", triggered by " + LoginHook.describeRequest());
            }
        }

        // Sticky accounts keep their storage base path; assignBasePath reports whether it changed
        // anything that must be stored.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(getController()))
        {
            // Sticky accounts remember their server
            storeAccount |= server.getStorageGuard().assignBasePath(account);
        }

        // Register client mapping == session
        if (member != null) {
            // The member binding is written here and the pending mark is dropped before it. Web
            // and SMB logins instead reset the last login address to null.
            storeAccount |= account.setLastLoginFrom(member.getInfo());
            pendingLoginMembers.remove(member.getId());
            storeMemberSession(member, account);
        } else {
            account.setLastLoginFrom(null);
        }

        // Used in the background jobs
        Account account0 = account;

        // Both federation settings must be on. The merge check runs 500 ms later on the scheduler
        // and reloads the account by OID, so it sees whatever this login stored.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController()) &&
                ConfigurationEntry.SERVER_FEDERATED_MERGE
                .getValueBoolean(getController())) {
            // Check for merging me into federated account if me is eligible,
            // delayed by 500ms.
            getController().schedule(() -> {
                try {
                    Account a = accountStore.getById(
                        account0.getOID());

                    FederationAccountMerger m =
                        FederationAccountMerger.create(getController());

                    // A vanished account or an ineligible one is skipped; errors are logged and
                    // never reach the login.
                    if (a != null && m.isEligible(a)) {
                        long msBefore = System.currentTimeMillis();
                        m.applyToAccount(a);
                        long duration = System.currentTimeMillis() - msBefore;
                        logInfo(a + ": FederationConvertAccountCheck took " +
                                duration + "ms");
                    }
                } catch (Exception e) {
                    logWarning("Exception while checking federated account" +
                            " merge for " +
                            account0.getUsername() + ". " +
                            e.getMessage(), e);
                }
            }, 500);
        }

        // Auto configure
        if (!account.isFederatedAccount()) {
            // Federated accounts are not auto-configured. A failing profile is logged and does not
            // stop the login.
            try {
                boolean configChanged = Config.autoConfigure(getController(), account, member, firstLogin);
                storeAccount = storeAccount || configChanged;
            } catch (RuntimeException e) {
                logSevere("Failed to automatically apply profile to user "
                    + account.getUsername() + ". " + e, e);
            }
        }

        // Mount folders in background
        if (server.getFolderMounter() != null) {
            // Mounting runs on an IO thread. The member additionally resyncs its folder
            // memberships after LOGIN_DELAY_MILLIS, giving the mount a head start.
            getController().getIOProvider().startIO(() -> server
                    .getFolderMounter().mountAccount(account0));

            if (member != null) {
                getController().schedule(() -> {
                    try {
                        member.synchronizeFolderMemberships();
                    } catch (Exception e) {
                        logWarning("Problem with post login work. " + e,e);
                    }
                }, LOGIN_DELAY_MILLIS);
            }
        }

        // A full store when anything changed; otherwise only the last login date, and a failure of
        // that update is just logged.
        if (storeAccount) {
            accountStore.store(account);
        } else {
            try {
                accountStore.updateLastLogin(account);
            } catch (RuntimeException e) {
                logWarning("Unable to update last login date of "
                        + account.getUsername() + ": " + e);
            }
        }

        // Reindex my account
        getController().getIOProvider().startIO(() -> {
            try {
                // The IO thread has no web session, so the account is set as session account for
                // the reindex, cleanup and referral work and cleared again in finally.
                WebAuth.setSessionAccount(account0);
                new AccountReindexer(getController()).reindex(account0);
                if (ConfigurationEntry.SERVER_SYNC_MANDATORY.getValueBoolean(
                    getController()))
                {
                    new CloudFolderCleaner(getController()).cleanUp(account0);
                }
                // Async confirmation
                ServiceRegistry.getService(getController(),
                        ReferralChecker.class).tryToConfirmReferral(account0,
                        member);
            } catch (Exception e) {
                logWarning("Problem with post login work. " + e,e);
            } finally {
                WebAuth.clearSessionAccount();
            }
        });

        // Switch the account to this server, delayed, if its last login is
        // long ago.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            // Both delays are in ms, converted from the seconds setting. The stale threshold is
            // twice the larger of the configured delay and the default. For example, with a
            // configured 30 s and a default of 10 s it is 60,000 ms, and an account last seen two
            // minutes ago is switched.
            long switchDelayMs = 1000L * ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_SWITCH_DELAY
                .getValueInt(getController());
            long toFatalMs = Math.max(1000L * Long.parseLong(ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_SWITCH_DELAY.getDefaultValue()) * 2,
                switchDelayMs * 2);
            // A first login always switches; a login within the threshold keeps the account on its
            // current server.
            boolean needsSwitch = previousLastLogin == null ||
                previousLastLogin.before(new Date(System.currentTimeMillis() - toFatalMs));
            if (needsSwitch) {
                Runnable switchServerJob = () -> {
                    Account a = accountStore.getById(account0.getOID());
                    if (a != null) {
                        boolean changed = server.getClusterService().switchToThisServer(a);
                        if (changed) {
                            try {
                                accountStore.store(a);
                            } catch (RuntimeException e1) {
                                if (!Util.isMySQLDeadlock(Util.getRootCause(e1))) {
                                    logWarning(a + ": Unable to switch to new" +
                                            " server. Now served by this server. " +
                                            "Root cause: " + Util.getRootCause(e1));
                                }
                            }
                        }
                    }
                };

                // With a delay of zero or less the switch runs inline on the login thread. A store
                // that fails on a database deadlock is dropped silently; other failures are
                // logged.
                if (switchDelayMs > 0) {
                    getController().schedule(switchServerJob, switchDelayMs);
                } else {
                    switchServerJob.run();
                }
            }
        }

        // Fire login script
        if (LoginHook.isLoginScriptConfigured(getController())) {
            // The non-waiting variant is queued only after all other login work has been started;
            // it never runs for API requests.
            if (!LoginHook.isApiRequest()
                    && !LoginHook.isLoginScriptWait(getController())
                    && LoginHook.isLoginHookApplicable(account, member,
                    server.getServerInfo())) {
                LoginHook.scheduleLogin(getController(), account, firstLogin);
            }
        }

        // Async check of CRM status
        if (CrmClient.getInstance(getController()).isEnabled() &&
                StringUtils.isNotBlank(account.getCustom3())) {
            // Only when the CRM client is enabled and the account carries a lead id in custom
            // field 3.
            syncLastLoginToCrm(account);
        }

        Profiling.end(pe);
    }

    // Account information ****************************************************

    /**
     * Get the account info of a member.
     *
     * @return the account info of the member's session, null if none.
     */
    @Override
    public AccountInfo getAccountInfo(Member member) {
        // The local node never has an account. For others the session row decides: no row means
        // not authenticated yet, and the row's account info is returned even when the session is
        // inactive.
        if (member.isMySelf()) {
            return null;
        }
        ProfilingEntry pe = Profiling.start();
        Session session = sessionStore.getById(member.getId());
        Profiling.end(pe);
        if (session == null) {
            // Not authenticated yet
            return null;
        }
        return session.getAccountInfo();
    }


    @Override
    public void nodeAccountStateChanged(Member node, boolean syncFolders) {
        // Ignored before startAccountChecks, during shutdown and before the controller has
        // started, so early connection events neither drop sessions nor fire listeners.
        if (!started || getController().isShuttingDown()
            || !getController().isStarted())
        {
            return;
        }

        ProfilingEntry pe = Profiling.start();

        // Check account validity or removed so remove node's login
        try {
            // A connected node whose account has an invalid subscription or no activation date
            // loses its session; errors here are only logged so the rest still runs.
            if (node.isConnected() && !node.isMySelf()) {
                Account account = accountOf(node);
                if (account != null) {
                    if (!account.getOSSubscription().isValid()
                        || account.getActivationDate() == null)
                    {
                        removeMemberSession(node);
                    }
                }
            }
        } catch (RuntimeException e) {
            logWarning("Unable process account changed event for " + node + ". " + e);
        }

        Reject.ifNull(node, "Node is null");

        // Mount folders dynamically if configured and completely connected
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            // Dynamic mounting waits for a complete connection; nodes still handshaking are
            // mounted on a later event.
            if (node.isCompletelyConnected()) {
                Account account = accountOf(node);
                if (account != null) {
                    server.getFolderMounter().mountAccount(account);
                }
            }
        }
        // Folder memberships are resynced only on request and only for completely connected nodes.
        if (syncFolders && node.isCompletelyConnected()) {
            node.synchronizeFolderMemberships();
        }
        // A disconnected node's session is removed only when its account has no server or is
        // served by this server, so sessions owned by other cluster nodes are kept.
        if (!node.isConnected() && !node.isMySelf()) {
            Account acc = accountOf(node);
            if (acc != null &&
                    (acc.getServer() == null
                            || acc.getServer().equals(serverInfo))) {
                removeMemberSession(node);
            }
        }

        // Cached permission decisions of the node are dropped before listeners hear of the change,
        // so they re-evaluate against fresh data.
        clearPermissionCache(node);

        // Fire event
        fireAccountStateChanged(node);
        Profiling.end(pe);
    }

    /**
     * Logs how many accounts still carry the legacy MD5/SHA-256 password hash.
     */
    private void logLegacyHashCount() {
        // A negative count skips logging. Zero logs "none"; otherwise the level depends on whether
        // Argon2id migration is on and whether a password change follows.
        try {
            int legacy = accountStore.countLocalPasswordAccounts();
            if (legacy < 0) {
                return;
            }
            if (legacy == 0) {
                logInfo("Accounts with legacy MD5/SHA-256 password hash: none");
            } else if (!LoginUtil.isArgon2Enabled()) {
                logInfo("Accounts with legacy MD5/SHA-256 password hash: " + legacy
                    + ". No migration to Argon2id, "
                    + ConfigurationServerEntry.SECURITY_PASSWORD_ARGON2.getConfigKey()
                    + "=false");
            } else {
                logWarning("Accounts with legacy MD5/SHA-256 password hash: " + legacy
                    + ". Migrated to Argon2id at their next login"
                    + (ConfigurationServerEntry.SECURITY_PASSWORD_LEGACY_FORCE_CHANGE
                        .getValueBoolean(getController())
                        ? ", then the password has to be changed"
                        : ""));
            }
        } catch (RuntimeException e) {
            logWarning("Accounts with legacy password hash: Unable to count. " + e, e);
        }
    }

    /**
     * Applies the setting {@link ConfigurationServerEntry#SECURITY_PASSWORD_ARGON2}
     * to the password hashing, if it changed.
     */
    public synchronized void applyArgon2Setting() {
        // Synchronized so two reloads cannot flip the hashing flag in opposite order; it is a
        // no-op and logs nothing when the setting matches the current state.
        boolean enable = ConfigurationServerEntry.SECURITY_PASSWORD_ARGON2
            .getValueBoolean(getController());
        if (enable == LoginUtil.isArgon2Enabled()) {
            return;
        }
        LoginUtil.setArgon2Enabled(enable);
        String key = ConfigurationServerEntry.SECURITY_PASSWORD_ARGON2.getConfigKey();
        if (enable) {
            logInfo(key + ": Argon2id switched on. New passwords are hashed with "
                + "Argon2id, legacy hashes migrated");
        } else {
            logWarning(key + ": Argon2id switched off. New passwords are stored as "
                + "SHA-256, none migrated to Argon2id. Only to keep a downgrade "
                + "possible");
        }
    }

    /**
     * Applies the Argon2 setting. No-op when the controller has no
     * ServerSecurityManager.
     */
    public static void reloadArgon2Setting(Controller controller) {
        // Static entry for configuration reloads; does nothing when the controller's security
        // manager is not of this class.
        ServerSecurityManager security = instance(controller);
        if (security != null) {
            security.applyArgon2Setting();
        }
    }

    /**
     * Applies the password and MFA settings, installs the admin account if
     * needed and sets the server parts of the permissions.
     */
    public void start() {
        // Hashing is configured before the admin account is installed, so its password uses the
        // configured algorithm. The legacy count runs on an IO thread because it queries every
        // account.
        applyArgon2Setting();
        getController().getIOProvider().startIO(this::logLegacyHashCount);

        // Default value of the MFA_ADMIN_REQUIRED setting, installs differ
        long accountCount = accountStore.countTotal();
        // MFA_ADMIN_REQUIRED gets a default only when unset: true for an installation with no
        // accounts, false for an existing one. A value already present is left alone.
        if (initMfaRequired(getController(), accountCount == 0)) {
            logInfo(ConfigurationServerEntry.MFA_ADMIN_REQUIRED.getConfigKey()
                + ": set to " + (accountCount == 0)
                + (accountCount == 0 ? " (new installation)." : " (existing installation)."));
        }

        // Order matters: the admin account is installed before the admin checks run and before the
        // initial password file is removed for the admin account.
        ensureAdminAccount();
        StartupChecks.checkAdminAccounts(getController(),
                accountStore.findAllWithPermission(AdminPermission.INSTANCE));
        InitialAdminPassword.removeInitialPasswordFile(
            InitialAdminPassword.getInitialPasswordFile(getController()),
            accountStore.findByUsername(ADMIN_USERNAME));

        // Set the Server part of the Admin permission
        AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION = (auth, perm) -> {
            // 100% access to maintenance folder
            String folderId = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID
                    .getValue(getController());
            // Admins always get the configured maintenance folder and every delete permission; all
            // other folder permissions depend on the server admin folder access setting.
            if (perm.getFolder().getId().equals(folderId)) {
                return true;
            }
            if (perm instanceof FolderDeletePermission) {
                return true;
            }
            if (ConfigurationServerEntry
                .SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController()))
            {
                return true;
            }
            return false;
        };

        // Organization admins never get folder owner permission. Folder permissions are granted
        // only with the org folder access setting or for deletes, and only when the folder's
        // organization matches the admin's. Group admin rights require the group's organization to
        // match.
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER =
                (admin, permission) -> {

            // never grant folder owner permission
            if (permission instanceof FolderOwnerPermission) {
                return false;
            }

            // Derive organization OID by folder or group
            String orgOID = null;

            // Grant if folder of organization
            if (permission instanceof FolderPermission) {
                // Without the setting, non-delete folder permissions leave orgOID null and fall
                // through to the final comparison.
                if (ConfigurationServerEntry
                        .SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                        .getValueBoolean(getController()) ||
                        permission instanceof FolderDeletePermission) {

                    FolderPermission fp = (FolderPermission) permission;
                    FolderSettings settings = server.getDatabase()
                            .getFolderSettingsDAO().getById(
                                    fp.getFolder().getId());
                    if (settings != null) {
                        orgOID = settings.getOrganizationOID();
                    }
                }
            }

            // Or group of organization?
            if (permission instanceof GroupAdminPermission) {
                GroupAdminPermission ga = (GroupAdminPermission) permission;
                Group group = server.getDatabase().getGroupDAO()
                        .getById(ga.getGroupOID());
                // A group that no longer exists is refused.
                if (group == null) {
                    return false;
                }
                orgOID = group.getOrganizationOID();
            }

            // Util.equals decides the final comparison, so its handling of null organization OIDs
            // on either side determines the result for accounts without an organization.
            return Util.equals(orgOID, admin.getOrganizationOID());
        };

        // Tag server as server.
        getController().getMySelf().setServer(true);
    }


    /**
     * We want that the initialization of the server finished before the
     * account checks start, that is why we have to start it separately after a
     * delay.
     *
     * Also starts calculation of folder statistic as the account
     * checks below can take rather long time.
     *
     */
    public void startAccountChecks() {
        // Setting started before clearing caches lets account-state events and the check task run
        // from here on.
        started = true;
        // Clear all caches on permissions
        clearPermissionCache();

        // Statistics are queued for all folders up front, because the account checks started next
        // can take long.
        for (Folder folder : getController().getFolderRepository().getFolders(true)) {
            folder.getStatistic().scheduleCalculate();
        }

        // First run after 300,000 ms (five minutes), then every ACCOUNT_CHECK_PERIOD_MILLIS.
        accountCheckFuture = getController().scheduleAndRepeat(new AccountCheckTask(),
                300000, ACCOUNT_CHECK_PERIOD_MILLIS);
    }

    /**
     * Clearing started stops a running AccountCheckTask at its next page, and nulling the helper
     * withdraws the organization admin rules installed by start().
     */
    public void stop() {
        if (accountCheckFuture != null) {
            getController().removeScheduled(accountCheckFuture);
        }
        started = false;
        // Un-Activate specialized org admin helper
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = null;
        getController().getMySelf().setServer(false);
    }

    // Permissions ************************************************************

    /**
     * Note: This will allow server for any operation!
     */
    @Override
    public boolean hasPermission(MemberInfo member, Permission permission) {
        // Any server node is allowed everything; other nodes need an active session, and folder
        // permissions are also refused while the subfolder gate hides the folder from that client.
        ProfilingEntry pe = Profiling.start(getClass(),
            "hasPermission(MI)", permission.getClass().getSimpleName());
        Member m = member.getNode(getController(), true);
        if (m.isServer()) {
            // Other servers are allowed all.
            return true;
        }
        if (permission instanceof FolderPermission) {
            FolderPermission folderPermission = (FolderPermission) permission;
            // The refusal is logged once per node and folder; a later allowed check removes the
            // pair so a new refusal logs again.
            if (ServerSecurityService.hidesSubFoldersFrom(getController(), m,
                    folderPermission.getFolder()))
            {
                refuseSubfolders(m, folderPermission.getFolder());
                return false;
            }
            allowSubfolders(m, folderPermission.getFolder());
        }
        // Without a session, or with an inactive one, the permission is denied and logged at fine
        // level.
        Session session = sessionStore.getById(member.getId());
        if (session == null) {
            logFine("Permission denied (no session). Not logged in from " + member);
            return false;
        }
        if (!session.isActive()) {
            logFine("Permission denied (inactive). Not logged in from " + member);
            return false;
        }
        // Delegates to the AccountInfo overload, which reloads the account from the store for each
        // check.
        boolean granted = hasPermission(session.getAccountInfo(), permission);
        Profiling.end(pe);
        return granted;
    }

    private void refuseSubfolders(Member member, FolderInfo folder) {
        // Cleared completely once above MAX_REFUSED_FOLDERS, keeping memory bounded at the cost of
        // repeated log lines.
        if (refusedSubfolders.size() > MAX_REFUSED_FOLDERS) {
            refusedSubfolders.clear();
        }
        // The key joins node id and folder id with '/'; add returns true only the first time,
        // which limits the log to one line per pair.
        if (refusedSubfolders.add(member.getId() + '/' + folder.getId())) {
            logInfo(folder + ": Refused for " + member + ", subfolders "
                + "are hidden from clients ("
                + ConfigurationServerEntry.FOLDER_SUBFOLDER_CLIENTS_ENABLED
                    .getConfigKey() + ")");
        }
    }

    /**
     * The isEmpty check skips building the key in the common case where nothing was refused.
     */
    private void allowSubfolders(Member member, FolderInfo folder) {
        if (!refusedSubfolders.isEmpty()) {
            refusedSubfolders.remove(member.getId() + '/' + folder.getId());
        }
    }

    @Override
    public boolean hasPermission(AccountInfo accountInfo,
                                 Permission permission)
    {
        // A null AccountInfo becomes a null account, which the Account overload handles.
        return hasPermission(accountInfo != null ?
                accountStore.getById(accountInfo.getOID()) :
                null, permission);
    }

    @Override
    public boolean hasPermission(Account account, Permission permission) {
        // A null permission throws; a null account gets no grant from its own permissions but may
        // still get the lenient defaults below.
        Reject.ifNull(permission, "Permission is null");
        ProfilingEntry pe = Profiling.start(getClass(),
            "hasPermission(A)", permission.getClass().getSimpleName());
        try {
            boolean granted;
            try {
                granted = account != null && account.hasPermission(permission);
                // Strict mode refuses accounts with an invalid subscription even for granted
                // permissions, and allows folder creation without the grant only for a matching
                // backup-client member. Lenient mode grants folder create, transfer mode change,
                // preferences change and folder removal to everyone.
                if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                        .getValueBoolean(getController())) {
                    // Disallow any inactive accounts
                    if (account != null
                            && !account.getOSSubscription().isValid()) {
                        return false;
                    }

                    // The current member must be logged in with this very account and use a config
                    // from this server that contains backup folders.
                    if (account != null
                        && permission.equals(FolderCreatePermission.INSTANCE)
                        && !granted)
                    {
                        Member member = ServiceRegistry.getCurrentMember();
                        granted = memberMatchesAccount(account, member);
                    }
                } else {
                    // Allow to create folders
                    granted |= permission.equals(FolderCreatePermission.INSTANCE);
                    // and to change transfer mode
                    granted |= permission.equals(ChangeTransferModePermission.INSTANCE);
                    // and to change preferences
                    granted |= permission.equals(ChangePreferencesPermission.INSTANCE);
                    granted |= permission.equals(FolderRemovePermission.INSTANCE);
                }
                // Returns true once granted; denied folder permissions are noted at fine level.
                if (granted) {
                    if (isFiner()) {
                        logFiner(account.getUsername() + " has " + permission);
                    }
                    return true;
                }
                // Access denied.
                if (permission instanceof FolderPermission && isInfo()) {
                    logFine("Access denied (" + permission + ") to "
                        + account + ".");
                }
                if (isFiner()) {
                    logFiner((account != null
                        ? account.getUsername()
                        : "Default") + " has "
                        + (granted ? "" : "NOT ") + permission);
                }
                return granted;
            } catch (Exception e) {
                logWarning("Exception while checking " + account + " "
                    + permission + ". " + e);
                logFine(e);
                return false;
            }
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Returns a list of nodes where this account is currently logged in. Compute
     * heavy. Mostly used at frontend or maintenance.
     *
     * @return the members where this account is logged in
     */
    public Collection<Member> loggedInMembers(Account account) {
        // The session store holds member infos per account; each is resolved to a Member, with
        // true passed to getNode, so this touches every node entry and is costly.
        ProfilingEntry pe = Profiling.start();
        Reject.ifNull(account, "Account is null");
        Collection<MemberInfo> clientIds = sessionStore.findMembersByAccount(account.createInfo());
        if (clientIds.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<Member> members = new ArrayList<>(clientIds.size());
        for (MemberInfo id : clientIds) {
            members.add(id.getNode(getController(), true));
        }
        if (isFiner()) {
            logFiner(account + " is logged in from " + members.size()
                + " computers: " + members);
        }
        Profiling.end(pe);
        return members;
    }

    /**
     * Gets the account this node is currently logged in with. Cluster servers
     * get the system account.
     *
     * @param member
     *            the node to check for logins
     * @return the account of the node, null if not logged in.
     */
    public Account accountOf(Member member) {
        // Only cluster servers get the system account; other servers fall through to the session
        // lookup like any client.
        if (member.isServer()
            && ClusterManager.isClusterServer(getController(), member))
        {
            return systemAccount;
        }
        ProfilingEntry pe = Profiling.start();
        // Only active sessions count, so an inactive session yields null.
        String accountId = sessionStore.findActiveAccountOID(member.getInfo());
        if (accountId == null) {
            Profiling.end(pe);
            return null;
        }
        Account account = accountStore.getById(accountId);
        Profiling.end(pe);
        return account;
    }

    /**
     * @return the system account
     */
    public Account systemAccountOf() {
        return systemAccount;
    }

    /**
     *
     * @param con
     *            the controller
     * @return the logged in account of the web session or the current member,
     *         null if not logged in
     */
    @Nullable
    public static Account currentAccount(@NotNull Controller con) {
        // Web request, may not have a Member context.
        if (WebAuth.getSessionAccount() != null) {
            return WebAuth.getSessionAccount();
        }
        // Falls back to the member's session when there is no web session account. instance(con)
        // is called without a null check, so this relies on the controller running this class.
        Member member = ServiceRegistry.getCurrentMember();
        if (member == null) {
            return null;
        }
        return instance(con).accountOf(member);
    }

    public static boolean isLoggedInViaWebOrServer(Controller controller) {
        // A web session is logged in only while its account reports valid.
        Reject.ifNull(controller, "Controller");

        // Web request, may not have a Member context.
        if (WebAuth.getSessionAccount() != null) {
            return WebAuth.getSessionAccount() != null
                    && WebAuth.getSessionAccount().isValid();
        }
        Member member = ServiceRegistry.getCurrentMember();
        if (member == null) {
            return false;
        }
        // Any server node counts as logged in, without a cluster membership check.
        if (member.isServer()) {
            return true;
        }
            
        // The DAO is taken from the provider because this static method has no instance field to
        // use.
        MemberSessionDAO sesDao = DAOProvider.getInstance(controller)
                .getSessionDAO();
        return sesDao.findActiveAccountOID(member.getInfo()) != null;
    }

    private void storeMemberSession(Member member, Account account) {
        // Binds the member's node to the account in the session store; called only from postLogin
        // after all checks passed.
        sessionStore.bindMemberToAccount(member.getInfo(),
                account.createInfo());
    }

    /**
     * Removes the session of this member.
     * 
     * @param node
     *            the node to remove it's session.
     */
    private void removeMemberSession(Member node) {
        // The pending token mark goes together with the session, so isLoginPending is false
        // afterwards.
        pendingLoginMembers.remove(node.getId());
        sessionStore.removeSession(node.getInfo());
    }

    /**
     * @return whether the current member or web request was authenticated by
     *         token
     */
    public boolean isLoginPending() {
        // Members are answered from pendingLoginMembers, web requests from the token mark that
        // authenticate(String) set on the request.
        Member member = ServiceRegistry.getCurrentMember();
        if (member != null) {
            return pendingLoginMembers.contains(member.getId());
        }
        return WebAuth.isCurrentRequestTokenAuth();
    }

    /**
     * Delays the login flow of a node that logged in within {@link #LOGIN_DELAY_MILLIS}.
     *
     * @param member
     *            the member that is in login progress.
     * @param account
     *            the account that the member logs in with
     */
    private void throttleLogin(Member member, Account account) {
        // Only member logins of accounts with a previous login are delayed; web and first logins
        // pass at once.
        if (member == null || account.getLastLoginDate() == null) {
            return;
        }
        ProfilingEntry pe = Profiling.start();
        // Locks on the interned OID so concurrent logins of the same account run one after
        // another. The sleep happens inside the lock, so any further login of that account waits
        // behind it.
        synchronized (account.getOID().intern()) {
            long msSinceLastLogin = System.currentTimeMillis()
                    - account.getLastLoginDate().getTime();
            if (msSinceLastLogin < LOGIN_DELAY_MILLIS) {
                // For example, a last login 1,000 ms ago is below LOGIN_DELAY_MILLIS (2,500 ms)
                // and sleeps a fixed 5,000 ms. An interrupt ends the sleep early and the login
                // continues.
                long delay = 5000L;
                if (isFine()) {
                    logFine("Last login of " + account.getUsername()
                        + " from " + member.getNick() + " was just "
                        + (msSinceLastLogin / 1000) + "s ago. "
                        + "Delaying login by " + (delay / 1000) + "s");
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Ok!
                }
            }
        }
        Profiling.end(pe);
    }

    /**
     * Selects the authentication source by the server config, a new one on
     * every call.
     */
    private AuthenticationSource selectAuthSource() {
        // Order of precedence: a non-blank authenticator chain (if its selector is usable), then a
        // configured RADIUS server, then no-password login when allowed, and otherwise the
        // database.
        if (StringUtils.isNotBlank(ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()))) {
            AuthBackendSelector selector = new AuthBackendSelector(getController());
            if (selector.isUsable()) {
                return selector;
            }
        }
        if (StringUtils.isNotBlank(ConfigurationServerEntry.RADIUS_SERVER.getValue(getController()))) {
            return new RadiusLoginSource(getController());
        }
        if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
                .getValueBoolean(getController())) {
            return new NoPasswordLoginSource(getController(), accountStore);
        }
        return new DatabaseLoginSource(accountStore);
    }

    /**
     * @return the address of the authenticating client: web request, SMB
     *         context or member, null if unknown.
     */
    private static String clientAddress(Member member) {
        // The web request's remote address wins over the SMB context and the member's IP.
        HttpServletRequest request = WebAuth.getCurrentRequest();
        if (request != null) {
            return request.getRemoteAddr();
        }
        String smbUser = ContextHolder.get();
        if (smbUser != null) {
            // The SMB context value "unknown" means no address, so the throttle counts it without
            // an IP.
            return "unknown".equals(smbUser) ? null : smbUser;
        }
        return member != null ? member.getIP() : null;
    }

    private String requestSuffix() {
        // Appends " from <address> to uri <uri>" to log lines when a web request is current,
        // otherwise nothing.
        if (WebAuth.getCurrentRequest() != null) {
            return " from " + WebAuth.getCurrentRequest().getRemoteAddr()
                    + " to uri "
                    + WebAuth.getCurrentRequest().getRequestURI();
        }
        return "";
    }

    /**
     * Log the successful login.
     */
    public void logSuccessfulLogin(Account a, String username, String authWith) {
        String s = "Successfully authenticated:\t";
        if (username == null) {
            s += a.getUsername();
        } else {
            s += username;
        }
        s += "\t";
        s += "by:\t";
        // Without an explicit method the account's own auth type names it; an account matching
        // none of the four adds nothing after "by:".
        if (authWith != null) {
            s += authWith;
        } else {
            if (a.authByDatabase()) {
                s += "DATABASE";
            } else if (a.authByLDAP()) {
                s += "LDAP";
            } else if (a.authByShibboleth()) {
                s += "SAML";
            } else if (a.authByRADIUS()) {
                s += "RADIUS";
            }
        }
        s += "\t";
        s += "from:\t";
        try {
            Member node = ServiceRegistry.getCurrentMember();

            HttpServletRequest req = WebAuth.getCurrentRequest();
            String version;
            // Member logins show the nick, program version and operating system. The address is
            // the connection's remote address for D2D (iOS) peers and the reconnect address for
            // others.
            if (node != null) {
                version = "";
                Identity id = node.getIdentity();
                if (id != null) {
                    version = "/" + id.getProgramVersion();
                    if (id.getOperatingSystem() != null) {
                        version += "/" + id.getOperatingSystem();
                    }
                }
                if (node.getPeer() instanceof D2DSocketConnectionHandler) {
                    s += "iOS";
                    String address = "";
                    if (node.getPeer().getRemoteAddress() != null
                            && node.getPeer().getRemoteAddress().getAddress() != null) {
                        address = "/" + node.getPeer().getRemoteAddress().getAddress().getHostAddress();
                    }
                    s += "(" + node.getNick() + version + address + ")";
                } else {
                    String address = "";
                    if (node.getReconnectAddress() != null
                            && node.getReconnectAddress().getAddress() != null) {
                        address = "/" + node.getReconnectAddress()
                                .getAddress().getHostAddress();
                    }
                    if (node.isServer() || node.isSupernode()) {
                        s += "Server";
                    } else {
                        s += "Client";
                    }
                    s += "(" + node.getNick() + version + address + ")";
                }
            } else if (req != null) {
                version = "";
                // The "serviceURL" header marks a federation request; when present it replaces the
                // client address in the brackets, even for Android or mobile requests.
                String fed = req.getHeader("serviceURL");
                if (ServletUtils.isAndroid(req)) {
                    s += "Android";
                    if (ServletUtils.getAppVersion(req) != null) {
                        version = ServletUtils.getAppVersion(req) + "/";
                    }
                    String devicemodel = ServletUtils.getDeviceModel(req);
                    if (devicemodel != null) {
                        version += devicemodel + "/";
                    }
                } else if (ServletUtils.isMobile(req)) {
                    s += "Mobile";
                } else if (req.getRequestURI() != null &&
                        req.getRequestURI().startsWith("/webdav")) {
                    s += "WebDAV";
                } else if (fed != null) {
                    s += "Federation";
                } else {
                    s += "Web";
                }
                if (fed != null) {
                    s += "(" + version + fed + ")";
                } else {
                    s += "(" + version + req.getRemoteAddr() + ")";
                }
            } else if (ContextHolder.get() != null) {
                s += "SMB(" + ContextHolder.get() + ")";
            } else {
                // Something is wrong
                throw new StackDump("web or client access");
            }
        } catch (Exception e) {
            // With neither member, web request nor SMB context a StackDump is thrown and caught
            // here, so the log line still appears with "unknown" and the stack trace is logged.
            s += "unknown " + e.getMessage();
            logWarning(e.toString(), e);
        }
        // Every successful login is tracked here, including LOGIN_AS logins.
        AmplitudeTracker.getInstance().track(a, "login");
        logInfo(s);

        // Record login history, except for logins as another user
        // ("LOGIN_AS").
        if (authWith == null || !authWith.startsWith("LOGIN_AS")) {
            // Logins of one user acting as another (method starting with "LOGIN_AS") are not added
            // to the history; null methods are.
            recordLoginHistory(a, authWith, true);
        }
    }

    /**
     * Records a login attempt in the login history database for display
     * on the login page. Only records if LOGIN_HISTORY_KEEP_HOURS is enabled.
     *
     * @param account the account that attempted login
     * @param authWith the authentication method used
     * @param success whether the login was successful
     */
    private void recordLoginHistory(Account account, String authWith, boolean success) {
        // A missing or non-positive LOGIN_HISTORY_KEEP_HOURS disables the history completely.
        Integer keepInt = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS
                .getValueInt(getController());
        if (keepInt == null || keepInt <= 0) {
            return;
        }

        try {
            // The entry is built on the login thread, where the member and request context are
            // still available, and stored later on the thread pool.
            LoginHistory loginHistory = new LoginHistory(account.createInfo());

            Member node = ServiceRegistry.getCurrentMember();
            HttpServletRequest req = WebAuth.getCurrentRequest();

            String ipAddress = null;
            String userAgent = null;
            ClientPlatform platform = null;

            // Member logins are iOS for D2D peers and desktop otherwise; the node info is attached
            // so the history can refer to the device.
            if (node != null) {
                // Desktop/iOS client login
                if (node.getPeer() instanceof D2DSocketConnectionHandler) {
                    platform = ClientPlatform.IOS;
                } else {
                    platform = ClientPlatform.DESKTOP;
                }

                loginHistory.withNodeInfo(node.getInfo());

                // iOS clients: address of the connection, others: reconnect address
                if (platform == ClientPlatform.IOS &&
                    node.getPeer() != null && node.getPeer().getRemoteAddress() != null &&
                    node.getPeer().getRemoteAddress().getAddress() != null) {
                    // iOS uses the live connection's address, others the reconnect address; both
                    // may stay null.
                    ipAddress = node.getPeer().getRemoteAddress().getAddress().getHostAddress();
                } else if (node.getReconnectAddress() != null &&
                           node.getReconnectAddress().getAddress() != null) {
                    ipAddress = node.getReconnectAddress().getAddress().getHostAddress();
                }

                // Get device info from Identity message
                Identity id = node.getIdentity();
                if (id != null) {
                    String os = id.getOperatingSystem();
                    String version = id.getProgramVersion();
                    if (platform == ClientPlatform.IOS) {
                        if (StringUtils.isBlank(os)) {
                            os = "iOS";
                        }
                        loginHistory.withDeviceInfo(DeviceType.MOBILE, os, version);
                    } else {
                        loginHistory.withDeviceInfo(DeviceType.DESKTOP, os, version);
                    }
                } else if (platform == ClientPlatform.IOS) {
                    // No identity but still iOS client
                    loginHistory.withDeviceInfo(DeviceType.MOBILE, "iOS", null);
                }
            } else if (req != null) {
                // Web/Android/mobile login
                ipAddress = ServletUtils.getClientIp(req);
                // Web requests take address and user agent through ServletUtils and sort the
                // platform in a fixed order: Android, iOS, mobile, WebDAV, federation, API, plain
                // web.
                userAgent = ServletUtils.getUserAgent(req);
                String secChHeaders = req.getHeader("Sec-CH-UA");
                String fed = req.getHeader("serviceURL");

                if (ServletUtils.isAndroid(req)) {
                    platform = ClientPlatform.ANDROID;
                    String model = ServletUtils.getDeviceModel(req);
                    String version = ServletUtils.getAppVersion(req);
                    loginHistory.withDeviceInfo(DeviceType.MOBILE, model, version);
                } else if (ServletUtils.isIos(req)) {
                    platform = ClientPlatform.IOS;
                    AddressParser.ParsedAddress parsed = AddressParser.parse(secChHeaders, userAgent);
                    // An iOS user agent containing "iPad" is recorded as a tablet, others as
                    // mobile; without a parsed host the device name is "iOS".
                    DeviceType deviceType = userAgent != null && userAgent.contains("iPad")
                            ? DeviceType.TABLET : DeviceType.MOBILE;
                    loginHistory.withDeviceInfo(deviceType,
                            parsed.getHost() != null ? parsed.getHost() : "iOS",
                            parsed.getPath());
                } else if (ServletUtils.isMobile(req)) {
                    platform = ClientPlatform.WEB;
                    AddressParser.ParsedAddress parsed = AddressParser.parse(secChHeaders, userAgent);
                    loginHistory.withDeviceInfo(parsed.getUri(), parsed.getHost(), parsed.getPath());
                } else if (req.getRequestURI() != null &&
                        req.getRequestURI().startsWith("/webdav")) {
                    platform = ClientPlatform.WEBDAV;
                    loginHistory.withDeviceInfo(DeviceType.DESKTOP, null, null);
                } else if (fed != null) {
                    platform = ClientPlatform.FEDERATION;
                    loginHistory.withDeviceInfo(DeviceType.DESKTOP, null, null);
                } else if (req.getRequestURI() != null &&
                        req.getRequestURI().startsWith("/api")) {
                    platform = ClientPlatform.API;
                    AddressParser.ParsedAddress parsed = AddressParser.parse(secChHeaders, userAgent);
                    loginHistory.withDeviceInfo(parsed.getUri(), parsed.getHost(), parsed.getPath());
                } else {
                    platform = ClientPlatform.WEB;
                    AddressParser.ParsedAddress parsed = AddressParser.parse(secChHeaders, userAgent);
                    loginHistory.withDeviceInfo(parsed.getUri(), parsed.getHost(), parsed.getPath());
                }
            }

            // Member logins have no user agent, and a login with neither member nor request is
            // stored with null address, agent and platform.
            loginHistory.withIpAddress(ipAddress);
            loginHistory.withUserAgent(userAgent);
            loginHistory.withPlatform(platform);

            // Determine auth method if not provided
            if (authWith == null) {
                // Same fallback as the log line in logSuccessfulLogin, so history and log name the
                // same method.
                if (account.authByDatabase()) {
                    authWith = "DATABASE";
                } else if (account.authByLDAP()) {
                    authWith = "LDAP";
                } else if (account.authByShibboleth()) {
                    authWith = "SAML";
                } else if (account.authByRADIUS()) {
                    authWith = "RADIUS";
                }
            }
            loginHistory.withAuthMethod(authWith);
            loginHistory.withSuccess(success);

            // Perform GeoIP lookup if enabled and IP is available (runs asynchronously)
            final String finalIpAddress = ipAddress;
            final ClientPlatform finalPlatform = platform;
            // Geo lookup and storing run on the thread pool so slow lookups never delay the login.
            // The entry is filled in by that task before being stored.
            getController().getThreadPool().execute(() -> {
                try {
                    // Only with a known address and WEB_GEO_IP on; a failed lookup is logged at
                    // finer level and the entry is stored without geo data.
                    if (finalIpAddress != null && ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                        GeoIpLocation geoLookup = new GeoIpLocation(finalIpAddress);
                        if (geoLookup.isFound()) {
                            loginHistory.withGeoInfo(
                                    geoLookup.getCountryCode(),
                                    geoLookup.getCountryName(),
                                    geoLookup.getCity(),
                                    parseDoubleOrNull(geoLookup.getLatitude()),
                                    parseDoubleOrNull(geoLookup.getLongitude())
                            );
                        }
                    }
                } catch (Exception e) {
                    logFiner("GeoIP lookup failed for " + finalIpAddress + ": " + e.getMessage());
                }

                // Store the login history entry (asynchronously to not block login)
                try {
                    DAOProvider daoProvider = DAOProvider.getInstance(getController());
                    if (daoProvider != null && daoProvider.getLoginHistoryDAO() != null) {
                        // Check for duplicate entries for desktop clients and WebDAV
                        // Only skip if a login from the same platform exists within 60 seconds
                        if (finalPlatform == ClientPlatform.DESKTOP || finalPlatform == ClientPlatform.WEBDAV) {
                            // Desktop and WebDAV clients log in repeatedly. A successful login of
                            // the same platform within DUPLICATE_LOGIN_WINDOW_MILLIS (60,000 ms)
                            // before now suppresses the new entry.
                            Date cutoff = new Date(System.currentTimeMillis() - DUPLICATE_LOGIN_WINDOW_MILLIS);
                            if (daoProvider.getLoginHistoryDAO().hasSuccessfulLoginSince(account, finalPlatform, cutoff)) {
                                logFine("Skipping duplicate login history for " +
                                        loginHistory.getAccount().getUsername() + " (entry exists within last 60s)");
                                return;
                            }
                        }
                        // The node info is stored before the history row because a first login's
                        // node is written with its session only later.
                        if (loginHistory.getNodeInfo() != null) {
                            // The node of a first login is stored with its session only later
                            daoProvider.getMemberInfoDAO().store(loginHistory.getNodeInfo());
                        }
                        daoProvider.getLoginHistoryDAO().store(loginHistory);
                    }
                } catch (Exception e) {
                    logWarning("Failed to store login history: " + e.getMessage());
                }
            });

        } catch (Exception e) {
            logWarning("Failed to create login history entry: " + e.getMessage());
        }
    }

    /**
     * Null or empty strings and unparsable numbers become null, so missing coordinates are stored
     * as null instead of failing the entry.
     */
    private Double parseDoubleOrNull(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns true only when it wrote the default and saved the config, which start() uses to
     * decide whether to log.
     */
    static boolean initMfaRequired(Controller controller, boolean defaultValue) {
        if (ConfigurationServerEntry.MFA_ADMIN_REQUIRED.hasValue(controller)) {
            return false;
        }
        ConfigurationServerEntry.MFA_ADMIN_REQUIRED.setValue(controller, defaultValue);
        controller.saveConfig();
        return true;
    }

    /**
     * Logs at most once an hour per account that is authenticated without
     * the two-factor authentication it requires. Admins get a warning, the
     * others only a fine log. The login itself never fails for that.
     */
    private void warnMfaMissing(Account account, String method) {
        // Only accounts that still need two-factor enrollment are logged; the map keys are account
        // OIDs.
        if (!TotpUtils.needsTwoFactorEnrollment(getController(), account)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = mfaWarningTimes.get(account.getOID());
        // For example, a warning at time t is followed by silence for logins at t plus 30 minutes,
        // and the next login after t plus 60 minutes warns again.
        if (last != null && now - last < MFA_WARNING_INTERVAL_MILLIS) {
            return;
        }
        mfaWarningTimes.put(account.getOID(), now);
        // Pruning removes only entries at least one interval old, so the map can stay above
        // MAX_MFA_WARNINGS while all entries are recent.
        if (mfaWarningTimes.size() > MAX_MFA_WARNINGS) {
            // drop stale entries
            mfaWarningTimes.values()
                    .removeIf(t -> now - t >= MFA_WARNING_INTERVAL_MILLIS);
        }
        String message = account.getUsername() + ": Authenticated by " + method
            + requestSuffix() + " without the two-factor authentication it requires "
            + "(mfa.*.required); only the web interface asks for it.";
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            logWarning(message);
        } else {
            logFine(message);
        }
    }

    /**
     * Installs the admin account from the configured web interface username
     * and password, or, if there are no accounts at all, as
     * {@value #ADMIN_USERNAME} with a generated initial password.
     *
     * @return the installed admin account, null if none got installed.
     */
    private Account ensureAdminAccount() {
        // Configured web interface credentials always reinstall the admin account, even with
        // existing accounts; without them an admin is created only when the store is empty.
        String username = ConfigurationServerEntry.WEBINTERFACE_USERNAME.getValue(getController());
        String password = ConfigurationServerEntry.WEBINTERFACE_PASSWORD.getValue(getController());
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            return installAdminAccount(username, password, false);
        }

        if (accountStore.countTotal() > 0) {
            return null;
        }

        // A fresh installation
        String initialPassword = InitialAdminPassword.generatePassword();
        // The generated password is written to the initial password file before the account
        // exists, and the account must change it at its first web login.
        InitialAdminPassword.writeInitialPassword(
                InitialAdminPassword.getInitialPasswordFile(getController()),
                ADMIN_USERNAME, initialPassword,
                PowerFolderServerPlugin.isTerminalConsole());
        return installAdminAccount(ADMIN_USERNAME, initialPassword, true);
    }

    private Account installAdminAccount(String username, String password,
        boolean passwordChangeRequired)
    {
        // Replaces, not updates: accounts with the exact same (trimmed) username and every account
        // holding both admin and system settings permission are deleted first.
        username = username.trim();
        logWarning("Installing admin account '" + username + "'. Resetting password.");
        // Remove accounts of that name and other system admins
        for (Account other : accountStore.findAllAccounts()) {
            if (other.getUsername().equals(username)) {
                accountStore.delete(other);
            } else if (other.hasPermission(AdminPermission.INSTANCE)
                && other.hasPermission(SystemSettingsPermission.INSTANCE))
            {
                accountStore.delete(other);
            }
        }
            
        // The new admin is activated now, assigned to this server, gets unlimited storage, the
        // configured number of licensed computers, and admin plus system settings permission.
        Account admin = AccountFactory.createAccountWithLanguage(getController());
        admin.setUsername(username);
        admin.setPasswordSalted(password);
        admin.setPasswordChangeRequired(passwordChangeRequired);
        admin.setServer(serverInfo);
        admin.getOSSubscription().setStorageSizeUnlimited();
        admin.setActivationDate(new Date());
        admin.setAutoRenew(ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
            .getValueInt(getController()), null, true);
        admin.grant(AdminPermission.INSTANCE);
        admin.grant(SystemSettingsPermission.INSTANCE);
        accountStore.store(admin);
        // The credentials are removed from the configuration and saved, so the next start does not
        // reinstall and reset the admin again.
        ConfigurationServerEntry.WEBINTERFACE_USERNAME.removeValue(getController());
        ConfigurationServerEntry.WEBINTERFACE_PASSWORD.removeValue(getController());
        getController().saveConfig();
        return admin;
    }

    /**
     * Delay after a checked batch, so the checks of all accounts spread over
     * an hour. At least {@link #MIN_CHECK_DELAY_MILLIS} per account of the
     * batch.
     *
     * @param batchAnchorMillis the start of the check run.
     * @param totalAccounts the accounts to walk over.
     * @param checkedAccounts the accounts checked so far, this batch included.
     * @param batchSize the size of the last batch.
     */
    private long computeCheckDelay(long batchAnchorMillis, int totalAccounts,
        int checkedAccounts, int batchSize)
    {
        // Spreads the run over one hour after batchAnchorMillis, with MIN_CHECK_DELAY_MILLIS per
        // account of the batch as floor. For example, with 1,000 accounts, 100 checked and a batch
        // of 100, the target is anchor plus 360,000 ms; 20 s after the anchor this gives 340,000
        // ms, never below 5,000 ms.
        long minimumDelay = MIN_CHECK_DELAY_MILLIS * batchSize;
        // With no known total or nothing checked, only the per-account floor applies, for example
        // 5,000 ms for a batch of 100.
        if (totalAccounts <= 0 || checkedAccounts <= 0) {
            return minimumDelay;
        }
        double fractionSpent = (double) checkedAccounts / totalAccounts;
        long totalDelay = (long) (HOUR_MILLIS * fractionSpent);
        long roundOutTarget = batchAnchorMillis + totalDelay;
        return Math.max(minimumDelay, roundOutTarget - System.currentTimeMillis());
    }

    private int countAccountsOnServer() {
        try {
            // Counts the accounts of this node's server entry; a missing entry or a failing query
            // yields 0, which makes computeCheckDelay fall back to its per-batch floor.
            ServerInfo server = serverStore.findByID(getController().getMySelf().getId());
            return server != null ? accountStore.countByServer(server) : 0;
        } catch (RuntimeException e) {
            logWarning("Unable to count the accounts of this server, checking at "
                + "the slowest pace. " + e);
            return 0;
        }
    }

    /**
     * Checks if the account belongs to a client logged in from the member,
     * with a config of this server that contains backup folders.
     *
     * @return true if these are ok.
     */
    private boolean memberMatchesAccount(Account account, Member from) {
        // A missing member returns false; a null account throws through Reject.
        if (from == null) {
            return false;
        }
        Reject.ifNull(account, "Account");

        // Disallow folder creation if account is not the one detected
        // at the node.
        if (from.getAccountInfo() == null) {
            logWarning("Not logged in at " + from.getNick() + ". Disallowing " +
                    "to create folders");
            return false;
        }
            
        // The member's own logged-in account must be the account asking, compared by OID.
        if (!from.getAccountInfo().getOID().equals(account.getOID())) {
            logWarning("Login mismatch at " + from.getNick() + ". Disallowing " +
                    "to create folders for " + from.getAccountInfo() +
                    ", " + account.getUsername() + ")");
            return false;
        }

        // Check if node has configuration on this server
        Identity id = from.getIdentity();
        if (id == null || StringUtils.isBlank(id.getConfigURL())) {
            return false;
        }
        String configURL = id.getConfigURL();
        // The client's config URL must contain this server's client deployment link. The rest
        // after that prefix, without a leading '/', is the config file name looked up in the
        // configuration store.
        String clientdeploymentPrefix = LinkBuilder.buildUrl(
                getController(), "client_deployment");
        if (StringUtils.isBlank(clientdeploymentPrefix)
                || !configURL.contains(clientdeploymentPrefix)) {
            logWarning("Config of client not from this server: "
                    + configURL);
            return false;
        }
        String configFileName = configURL.replace(clientdeploymentPrefix, "");
        if (configFileName.startsWith("/")) {
            configFileName = configFileName.substring(1);
        }
        Config config = configStore.findConfig(configFileName);
        if (config == null) {
            logWarning("Config of client not found on server: "
                    + configFileName);
            return false;
        }
        // Only a found config that contains backup folders allows folder creation.
        return config.containsBackupFolders();
    }

    private void sendRegistrationEmail(final Account account) {
        // Sends the registration email on an IO thread, and only when the account service is
        // available.
        Runnable r = () -> {
            ServerAccountService service = (ServerAccountService) ServiceRegistry
                    .getService(getController(), AccountService.class);
            if (service != null) {
                service.sendRegistrationEmail(account, true);
            }
        };
        getController().getIOProvider().startIO(r);
    }

    protected void fireAccountStateChanged(Member node) {
        // Each call builds a new event for the node and sends it to all registered listeners.
        listenerSupport.nodeAccountStateChanged(new SecurityManagerEvent(node));
    }

    @Override
    public void addListener(SecurityManagerListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    @Override
    public void removeListener(SecurityManagerListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    /**
     * Immutable pair of the allowlist string and the ranges parsed from it, published as one unit
     * through the volatile cachedIpRanges field.
     */
    private static final class CachedIpRanges {
        private final String source;
        private final List<AddressRange> ranges;

        private CachedIpRanges(String source, List<AddressRange> ranges) {
            this.source = source;
            this.ranges = ranges;
        }
    }

    /**
     * Checks the accounts hosted on this server page by page, and the
     * accounts assigned to no server.
     */
    private class AccountCheckTask extends TimerTask {

        /**
         * Prevents overlapping runs when a run takes longer than the period; reset in finally.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            // The started checks before and after the running test stop a task that fires after
            // stop().
            if (!started) {
                // Not yet started.
                return;
            }
            // Wenn nicht aktiv, dann nicht laufen
            if (!ConfigurationServerEntry.ACCOUNT_CHECKS_ENABLED
                .getValueBoolean(getController()))
            {
                return;
            }

            if (running.get()) {
                return;
            }
            // Just one run at a time and not after stop
            if (!started) {
                return;
            }
            // The compareAndSet is the actual guard; the get above only skips the common busy case
            // cheaply.
            if (!running.compareAndSet(false, true)) {
                return;
            }
            long startAt = System.currentTimeMillis();
            AtomicInteger checked = new AtomicInteger();
            AtomicLong delayed = new AtomicLong();
            // The total is counted once per run, so accounts added meanwhile do not change the
            // pacing.
            int accountsToCheck = countAccountsOnServer();
            logInfo("Starting to check accounts");
            ProfilingEntry pe = Profiling.start(getClass(), "checkAccounts");
            try {
                // Runs in the account context of this server
                AccountContextRunnable.runAsServerAccount(getController(), () -> {
                    ServerAccountService service = (ServerAccountService) ServiceRegistry
                        .getService(getController(), AccountService.class);
                    // Pages of 100 accounts of this node are checked, with a paced sleep after
                    // each page. Clearing started ends the loop at the next page, and an interrupt
                    // ends the run.
                    int pageSize = 100;
                    int start = 0;
                    Collection<Account> accounts;
                    // Do page wise processing
                    while (true) {
                        accounts = accountStore.findPage(getController()
                            .getMySelf().getId(), start, pageSize);
                        if (accounts.isEmpty()) {
                            break;
                        }
                        if (!started) {
                            return null;
                        }
                        if (isFine()) {
                            logFine("Checking accounts hosted on this server (" + accounts.size() + ")");
                        }
                        checked.addAndGet(accounts.size());
                        start += pageSize;

                        service.checkStoredAccounts(accounts);
                        // The delay is recomputed after each page against the run's start, so slow
                        // checks shrink the following sleeps.
                        long delay = computeCheckDelay(startAt, accountsToCheck, checked.get(), accounts.size());
                        delayed.addAndGet(delay);
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }

                    // Also check the unassigned accounts...
                    Collection<Account> unassignedAccounts = accountStore.findPage(null, 0, -1);
                    // Unassigned accounts are checked once at the end without pacing; their list
                    // is logged only when fewer than 100.
                    if (!unassignedAccounts.isEmpty()) {
                        logWarning("Found " + unassignedAccounts.size() + " accounts that are not " +
                                "assigned to any server: " +
                                (unassignedAccounts.size() < 100
                                        ? unassignedAccounts.toString()
                                        : "..."));
                        checked.addAndGet(unassignedAccounts.size());
                        service.checkStoredAccounts(unassignedAccounts);
                    }
                    return null;
                });
            } finally {
                long took = System.currentTimeMillis() - startAt;
                // Holds the working time, not a delay: for example, 3,700,000 ms taken with
                // 3,600,000 ms slept logs "61 minutes, of which 100s actual work".
                long delayedSinceSec = (took - delayed.get()) / 1000;
                logInfo("Checked " + checked.get() + " accounts. Took " + (took / 60000) + " minutes, of which " + delayedSinceSec + "s actual work");
                Profiling.end(pe);
                running.set(false);
            }
        }

    }
}
