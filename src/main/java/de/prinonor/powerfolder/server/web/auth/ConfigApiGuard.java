/*
 * Static checks that decide whether a config API call may read, write, impose or forward
 * configuration values; each returns a boolean and writes every refusal to ConfigAuditor.
 * Single-key calls go through checkConfigWritable, which checkConfigReadable extends with the
 * secret-key rule. Imposed configurations go through validateCategory and checkFileOnlyUnchanged,
 * and outgoing data is cleaned by removeSensitiveKeys. Request-level helpers recognise preferences
 * actions, block forwarding them while the API is off, and write the 403 JSON reply. The switch is
 * read from the configuration on every call, so toggling it takes effect at once.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security checks for the server's config API, switched by
 * {@link ConfigurationEntry#CONFIG_API_ENABLED}.
 * <ul>
 * <li>Changes are refused while the config API is off, except for the {@link #MESSAGE_KEYS}.</li>
 * <li>File-only keys ({@link ConfigurationLoader#isFileOnly}) are never set.</li>
 * <li>Secret keys ({@link Debug#isSecretKey}) are never returned.</li>
 * </ul>
 * Every refusal is written to {@link ConfigAuditor}.
 */
public final class ConfigApiGuard {

    /** The refusal message of the 403 response. */
    public static final String CONFIG_FILE_ONLY_MESSAGE =
            "Not allowed. The configuration is changed in the config file of the server";

    /**
     * The preference API actions that read or change the configuration.
     */
    private static final Set<String> PREFERENCE_ACTIONS =
            Set.of("getConfig", "setConfig", "getAll", "getByCategory", "save");

    /**
     * The message keys of the web UI. They may be written even while the config API is off.
     */
    public static final Set<String> MESSAGE_KEYS = Set.of(
            ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey(),
            ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey(),
            ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey(),
            ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey());

    private ConfigApiGuard() {
    }

    /**
     * {@code true} if the config API is switched on.
     */
    public static boolean isConfigApiEnabled(Controller controller) {
        return ConfigurationEntry.CONFIG_API_ENABLED.getValueBoolean(controller);
    }

    /**
     * Refuses the call and audits it when the config API is off.
     *
     * @return {@code true} when the change may proceed
     */
    public static boolean checkConfigApiEnabled(Controller controller, String path) {
        if (isConfigApiEnabled(controller)) {
            return true;
        }
        // No single key is involved, so null is audited as the key and the path names the refused
        // operation.
        ConfigAuditor.logRefusedChange(null, path,
                ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey() + " is off");
        return false;
    }

    /**
     * {@code true} if {@code key} is one of the {@link #MESSAGE_KEYS}.
     */
    public static boolean isMessageKey(String key) {
        // The null check comes first because a Set.of set throws NullPointerException on
        // contains(null).
        return key != null && MESSAGE_KEYS.contains(key);
    }

    /**
     * Write check for a single key. Refused when the config API is off and the key is no
     * message key ({@link #isMessageKey}), or when the key is file-only
     * ({@link ConfigurationLoader#isFileOnly}).
     *
     * @return {@code true} when the change may proceed
     */
    public static boolean checkConfigWritable(Controller controller, String key, String path) {
        // While the API is off, only message keys pass this first test; any other key is refused
        // here. A blank key is audited as null.
        if (!isConfigApiEnabled(controller) && !isMessageKey(key)) {
            ConfigAuditor.logRefusedChange(StringUtils.isBlank(key) ? null : key, path,
                    ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey() + " is off");
            return false;
        }
        // The file-only rule holds for message keys too and also while the API is on, so no call
        // through this guard ever sets such a key.
        if (ConfigurationLoader.isFileOnly(key)) {
            ConfigAuditor.logRefusedChange(key, path, "only the config file sets it");
            return false;
        }
        return true;
    }

    /**
     * Read check for a single key: the same as {@link #checkConfigWritable}, and a secret key
     * ({@link Debug#isSecretKey}) is never returned.
     *
     * @return {@code true} when the value may be read
     */
    public static boolean checkConfigReadable(Controller controller, String key, String path) {
        // Reading is refused whenever writing would be, so while the API is off only message keys
        // can be read, and file-only keys never can.
        if (!checkConfigWritable(controller, key, path)) {
            return false;
        }
        if (key != null && Debug.isSecretKey(key)) {
            ConfigAuditor.logRefusedChange(key, path, "a secret is never returned");
            return false;
        }
        return true;
    }

    /**
     * Passes only when the given {@code configRootId} equals the server's own root id;
     * otherwise the refusal is audited.
     */
    public static boolean checkEquals(String serverRootId, String configRootId, String path) {
        // configRootId must not be null, as equals is called on it; a null serverRootId simply
        // fails the check.
        if (configRootId.equals(serverRootId)) {
            return true;
        }
        ConfigAuditor.logRefusedChange(null, path, apiOffMessage());
        return false;
    }

    /**
     * Checks an imposed configuration: only {@code ownCategory} is allowed, and in it only
     * message keys ({@link #isMessageKey}). Refused when {@code shared} is {@code false} or the
     * configuration is missing or empty. Every rejected category or key is audited.
     *
     * @return {@code true} when the imposed category may proceed
     */
    public static boolean validateCategory(boolean shared, JSONObject init,
                                           String ownCategory, String path) {
        // A missing, empty or unshared configuration is refused as a whole, with one audit entry
        // and no key.
        if (!shared || init == null || init.length() == 0) {
            ConfigAuditor.logRefusedChange(null, path, apiOffMessage());
            return false;
        }
        boolean ok = true;
        // The loop never stops early, so every bad category and key gets its own audit entry. For
        // example, with ownCategory "c", init {"c":{m:1,x:2},"d":{}} and m a message key, both "d"
        // and x are audited and the result is false.
        for (Iterator<?> it = init.keys(); it.hasNext(); ) {
            String category = String.valueOf(it.next());
            // Any category other than ownCategory leaves map null, and so does ownCategory when
            // its value is not a JSON object; both are refused below.
            JSONObject map = ownCategory.equals(category)
                    ? init.optJSONObject(category) : null;
            if (map == null) {
                ConfigAuditor.logRefusedChange(category, path, apiOffMessage());
                ok = false;
                continue;
            }
            for (Iterator<?> keys = map.keys(); keys.hasNext(); ) {
                String key = String.valueOf(keys.next());
                if (!isMessageKey(key)) {
                    ConfigAuditor.logRefusedChange(key, path, apiOffMessage());
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * The refusal reason used when the config API is off.
     */
    private static String apiOffMessage() {
        return ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey() + " is off";
    }

    /**
     * Refuses and audits an imposed value for a file-only key that differs from the local value.
     *
     * @param key   the imposed key
     * @param init  the imposed value
     * @param local the current local value
     * @param path  the audit path
     * @return {@code true} when the setting is refused and may not be locally applied
     */
    public static boolean checkFileOnlyUnchanged(String key, String init, String local, String path) {
        // Returns false, meaning no refusal, for keys the config file does not own or for values
        // that match. Only a differing file-only value is audited and reported as true.
        if (!ConfigurationLoader.isFileOnly(key) || valuesEqual(init, local)) {
            return false;
        }
        ConfigAuditor.logRefusedChange(key, path, "only the config file sets it");
        return true;
    }

    /**
     * Equality of two trimmed string values; {@code null} counts as empty. Values that are
     * empty, "true" or "false" (ignoring case) are compared as Boolean values.
     */
    private static boolean valuesEqual(String a, String b) {
        // Trimming and treating null as empty make " on" equal to "on" and null equal to "".
        String initA = a == null ? "" : a.trim();
        String initB = b == null ? "" : b.trim();
        if (initA.equals(initB)) {
            return true;
        }
        // In the Boolean fallback, "" equals "false" because parseBoolean("") is false, and "TRUE"
        // equals "true". "yes" versus "true" fails, because "yes" is neither blank nor boolean.
        return isBlankOrBoolean(initA) && isBlankOrBoolean(initB)
                && Boolean.parseBoolean(initA) == Boolean.parseBoolean(initB);
    }

    /**
     * Whether the value is empty or "true"/{@code "false"} ignoring the case.
     */
    private static boolean isBlankOrBoolean(String value) {
        return value.isEmpty() || "true".equalsIgnoreCase(value)
                || "false".equalsIgnoreCase(value);
    }

    /**
     * Removes the file-only keys ({@link ConfigurationLoader#isFileOnly}) and the secret keys
     * ({@link Debug#isSecretKey}), recursively through nested {@link JSONObject}s.
     *
     * @param init the object to clean; it is changed and returned
     * @return {@code init}, without file-only and secret keys
     */
    public static JSONObject removeSensitiveKeys(JSONObject init) {
        // Keys are collected first and removed after the loop, because removing inside it would
        // change the key set the iterator walks.
        List<String> drop = new ArrayList<>();
        for (Iterator<?> it = init.keys(); it.hasNext(); ) {
            String key = String.valueOf(it.next());
            Object value = init.opt(key);
            if (ConfigurationLoader.isFileOnly(key) || Debug.isSecretKey(key)) {
                drop.add(key);
            } else if (value instanceof JSONObject) {
                removeSensitiveKeys((JSONObject) value);
            }
        }
        for (String key : drop) {
            init.remove(key);
        }
        return init;
    }

    /**
     * Whether the request is one of the {@link #PREFERENCE_ACTIONS} on
     * {@code /wapi/preferences} or {@code /api/preferences}, or a path below them.
     */
    public static boolean isPreferencesAction(HttpServletRequest request) {
        String path = request.getServletPath();
        String action = request.getParameter("action");
        // Both null checks are needed: isPathUnder dereferences path, and the Set.of set throws on
        // contains(null).
        if (path == null || action == null) {
            return false;
        }
        return (isPathUnder(path, "/wapi/preferences") || isPathUnder(path, "/api/preferences"))
                && PREFERENCE_ACTIONS.contains(action);
    }

    /**
     * Whether the path is precisely {@code root} or a descendant of it. A plain {@code startsWith}
     * would also accept e.g. {@code /wapi/preferencesHack}.
     */
    private static boolean isPathUnder(String path, String root) {
        // For example, /api/preferences and /api/preferences/x pass, but /api/preferences2 fails
        // because the slash is missing.
        return path.equals(root) || path.startsWith(root + "/");
    }

    /**
     * Whether forwarding a preferences action to another server must be refused because the
     * config API is off.
     *
     * @return {@code true} when the forward may not happen
     */
    public static boolean isForwardRejected(Controller controller, HttpServletRequest request,
                                            ServerInfo target, ServerInfo own) {
        // A null target or this server itself means no forward, and requests other than
        // preferences actions are never blocked; only the remaining case consults the API switch.
        if (target == null || target.equals(own) || !isPreferencesAction(request)) {
            return false;
        }
        // The audit path names both the action and the target server, for example "forwarding save
        // to node2".
        return !checkConfigApiEnabled(controller,
                "forwarding " + request.getParameter("action") + " to " + target.getName());
    }

    /**
     * Writes a 403 response with a JSON body holding {@link #CONFIG_FILE_ONLY_MESSAGE},
     * the status code and the status name.
     *
     * @throws IOException on a response writing error
     */
    public static void sendForbidden(HttpServletResponse response) throws IOException {
        ServletUtils.prepareJSONResponse(response);
        try {
            JSONObject result = new JSONObject();
            result.put("message", CONFIG_FILE_ONLY_MESSAGE);
            result.put("statusCode", StatusCode.FORBIDDEN.getCode());
            result.put("statusName", StatusCode.FORBIDDEN.name());
            // The status is set before the body is written, because it can no longer change once
            // the response is committed; flushBuffer then commits the reply.
            response.setStatus(StatusCode.FORBIDDEN.getCode());
            result.write(response.getWriter());
            response.flushBuffer();
        } catch (JSONException e) {
            // JSONException is wrapped so that callers only handle the declared IOException.
            throw new IOException(e);
        }
    }

    /**
     * A warning text while the config API is on; {@code null} when it is off.
     */
    public static String getEnabledWarning(Controller controller) {
        // Returning null signals that no warning is to be shown.
        if (!isConfigApiEnabled(controller)) {
            return null;
        }
        return "'" + ConfigurationEntry.CONFIG_API_ENABLED.getConfigKey()
                + "' is on: server admins and other cluster nodes can read and change"
                + " the configuration of this server. Recommended: switch it off"
                + " and change the config file";
    }
}
