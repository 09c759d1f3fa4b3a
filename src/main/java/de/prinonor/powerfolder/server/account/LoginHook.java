/*
 * Runs the configured login hook after an account logs in. The hook either calls an HTTP URL with
 * the user name and first-login flag as query parameters, or starts a local script with those as
 * arguments. scheduleLogin hands a new instance to the controller's I/O provider, while
 * runLoginNow runs it on the calling thread; both first call isLoginScriptConfigured, which also
 * logs changes of the setting. run reads the setting again and picks the URL path or the script
 * path through isLocalScript. Two static volatile fields, shared by all instances, keep the last
 * logged setting and the last refused command, so repeated logins do not repeat the same warning.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import de.prinonor.powerfolder.server.web.auth.WebAuth;

import org.apache.http.client.utils.URIBuilder;

final class LoginHook extends PFComponent implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(LoginHook.class.getName());

    /**
     * The last hook setting seen by logHookChange, including the wait flag; it stays null until
     * the first check.
     */
    private static volatile String lastHookValue;
    
    /**
     * The last refusal reason from runScript; it becomes null again after a command is allowed to
     * run.
     */
    private static volatile String lastRefusedCommand;


    private final Account account;
    private final boolean firstLogin;



    private LoginHook(Controller controller, Account account, boolean firstLogin) {
        super(controller);
        this.account = account;
        this.firstLogin = firstLogin;

    }

    public static boolean isLoginScriptConfigured(Controller controller) {
        String hook = ConfigurationServerEntry.LOGIN_SCRIPT.getValue(controller);

        // Called on every check, so each login notices a changed setting, and the change is logged
        // once.
        logHookChange(hook, ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.getValue(controller));

        return StringUtils.isNotBlank(hook);
    }

    /**
     * Logs the initial value of the hook configuration entry and every later
     * change. An empty hook which was never seen does not count as a change.
     */
    private static void logHookChange(String hookValue, String waitSetting) {
        // The logged form joins the trimmed hook and the wait setting; a blank hook becomes the
        // empty string.
        String current = StringUtils.isBlank(hookValue)
                ? "" : hookValue.trim() + " (wait: " + waitSetting + ")";
        // An unchanged value returns before the stored value is touched.
        if (current.equals(lastHookValue)) {
            return;
        }
        String previous = lastHookValue;
        lastHookValue = current;
        // Trace: a first call with a blank hook stores "" and logs nothing. A later call with
        // /opt/hook.sh and wait true logs '/opt/hook.sh (wait: true)', was ''.
        if (previous == null && current.isEmpty()) {
            return;
        }
        String configKey = ConfigurationServerEntry.LOGIN_SCRIPT.getConfigKey();
        LOGGER.warning(configKey + ": Hook from the local config file is"
                + (current.isEmpty() ? " off" : " '" + current + "'")
                + (previous == null ? "" : ", was '" + previous + "'"));
    }

    public static boolean isLoginScriptWait(Controller controller) {
        return ConfigurationServerEntry.LOGIN_SCRIPT_WAIT.getValueBoolean(controller);
    }

    /** Describes the current web request for log messages. */
    static String describeRequest() {
        // This is null when the current thread serves no web request.
        HttpServletRequest request = WebAuth.getCurrentRequest();
        if (request == null) {
            return "no web request";
        }
        String action = request.getParameter("action");
        return request.getMethod() + " " + request.getRequestURI()
                + (StringUtils.isBlank(action) ? "" : " action=" + action);
    }

    /**
     * @return false for federated accounts, otherwise true if there is no
     *         other side, the account has no server or its server is the
     *         given one.
     */
    static boolean isLoginHookApplicable(Account account, Member otherSideOfQueue,
            ServerInfo homeBase) {
        if (account.isFederatedAccount()) {
            // No hook for federated accounts.
            return false;
        }
        // Any one of the three conditions is enough. homeBase must not be null, because equals is
        // called on it even when an earlier condition is already true.
        boolean queuedLocally = otherSideOfQueue == null;
        boolean legacyAccount = account.getServer() == null;
        boolean loggedInHere = homeBase.equals(account.getServer());
        return queuedLocally || legacyAccount || loggedInHere;
    }


    /**
     * @return if the current web request goes to /api or /wapi.
     */
    public static boolean isApiRequest() {
        HttpServletRequest request = WebAuth.getCurrentRequest();
        if (request == null) {
            return false;
        }
        // This is a prefix match on the raw request URI, so any path that merely starts with /api
        // also counts.
        return request.getRequestURI().startsWith("/api")
                || request.getRequestURI().startsWith("/wapi");
    }

    /**
     * Schedules to call the callback URL or startup the login script. Does
     * return immediately.
     *
     * @param controller
     * @param account
     * @param firstLogin indicating the first successful login for this account
     */
    public static void scheduleLogin(final Controller controller, final Account account,
            final boolean firstLogin) {
        // Without a configured hook this returns before the account is checked, so a null account
        // only fails when a hook is set.
        if (!isLoginScriptConfigured(controller)) {
            return;
        }
        Reject.ifNull(account, "Account");
        LoginHook task = new LoginHook(controller, account, firstLogin);
        // The task runs outside the caller's thread, so this returns before the hook finishes, and
        // any failures only show in the log.
        controller.getIOProvider().startIO(task);
    }

    /**
     * Calls the callback URL or startup the login script. This can block.
     *
     * @param controller
     * @param account
     * @param firstLogin indicating the first successful login for this account
     */
    public static void runLoginNow(final Controller controller, final Account account,
            final boolean firstLogin) {
        if (!isLoginScriptConfigured(controller)) {
            return;
        }
        Reject.ifNull(account, "Account");
        LoginHook task = new LoginHook(controller, account, firstLogin);
        try {
            // Only runtime exceptions can reach this point, because run already logs I/O and
            // interrupt problems itself.
            task.run();
        } catch (RuntimeException e) {
            task.logSevere("RuntimeException while calling login script for " + account
                    + ". " + e);
        }
    }

    /**
     * @return {@code true} if the {@link ConfigurationServerEntry#LOGIN_SCRIPT}
     *         value is a local script, {@code false} if it is blank or a HTTP URL.
     */
    static boolean isLocalScript(String value) {
        return value != null
                && !value.isBlank()
                && !value.trim().toLowerCase().startsWith("http");
    }

    @Override
    public void run() {
        // The setting is read again here, so a change between scheduling and running takes effect,
        // and surrounding spaces are dropped.
        String value = ConfigurationServerEntry.LOGIN_SCRIPT.getValue(getController()).trim();
        if (!isLocalScript(value)) {
            runUrlCallback(value);
        } else {
            runScript(value);
        }
    }

    private void runUrlCallback(String value) {
        try {
            // The duration covers the whole HTTP round trip: more than 30 s gives a warning and
            // more than 60 s a severe message.
            long startChange = System.currentTimeMillis();
            String result = callUrl(value, "action=login", "Username="
                    + account.getUsername(), "firstLogin=" + firstLogin);

            long delta = System.currentTimeMillis() - startChange;
            if (delta > 30000L) {
                if (delta > 60000L) {
                    logSevere("Login URL callback result (" + value + ") for account "
                            + account.getUsername() + " took " + delta + "ms: " + result
                            + ". That's too long, sync clients may timeout on login."
                            + " Improve the speed of the callback.");
                } else {
                    logWarning("Login URL callback result (" + value + ") for account "
                            + account.getUsername() + " took " + delta + "ms: " + result
                            + ". It's recommended to improved the speed of the callback.");
                }
            }
            if (isFine()) {
                logFine("Executed login URL callback finished (" + value + ") for account "
                        + account.getUsername() + " took " + delta + "ms: " + result);
            }
        } catch (IOException e) {
            logWarning("Problem while executing login URL callback to " + value
                    + ". Account: " + account.getUsername() + ". Problem: " + e);
        }
    }

    private void runScript(String value) {
        // The value is split into the program and its own arguments before the check, so the check
        // sees the actual executable.
        List<String> command = ExecutablePathGuard.tokenize(value);
        String problem = ExecutablePathGuard.findExecutableInTempDir(command);
        if (problem != null) {
            // The same refusal reason is logged as a warning only once in a row, and repeats drop
            // to FINE.
            if (!problem.equals(lastRefusedCommand)) {
                lastRefusedCommand = problem;
                logWarning(ConfigurationServerEntry.LOGIN_SCRIPT.getConfigKey()
                        + ": Refused to run '" + value + "'. " + problem);
            } else if (isFine()) {
                logFine(ConfigurationServerEntry.LOGIN_SCRIPT.getConfigKey()
                        + ": Refused to run '" + value + "' for " + account.getUsername()
                        + ". " + problem);
            }
            return;
        }
        // Cleared on success, so a later refusal warns again even when it has the same reason.
        lastRefusedCommand = null;

        // Fixed arguments follow the configured ones: '/opt/hook.sh -v' for user alice on a first
        // login runs /opt/hook.sh -v login alice - true.
        command.add("login");
        command.add(account.getUsername());
        command.add("-");
        command.add(String.valueOf(firstLogin));
        String commandLine = String.join(" ", command);
        try {
            long startChange = System.currentTimeMillis();
            if (isFine()) {
                logFine("Begin executing command: " + commandLine);
            }
            // Runtime.exec reports a start the system refuses, for example one blocked by
            // ProcessStartGuard's filter, as an IOException, which the catch below logs.
            Process exec = Runtime.getRuntime().exec(
                    command.toArray(new String[0]));
            // Give up after 20s
            getController().schedule(() -> exec.destroy(), 20000L);
            // stdout is read to its end before stderr, and both are read again after waitFor to
            // pick up anything written late; destroying a hanging script ends its streams, so
            // these reads return.
            byte[] stdout = StreamUtils.readIntoByteArray(exec.getInputStream());
            String out = new String(stdout);
            byte[] stderr = StreamUtils.readIntoByteArray(exec.getErrorStream());
            String err = new String(stderr);
            // An interrupt while waiting ends in the catch below, and the exit value is then never
            // logged.
            int exitValue = exec.waitFor();
            stdout = StreamUtils.readIntoByteArray(exec.getInputStream());
            out += new String(stdout);
            stderr = StreamUtils.readIntoByteArray(exec.getErrorStream());
            err += new String(stderr);

            // Measured from before the start, so the duration includes reading the output and
            // waiting for the exit.
            long delta = System.currentTimeMillis() - startChange;
            
            // This line is logged for every run; the output itself only appears at FINE or in the
            // slow-run messages.
            logInfo("Login script for " + account.getUsername() + " exited with "
                    + exitValue + " after " + delta + "ms (stdout/stderr on FINE)");

            if (delta > 30000L) {
                if (delta > 60000L) {
                    logSevere("Login script callback result (" + commandLine
                            + ") for account " + account.getUsername() + " took "
                            + delta + "ms. stdout: " + out + ", stderr: " + err
                            + ". That's too long, sync clients may timeout on login."
                            + " Improve the speed of the callback.");

                } else {
                    logWarning("Login script callback result (" + commandLine
                            + ") for account " + account.getUsername() + " took "
                            + delta + "ms. stdout: " + out + ", stderr: " + err
                            + ". It's recommended to improved the speed of the callback.");
                }
            }
            if (isFine()) {
                logFine("Executed login script finished (exit value: " + exitValue
                        + "): " + value + " | stdout: " + out + ", stderr: " + err);
            }
        } catch (IOException | InterruptedException e) {
            logWarning("Unable to execute login script. '" + commandLine + "' "
                    + "Account: " + account.getUsername() + ". " + e, e);
        }
    }


    /**
     * Calls an URL and returns the result string.
     * 
     * @param url
     * @param params
     *            in format "key=value".
     * @return the response body
     * @throws IOException
     */

    private String callUrl(String url, String... params)
        throws IOException
    {
        try {
            // A URIBuilder without scheme or host builds only a query string, for example
            // ?action=login&Username=alice&firstLogin=true, which is appended to the configured
            // URL as is.
            URIBuilder uriBuilder = new URIBuilder();
            for (String param : params) {
                // addParameter encodes the value itself; the name ends at the first '='
                String[] split = param.split("=", 2);
                uriBuilder.addParameter(split[0], split.length > 1 ? split[1] : "");
            }
            String uri = uriBuilder.build().toString();
            uri = url + uri;
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(uri).openConnection();
            // getInputStream throws an IOException for error status codes, so the check below only
            // catches other answers that are not 200, such as 204.
            byte[] data = StreamUtils.readIntoByteArray(connection.getInputStream());
            if (connection.getResponseCode() != 200) {
                throw new IOException("Returned response code: "
                    + connection.getResponseCode() + ": "
                    + connection.getResponseMessage()
                    + ". Expected 200 / OK");
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(data, "UTF-8");

        } catch (URISyntaxException e) {
            // A malformed URI is wrapped as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }
}
