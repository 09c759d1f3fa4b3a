/*
 * Manages the federated partner services stored through DAOProvider: adding them, running the
 * two-sided validation handshake, removing them or dissolving trust, keeping their protocol
 * version current and tracking whether they are reachable. Each row's handshake state is held in
 * ServerInfo's validationSend and validationReceived dates plus a validation code. addService or
 * sendInitialValidation send a code out and stamp validationSend. receiveValidation stores an
 * incoming request with only validationReceived set, and the confirm methods fill in the missing
 * date. Outgoing URLs come from FederationUrlBuilder for the partner's protocol version, and
 * incoming partner URLs must pass an address filter before any request is made to them.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.jetbrains.annotations.NotNull;

/**
 * Outgoing requests go through the inherited sendGet, sendGetWithToken and sendValidationRequest.
 * Partner state lives in database rows, and the only in-memory state shared between instances is
 * static.
 */
public class FederationManager extends FederationClient {

    /**
     * Static, so every instance and the static isOnline share it. It maps a service to its last
     * known reachability for the 180000 ms given here, and only pingService successes and
     * monitorOnlineStatus write to it.
     */
    private static final SimpleCache<ServerInfo, Boolean> onlineCache = new SimpleCache<>(180000, TimeUnit.MILLISECONDS,
            1000);

    /**
     * The maximum number of incoming validations that are not confirmed by
     * this side yet.
     */
    final static int maxPendingServices = 20;

    /**
     * The time within an incoming validation
     * is confirmed by this instance. After the timeout, the pending credit
     * is freed.
     */
    final static long validationTimeoutMillis = TimeUnit.DAYS.toMillis(7);

    /**
     * Serializes the final capacity check and the store in receiveValidation, so concurrent
     * incoming validations cannot both pass the limit before either row is written.
     */
    private static final Object pendingLock = new Object();

    /**
     * Accepted version header values are one to four dot-separated groups of one to five digits,
     * such as 30.0 or 14.3.1. Anything with letters or a suffix fails.
     */
    private static final Pattern versionPattern = Pattern.compile("\\d{1,5}(\\.\\d{1,5}){0,3}");

    /** Addresses that must never be accepted as a federation partner. */
    private static final Set<InetAddress> blockedAddresses = Set.of(
            resolveLiteral("100.100.100.200"),
            resolveLiteral("fd00:ec2::254"));

    /** Whether federation partners on a loopback address are allowed. */
    static volatile boolean allowLoopback;

    /** The resolver for checking federation addresses. */
    static volatile DnsResolver dnsResolver = SystemDefaultDnsResolver.INSTANCE;

    /**
     * Searches for online status changes with up to three pings to detect
     * faulty connections. The results are saved in {@link #onlineCache}.
     */
    public void monitorOnlineStatus() {
        // Only rows that have already sent their validation are checked. A failed ping is retried
        // after 1 s and again after another 10 s, so an offline verdict costs three pings and
        // about 11 s of sleep per service on top of connection timeouts. An interrupt during a
        // sleep ends the whole run, and later services stay unchecked.
        for (ServerInfo serverInfo : database.getServerInfoDAO().findFederatedServices()) {
            if (!hasValidationSent(serverInfo)) {
                continue; // Skip incomplete entries
            }
            if (!pingService(serverInfo)) {
                // Ping again after a short delay
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    return;
                }
                if (pingService(serverInfo)) {
                    onlineCache.put(serverInfo, true);
                    logInfo(serverInfo + ": Detected online after second try");
                } else {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException ignore) {
                        return;
                    }
                    if (pingService(serverInfo)) {
                        onlineCache.put(serverInfo, true);
                        logInfo(serverInfo + ": Detected online after third try");
                    } else {
                        // The value returned by put is treated as the previous state, so the
                        // warning is logged only for the first offline verdict or right after the
                        // service was seen online, not on every run while it stays down.
                        Boolean wasOnline = onlineCache.put(serverInfo, false);
                        if (wasOnline == null || wasOnline) {
                            // Inform admin of disruption
                            logWarning(serverInfo + ": Unable to reach service. Marked as offline.");
                        }
                    }
                }
            } else {
                // Same transition check as the offline branch: only a change to online is logged.
                Boolean wasOnline = onlineCache.put(serverInfo, true);
                if (wasOnline == null || !wasOnline) {
                    logInfo(serverInfo + ": Detected online");
                }
            }
        }
    }

    /**
     * Set once in the constructor from the controller's DAOProvider. Every read and write of
     * ServerInfo rows in the instance methods goes through it.
     */
    private DAOProvider database;

    // /////////////////////
    // Constructors
    // /////////////////////

    public FederationManager(Controller controller) {
        super(controller);
        this.database = DAOProvider.getInstance(controller);
        // Partners on this machine only where a setting allows them, for tries and tests.
        allowLoopback = ConfigurationEntry.SERVER_FEDERATION_LOOPBACK_ALLOWED.getValueBoolean(controller);
    }

    /**
     * Try to validate an existing federated service
     *
     * @param serverInfo The service to validate
     */
    private int sendValidation(@NotNull ServerInfo serverInfo) {
        // Retrieve the federationPath from Version
        FederationUrlBuilder builder = new FederationUrlBuilder(serverInfo, "federationServicePath")
            .withParameter("validationCode", serverInfo.getValidationCode());
        builder = builder != null ? builder.withAction("validateServiceAction") : null;
        // Sends this side's code to the partner's validateServiceAction and turns the answer into
        // local state. A 200 or 201 means the partner holds a pending entry (receiveValidation
        // answers CREATED), so only validationSend is stamped and the row waits for
        // confirmValidation. A 202 means the partner already trusts this side (receiveValidation's
        // ACCEPTED), so both dates are set and the handshake is complete. Any other status deletes
        // the row. The builder is null when withAction finds no mapping for the partner's version.
        if (builder == null) {
            logWarning("Failed to build URL for sending federated request. Not sending request to " + serverInfo);
            return StatusCode.BAD_REQUEST.getCode();
        }
        // A null response is reported as 503 without touching the stored row.
        HttpResponse response = sendGet(builder);
        if (response == null) {
            logWarning("Unexpected response after sending federation request to " + serverInfo
                + " . Reason: Service not reachable.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != StatusCode.CREATED.getCode() && statusCode != StatusCode.OK.getCode()) {
            if (statusCode == StatusCode.ACCEPTED.getCode()) {
                serverInfo.setValidationSend(new Date());
                serverInfo.setValidationReceived(new Date());
                database.getServerInfoDAO().store(serverInfo);
                logInfo("Successfully validated federation service " + serverInfo.getWebUrl());
            } else {
                database.getServerInfoDAO().delete(serverInfo);
                logWarning("Unexpected response while sending federation service validation request to "
                        + serverInfo.getWebUrl() + ". Status code: " + statusCode + ". Reason: "
                        + response.getStatusLine().getReasonPhrase());
            }
        } else {
            serverInfo.setValidationSend(new Date());
            database.getServerInfoDAO().store(serverInfo);
            logInfo("Successfully created federation service " + serverInfo.getWebUrl()
                    + ". Waiting for confirmation by remote side.");
        }
        return statusCode;
    }

    /**
     * Invalidates and removes a service at remote side and if reachable and afterwards
     * at this side.
     *
     * @param serverInfo The server to remove and invalidate
     * @return The {@link StatusCode} of the remove request.
     */
    public int removeService(@NotNull ServerInfo serverInfo) {
        // The remote invalidation is tried only for validated services and is best effort: an
        // unreachable partner or a non-200 answer is only logged. The local row is deleted in
        // every case, so the method always returns 200.
        if (serverInfo.isValidated()) {
            // Try to invalidate
            FederationUrlBuilder builder = new FederationUrlBuilder(serverInfo, "federationServicePath")
                .withAction("invalidateServiceAction");
            if (builder == null) {
                logWarning("Failed to build URL for sending federated request. Not sending request! Federated version: "
                        + serverInfo.getFederationVersion() + ". " + serverInfo);
            }
            if (builder != null) {
                HttpResponse response = sendGet(builder);
                if (response == null) {
                    logWarning("Can't reach " + serverInfo + " for invalidation.");
                } else if (response.getStatusLine().getStatusCode() != StatusCode.OK.getCode()) {
                    logWarning("Failed to invalidate " + serverInfo + " at remote side.");
                }
            }
        }

        database.getServerInfoDAO().delete(serverInfo);
        logInfo("Successfully deleted " + serverInfo);
        return StatusCode.OK.getCode();
    }

    /**
     * Returns a list of known federated services and tries to validate them if
     * this has not already been done.
     *
     * @return All the federated services for this server.
     */
    public List<ServerInfo> listServices() {
        // The list is read before the validation attempts. A row that sendInitialValidation
        // deletes after a failed request is therefore still in the returned list, and updated rows
        // are returned with their new dates because the same objects are modified.
        List<ServerInfo> returnList = database.getServerInfoDAO().findFederatedServices();
        returnList.forEach(this::sendInitialValidation);
        return returnList;
    }

    /**
     * Receives a validation request from a foreign service and creates a
     * corresponding entry.
     *
     * @param validationURL The service that would like to be validated
     * @param validationCode The code that is needed to confirm the validation
     * @return The status code for the servers body answer
     */
    public int receiveValidation(@NotNull String validationURL, @NotNull String validationCode, @NotNull String token,
            String sAddress) {
        // Handles a partner asking to be trusted. The partner URL must pass isAllowedAddress
        // first, because the steps below send requests to it. An unknown URL creates a pending
        // row, an already validated partner gets 202, and a known but unvalidated partner gets its
        // code and received date refreshed. Every refusal returns 403 and is logged with the
        // caller's address.
        if (!isAllowedAddress(validationURL)) {
            return refuseValidation(validationURL, sAddress, "address not allowed");
        }

        ServerInfo foreignServer = database.getServerInfoDAO().findByID(validationURL);
        if (foreignServer == null) {
            // This early capacity check runs before any remote call, so a full pending list is
            // refused without contacting the partner. It is repeated under pendingLock before
            // storing, because the remote calls below can take long.
            if (countPendingValidations() >= maxPendingServices) {
                return refuseValidation(validationURL, sAddress, "too many federations wait for confirmation");
            }
            // New foreign service
            foreignServer = ServerInfo.newFederatedService(validationURL, null);

            // Check version on foreign server and try to validate by sending a confirmation
            FederationUrlBuilder builder = new FederationUrlBuilder(foreignServer, "federationServicePath")
                    .enableGet()
                    .withAction("getVersionAction");
            // The version probe uses GET and carries the caller's token. A missing or non-200
            // answer, or a header that fails versionPattern, makes extractVersion return null and
            // the request is refused. describeResponse supplies the status and any Location header
            // for the log.
            HttpResponse response = builder != null
                    ? sendGetWithToken(builder, token)
                    : null;
            String version = extractVersion(response);
            if (version == null) {
                return refuseValidation(validationURL, sAddress, "no federation service, getVersion: " + describeResponse(response));
            }
            // Create foreign service
            foreignServer.setFederationVersion(version);
            // validationSend stays null while validationReceived is set, which is exactly what
            // isPendingConfirmation counts. The stored row therefore takes one of the
            // maxPendingServices slots until it is confirmed or older than
            // validationTimeoutMillis.
            foreignServer.setValidationCode(validationCode);
            foreignServer.setValidationReceived(new Date());
            // The row is stored only after the partner confirmed the token, so a refused request
            // leaves nothing in the database.
            if (!sendValidationRequest(foreignServer, token)) {
                return refuseValidation(validationURL, sAddress, "request token not confirmed");
            }

            // Make sure, the DB is not over-booked while the remote was checked
            synchronized (pendingLock) {
                // Example: with 19 pending rows, two concurrent requests can both pass the first
                // check. Here only the first to take the lock stores its row; the second then
                // counts 20 and is refused.
                if (countPendingValidations() >= maxPendingServices) {
                    return refuseValidation(validationURL, sAddress, "too many federations wait for confirmation");
                }
                database.getServerInfoDAO().store(foreignServer);
            }
            logInfo(validationURL + ": Federated service created by validation from " + sAddress + ". Confirmation is still pending.");
            return StatusCode.CREATED.getCode();
        } else if (foreignServer.isValidated()) {
            // A partner that is already validated is answered with 202, which sendValidation
            // treats as a completed handshake.
            return StatusCode.ACCEPTED.getCode();
        } else {
            // Allow refresh of the confirmation
            foreignServer.setValidationCode(validationCode);
            // Refreshing an existing unvalidated row skips the maxPendingServices check, because
            // no new row is added. The new code and date are persisted only once the token is
            // confirmed and the row is stored.
            foreignServer.setValidationReceived(new Date());
            if (!sendValidationRequest(foreignServer, token)) {
                return refuseValidation(validationURL, sAddress, "request token not confirmed");
            }
            database.getServerInfoDAO().store(foreignServer);
            logInfo(validationURL + ": Federated service updated by validation from " + sAddress + ". Confirmation is still pending.");
            return StatusCode.CREATED.getCode();
        }
    }

    /**
     * Common exit for all refusals: it logs the URL, the caller's address and the reason, and
     * always yields 403.
     */
    private int refuseValidation(String validationURL, String sAddress, String comment) {
        logWarning(validationURL + ": Validation from " + sAddress + " refused, " + comment);
        return StatusCode.FORBIDDEN.getCode();
    }

    /**
     * Removes the trust relationship to a federated service
     * Sets the confirmation dates to null instead of deleting the row
     * to know about already known connections
     *
     * @param serverInfo The foreign server information which initiated the
     *        dissolve
     * @return The status code for that request
     */
    public int dissolveTrust(@NotNull ServerInfo serverInfo) {
        // Clearing both dates makes isPendingConfirmation and hasValidationSent false, so the row
        // no longer counts toward maxPendingServices. The validation code is kept, which also
        // stops sendInitialValidation from starting a new handshake for this row.
        serverInfo.setValidationReceived(null);
        serverInfo.setValidationSend(null);
        database.getServerInfoDAO().store(serverInfo);

        logInfo(serverInfo + " has dissolved the trusted relationship to this service.");
        return StatusCode.OK.getCode();
    }

    /**
     * Confirms an already created validation to this foreign service
     *
     * @param serverInfo The validating server that receives the confirmation
     * @return The status code for that request
     */
    public int confirmFederation(@NotNull ServerInfo serverInfo) {
        // Try to validate the current service
        FederationUrlBuilder builder = new FederationUrlBuilder(serverInfo, "federationServicePath")
            .withParameter("validationCode", serverInfo.getValidationCode());
        builder = builder != null ? builder.withAction("processAction") : null;
        // Sends the stored code to the partner's processAction to confirm a handshake the partner
        // started. It returns 400 if no builder could be made, 503 if the partner was unreachable,
        // and otherwise the partner's status code.
        if (builder == null) {
            logWarning("Failed to build URL for sending federated request. Not sending request! Federated version: "
                    + serverInfo.getFederationVersion() + ". " + serverInfo);
            return StatusCode.BAD_REQUEST.getCode();
        }
        HttpResponse response = sendGet(builder);
        if (response == null) {
            logWarning("Unexpected response after sending federation request to " + serverInfo
                    + " . Reason: Service not reachable.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        // validationSend is set on the object whatever the answer. It is persisted, together with
        // validationReceived, only on a 200, so a failed confirmation leaves the stored row
        // unchanged.
        serverInfo.setValidationSend(new Date());
        if (response.getStatusLine().getStatusCode() == StatusCode.OK.getCode()) {
            serverInfo.setValidationReceived(new Date());
            database.getServerInfoDAO().store(serverInfo);
            logInfo("Successfully confirmed to federated service " + serverInfo.getWebUrl()
                    + ". Service validation complete.");
        } else {
            logWarning("Failed to confirm federated service " + serverInfo.getWebUrl() + ". Status code: "
                    + response.getStatusLine().getStatusCode());
        }
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Confirms a created Validation to an existing federated service
     *
     * @param serviceUrl The remote server which should receive the confirmation
     * @return 400 if the service is unknown, 403 if the confirmation code is wrong, 200 if everything was OK
     */
    public int confirmValidation(@NotNull String serviceUrl, @NotNull String validationCode) {
        // Completes a handshake this side started: the partner sends back the code that
        // sendValidation or sendInitialValidation sent out. The row is found with findByID on the
        // URL, the same key that addService and receiveValidation use.
        ServerInfo serverInfo = database.getServerInfoDAO().findByID(serviceUrl);
        if (serverInfo == null) {
            // Drop false confirmations or outdated ones
            logWarning("Federated service " + serviceUrl + " not found!");
            return StatusCode.BAD_REQUEST.getCode();
        } else if (validationCode == null || !validationCode.equals(serverInfo.getValidationCode())) {
            // A null or different code gives 403 without touching the row, so a code from an
            // earlier handshake cannot complete one that was refreshed since.
            return StatusCode.FORBIDDEN.getCode();
        } else {
            // Setting validationReceived on a row whose validationSend is already set completes
            // the handshake from this side.
            serverInfo.setValidationReceived(new Date());
            database.getServerInfoDAO().store(serverInfo);
            logInfo("Received validation confirmation from service " + serverInfo.getWebUrl()
                    + ". Service validation complete.");
            return StatusCode.OK.getCode();
        }
    }

    /**
     * Adds a new federated service and tries to validate it
     *
     * @param federatedURL The remote server url with scheme
     * @return 409 if the service already exists, otherwise the status of the version check or of the validation
     */
    public int addService(@NotNull String federatedURL) {
        // A duplicate URL is rejected with 409 before any request is made.
        if (database.getServerInfoDAO().findByID(federatedURL) != null) {
            return StatusCode.CONFLICT.getCode();
        }

        // The new row gets a fresh random code and is stored before refreshVersion, which stores
        // it again with the detected version. If refreshVersion does not return 200, the row is
        // deleted and that status is returned.
        ServerInfo newService = ServerInfo.newFederatedService(federatedURL, null);
        // Save code for later validation
        newService.setValidationCode(newValidationCode());

        // Temporary save the service
        database.getServerInfoDAO().store(newService);

        // refreshVersion returns 200 even when the partner is unreachable, so only a 400 from an
        // unbuildable URL removes the row here. Reachability is then decided by sendValidation.
        int statusCode = refreshVersion(newService);
        if (statusCode != StatusCode.OK.getCode()) {
            // Delete when versionrequest fails
            database.getServerInfoDAO().delete(newService);
            return statusCode;
        }

        // The result is sendValidation's status, and sendValidation also deletes the row on an
        // unexpected answer.
        return sendValidation(newService);
    }

    /**
     * Checks the version on the federation service and updates the
     * ServerInfo
     *
     * @param serviceInfo The service info with outdated or missing version
     * @return 200 if everything was OK, 400 if no request URL could be built
     */
    public int refreshVersion(@NotNull ServerInfo serviceInfo) {
        // The version is reset to 30.0 before the probe, so the getVersionAction path and action
        // name come from that version's mapping whatever version was stored before.
        if (serviceInfo.getFederationVersion() == null || !serviceInfo.getFederationVersion().equals("30.0")) {
            // Query with the default protocol version
            serviceInfo.setFederationVersion("30.0");
        }
        FederationUrlBuilder builder = new FederationUrlBuilder(serviceInfo, "federationServicePath")
                .withAction("getVersionAction");
        if (builder == null) {
            return StatusCode.BAD_REQUEST.getCode();
        }
        // A missing, non-200 or malformed answer all lead to the 14.3 fallback below, so an
        // unreachable partner is moved to the minimum version instead of being reported as an
        // error.
        String version = extractVersion(sendGet(builder));

        if (version != null) {
            // Other side answered, read version header.
            serviceInfo.setFederationVersion(version);
            logInfo(serviceInfo + ": Successfully retrieved version of federated service (" + version + ")");
        } else {
            // Old version that does not support getVersion -> set to 14.3
            serviceInfo.setFederationVersion("14.3");
            logInfo(serviceInfo + ": Unable to retrieve version of federated service. Using minimum version");
        }
        // The row is stored in both cases and 200 is returned. Only a URL that cannot be built
        // gives 400, and then the 30.0 value is set only in memory.
        database.getServerInfoDAO().store(serviceInfo);
        return StatusCode.OK.getCode();
    }

    /**
     * Refreshes the protocol version of all known federation services.
     */
    public void refreshAllVersions() {
        // Rows that have not sent their validation are skipped, so pending incoming requests keep
        // the version they reported when they were created.
        for (ServerInfo serverInfo : database.getServerInfoDAO().findFederatedServices()) {
            if (hasValidationSent(serverInfo)) {
                refreshVersion(serverInfo);
            }
        }
    }

    /**
     * @param response
     * @return the version found in the header or null. Never blank.
     * */
    static String extractVersion(HttpResponse response) {
        // Only a 200 answer is read. The serviceVersion header is trimmed, and a missing header
        // becomes an empty string that the pattern rejects, so the result is never blank. For
        // example, " 30.0 " gives "30.0", while "" or "30.0-rc" give null.
        if (response == null || response.getStatusLine().getStatusCode() != StatusCode.OK.getCode()) {
            return null;
        }
        Header headerVersion = response.getFirstHeader("serviceVersion");
        // Other side does not answer or does not understand /getVersion
        String version = headerVersion != null && headerVersion.getValue() != null
                ? headerVersion.getValue().trim()
                : "";
        return versionPattern.matcher(version).matches() ? version : null;
    }

    /**
     * Builds the log text for a refused version probe: "no response" for null, otherwise the
     * status plus the Location header if the partner redirected, e.g. "status 302, Location ...".
     */
    private static String describeResponse(HttpResponse response) {
        if (response == null) {
            return "no response";
        }
        Header location = response.getFirstHeader("Location");
        return "status " + response.getStatusLine().getStatusCode() + (location != null ? ", Location " + location.getValue() : "");
    }

    /**
     * Counts rows pending confirmation that were received within the last seven days. The
     * isPendingConfirmation filter must come first, because it guarantees getValidationReceived is
     * not null for the time comparison. Example: a row received eight days ago is before the
     * cutoff and is not counted, which frees a slot although the row stays stored. Every call
     * reads all rows.
     */
    private int countPendingValidations() {
        long cutoff = System.currentTimeMillis() - validationTimeoutMillis;
        return (int) database.getServerInfoDAO().findFederatedServices().stream()
                .filter(FederationManager::isPendingConfirmation)
                .filter(si -> si.getValidationReceived().getTime() > cutoff)
                .count();
    }

    /**
     * True once this side has sent its validation; monitorOnlineStatus and refreshAllVersions only
     * work on such rows.
     */
    public static boolean hasValidationSent(@NotNull ServerInfo serverInfo) {
        return serverInfo.getValidationSend() != null;
    }

    public static boolean isPendingConfirmation(@NotNull ServerInfo serverInfo) {
        // This counts against the maximum number of confirmations to be waited for.
        return serverInfo.getValidationSend() == null && serverInfo.getValidationReceived() != null;
    }

    // Checks that the URL uses http(s) and resolves only to allowed addresses.
    public static boolean isAllowedAddress(String xserviceUrl) {
        // Every failure returns false instead of throwing. This covers a malformed URL, a scheme
        // other than http or https (such as ftp), a blank host, a DNS failure, and any resolved
        // address that isAllowedInetAddress rejects, which resolveAllowed reports as
        // UnknownHostException.
        URL url;
        try {
            url = new URL(xserviceUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()) ||
                StringUtils.isBlank(url.getHost())) {
            return false;
        }
        try {
            InetAddress[] addresses = resolveAllowed(url.getHost());
            // A host passes only if it resolves to at least one address and all of them are
            // allowed. The length check also covers a resolver that returns an empty array without
            // throwing.
            return addresses.length > 0;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Returns a resolver that applies the address filter only to the one protected host and passes
     * every other host to the system resolver. Hosts are compared case-insensitively and without
     * IPv6 brackets, and a null protectedHost filters nothing. Because filtering happens again at
     * resolution time, the addresses handed back for the protected host are ones that passed the
     * check.
     */
    static DnsResolver createResolver(String protectedHost) {
        String protect = stripBrackets(protectedHost);
        return host -> protect != null && protect.equalsIgnoreCase(stripBrackets(host)) ? resolveAllowed(host) : SystemDefaultDnsResolver.INSTANCE.resolve(host);
    }

    private static InetAddress[] resolveAllowed(String host) throws UnknownHostException {
        // Resolution goes through the replaceable static dnsResolver. The whole host is rejected
        // if any single address fails isAllowedInetAddress, so a name that mixes a public and a
        // link-local address is refused.
        InetAddress[] addresses = dnsResolver.resolve(stripBrackets(host));
        for (InetAddress address : addresses) {
            if (!isAllowedInetAddress(address)) {
                throw new UnknownHostException(host + ": address not allowed for a federation partner");
            }
        }
        return addresses;
    }

    static boolean isAllowedInetAddress(InetAddress address) {
        // Loopback is decided by allowLoopback alone. Otherwise the check rejects IPv4 addresses
        // whose first byte is 0, the wildcard address, link-local and multicast addresses, and the
        // entries of blockedAddresses. contains works on that set because InetAddress equality
        // compares the address bytes.
        if (address.isLoopbackAddress()) {
            return allowLoopback;
        }
        // Reserved special-purpose blocks that are no UNICAST addresses
        return !(address instanceof Inet4Address && address.getAddress()[0] == 0)
                && !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress()
                && !address.isMulticastAddress()
                && !blockedAddresses.contains(address);
    }

    private static String stripBrackets(String host) {
        // URL.getHost keeps the brackets of an IPv6 literal such as "[::1]". This turns it into
        // "::1" and returns every other host, including null, unchanged.
        return host != null && host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    private static InetAddress resolveLiteral(String address) {
        try {
            // Used only for the fixed blocked literals at class load. A numeric literal is parsed
            // without a DNS query, and a failure becomes IllegalArgumentException, which aborts
            // class initialization.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    /**
     * Finds the corresponding service and matching version of a ServerInfo according
     * to a request
     *
     * @param request The incoming request of the federation service
     * @return The service's ServerInfo, null if the call was not allowed
     */
    public ServerInfo findAndUpdateService(@NotNull HttpServletRequest request) {
        // Returns null for an unknown caller without any update. For a known caller, a changed
        // serviceVersion header is adopted.
        ServerInfo service = findServiceByRequest(request);
        if (service != null) {
            updateVersionFromRequest(service, request);
        }
        return service;
    }

    /**
     * Finds the corresponding service according to a request
     *
     * @param request The incoming request of the federation service
     * @return The service's ServerInfo, null if the call was not allowed
     */
    public ServerInfo findServiceByRequest(@NotNull HttpServletRequest request) {
        // Service URL must be set and matching a federation service
        // Try header first
        String serviceUrl = request.getHeader("serviceURL");
        // The header value is normalized with normalizeUrl before findByUrl, while the parameter
        // fallback is looked up exactly as sent. The parameter is tried only when the header is
        // blank or matched no row.
        ServerInfo service = null;
        if (StringUtils.isNotBlank(serviceUrl)) {
            serviceUrl = normalizeUrl(serviceUrl);
            service = DAOProvider.getInstance(getController()).getServerInfoDAO().findByAddress(serviceUrl);
        }

        if (service == null) {
            // Not in Header, might be sent as URL Parameter
            serviceUrl = request.getParameter("serviceURL");
            if (StringUtils.isNotBlank(serviceUrl)) {
                service = DAOProvider.getInstance(getController()).getServerInfoDAO().findByAddress(serviceUrl);
            }
        }
        return service;
    }

    /**
     * Tries to validate to another federation service if this has not
     * already been done (based on ValidationCode). The code is sent to the remote to perform
     * a validation check.
     *
     * @param serverInfo ServerInfo of foreign service to validate
     */
    private void sendInitialValidation(@NotNull ServerInfo serverInfo) {
        // Runs only for a row untouched by any handshake: no code, no sent date and no received
        // date. It generates a new code and sends it like sendValidation, but a 202 is treated
        // like any other unexpected status and deletes the row. If no builder can be made or the
        // partner is unreachable, the new code exists only on the in-memory object, so the stored
        // row still has none and a later listServices call tries again.
        Date confirmDate = serverInfo.getValidationReceived();
        Date openDate = serverInfo.getValidationSend();
        if (!StringUtils.isBlank(serverInfo.getValidationCode()) || confirmDate != null || openDate != null) {
            // Nothing to do if open confirmations still exist
            return;
        }
        serverInfo.setValidationCode(newValidationCode());
        FederationUrlBuilder builder = new FederationUrlBuilder(serverInfo, "federationServicePath")
            .withParameter("validationCode", serverInfo.getValidationCode());
        builder = builder != null ? builder.withAction("validateServiceAction") : null;
        if (builder == null) {
            return;
        }
        HttpResponse response = sendGet(builder);
        if (response == null) {
            logWarning("Unexpected response after sending federation request to " + serverInfo
                + " . Reason: Service not reachable.");
            return;
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != StatusCode.OK.getCode() && statusCode != StatusCode.CREATED.getCode()) {
            database.getServerInfoDAO().delete(serverInfo);
            logWarning("Unexpected response while sending federation service validation request to "
                    + serverInfo.getWebUrl() + builder.getPath() + ". Status code: " + statusCode + ". Reason: "
                + response.getStatusLine().getReasonPhrase());
        } else {
            serverInfo.setValidationSend(new Date());
            database.getServerInfoDAO().store(serverInfo);
            logInfo("Successfully created and validated federation service " + serverInfo.getWebUrl());
        }
    }

    private static String newValidationCode() {
        // A random UUID string, so codes from separate handshakes do not repeat in practice and
        // confirmValidation can require an exact match.
        return UUID.randomUUID().toString();
    }

    // Updates the protocol-version depending on the content of the validated request
    public void updateVersionFromRequest(@NotNull ServerInfo serverInfo, @NotNull HttpServletRequest request) {
        // A blank or missing header leaves the version alone. Otherwise the header is taken as
        // sent, and the row is stored only when the value differs from the stored one, which
        // avoids a write on every request.
        String serviceVersion = request.getHeader("serviceVersion");
        if (StringUtils.isBlank(serviceVersion)) {
            return;
        }
        if (!serviceVersion.equals(serverInfo.getFederationVersion())) {
            // Federation protocol version changed
            serverInfo.setFederationVersion(serviceVersion);
            database.getServerInfoDAO().store(serverInfo);
        }
    }

    /**
     * Quickly returns if a foreign service is online or offline based on a local cache.
     * The cache {@link #onlineCache} is filled by {@link #monitorOnlineStatus} and
     * {@link #pingService(ServerInfo)}. Without a valid cache entry the service is
     * pinged a single time (with 60s timeout).
     *
     * @return True if the service is considered online
     */
    public static boolean isOnline(@NotNull ServerInfo serverInfo) {
        // Non-federated entries are never online. A valid cache entry answers without network
        // access. On a miss the service is pinged, and since pingService caches only successes, an
        // offline service without a cache entry is pinged again on each call, which can block for
        // the ping timeouts.
        if (!serverInfo.isFederatedService()) {
            return false;
        }
        Boolean cachedOnline = onlineCache.getValidEntry(serverInfo);
        return cachedOnline != null
                ? cachedOnline
                : pingService(serverInfo);
    }

    /**
     * Pings a foreign service to see if it is currently running and reachable.
     * The cache is updated when the service is reachable.
     */
    public static boolean pingService(@NotNull ServerInfo serverInfo) {
        if (!serverInfo.isFederatedService()) {
            return false;
        }

        // Uses a plain HttpURLConnection to the isReachable action instead of sendGet. A URL that
        // isAllowedAddress refuses is not opened, and redirects are not followed. With a 60 s
        // connect timeout and a 60 s read timeout, one call can block for about two minutes. Only
        // status 200 counts as online, so a redirect counts as offline. Failures return false
        // without touching the cache, which leaves offline marking to monitorOnlineStatus.
        long beforeMS = System.currentTimeMillis();
        int timeout = 60_000;
        try {
            FederationUrlBuilder builder = new FederationUrlBuilder(serverInfo, "federationServicePath")
                    .withAction("isReachable");
            URL url = builder != null ? builder.toUrl() : null;
            if (url == null || !isAllowedAddress(url.toString())) {
                return false;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            boolean result;
            try {
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);

                result = connection.getResponseCode() == StatusCode.OK.getCode();
            } finally {
                connection.disconnect();
            }
            Logger logger = Logger.getLogger(FederationManager.class.getName());
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Connection to " + serverInfo + " is OK ? " + result);
            }
            if (result) {
                // Update cache!
                Boolean lastResult = onlineCache.put(serverInfo, result);
                // The value returned by put is treated as the previous state, so the online
                // message is logged only on a change, in the same way as monitorOnlineStatus.
                if (lastResult == null || !lastResult) {
                    Logger.getLogger(FederationManager.class.getName()).info(serverInfo + ": Detected online.");
                }
            }
            return result;
        } catch (IOException e) {
            Logger.getLogger(FederationManager.class.getName()).log(Level.FINE, serverInfo + ": " + e);
            return false;
        } finally {
            // Runs on success and on failure alike. An elapsed time of at least the timeout is
            // logged as a timeout at FINE level.
            if (System.currentTimeMillis() - beforeMS >= timeout) {
                Logger.getLogger(FederationManager.class.getName()).fine("Timeout (60000ms) to " + serverInfo);
            }
        }
    }

    /**
     * Normalizes the url by removing last slash and trailing parts of links to login and federationtable
     * page
     *
     * @param federatedURL The requested URL
     * @return The clean url
     */
    public static String normalizeUrl(String federatedURL) {
        String normalizedURL = Util.removeLastSlashFromURI(
                federatedURL.toLowerCase().trim());

        if (normalizedURL.endsWith("/federationtable")) {
            // url has to be without "/federationTable" and " login" is not needed
            normalizedURL = normalizedURL.substring(0,
                normalizedURL.length() - "/federationtable".length());
        }
        if (normalizedURL.endsWith("/login")) {
            // url has to be without "/federationTable" and " login" is not needed
            normalizedURL = normalizedURL.substring(0, normalizedURL.length() - "/login".length());
        }
        // Only a port of exactly 80 at the very end is removed. ":8080" ends with "80" but not
        // with ":80", so it is kept.
        if (normalizedURL.endsWith(":80")) {
            // remove trailing port 80
            normalizedURL = normalizedURL.substring(0, normalizedURL.length() - 3);
        }
        try {
            // URI.normalize removes "." and ".." path segments. A string that is not a valid URI
            // is returned as built so far instead of causing a failure.
            return new URI(normalizedURL).normalize().toString();
        } catch (URISyntaxException e) {
            return normalizedURL;
        }
    }
}
