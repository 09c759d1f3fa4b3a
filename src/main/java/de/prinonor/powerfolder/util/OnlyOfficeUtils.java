/*
 * Settings and status of the ONLYOFFICE Document Server that edits documents in the browser. It
 * is enabled when the URL of the ONLYOFFICE inline viewer is set; it is reachable when its health
 * check (<url>/healthcheck) answers. Documents in formats the editor does not save in (doc, xls,
 * ppt, rtf, ...) are edited as the Office Open XML file of the same name (docx, xlsx, pptx).
 * Accounts without a pro licence use the "free" document server when one is set. Settings: the
 * server may be read-only (documents open for viewing only), editor sessions expire after a
 * timeout, and tracked changes may be shown when a document opens.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.security.Account;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class OnlyOfficeUtils {

    /** Path of the health check below the server URL. */
    public static final String HEALTHCHECK_PATH = "/healthcheck";

    /** Extensions the editor opens but saves in another format, and that format. */
    private static final Map<String, String> NATIVE_EXTENSIONS = Map.ofEntries(
        Map.entry("doc", "docx"), Map.entry("docm", "docx"), Map.entry("dot", "docx"),
        Map.entry("dotx", "docx"), Map.entry("dotm", "docx"), Map.entry("rtf", "docx"),
        Map.entry("xls", "xlsx"), Map.entry("xlsm", "xlsx"), Map.entry("xlt", "xlsx"),
        Map.entry("xltx", "xlsx"), Map.entry("xltm", "xlsx"),
        Map.entry("ppt", "pptx"), Map.entry("pptm", "pptx"), Map.entry("pps", "pptx"),
        Map.entry("ppsx", "pptx"), Map.entry("ppsm", "pptx"), Map.entry("pot", "pptx"),
        Map.entry("potx", "pptx"), Map.entry("potm", "pptx"));

    private OnlyOfficeUtils() {
    }

    public static boolean isEnabled(Controller controller) {
        return StringUtils.isNotBlank(getURL(controller));
    }

    /** @return the configured server URL without a trailing slash, or null when none is set. */
    public static String getURL(Controller controller) {
        String url = InlineViewProvider.ONLYOFFICE.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL);
        return StringUtils.isBlank(url) ? null : Util.removeLastSlashFromURI(url.trim());
    }

    /**
     * @return the URL of the document server for the account: the free server for an account
     *         without a pro licence when one is set, else the configured server URL (null if none).
     */
    public static String getURL(Controller controller, Account account) {
        String freeURL = getFreeURL(controller);
        if (freeURL != null && (account == null || !account.isProUser())) {
            return freeURL;
        }
        return getURL(controller);
    }

    /** @return the URL of the free document server without a trailing slash, null if none. */
    public static String getFreeURL(Controller controller) {
        String url = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_FREE_URL
            .getValue(controller);
        return StringUtils.isBlank(url) ? null : Util.removeLastSlashFromURI(url.trim());
    }

    /** @return true when documents open for viewing only, never for editing. */
    public static boolean isReadOnly(Controller controller) {
        return ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_READ_ONLY
            .getValueBoolean(controller);
    }

    /** @return the time in milliseconds after which an untouched editor session expires. */
    public static long getSessionTimeout(Controller controller) {
        Integer seconds = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_SESSION_TIMEOUT_SECONDS
            .getValueInt(controller);
        if (seconds == null || seconds <= 0) {
            seconds = Integer.valueOf(ConfigurationServerEntry
                .WEB_INLINE_VIEW_ONLYOFFICE_SESSION_TIMEOUT_SECONDS.getDefaultValue());
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /** @return true when the editor shows the tracked changes of a document it opens. */
    public static boolean showTrackedChanges(Controller controller) {
        return ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_TRACKED_CHANGES
            .getValueBoolean(controller);
    }

    /** @return true when the health check of the server answers. */
    public static boolean isReachable(Controller controller) {
        String url = getURL(controller);
        return url != null && ServerProbe.isReachable(controller, url + HEALTHCHECK_PATH);
    }

    /**
     * @return the extension the editor saves a file of the given extension in: "docx" for "doc"
     *         or "rtf", "xlsx" for "xls", "pptx" for "ppt"; any other extension as it is.
     */
    public static String getNativeExtension(String extension) {
        if (extension == null) {
            return null;
        }
        String mapped = NATIVE_EXTENSIONS.get(extension.toLowerCase(Locale.ROOT));
        return mapped != null ? mapped : extension;
    }

    /**
     * @return the file name (with its path) under which the editor saves the file:
     *         "Docs/Report.doc" gives "Docs/Report.docx"; names in a native format stay as they are.
     */
    public static String getNativeFilename(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return fileName;
        }
        String extension = fileName.substring(dot + 1);
        return fileName.substring(0, dot + 1) + getNativeExtension(extension);
    }
}
