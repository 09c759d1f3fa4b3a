/*
 * Base for servlets that answer JSON API calls, dispatching on the request's action parameter. A
 * call is first looked up among action objects registered through addAction. If none matches,
 * reflection looks for a public method of the concrete servlet with exactly that name and a
 * (request, response) signature, and runs it only after a companion method named with the Allowed
 * suffix returns true. Both paths log the caller, check permission, set the JSON content type and
 * run the action, turning failures into 400, 403 or 500 answers through sendMessageWithStatus.
 * Shared helpers read typed request parameters, resolve an account from id, name or email
 * parameters, and send standard error answers.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.limit.LimitExceededException;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.server.web.core.RequestFolderContext;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Abstract class for API servlets which serve JSON responses
 *
 */
public abstract class AbstractAPIServlet extends BaseServlet {

    /**
     * Request parameter names. getQuery reads the query parameter, and getAccount(request) reads
     * id in several letter casings.
     */
    public static final String API_PARAMETER_ID = "id";
    public static final String API_PARAMETER_QUERY = "query";

    /**
     * Message keys passed to t(request, ...) to build localized answers, for example
     * API_PARAMETER_MISSING in missingParameter and API_SERVER_ERROR when an action throws.
     */
    public static final String API_SERVER_ERROR = "api.server_error";
    public static final String API_DATA_CREATED = "api.data_created";
    public static final String API_DATA_UPDATED = "api.data_updated";
    public static final String API_DATA_UNCHANGED = "api.data_unchanged";
    public static final String API_DATA_DELETED = "api.data_deleted";
    public static final String API_NOT_DELETED = "api.not_deleted";
    public static final String API_ALREADY_EXISTS = "api.already_exists";
    public static final String API_MISSING_PARAMETERS = "api.missing_parameters";
    public static final String API_PARAMETER_MISSING = "api.parameter_missing";
    public static final String API_ACTION_NOT_ALLOWED = "api.action_not_allowed";

    /**
     * Message when something is refused.
     */
    protected static final String API_NOT_ALLOWED = "api.not_allowed";

    /**
     * Appended to an action name to find its authorization method, so deleteFile needs
     * deleteFileAllowed. ignoreMethod also uses it, so such methods can never be called as actions
     * themselves.
     */
    private static final String METHOD_ALLOWED_SUFFIX = "Allowed";

    /**
     * Registered API actions. See {@link AbstractAPIServlet#addAction(AbstractAPIAction)}.
     */
    private Map<String, AbstractAPIAction> actions = new HashMap<String, AbstractAPIAction>();

    /**
     * @param controller
     */
    protected AbstractAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * Refuses an operation when the referenced is the folder root, which should be normally disallowed for
     * non-admins.
     *
     * @param request
     * @param response
     * @param operationName
     *            the name of the operation, as to be used to log the fact that
     *            it was refused.
     * @return true if the operation was refused because a folder root was
     *         references, false if otherwise.
     * @throws IOException
     */
    protected boolean refusesFolderRoot(HttpServletRequest request, HttpServletResponse response, String operationName) throws IOException {
        // The file comes from the folder context attached to the request. A null file means no
        // file was referenced, so nothing is refused.
        FileInfo fileInfo = RequestFolderContext.getInstanceFromRequest(request).getFileInfo();
        if (fileInfo != null && fileInfo.isBaseDirectory()) {
            // we don't (generally) allow manipulation of folder root.
            Account acc = getAccount();
            logWarning(fileInfo.getFolderInfo() + ": Refused to " + operationName + " the folder root for " + (acc != null ? acc.getUsername() : "anonymous") + " from " + request.getRemoteAddr());
            // Answers 400 and returns true so the caller knows the response is already written and
            // must stop.
            sendMessageWithStatus(request, response, t(request, API_NOT_ALLOWED), StatusCode.BAD_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * @return name of the API
     */
    protected String getAPIName() {
        String className = getClass().getSimpleName();
        // Removes every occurrence of Servlet from the simple class name, so FolderAPIServlet
        // gives FolderAPI. The result prefixes log lines such as API#action.
        return className.replace("Servlet", "");
    }

    /**
     * Registers an API action.
     *
     * @param action
     */
    protected void addAction(AbstractAPIAction action) {
        Reject.ifNull(action, "Action");
        String className = action.getClass().getSimpleName();
        Reject.ifFalse(className.endsWith("Action"), "Action class name must end with 'Action': " + className);
        // The action name comes from the class name: ShareLinkAction loses its Action suffix to
        // give ShareLink, then its first letter is lowered to give shareLink, which is the value
        // the action parameter must carry.
        String methodName = className.substring(0, className.length() - "Action".length());
        String actionName = Character.toLowerCase(methodName.charAt(0)) + methodName.substring(1);
        // Two classes with the same simple name map to one key, so a second registration is
        // rejected instead of replacing the first.
        Reject.ifTrue(actions.containsKey(actionName), "Duplicate API action registered: " + actionName);
        actions.put(actionName, action);
    }
    
    /**
     * Looks up and calls registered action.
     *
     * @param request
     * @param response
     * @throws IOException
     */
    protected void callAction(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // A missing or blank action answers 400 before any lookup.
        String actionName = request.getParameter("action");
        if (StringUtils.isBlank(actionName)) {
            actionNotFound(request, response);
            return;
        }
        // Registered action objects take precedence. Only names with no registered action fall
        // back to the reflective dispatch below.
        AbstractAPIAction action = actions.get(actionName);
        if (action != null) {
            Account acct = getAccount();
            // The call is logged before the permission check, so refused calls also appear in the
            // API log.
            logAPI(getAPIName() + "#" + actionName + " - called by [%s from %s]", acct != null ? acct.getUsername() : "none", request.getRemoteAddr());
        
            // checkPermissions may already have written an answer. denyAccess writes its 403 only
            // when the response is not yet committed.
            if (!action.checkPermissions(request, response)) {
                denyAccess(request, response, acct, actionName);
                return;
            }
            try {
                // The content type is set before execute, so any body the action writes is
                // declared as JSON.
                ServletUtils.prepareJSONResponse(response);
                action.execute(request, response);
            } catch (JSONException e) {
                // JSONException is wrapped so callers see only IOException. IOException is
                // rethrown unchanged so the Throwable branch below does not turn it into a 500.
                throw new IOException(e);
            } catch (IOException e) {
                throw e;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                logWarning("API action " + action.getClass().getSimpleName() + " refused for " + request.getRequestURI() + ": " + e.getMessage());
                // A security refusal inside the action answers 403, but only if the action has not
                // already started the response.
                if (!response.isCommitted()) {
                    sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
                }
            } catch (Throwable ex) {
                // Any other failure, including errors, is logged with its stack trace and answered
                // 500 while that is still possible, so it does not reach the container.
                logSevere("API action " + action.getClass().getSimpleName() + " failed for " + request.getRequestURI() + ": " + ex, ex);
                if (!response.isCommitted()) {
                    sendMessageWithStatus(request, response, t(request, API_SERVER_ERROR), StatusCode.INTERNAL_SERVER_ERROR);
                }
            }
        }
        else {
            // try to call method by legacy reflection magic.
            try {
                // ServletException from the reflective path is wrapped because this method
                // declares only IOException. SecurityException and runtime exceptions from that
                // path are not caught here, unlike on the registered-action path.
                callActionMethod(request, response);
            } catch (ServletException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Logs and answers 403 when accessing an API action or servlet without the proper permissions.
     * @param request
     * @param response
     * @param acct
     * @param actionName
     * @throws IOException
     */
    void denyAccess(HttpServletRequest request, HttpServletResponse response, Account acct, String actionName) throws IOException {
        // A committed response with a 5xx status means an earlier failure was already answered, so
        // the access-denied warning is not logged. The 403 is skipped whenever the response is
        // committed.
        boolean hasUnhandledError = response.isCommitted() && response.getStatus() >= 500;
        if (!hasUnhandledError) {
            logWarning(getAPIName() + "#" + actionName + ": Access denied for [" + (acct != null ? acct.getUsername() : "none") + 
                    " from " + request.getRemoteAddr() + "] - " + ServletUtils.describeRequest(request));
        }
        if (!response.isCommitted()) {
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
        }
    }

    /**
     * Calls the action according to the parameter action name. The action name
     * does exactly represent the methods name. This action method will be
     * called by reflection.
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void callActionMethod(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        String actionName = request.getParameter("action");
        if (StringUtils.isBlank(actionName)) {
            actionNotFound(request, response);
            return;
        }
        // Blocks doGet, doPost and callActionMethod in any letter case, and every name ending in
        // Allowed, so the action parameter cannot reach the dispatcher or an authorization check
        // directly.
        if (ignoreMethod(actionName)) {
            // ignore system method
            actionNotFound(request, response);
            return;
        }

        Method actionMethod;
        // Try to get the method...
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones. The name must match exactly, including case, and the parameters must
            // be exactly (HttpServletRequest, HttpServletResponse).
            actionMethod = getClass().getDeclaredMethod(
                actionName, new Class[]{HttpServletRequest.class,
                    HttpServletResponse.class});
            // A non-public match is answered 403 in the catch below rather than treated as not
            // found.
            if (!Modifier.isPublic(actionMethod.getModifiers())) {
                throw new IllegalAccessException("Method "
                    + actionMethod.getName()
                    + " needs to be public");
            }
        } catch (IllegalAccessException e) {
            logWarning(e.getMessage() + " - Access denied to " + ServletUtils.describeRequest(request));
            logFine(e);
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        } catch (NoSuchMethodException e) {
            // With no exact match, methods whose names differ only in letter case are logged to
            // point at a likely misspelt action. The answer is still the 400 from actionNotFound.
            for (Method m : getClass().getDeclaredMethods()) {
                if (m.getName().equalsIgnoreCase(actionName)) {
                    logWarning(getAPIName() + "#" + actionName + ". Action method mismatch. Found: " + m + " - Access denied to " + ServletUtils.describeRequest(request), e);
                }
            }
            // The action name is escaped before logging because it comes straight from the
            // request.
            logWarning(getAPIName() + ": Action " + VelocityTools.escapeXSite(actionName) + " not found. Available actions: " + getAvailableActions() + " - Access denied to " + ServletUtils.describeRequest(request));
            actionNotFound(request, response);
            return;
        }

        String authorizeName = actionName + METHOD_ALLOWED_SUFFIX;

        // Try to get authorization method
        try {
            Account acct = getAccount();
            logAPI(getAPIName() + "#" + actionName + " - called by [%s from %s]", acct != null ? acct.getUsername() : "none", request.getRemoteAddr());

            // A missing authorization method is answered with 403, so every reflective action
            // needs a public companion method with the same two parameters.
            Method authorizeMethod = getClass().getDeclaredMethod(authorizeName,
                new Class[]{HttpServletRequest.class,
                    HttpServletResponse.class});
            if (!Modifier.isPublic(authorizeMethod.getModifiers())) {
                throw new IllegalAccessException("Authorization method "
                    + authorizeMethod.getName() + " needs to be public");
            }

            Object maybeBool = authorizeMethod.invoke(this, new Object[]{
                request, response});
            // A null return is logged and then treated as false by the check below.
            if (maybeBool == null) {
                logWarning("'" + authorizeName + "' authorization method needs to return boolean on " + getAPIName() + " - Access denied to " + ServletUtils.describeRequest(request));
            }
            // Only a Boolean true authorizes. Any other return value, or null, leads to
            // denyAccess.
            boolean authorized = maybeBool != null && maybeBool instanceof Boolean
                && (Boolean) maybeBool;
            if (!authorized) {
                denyAccess(request, response, acct, actionName);
                return;
            }
            ServletUtils.prepareJSONResponse(response);
            // The action runs only after authorization succeeds and the JSON content type is set.
            // Its exceptions arrive wrapped in InvocationTargetException.
            actionMethod.invoke(this, new Object[]{request, response});
            return;
        } catch (IllegalAccessException e) {
            logWarning(e.getMessage() + " - Access denied to " + ServletUtils.describeRequest(request));
            logFine(e);
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        } catch (NoSuchMethodException e) {
            logWarning("'" + authorizeName + "' authorization method not found on " + getAPIName() + " - Access denied to " + ServletUtils.describeRequest(request));
            logFine(e);
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        } catch (InvocationTargetException e) {
            // The cause is unwrapped. IOException, ServletException and SecurityException are
            // rethrown unchanged, other runtime exceptions are logged and rethrown, and checked
            // exceptions are logged and wrapped in a RuntimeException.
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            if (e.getTargetException() instanceof ServletException) {
                throw (ServletException) e.getTargetException();
            }
            if (e.getTargetException() instanceof de.prinonor.powerfolder.security.SecurityException) {
                throw (de.prinonor.powerfolder.security.SecurityException) e.getTargetException();
            }
            if (e.getTargetException() instanceof RuntimeException) {
                logWarning("RuntimeException in " + getAPIName() + "#" + actionName + ": " + e.getTargetException(), e.getTargetException());
                throw  (RuntimeException) e.getTargetException();
            }
            logWarning("Exception in " + getAPIName() + "#" + actionName + ": " + e.getTargetException(), e.getTargetException());
            throw new RuntimeException(e.getTargetException());
        }
    }

    /**
     * Collects every public declared method that ignoreMethod does not exclude, helpers included.
     * It feeds only the not-found log message.
     */
    private Collection<String> getAvailableActions() {
        Collection<String> actions = new HashSet<String>();
        for (Method m : getClass().getDeclaredMethods()) {
            if (!ignoreMethod(m.getName()) && Modifier.isPublic(m.getModifiers())) {
                actions.add(m.getName());
            }
        }
        return actions;
    }

    /**
     * The three fixed names are compared without regard to case, while the Allowed suffix is
     * matched case-sensitively.
     */
    private boolean ignoreMethod(String methodName) {
        return "callActionMethod".equalsIgnoreCase(methodName)
               || "doGet".equalsIgnoreCase(methodName)
               || "doPost".equalsIgnoreCase(methodName)
               || methodName.endsWith(METHOD_ALLOWED_SUFFIX);
    }

    /**
     * Sends a warning statement that the action was not found
     *
     * @param request
     * @param response
     * @throws IOException
     */
    protected final void actionNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The echoed name has script tags removed because it is written back to the client. A
        // blank name gives the shorter Action missing text, and both cases answer 400.
        String actionName = request.getParameter("action");
        if (StringUtils.isNotBlank(actionName)) {
            sendMessageWithStatus(request, response, "Action " +
                    VelocityTools.removeScriptTags(actionName) + " not found", StatusCode.BAD_REQUEST);
        } else {
            sendMessageWithStatus(request, response, "Action missing", StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Sends a warning statement that the page or entity was not found
     *
     * @param request
     * @param response
     * @throws IOException
     */
    protected final void pageNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Answers 404 with the request URI, script tags removed, as the message.
        sendMessageWithStatus(request, response, VelocityTools.removeScriptTags(request.getRequestURI()), StatusCode.NOT_FOUND);
    }

    /**
     *
     * send warning that a parameter is missing.
     *
     * @param request
     * @param response
     * @param parameterName
     * @throws IOException
     */
    protected final void missingParameter(HttpServletRequest request, HttpServletResponse response, String parameterName) throws IOException {
        // Answers 400 with the localized parameter-missing text, filled in with the parameter
        // name.
        sendMessageWithStatus(request, response, t(request, API_PARAMETER_MISSING, parameterName), StatusCode.BAD_REQUEST);
    }

    /**
     * @return the query defined by a query parameter in the request.
     */
    public static String getQuery(HttpServletRequest request) {
        return request.getParameter(API_PARAMETER_QUERY);
    }

    /**
     * Parses a date parameter in canonical format, with dashes read as spaces.
     * @param request
     * @param paramName
     * @return the parsed date, or null if no parsable date was found.
     */
    protected Date parseDateParameter(HttpServletRequest request, String paramName) {
        Date date = null;
        String dateStr = request.getParameter(paramName);
        if (StringUtils.isNotBlank(dateStr)) {
            // The input is trimmed and every dash becomes a space before canonical parsing. A
            // parse failure leaves date null, just as blank input does.
            String dateStrCanoncial = dateStr.trim().replace("-", " ");
            try {
                date = Format.parseDateCanonical(dateStrCanoncial);
            } catch (ParseException e) {
                // Ok invalid date data.
            }
        }
        return date;

    }

    /**
     *
     * @param request
     * @param paramName
     * @return a parsed date, or null if it can't be parsed.
     */
    protected Date parseJsonDateParameter(HttpServletRequest request, String paramName) {
        String dateStr = request.getParameter(paramName);
        if (StringUtils.isNotBlank(dateStr)) {
            // Blank or absent parameters give null without calling the parser.
            return DateUtil.parseISODateTime(dateStr);
        }
        return null;
    }

    /**
     * Parses a long, or returns -1 on null-values or errors.
     * @param request
     * @param paramName
     * @return
     */
    protected long parseLongParameter(HttpServletRequest request, String paramName) {
        // -1 is the fallback for absent, blank or non-numeric values, so a real -1 cannot be told
        // apart from a missing one. For example, 12x gives -1.
        long m = -1;
        String lStr = request.getParameter(paramName);
        if (StringUtils.isNotBlank(lStr)) {
            try {
                m = Long.valueOf(lStr);
            } catch (NumberFormatException e) {
                // Ok invalid data.
            }
        }
        return m;
    }

    protected Integer getParameterInt(HttpServletRequest request, String param) {
        String str = request.getParameter(param);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // Integer.valueOf does not trim, so " 5" gives null just like abc. Values outside the
            // int range also give null.
            return Integer.valueOf(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Boolean getParameterBoolean(HttpServletRequest request, String param) {
        String str = request.getParameter(param);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // Only true, in any letter case, gives TRUE. Anything else, such as yes or 1, gives
            // FALSE, and only blank or missing input gives null.
            return Boolean.valueOf(str.trim().toUpperCase());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param request
     * @return the account referenced by various request parameter (e.g. id, emails or username)
     */
    protected Account getAccount(HttpServletRequest request) {
        // The id is accepted in four letter casings, checked in the order id, ID, Id, iD. name
        // falls back to username, and emails may be repeated.
        String id = request.getParameter(API_PARAMETER_ID);
        if (id == null) {
            id = request.getParameter("ID");
        }
        if (id == null) {
            id = request.getParameter("Id");
        }
        if (id == null) {
            id = request.getParameter("iD");
        }
        String name = request.getParameter("name");
        if (name == null) {
            name = request.getParameter("username");
        }
        String[] emails = request.getParameterValues("emails");
        return getAccount(id, name, emails);
    }

    /**
     * Lookups run in a fixed order: id, then name lowercased as a node id, then each email trimmed
     * and lowercased as a login token. The first hit wins, so an id match overrides a conflicting
     * name, and null is returned when nothing matches.
     */
    private Account getAccount(String id, String name, String[] emails) {
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        if (StringUtils.isNotBlank(id)) {
            Account acc = accountDAO.getById(id);
            if (acc != null) {
                return acc;
            }
        }
        if (StringUtils.isNotBlank(name)) {
            Account acc = accountDAO.findByUsername(name.toLowerCase());
            if (acc != null) {
                return acc;
            }
        }
        if (emails != null && emails.length > 0) {
            for (String email : emails) {
                Account acc = accountDAO.findByLogin(email.trim().toLowerCase());
                if (acc != null) {
                    return acc;
                }
            }
        }
        return null;
    }

    protected final void sendLimitExceeded(HttpServletRequest request, HttpServletResponse response, LimitExceededException e, StatusCode status) throws IOException {
        // Logs the plain message, but sends the client a text built for the session account with
        // the request's translator.
        logWarning(e.getPlainMessage());
        sendMessageWithStatus(request, response, e.messageFor(getAccount(), getTranslator(request)), status);
    }
}
