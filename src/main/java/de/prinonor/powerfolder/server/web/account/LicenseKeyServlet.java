/*
 * Serves authenticated HTTP requests for license actions from client installations. service()
 * first turns away any username that failed authentication in the last five seconds, then
 * authenticates and dispatches on multipart content or the "action" parameter. A multipart request
 * stores one uploaded CSV report under a year/month directory of the maintenance folder.
 * generateLicenseKey parses request parameters into a LicenseKey, checks limits, reuses a stored
 * key file or generates a new one, and streams the key text back. The other actions answer with
 * fixed or notes-based values, and the failure cache is shared between service() and the account
 * listener registered in the constructor.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountListener;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Generates a license keys by user's choice.
 */
public class LicenseKeyServlet extends BaseServlet {

    /**
     * Action names are public so other code can build requests; service() also accepts
     * "isLicenseReportRequested" as an alias for ACCOUNT_REPORT_ACTION.
     */
    public static final String ACCOUNT_REPORT_ACTION = "isAccountReportRequested";
    public static final String ORGANIZATION_REPORT_ACTION = "isOrganizationReportRequested";
    /**
     * Written verbatim as the response body for both credit actions.
     */
    public static final String UNLIMITED_CREDITS_VALUE = "999999999";
    /**
     * Upper bound on validityDays for every generated key; trial keys are further capped by
     * configuration in validateLicenseKeyRequest.
     */
    private static final int MAX_VALIDITY_DAYS = 383;
    /**
     * SimpleDateFormat pattern for the four-digit year and two-digit month subdirectory of
     * uploaded reports.
     */
    private static final String MONTH_PATH_FORMAT = "yyyy/MM";
    private static final String REPORTS_DIRECTORY = "license_keys/reports";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, applied both per file and to the whole request.
     */
    private static final long MAX_UPLOAD_BYTES = 50L * 1024L * 1024L;
    /**
     * Length cap applied by sanitizeName after characters are filtered.
     */
    private static final int MAX_NAME_LENGTH = 100;
    /**
     * Passed to ServletUtils.checkRateLimit together with a one-hour window for report uploads.
     */
    private static final int MAX_REQUESTS_PER_HOUR = 60;

    /**
     * Remembers, for five seconds each, usernames whose authentication failed, so repeated
     * requests get 401 without calling WebAuth again; the account listener below invalidates
     * entries.
     */
    private SimpleCache<String, Boolean> authFailureCache = new SimpleCache<String, Boolean>(5L, TimeUnit.SECONDS);

    public LicenseKeyServlet(Controller controller) {
        super(controller);
        // Clears the failure entry of any updated or removed account, so a changed account is not
        // blocked by a stale failure.
        getDAOProvider().getAccountDAO().addListener(new AccountListener() {
            @Override
            public boolean fireInEventDispatchThread() {
                // Events are delivered outside the event dispatch thread; the handlers only touch
                // the cache.
                return false;
            }

            @Override
            public void accountsUpdated(Account... accounts) {
                for (Account acc : accounts) {
                    authFailureCache.invalidate(acc.getUsername());
                }
            }

            // Logins leave the failure cache unchanged.
            @Override
            public void accountLoggedIn(Account account) {
            }

            @Override
            public void accountsRemoved(Account... accounts) {
                for (Account acc : accounts) {
                    authFailureCache.invalidate(acc.getUsername());
                }
            }
        });
    }

    @Override
    @SuppressWarnings("NullableProblems")
    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        // The username is read before authentication so a cached failure can short-circuit the
        // request.
        String username = ServletUtils.getAuthUsername(req);
        if (username != null) {
            Boolean failed = authFailureCache.getValidEntry(username);
            if (failed != null && failed) {
                resp.setHeader("WWW-Authenticate", "BASIC realm=\"PowerFolder\"");
                resp.sendError(401);
                return;
            }
        }

        // The account must be non-null and valid; otherwise the else branch records the failure
        // and sends a Basic challenge.
        Account account = WebAuth.authenticate2(getController(), req);
        if (account != null && account.isValid()) {
            // Multipart is checked before the action, so every multipart request is handled as a
            // report upload whatever its action parameter.
            boolean isMultiPart = ServletFileUpload.isMultipartContent(req);
            String action = req.getParameter("action");
            if (isMultiPart) {
                uploadLicenseReport(req, resp, account);
            } else if ("testConnection".equals(action)) {
                writeTestConnectionSuccess(req, resp, account);
            } else if ("generateLicenseKey".equals(action)) {
                generateLicenseKey(req, resp, account);
            } else if ("getCreditsProLicenses".equals(action)) {
                writeUnlimitedCredits(req, resp, account);
            } else if ("getCredtis".equals(action)) {
                writeUnlimitedCredits(req, resp, account);
            } else if (ACCOUNT_REPORT_ACTION.equals(action)
                || "isLicenseReportRequested".equals(action))
            {
                writeAccountReportRequested(req, resp, account);
            } else if (ORGANIZATION_REPORT_ACTION.equals(action)) {
                writeOrganizationReportRequested(req, resp, account);
            } else {
                // An unknown or missing action gets 400 with the action echoed; a missing one
                // prints as "null".
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Action not supported: " + action);
                logWarning("Action not supported: " + action + ": " +
                    ServletUtils.describeRequest(req));
            }
        } else {
            // Only requests that carried a username are cached as failed; anonymous ones just get
            // the 401 challenge.
            if (username != null) {
                authFailureCache.put(username, true);
            }
            resp.setHeader("WWW-Authenticate", "BASIC realm=\"PowerFolder\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private void uploadLicenseReport(HttpServletRequest req, HttpServletResponse resp, Account acc) throws IOException {

        // Keyed "license-report": at most 60 upload requests per hour; the handling when exceeded
        // is ServletUtils' own.
        ServletUtils.checkRateLimit(req, "license-report", MAX_REQUESTS_PER_HOUR,
                TimeUnit.HOURS.toMillis(1));

        ServletFileUpload upload = ServletUtils.createFileUpload(new DiskFileItemFactory());
        upload.setFileSizeMax(MAX_UPLOAD_BYTES);
        upload.setSizeMax(MAX_UPLOAD_BYTES);

        req.setAttribute("json", Boolean.TRUE);
        // Starts as the empty list so the finally block can call delete on items even when
        // parseRequest throws.
        List items = Collections.emptyList();
        try {
            items = upload.parseRequest(req);
            @SuppressWarnings("unchecked")
            Iterator<FileItem> iter = items.iterator();
            Folder adminFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
            // Defaults used when the form lacks the field: nodeId "N/A", nodeName and
            // originalFileName null.
            String nodeId = "N/A";
            String nodeName = null;
            String originalFileName = null;
            // Form fields must come before the file part: the first file part is stored and the
            // method returns, so later fields are never read.
            while (iter.hasNext()) {
                FileItem item = iter.next();

                if (item.isFormField()) {
                    if (item.getFieldName().equalsIgnoreCase("nodeID")) {
                        nodeId = item.getString();
                    }
                    if (item.getFieldName().equalsIgnoreCase("nodeName")) {
                        nodeName = item.getString();
                    }
                    if (item.getFieldName().equalsIgnoreCase("fileName")) {
                        originalFileName = item.getString();
                    }
                } else {
                    String datePath = new SimpleDateFormat(MONTH_PATH_FORMAT)
                            .format(new Date());
                    // Example without a fileName field: display name "jsmith", nodeName "srv1",
                    // nodeId "abc" give license_keys/reports/<year>/<month>/jsmith-srv1-abc.csv.
                    String pathPrefix = REPORTS_DIRECTORY + "/" + datePath + "/";
                    String safeUsername = sanitizeName(acc.getDisplayName());
                    String fileName = pathPrefix + safeUsername;
                    if (StringUtils.isNotBlank(originalFileName)) {
                        // With a client file name, ".csv" and the node id are removed before
                        // appending; "abc-report.csv" with nodeId "abc" becomes "-report", so the
                        // name ends "jsmith--report.csv".
                        String safeFileName = originalFileName.replace(".csv", "");
                        if (StringUtils.isNotBlank(nodeId)) {
                            safeFileName = safeFileName.replace(nodeId, "");
                        }
                        fileName += toDashedSuffix(safeFileName);
                    } else {
                        fileName += toDashedSuffix(nodeName);
                        fileName += toDashedSuffix(nodeId);
                    }
                    fileName += ".csv";
                    FileInfo fInfo = FileInfoFactory.lookupInstance(adminFolder
                        .getInfo(), fileName);
                    Path uploadFile = fInfo
                        .getDiskFile(getController().getFolderRepository());
                    // The normalized target must lie inside the reports root; a name that escapes
                    // it through ".." or separators is refused with an error response.
                    Path uploadBase = adminFolder.getLocalBase()
                        .resolve(REPORTS_DIRECTORY).normalize();
                    if (!uploadFile.normalize().startsWith(uploadBase)) {
                        logWarning(fileName
                            + ": License report outside " + uploadBase
                            + " refused, from " + acc.getUsername()
                            + " at " + req.getRemoteAddr());
                        sendError(req, resp, t(req, "license.not_upload_license_report"));
                        return;
                    }
                    // Missing parents are created and an old file deleted first, since Files.copy
                    // without options fails when the target exists.
                    Files.createDirectories(uploadFile.getParent());
                    Files.deleteIfExists(uploadFile);
                    logFine("Upload license report '" + fileName + "' to " + fInfo);
                    Files.copy(item.getInputStream(), uploadFile);

                    // Remove ONLYOFFICE reports too small to hold more than the header line
                    if (originalFileName != null && originalFileName.contains("onlyoffice")
                            && Files.size(uploadFile) < "Product Code;Product;Usage Month;Customer ID;User Hash;Quantity".length() * 1.5) {
                        Files.delete(uploadFile);
                        log().info(
                                "Ignoring empty ONLYOFFICE report: " + fInfo + " of " + acc.getUsername() + " from " +
                                        req.getRemoteAddr());
                    }
                    // scanChangedFile runs whether or not the file was deleted above, and a
                    // success message is sent in both cases.
                    adminFolder.scanChangedFile(fInfo);
                    log().info(
                            "Received license report: " + fInfo + " of " + acc.getUsername() + " from " +
                                    req.getRemoteAddr());
                    sendSuccess(req, resp, t(req, "license.upload_license_report"));
                    return;
                }
            }
            // Reached when the multipart request contained no file part.
            sendError(req, resp, t(req, "license.not_upload_license_report"));
        } catch (FileUploadBase.FileSizeLimitExceededException | FileUploadBase.SizeLimitExceededException e) {
            logWarning(acc.getUsername() + ": License report over " +
                    MAX_UPLOAD_BYTES + " bytes refused, from " +
                    req.getRemoteAddr());
            sendError(req, resp, t(req, "license.not_upload_license_report"));
        } catch (Exception e) {
            // Any other exception is logged with its stack trace.
            logWarning("Problem uploading license report file. " + e);
            e.printStackTrace();
        } finally {
            // Deletes the temporary storage of every parsed item, form fields included.
            items.forEach((Consumer<FileItem>) FileItem::delete);
        }
    }

    /**
     * Blank or null input gives "". Otherwise invalid filename characters are removed, control
     * characters and each ".." become "_", and the result is cut to 100 characters; "a..b" becomes
     * "a_b".
     */
    static String sanitizeName(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        String safe = PathUtils.removeInvalidFilenameChars(name);
        safe = safe.replaceAll("\\p{Cntrl}", "_").replace("..", "_");
        return safe.length() > MAX_NAME_LENGTH ? safe.substring(0, MAX_NAME_LENGTH)
                : safe;
    }

    /**
     * Returns "" when the name sanitizes to nothing, so absent parts add no stray dash; otherwise
     * "-" plus the sanitized name.
     */
    private static String toDashedSuffix(String name) {
        String safe = sanitizeName(name);
        return safe.isEmpty() ? "" : "-" + safe;
    }

    /**
     * Simple method to check, if the user wanted us to generate an report.
     */
    private void writeAccountReportRequested(HttpServletRequest req, HttpServletResponse resp,
        Account acc) throws IOException {
        // Null-guarded on each operand; true when the lowercased notes contain any of the three
        // phrases here or the marker checked next. Null notes answer "false".
        boolean result = (acc.getNotes() != null
            && acc.getNotes().toLowerCase().contains("license report requested"))
            | (acc.getNotes() != null
            && acc.getNotes().toLowerCase().contains("licensereportrequest"))
            | (acc.getNotes() != null
            && acc.getNotes().toLowerCase().contains("account report requested"));
        boolean request1 = acc.getNotes() != null
            && acc.getNotes().toLowerCase().contains("accountreportrequest");
        resp.getWriter().write(String.valueOf(result | request1));
    }

    /**
     * Answers whether statistics on the server that belong to the organization
     * are requested. Always answers true.
     */
    private void writeOrganizationReportRequested(HttpServletRequest req,
        HttpServletResponse resp, Account acc)
        throws IOException {
        resp.getWriter().write(String.valueOf(true));
    }

    /**
     * Answers credit requests with an unlimited amount of credits.
     *
     * @throws IOException
     */
    private void writeUnlimitedCredits(HttpServletRequest req,
        HttpServletResponse resp, Account acc)
        throws IOException
    {
        resp.getWriter().write(UNLIMITED_CREDITS_VALUE);
    }

    private void writeTestConnectionSuccess(HttpServletRequest req,
        HttpServletResponse resp, Account acc)
        throws IOException
    {
        // Any valid authenticated account reaches this and gets the literal body SUCCESS.
        resp.getWriter().write("SUCCESS");
    }

    /**
     * Synchronized, so the existence check, generation and reading of key files never interleave
     * between requests on this instance.
     */
    private synchronized void generateLicenseKey(HttpServletRequest req,
        HttpServletResponse resp, Account acc)
        throws IOException
    {
        // Unparseable parameters end in 400 before any validation.
        LicenseKey param = parseLicenseKey(req);
        if (param == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Unable to parse license key parameters");
            return;
        }
        // Check license key parameters
        if (!validateLicenseKeyRequest(param, resp)) {
            // validateLicenseKeyRequest has already sent the error response.
            return;
        }
        de.prinonor.powerfolder.server.db.LicenseKeyGenerator gen =
            new de.prinonor.powerfolder.server.db.LicenseKeyGenerator(getController());
        LicenseKeyFactory factory = LicenseKeyFactory.getDefault();
        // The exception propagates out of service() when the default factory cannot create keys.
        if (!factory.isSupported()) {
            throw new IllegalArgumentException(
                    "Trial license key creation not supported. " + acc);
        }
        LicenseKey licenseKey = null;
        // The path depends on the day, account, email and order number, so a repeat request on the
        // same day maps to the same file.
        String fileName = buildLicenseKeyPath(acc, param);
        FileInfo fi = FileInfoFactory.lookupInstance(getDAOProvider().getMaintenanceFolderManager()
            .getMaintenanceFolder().getInfo(), "license_keys/" + fileName);
        Path targetFile = fi.getDiskFile(getController().getFolderRepository());
        // A stored key is reused only if it is valid and both it and the request are reusable;
        // otherwise gen.generate is called with the same file name.
        if (Files.exists(targetFile)) {
            LicenseKey lk = factory.loadFromFile(targetFile);
            if (lk.isValid() && lk.isReusable() && param.isReusable()){
                // Use cached
                licenseKey = lk;
                log().info(
                    "Using existing license key for " + param.getEmail() + ", requested by " + acc + ": " + licenseKey);
            }
        }
        if (licenseKey == null) {
            // A null path from the generator ends in 404.
            targetFile = gen.generate(acc, param, fileName);
            if (targetFile == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Unable to generate license key");
                return;
            }
            licenseKey = factory.loadFromFile(targetFile);
            if (!licenseKey.isValid()) {
                log().severe("Unable to generate new license key for " + param.getEmail() + ", requested by " + acc + ": " + licenseKey);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Unable to retrieve license key: " + param);
                return;
            }
            log().info("Generated new license key for " + param.getEmail() + ", requested by " + acc + ": " + licenseKey);
            // The account is stored only after a new key is generated, not when a stored one is
            // reused.
            getDAOProvider().getAccountDAO().store(acc);
        }
        // The key text from the LicenseKey is sent, not the raw file bytes.
        sendLicenseKeyFile(resp, targetFile, licenseKey);
    }

    /**
     * Null or blank arguments are rejected by Reject. Returns null when the account has no
     * resolvable address or the sender creates no message; otherwise saveChanges() is applied and
     * the caller must send the message.
     */
    protected final MimeMessage createAccountMail(Account toAcc, String subject,
                                                  String text) throws MessagingException {
        Reject.ifNull(toAcc, "Receiver is blank");
        Reject.ifBlank(subject, "Subject is blank");
        Reject.ifBlank(text, "BodyText is blank");

        MailSender sender = MailSender.getInstance(getController());
        String toAddress = sender.getEmailAddress(toAcc);
        if (toAddress == null) {
            logWarning("Unable to resolve email address of " + toAcc);
            return null;
        }
        MimeMessage mail = sender.createMessage(toAddress, subject, text);
        if (mail == null) {
            return null;
        }

        mail.saveChanges();
        return mail;
    }

    /**
     * Check that license key parameters are within defined limits.
     * Sends specific error response if requirements are violated,
     * but do not response if parameters are valid.
     *
     * @return {@code true} if license key parameters are valid,
     *         {@code false} if not
     * @throws IOException if sending error response fails
     */
    private boolean validateLicenseKeyRequest(LicenseKey key,
            HttpServletResponse resp) throws IOException {
        // Validate parameters
        if (key.getMaxComputers() <= 0) {
            // Checks run in order: computers above zero, validity at most 383 days, no negative
            // validity, Pro type, then trial limits; the first failure sends 400 and returns
            // false.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Illegal number of computers: " + key.getMaxComputers());
            return false;
        }
        if (key.getValidityDays() > MAX_VALIDITY_DAYS) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Too long license key validity timeframe. Actual: "
                    + key.getValidityDays() + ". Max. allowed: " + MAX_VALIDITY_DAYS);
            return false;
        }
        if (key.getValidityDays() < 0) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Perpetual license not allowed");
            return false;
        }
        if (!LicenseKey.InstallationType.PRO.equals(key.getInstallationType())) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Illegal type. Only Pro license allowed. Actual: " + key.getInstallationType());
            return false;
        }

        // Trial keys are also limited by configured device count, space and days.
        if (key.isTrial()) {
            // Trial license detected: Check for conf limits
            int nMaxComputers = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(getController());
            if (key.getMaxComputers() > nMaxComputers) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Trial license allowed for up to " + nMaxComputers + " devices only. Requested: " + key.getMaxComputers() + " devices.");
                return false;
            }
            // Configured megabytes are turned into whole gigabytes, e.g. 5120 MB gives 5 GB; a
            // value below 1024 gives 0, which disables the space check.
            int gbMax = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB.getValueInt(getController()) / 1024;
            if (gbMax > 0 && key.getAllowedGB() > gbMax) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Trial license allowed for up to " + gbMax + " GB space only. Requested: " + key.getAllowedGB() + " GB");
                return false;
            }
            int maxDays = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS.getValueInt(getController());
            if (key.getValidityDays() > maxDays) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Too long trial license key validity timeframe. Actual: "
                        + key.getValidityDays() + ". Max. allowed: " + maxDays + " days");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds "used/<yyyy>/<MM>/<dd>/ext/<username>/<email>-<orderNumber>.key", each part stripped
     * of invalid filename characters and trimmed; the caller prefixes "license_keys/".
     */
    private String buildLicenseKeyPath(Account acc, LicenseKey lic) {
        return "used/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/ext/" +
            PathUtils.removeInvalidFilenameChars(acc.getUsername()).trim() +
            "/" + PathUtils.removeInvalidFilenameChars(lic.getEmail()).trim() +
            "-" + PathUtils.removeInvalidFilenameChars(lic.getOrderNumber()).trim()
            + ".key";
    }

    private void sendLicenseKeyFile(HttpServletResponse resp, Path targetFile, LicenseKey licenseKey) {
        // UTF-8 bytes are computed first so the content length matches what is written.
        byte[] bytes = licenseKey.getKeyText().getBytes(Convert.UTF8);
        // Send to client
        resp.setContentType("plain/text");
        resp.setContentLength(bytes.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(bytes);
        } catch (IOException e) {
            logWarning(
                "Failed to donwload license key file " + targetFile.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }

    /**
     * nComputers and type are required: a missing or non-numeric count or a type not matching an
     * InstallationType constant throws. gbSpace, validFrom and validTo are optional, dates as
     * yyyy-MM-dd with a lenient SimpleDateFormat. Any exception is logged and gives null, which
     * the caller turns into 400.
     */
    private LicenseKey parseLicenseKey(HttpServletRequest req) {
        LicenseKey param = new LicenseKey();
        try {
            param.setEmail(req.getParameter("email"));
            param.setOrderNumber(req.getParameter("orderNumber"));
            param.setMaxComputers(Integer.valueOf(req.getParameter("nComputers")));
            param.setInstallationType(LicenseKey.InstallationType.valueOf(req.getParameter("type")));
            String gbSpace = req.getParameter("gbSpace");
            if (StringUtils.isNotBlank(gbSpace)) {
                param.setAllowedGB(Integer.valueOf((gbSpace)));
            }
            DateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
            String validFrom = req.getParameter("validFrom");
            if (StringUtils.isNotBlank(validFrom)) {
                param.setValidFrom(fm.parse(validFrom));
            }
            String validTo = req.getParameter("validTo");
            if (StringUtils.isNotBlank(validTo)) {
                param.setValidTo(fm.parse(validTo));
            }
            return param;
        } catch (Exception e) {
            logSevere("License key parameters invalid. " + e, e);
            logWarning(ServletUtils.describeRequest(req));
            return null;
        }
    }
}
