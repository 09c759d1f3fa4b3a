/*
 * Serves account self-service API calls: reading and replacing an account's email addresses,
 * completing email-verification links, and listing the devices and sessions tied to an account.
 * Each public action has a matching *Allowed check that gates it. The verify flow runs getToken,
 * then getAccount, then getVerificationInformation, then verifyMerge or verifyAddEmail. Every
 * helper writes the response itself on a refusal and returns null, so the caller only has to stop.
 * Token state lives in two places, the token DAO and the "token_info" array inside the account's
 * JSON, and cleanupToken keeps the two in step. getDeviceList merges server tokens, login history,
 * the live request and P2P devices into one JSON array.
 */
package de.prinonor.powerfolder.server.web.api;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.clientserver.ServerAccountService;
import de.prinonor.powerfolder.server.util.GeoIpLocation;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPIServlet extends AbstractAPIServlet {

    /**
     * Account DAO used by the verification helpers for lookups by OID or login token and for
     * storing accounts; setEmailsAsAdmin goes through getDAOProvider() instead.
     */
    private AccountDAO adao;

    // -- Emails --------------------------------------------------------------

    public boolean setEmailsAllowed(HttpServletRequest request, HttpServletResponse response) {
        if (!ownOrAdministeredAccountAllowed(request)) {
            return false;
        }
        Account executingAccount = getAccount();
        if (!executingAccount.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        return allowsOwnCredential(request, executingAccount, getRequestedOrOwnAccount(request), "emails", "setEmails");
    }

    public void setEmails(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The target is either the account named in the request or the caller's own; a null result
        // means the named account does not exist, so the response is 404.
        Account account = getRequestedOrOwnAccount(request);
        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }
        // The parameter uses the bracketed array name; it is null when no emails[] value is sent.
        String[] emails = request.getParameterValues("emails[]");

        // Admins overwrite the list directly, while other callers go through the account service,
        // which decides the status and response body.
        if (getAccount().hasPermission(AdminPermission.INSTANCE)) {
            setEmailsAsAdmin(request, response, account, emails);
        } else {
            setEmailsAsUser(request, response, account, emails);
        }

        logAPI("AccountsAPI#setEmails - called by [Account : %s @ %s]",
                getAccount().getDisplayName(), request.getRemoteAddr());
    }

    /**
     * The HTTP status comes from the service response. NO_CONTENT sends no body; OK, ACCEPTED and
     * FORBIDDEN send the resulting email set and an optional type. Any other status sends an empty
     * JSON object.
     */
    private void setEmailsAsUser(@NotNull HttpServletRequest request,
            @NotNull HttpServletResponse response, @NotNull Account account,
            @Nullable String[] emails) throws IOException {
        UpdateEmailResponse updateEmailResponse = getService(
                AccountService.class).updateEmails(account, emails);
        JSONObject jsonObject = new JSONObject();
        switch (updateEmailResponse.getStatus()) {
            case NO_CONTENT:
                // A null object tells sendJSONObject to send no JSON body alongside the 204
                // status.
                jsonObject = null;
                break;
            case OK:
            case ACCEPTED:
            case FORBIDDEN: {
                addEmailsToJSONObject(updateEmailResponse.getEmails(),
                        jsonObject, updateEmailResponse.getType());
                break;
            }
        }
        sendJSONObject(request, response, jsonObject, updateEmailResponse
                .getStatus().getCode());
    }

    /**
     * Always writes an "emails" array, which is empty when the set is null. A "type" key is added
     * only when type is non-null.
     */
    private void addEmailsToJSONObject(@Nullable Set<String> emails,
            @NotNull JSONObject jsonObject, @Nullable String type) {
        JSONArray emailRes = new JSONArray();
        if (null != emails) {
            for (String mail : emails) {
                emailRes.put(mail);
            }
        }
        try {
            jsonObject.put("emails", emailRes);
            if (null != type) {
                jsonObject.put("type", type);
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Replaces rather than merges: all existing emails are cleared first, so a null or empty
     * emails[] leaves the account with no addresses.
     */
    private void setEmailsAsAdmin(@NotNull HttpServletRequest request,
            @NotNull HttpServletResponse response, @NotNull Account account,
            @Nullable String[] emails) throws IOException {
        account.clearEmails();
        if (null != emails) {
            // Add the new ones
            for (String email : emails) {
                account.addEmail(email);
            }
        }
        // The store comes before the success message, so a store failure propagates instead of
        // reporting "api.data_updated".
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean getEmailsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * Lists every email of the target account as a plain JSON array of strings. The list is in the
     * order account.getEmails() returns.
     */
    public void getEmails(HttpServletRequest request,
                                   HttpServletResponse response) throws IOException {
        Account executingAccount = getAccount();
        Account account = getRequestedOrOwnAccount(request);

        if (Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#getEmails - called by [Account : %s @ %s] Account : %s"
                , executingAccount.getDisplayName(), request.getRemoteAddr()
                , account);

        JSONArray resultArray = new JSONArray();
        for (String email : account.getEmails()) {
            resultArray.put(email);
        }
        sendResultSet(request, response, resultArray);
    }

    // ------------------------------------------------------------------------

    public boolean verifyAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if (Objects.nonNull(account) && account.isFederatedAccount()) {
            return false;
        }
        return Objects.nonNull(getAccount());
    }

    /**
     * Each step below returns null after it has already sent a refusal response, and in most cases
     * after it has deleted the token. The order matters: the token must be authentic before its
     * account is loaded, and the account must match the caller before its stored token info is
     * read.
     */
    public void verify(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Token token = getToken(request, response, account);
        if (token == null) {
            return;
        }

        Account accountForVerify = getAccount(
                request, response, account, token);
        if (accountForVerify == null) {
            return;
        }

        logFine("Checking the token information on the account");

        JSONObject tokenInfo = getVerificationInformation(
                request, response, account, token);
        if (tokenInfo == null) {
            return;
        }

        // optString returns an empty string when "type" is missing, so a missing type lands in the
        // final else branch.
        String type = tokenInfo.optString("type");
        if ("merge".equalsIgnoreCase(type)) {
            logFine("Merge token found");

            verifyMerge(request, response, accountForVerify, token, tokenInfo);
        } else if ("addEmail".equalsIgnoreCase(type)) {
            logFine("Add-Email token found");
            verifyAddEmail(request, response, token, accountForVerify, tokenInfo);
        } else {
            // Browser requests get the redirect-style result with 404, while API requests get a
            // plain error.
            if (!ServletUtils.isApiRequest(request)) {
                sendVerifyResult(request, response, t(request,
                        "account.merge.could_not_find_information_verification", "type"), StatusCode.NOT_FOUND);
            } else {
                sendError(request, response, t(request,
                        "account.merge.could_not_find_information_verification", "type"));
            }
        }
    }

    /**
     * Browser requests cannot show a JSON reply. The message and a success flag are put in the
     * session and the client is redirected to /verify_email, with the flag true only for OK. API
     * requests get the message together with the status code.
     */
    private void sendVerifyResult(HttpServletRequest request, HttpServletResponse response,
                                  String msg, StatusCode code) throws IOException {
        if (!ServletUtils.isApiRequest(request)) {
            HttpSession session = request.getSession();

            session.setAttribute("verifyEmail.message", msg);
            session.setAttribute("verifyEmail.successful", StatusCode.OK.equals(code));

            response.sendRedirect("/verify_email");
        } else {
            sendMessageWithStatus(request, response, msg, code);
        }
    }

    /**
     * Finds the entry in the account's "token_info" array whose "token" equals the token ID.
     * Entries that are not JSON objects are skipped. The caller passes the logged-in account,
     * which getAccount has already confirmed equals the verification account. When there is no
     * array or no match, the token is cleaned up and 404 is sent.
     */
    @Nullable
    private JSONObject getVerificationInformation(HttpServletRequest request, HttpServletResponse response,
                                                  Account accountForVerify, Token token) throws IOException {

        JSONArray tokenInfos = accountForVerify.getJSONObject().optJSONArray("token_info");
        if (tokenInfos == null) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.no_information_stored", accountForVerify.getUsername()), StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return null;
        } else {
            for (int i = 0; i < tokenInfos.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = tokenInfos.getJSONObject(i);
                } catch (JSONException e) {
                    continue;
                }
                String storedToken = jsonObject.optString("token");
                logFine("Comparing stored and passed token information");
                if (token.getId().equals(storedToken)) {
                    return jsonObject;
                }
            }
            sendVerifyResult(request, response, t(request,
                    "account.merge.no_information_stored", accountForVerify.getUsername()), StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return null;
        }
    }

    /**
     * Loads the account the token was issued for and checks it against the logged-in account. The
     * checks run in this order: the account exists, the token is not expired (410 GONE), and the
     * account is the caller's own (406). The token is discarded on each failure, so one failed
     * attempt consumes it.
     */
    @Nullable
    private Account getAccount(HttpServletRequest request, HttpServletResponse response,
                               Account account, Token token) throws IOException {
        logFine("Searching for merge initiator");

        Account accountForVerify = adao.findByOid(token.getVerificationAccountOID());
        if (accountForVerify == null) {
            // cleanupToken needs an account to strip token_info from, so when none exists only the
            // token record is deleted.
            getDAOProvider().getTokenDAO().delete(token);
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "token"), StatusCode.NOT_FOUND);
            return null;
        } else {
            if (token.isExpired()) {
                cleanupToken(accountForVerify, token);
                sendVerifyResult(request, response, t(request,
                        "account.merge.token_expired"), StatusCode.GONE);
                return null;
            }
            logFine("Compare initiator and currently logged in account");
            if (!account.equals(accountForVerify)) {
                cleanupToken(accountForVerify, token);
                sendVerifyResult(request, response, t(request,
                        "account.no_email_add_for_others"), StatusCode.NOT_ACCEPTABLE);
                return null;
            }
            return accountForVerify;
        }
    }

    /**
     * Both the "token" and "email" parameters are required, even though only the token is checked
     * here; verifyMerge and verifyAddEmail read the email later.
     */
    @Nullable
    private Token getToken(HttpServletRequest request, HttpServletResponse response,
                           @NotNull Account account) throws IOException {
        String tokenId = request.getParameter("token");
        String email = request.getParameter("email");
        if (StringUtils.isBlank(tokenId) || StringUtils.isBlank(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.no_information_passed"), StatusCode.BAD_REQUEST);
            return null;
        }
        // Token.extractId reduces the passed value to the plain ID used for the DAO lookup, while
        // the full value is kept for the secret checks below.
        String plainTokenId = Token.extractId(tokenId);
        Token token = StringUtils.isBlank(plainTokenId) ? null : getDAOProvider().getTokenDAO()
                .findTokenById(plainTokenId);
        // The token is rejected if it is unknown, has no verification account, or fails its secret
        // check. Expired tokens are checked with matches() instead of validateCached(), so a
        // genuine but expired token still gets through here and getAccount can answer 410 rather
        // than 404.
        if (token == null || token.getVerificationAccountOID() == null ||
                (token.isExpired() ? !token.matches(tokenId) : !token.validateCached(tokenId))) {
            // Only the plain ID is logged, never the full parameter value.
            logWarning("" + account + ": Verification refused. Unknown or wrong token " + plainTokenId);
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "token"), StatusCode.NOT_FOUND);
            return null;
        }
        return token;
    }

    /**
     * On success the account named in the token info is merged into the caller's verified account.
     * The token is cleaned up on every path, whether the merge succeeds, fails, or
     * getAccountForMerge refuses it.
     */
    private void verifyMerge(HttpServletRequest request, HttpServletResponse response,
                             @NotNull Account accountForVerify, @NotNull Token token, @NotNull JSONObject jsonObject)
            throws IOException {
        Account accountToStore = getAccountForMerge(request, response, jsonObject);
        if (null == accountToStore) {
            cleanupToken(accountForVerify, token);
            return;
        }
        logInfo("AccountsAPI#verifyMerge - " + accountForVerify + ": "
                + "Merging account " + accountToStore + " into it, verified from " + request.getRemoteAddr());
        // The raw token parameter is passed on as well; mergeVerifiedAccount's boolean result
        // decides between 200 and 403.
        boolean success = ((ServerAccountService) getService(AccountService.class))
                .mergeVerifiedAccount(accountForVerify, accountToStore, request.getParameter("token"));
        cleanupToken(accountForVerify, token);
        if (!success) {
            // Each side is labelled by its authentication source, and LDAP wins over Shibboleth
            // when both report true. For example, merging an LDAP account into a database account
            // yields the message arguments ("LDAP", "Database") and status 403.
            String accAuthBy = "Database";
            if (accountForVerify.authByLDAP()) {
                accAuthBy = "LDAP";
            } else if (accountForVerify.authByShibboleth()) {
                accAuthBy = "Shibboleth";
            }
            String accToMerge = "Database";
            if (accountToStore.authByLDAP()) {
                accToMerge = "LDAP";
            } else if (accountToStore.authByShibboleth()) {
                accToMerge = "Shibboleth";
            }
            sendVerifyResult(request, response, t(request,
                    "admin.account.merge.not_allowed", accToMerge, accAuthBy), StatusCode.FORBIDDEN);
            return;
        }
        sendVerifyResult(request, response, t(request, "account.merge.success"), StatusCode.OK);
    }

    /**
     * Merging must be enabled in the server configuration before any token data is used. The
     * account OID comes from the token info's "account" key. The email parameter must then be that
     * account's username or one of its emails, so a link cannot merge an account other than the
     * one it was sent for.
     */
    @Nullable
    private Account getAccountForMerge(HttpServletRequest request, HttpServletResponse response,
                                       @NotNull JSONObject jsonObject) throws IOException {
        String email = request.getParameter("email");
        if (!ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED
                .getValueBoolean(getController())) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.not_allowed"), StatusCode.FORBIDDEN);
            return null;
        }

        String accountId = jsonObject.optString("account");
        if (null == accountId) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "account")
                    , StatusCode.NOT_FOUND);
            return null;
        }

        Account account = adao.findByOid(accountId);

        logFine("Check if email from URI belongs to account id stored in JSON");
        if (account != null && !account.getUsername().equals(email)
                && !account.getEmails().contains(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.information_mismatch"), StatusCode.NOT_ACCEPTABLE);
            return null;
        }
        return account;
    }

    private void verifyAddEmail(HttpServletRequest request, HttpServletResponse response,
                                Token token, Account accountForVerify, JSONObject jsonObject)
            throws IOException {
        String email = request.getParameter("email");
        String accountId = jsonObject.optString("account");
        if (StringUtils.isBlank(accountId)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.could_not_find_information_verification", "account")
                    , StatusCode.NOT_FOUND);
            cleanupToken(accountForVerify, token);
            return;
        }
        if (!accountId.equalsIgnoreCase(email)) {
            sendVerifyResult(request, response, t(request,
                    "account.merge.information_mismatch"), StatusCode.NOT_ACCEPTABLE);
            cleanupToken(accountForVerify, token);
            return;
        }
        // Any existing account that can already log in with this address blocks the add with 409,
        // so one address never belongs to two accounts.
        Account containingAccount = adao.findByLoginToken(accountId);
        if (containingAccount != null) {
            sendVerifyResult(request, response, t(request,
                    "account.account_allready_exists", accountId), StatusCode.CONFLICT);
            cleanupToken(accountForVerify, token);
            return;
        }

        // The store runs before cleanupToken because cleanupToken reloads the account by OID and
        // stores that copy. The added email has to be persisted before that second store.
        accountForVerify.addEmail(accountId);
        adao.store(accountForVerify);
        cleanupToken(accountForVerify, token);
        sendVerifyResult(request, response, t(request,
                "account.add_email.success"), StatusCode.OK);
    }

    /**
     * A fresh copy of the account is preferred and the passed one is only a fallback, so
     * token_info edits are applied to the latest stored state. The token record is deleted, and at
     * most the first token_info entry with the same token ID is removed.
     */
    private void cleanupToken(Account accountForDelete, Token token) {
        Account accountForMerge = accountForDelete;

        Account account = adao.findByOid(accountForMerge.getOID());
        if (account != null) {
            accountForMerge = account;
        }

        getDAOProvider().getTokenDAO().delete(token);

        JSONObject jsonObject = accountForMerge.getJSONObject();
        JSONArray tokenInfos = jsonObject.optJSONArray("token_info");
        if (tokenInfos != null) {
            for (int i = 0; i < tokenInfos.length(); i++) {
                JSONObject jsonObject1 = tokenInfos.optJSONObject(i);
                if (jsonObject1 != null && token.getId().equals(jsonObject1.optString("token"))) {
                    tokenInfos.remove(i);
                    break;
                }
            }
        }
        try {
            // If the account had no token_info array, putting null leaves the key absent, which
            // org.json does for null values.
            jsonObject.put("token_info", tokenInfos);
        } catch (JSONException e) {
            // ignore
        }
        accountForMerge.setJSONObject(jsonObject);
        adao.store(accountForMerge);
    }

    /**
     * Device listing uses the same own-or-administered rule as reading emails.
     */
    public boolean getDeviceListAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

    /**
     * The list is built from three sources, in order. First come the server tokens, enriched for
     * non-current ones from login history. Next comes a synthetic entry for the current web
     * session if no token matched it. Last come the P2P devices. A JSONException anywhere gives
     * 500 instead of a partial list.
     */
    public void getDeviceList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            Account account = getRequestedOrOwnAccount(request);
            if (Objects.isNull(account)) {
                notFound(request, response, "account");
                return;
            }

            Translator translator = getTranslator(request);
            // The request's own token, used to flag which listed token is the caller's current
            // session.
            String currentTokenId = ServletUtils.readParameter(request, "token");
            JSONArray deviceArray = new JSONArray();
            
            // Track if we found the current session in the list
            boolean currentFoundInList = false;
            
            // Android and browser tokens that are not the current session stay here
            // so they can be enriched from the login history below.
            List<JSONObject> otherBrowserEntries = new ArrayList<>();

            // Add server tokens (browser sessions / remembered browsers)
            for (Token token : getDAOProvider().getTokenDAO().findByAccount(account.getOID())) {
                // Tokens bound to a service or a node are left out of this list.
                if (token.getServiceInfo() != null || token.getNodeInfo() != null) {
                    continue;
                }
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", token.getId());
                jsonObject.put("type", "token");
                // Each token is checked against the request's token, so at most the caller's own
                // login is marked as the current session.
                boolean isCurrent = token.validate(currentTokenId);
                jsonObject.put("currentSession", isCurrent);
                if (token.getValidTo() != null) {
                    jsonObject.put("validTo", token.getValidTo().getTime());
                }
                
                // Android is checked before WebDAV and before the current-session case. A current
                // Android token is therefore labelled Android but takes its details from the live
                // request.
                if (token.isAndroid()) {
                    jsonObject.put("nick", translator.get("api.accounts.devices.android"));
                    jsonObject.put("platform", "Android");
                    if (isCurrent) {
                        // Current Android: enrich with current request info
                        currentFoundInList = true;
                        enrichCurrentSession(request, jsonObject);
                    } else {
                        otherBrowserEntries.add(jsonObject);
                    }
                } else if (token.isWebDAV()) {
                    jsonObject.put("nick", "WebDAV");
                    jsonObject.put("platform", "WebDAV");
                    jsonObject.put("deviceType", "WEBDAV");
                } else if (isCurrent) {
                    // Current web session - enrich from current request
                    currentFoundInList = true;
                    // The nick is built from whatever browser and os values the object holds after
                    // enrichCurrentSession. For example, "Firefox" and "Linux" give "Firefox on
                    // Linux". If either value is empty, the translated current-browser label is
                    // used.
                    enrichCurrentSession(request, jsonObject);
                    String browser = jsonObject.optString("browser", "");
                    String os = jsonObject.optString("os", "");
                    if (!browser.isEmpty() && !os.isEmpty()) {
                        jsonObject.put("nick", browser + " on " + os);
                    } else {
                        jsonObject.put("nick", translator.get("api.accounts.devices.browser_current"));
                    }
                    jsonObject.put("platform", "Web");
                } else {
                    jsonObject.put("nick", translator.get("api.accounts.devices.browser"));
                    jsonObject.put("platform", "Web");
                    otherBrowserEntries.add(jsonObject);
                }
                // Entries are added to the array before enrichment, and enrichment later changes
                // the same objects in place.
                deviceArray.put(jsonObject);
            }

            // Load the account's successful logins and enrich each remaining
            // entry with the first one whose platform matches.
            if (!otherBrowserEntries.isEmpty()) {
                try {
                    // Only the first page of 50 history records is read, and only successful
                    // logins are candidates.
                    List<LoginHistory> priorLogins = getDAOProvider()
                        .getLoginHistoryDAO().findPage(account.getOID(), null, null, 0, 50);
                    List<LoginHistory> candidates = new ArrayList<>();
                    for (LoginHistory candidate : priorLogins) {
                        if (candidate.isSuccess()) {
                            candidates.add(candidate);
                        }
                    }
                    // Each waiting entry takes the first unused candidate with a matching
                    // platform. Android matches Android, and Web matches Web or API. For example,
                    // with two browser entries and history [Web A, Android B, API C], the first
                    // entry takes A and the second takes C. B stays unused because there is no
                    // waiting Android entry.
                    for (JSONObject entry : otherBrowserEntries) {
                        String platform = entry.optString("platform", "Web");
                        LoginHistory match = null;
                        int matchIdx = -1;
                        for (int ci = 0; ci < candidates.size(); ci++) {
                            LoginHistory candidate = candidates.get(ci);
                            String candidatePlatform = candidate.getPlatform() != null ? candidate.getPlatform() : "";
                            if (("Android".equals(platform) && "Android".equalsIgnoreCase(candidatePlatform)) ||
                                ("Web".equals(platform) && ("Web".equalsIgnoreCase(candidatePlatform) || "API".equalsIgnoreCase(candidatePlatform)))) {
                                match = candidate;
                                matchIdx = ci;
                                break;
                            }
                        }
                        if (match != null) {
                            // Each login-history entry is consumed by a single device entry.
                            candidates.remove(matchIdx);
                            // Only non-null history fields are copied. The nick is replaced only
                            // when both browser and OS are non-empty.
                            if (match.getBrowser() != null)    entry.put("browser", match.getBrowser());
                            if (match.getOs() != null)         entry.put("os", match.getOs());
                            if (match.getDeviceType() != null)  entry.put("deviceType", match.getDeviceType());
                            if (match.getIpAddress() != null)  entry.put("ipAddress", match.getIpAddress());
                            if (match.getCity() != null)       entry.put("city", match.getCity());
                            if (match.getCountryName() != null) entry.put("countryName", match.getCountryName());
                            if (match.getLatitude() != null)   entry.put("locationLat", match.getLatitude());
                            if (match.getLongitude() != null)  entry.put("locationLon", match.getLongitude());
                            String b = match.getBrowser();
                            String o = match.getOs();
                            if (b != null && !b.isEmpty() && o != null && !o.isEmpty()) {
                                entry.put("nick", b + " on " + o);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed enrichment is only logged, so the device list is still sent with
                    // the unenriched entries.
                    logWarning("Failed to enrich tokens with login history: " + e.getMessage());
                }
            }
            
            // Only add current session if we didn't already find it in the token list
            if (ServiceRegistry.getCurrentMember() == null && !WebAuth.isCurrentRequestMobile() && !currentFoundInList) {
                JSONObject sessionObj = new JSONObject();
                sessionObj.put("type", "token");
                sessionObj.put("currentSession", true);
                sessionObj.put("platform", "Web");
                enrichCurrentSession(request, sessionObj);
                String browser = sessionObj.optString("browser", "");
                String os = sessionObj.optString("os", "");
                if (!browser.isEmpty() && !os.isEmpty()) {
                    sessionObj.put("nick", browser + " on " + os);
                } else {
                    sessionObj.put("nick", translator.get("api.accounts.devices.browser_current"));
                }
                deviceArray.put(sessionObj);
            }
            
            // Add P2P devices
            for (MemberInfo mi : account.getDevices()) {
                // Skip iOS devices that aren't host apps
                if (mi.isIOS() && !mi.isIOSHostApp()) {
                    continue;
                }
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", mi.getId());
                jsonObject.put("type", "device");
                jsonObject.put("nick", mi.getNick());
                // The node from getNode(..., true) supplies the connection state and identity,
                // while the one from getNode(..., false) is written to "node".
                Member member = mi.getNode(getController(), true);
                jsonObject.put("node", mi.getNode(getController(), false));
                jsonObject.put("lastConnectionTime", mi.getLastConnectTime());
                jsonObject.put("connected", member.isCompletelyConnected());
                jsonObject.put("connectAddress", mi.getConnectAddress());
                
                // Add platform info for devices
                if (mi.isIOS()) {
                    jsonObject.put("platform", "iOS");
                    jsonObject.put("deviceType", "MOBILE");
                } else {
                    jsonObject.put("platform", translator.get("api.accounts.devices.desktop"));
                    jsonObject.put("deviceType", "DESKTOP");
                }
                
                // Include OS and version if available from identity
                Identity identity = member.getIdentity();
                if (identity != null) {
                    String os = identity.getOperatingSystem();
                    if (StringUtils.isNotBlank(os)) {
                        jsonObject.put("os", os);
                    } else if (mi.isIOS()) {
                        jsonObject.put("os", "iOS");
                    }
                    String version = identity.getProgramVersion();
                    if (StringUtils.isNotBlank(version)) {
                        jsonObject.put("browser", version); // Using 'browser' field for version display
                    }
                } else if (mi.isIOS()) {
                    jsonObject.put("os", "iOS");
                }
                
                // Location data
                if (mi.getConnectAddress() != null && mi.getConnectAddress().getHostName() != null) {
                    if (ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                        GeoIpLocation geoIpLocation = new GeoIpLocation(
                            mi.getConnectAddress().getHostName());
                        if (geoIpLocation.isResolved()) {
                            jsonObject.put("location", geoIpLocation.getCity());
                            jsonObject.put("countryName", geoIpLocation.getCountryName());
                            jsonObject.put("locationLat", geoIpLocation.getLatitude());
                            jsonObject.put("locationLon", geoIpLocation.getLongitude());
                        } else {
                            jsonObject.put("location", "");
                            jsonObject.put("countryName", "");
                            jsonObject.put("locationLat", "");
                            jsonObject.put("locationLon", "");
                        }
                    } else {
                        jsonObject.put("location", "");
                        jsonObject.put("countryName", "");
                        jsonObject.put("locationLat", "");
                        jsonObject.put("locationLon", "");
                    }
                    // ipAddress holds the connect address's host name as returned, which may be a
                    // name rather than a numeric address.
                    jsonObject.put("ipAddress", mi.getConnectAddress().getHostName());
                }
                deviceArray.put(jsonObject);
            }
            sendResultSet(request, response, deviceArray);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

}
