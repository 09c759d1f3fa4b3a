/*
 * Settings and status of the ONLYOFFICE Document Server that edits documents in the browser. It
 * is enabled when the URL of the ONLYOFFICE inline viewer is set; it is reachable when its health
 * check (<url>/healthcheck) answers. Documents in formats the editor does not save in (doc, xls,
 * ppt, rtf, ...) are edited as the Office Open XML file of the same name (docx, xlsx, pptx).
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;

import java.util.Locale;
import java.util.Map;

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
